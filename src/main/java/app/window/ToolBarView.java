package app.window;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.sdk.common.BarSize;

import action.ActionEntry;
import action.ActionItem;
import action.ActionRegistry;
import app.util.Destroyable;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;

/**
 * One of a window's tool bars: the buttons and controls of the actions the user put on it, made by
 * the window's actions. The left and right bars run vertically. The bar-size selector shows first a
 * button for each of the settings' selector bar sizes, which sets the chart's bar size.
 */
public class ToolBarView extends ToolBar implements Destroyable
{
  private final ActionRegistry actions;
  private final Enums.ToolBar location;
  private final ObjectProperty barSize;

  public ToolBarView(ActionRegistry actions, Enums.ToolBar location) { this(actions, location, null); }

  public ToolBarView(ActionRegistry actions, Enums.ToolBar location, ObjectProperty barSize)
  {
    this.actions = actions;
    this.location = location;
    this.barSize = barSize;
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
      case BS_SELECTOR: return AppSettings.getBsSelectorActions();
      default: return AppSettings.getBottomActions();
    }
  }

  /** Builds the bar again from the settings. */
  public void refresh()
  {
    getItems().clear();
    if (barSize != null)
      for (Object size : AppSettings.getBarSelectors(null)) {
        Button b = new Button(((BarSize)size).getName());
        b.setOnAction(e -> barSize.set(size));
        getItems().add(b);
      }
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
