/*
 * Builds a chart window's menu bar as five menus: file, edit, view, chart and Elliott wave. Each
 * DynamicMenu gets a builder that receives the menu's item list and hands its actions to build,
 * which passes them to the base class's addListActions. The base class is given the window and its
 * chart panel. The chart menu adds its alert actions only when the alerts feature flag is on.
 */
package app.chart;

import action.ActionItem;
import app.window.LinkedWindow;
import window.MenuBarBase;

import com.melsanex.common.ui.util.DynamicMenu;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.PlatformAction;

import javafx.collections.ObservableList;
import javafx.scene.control.MenuItem;

/** The menu bar of a chart window: file, edit, view, chart and Elliott wave menus of the window's actions. */
public class MainMenuBar extends MenuBarBase
{
  /** The menu bar of the window (in the workspace window it is shown in, the same for a chart window). */
  public MainMenuBar(LinkedWindow workspace, LinkedWindow window)
  {
    // The window must not be null, because its chart panel is read before anything else runs.
    super(window, window.getChartPanel());
    // setAll replaces any menus the bar already holds, so the order listed here is the order
    // shown; each title is looked up by key through BarSizeUtil.getString.
    getMenus().setAll(
        new DynamicMenu(BarSizeUtil.getString("LBL_FILE"), l -> build(l, Action.NEW_CHART_WINDOW, Action.NEW_ANALYSIS, Action.MANAGE_ANALYSES,
            Action.SAVE, Action.SAVE_AS, Action.RENAME_ANALYSIS, Action.IMPORT_ANALYSIS, Action.EXPORT_ANALYSIS, Action.IMPORT_DATA, Action.EXPORT_DATA, Action.SAVE_AS_IMAGE, Action.PRINT)),
        new DynamicMenu(BarSizeUtil.getString("LBL_EDIT"), l -> build(l, Action.UNDO, Action.REDO, Action.CUT, Action.COPY, Action.PASTE, Action.DELETE,
            Action.DELETE_ALL, Action.SELECT_ALL, Action.SELECT_ALL_LINES, Action.SELECT_ALL_WAVES, Action.SELECT_ALL_MARKERS, Action.SELECT_ALL_COMMENTARY)),
        new DynamicMenu(BarSizeUtil.getString("LBL_VIEW"), l -> build(l, Action.SHOW_CROSS_HAIR, Action.SHOW_CURSOR_DATA, Action.SHOW_GRID,
            Action.SHOW_VOLUME, Action.COMPACT, Action.SHOW_BOTTOM_TOOL_BAR, Action.SHOW_BAR_SIZE_SELECTOR)),
        new DynamicMenu(BarSizeUtil.getString("LBL_CHART"), l -> {
          build(l, Action.AUTO_SCALE, Action.SEMI_LOG, Action.LOCK_SCROLL, Action.ZOOM_OUT, Action.RESET_SPACE, Action.CLEAR_DATA);
          // The flag is read inside the builder, so it is checked each time DynamicMenu calls the
          // builder, not once when the bar is made.
          if (FeatureFlags.isAlertsEnabled()) build(l, Action.CREATE_ALERT, Action.CANCEL_ALERTS);
        }),
        new DynamicMenu(BarSizeUtil.getString("LBL_ELLIOTT_WAVE"), l -> build(l, Action.SNAP_WAVE_POINTS, Action.INCREASE_HIDE_BELOW,
            Action.DECREASE_HIDE_BELOW, Action.INCREASE_DEGREE, Action.DECREASE_DEGREE,
            Action.DECOMPOSE_1_LEVEL, Action.DECOMPOSE_2_LEVELS, Action.SHOW_EW_LINES, new PlatformAction("EW_PRICE_RATIOS"), new PlatformAction("EW_TIME_RATIOS"))));
  }

  /**
   * Because the parameter is a varargs of ActionItem, Action constants and ad hoc PlatformAction
   * items such as the price and time ratio entries can share one call.
   */
  private void build(ObservableList<MenuItem> items, ActionItem... actions) { addListActions(items, actions); }
}
