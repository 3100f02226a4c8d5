package action;

import com.melsanex.common.ui.util.FXIcon;

import javafx.scene.Node;

/**
 * A command shown in menus and tool bars: an id that key bindings and saved tool groups refer to,
 * a localized name, an optional icon, and whether the licence allows it.
 */
public interface ActionItem
{
  String getId();
  String getName();
  String getLongName();
  Node getGraphic();
  FXIcon getIcon();
  boolean isAllowed();
  Object getCategory();
}
