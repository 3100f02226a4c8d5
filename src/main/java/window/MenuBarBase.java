package window;

import action.ActionItem;
import app.window.ChartActions;
import app.window.LinkedWindow;

import java.util.List;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;

/**
 * The menu bar of a program window. Its items come from the window's actions, so a menu item
 * shows the action's name, shortcut and state.
 */
public class MenuBarBase extends MenuBar
{
  protected final LinkedWindow window;
  protected final ChartActions chartPanel;

  public MenuBarBase(LinkedWindow window, ChartActions chartPanel)
  {
    this.window = window;
    this.chartPanel = chartPanel;
    getStyleClass().add("main-menu-bar");
  }

  /** True while the window shows a chart, which the chart menus act on. */
  protected boolean isChartOpen()
  {
    return chartPanel != null && chartPanel.analysisProperty().get() != null;
  }

  /** Adds the window's menu item for each action. */
  public void addMenuActions(Menu menu, ActionItem... actions) { window.addMenuActions(menu, actions); }

  public void addListActions(List items, ActionItem... actions)
  {
    for (ActionItem ai : actions) window.addListAction(items, ai);
  }
}
