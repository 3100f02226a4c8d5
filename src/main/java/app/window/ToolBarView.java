package app.window;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums;

import action.ActionEntry;
import action.ActionItem;
import action.ActionRegistry;
import app.util.Destroyable;

import java.util.List;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;

/**
 * One of a window's tool bars: the buttons and controls of the actions the user put on it, made by
 * the window's actions. The left and right bars run vertically.
 */
public class ToolBarView extends ToolBar implements Destroyable
{
  private final ActionRegistry actions;
  private final Enums.ToolBar location;

  public ToolBarView(ActionRegistry actions, Enums.ToolBar location)
  {
    this.actions = actions;
    this.location = location;
    getStyleClass().add("tool-bar-" + location.name().toLowerCase());
    if (location == Enums.ToolBar.LEFT || location == Enums.ToolBar.RIGHT) setOrientation(Orientation.VERTICAL);
    refresh();
  }

  /** The actions chosen for this bar in the settings. */
  private List items()
  {
    switch (location) {
      case TOP: return AppSettings.getTopActions();
      case TOP2: return AppSettings.getTop2Actions();
      case LEFT: return AppSettings.getLeftActions();
      case RIGHT: return AppSettings.getRightActions();
      default: return AppSettings.getBottomActions();
    }
  }

  /** Builds the bar again from the settings. */
  public void refresh()
  {
    getItems().clear();
    List list = items();
    if (list == null) return;
    for (Object o : list) {
      if (o == Enums.Action.TB_SEPARATOR) {
        getItems().add(new Separator(getOrientation() == Orientation.VERTICAL ? Orientation.HORIZONTAL : Orientation.VERTICAL));
        continue;
      }
      if (!(o instanceof ActionItem) || !((ActionItem)o).isAllowed()) continue;
      ActionEntry entry = actions.get((ActionItem)o);
      if (entry == null) continue;
      Node node = entry.createNode(this);
      if (node != null) getItems().add(node);
    }
  }

  @Override
  public void destroy() { getItems().clear(); }
}
