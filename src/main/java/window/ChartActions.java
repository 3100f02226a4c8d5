package window;

import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.PlatformAction;

import action.ActionEntry;
import action.ActionItem;

import java.util.Arrays;

/**
 * The group of the Chart menu's actions (chart windows and analyses, bar size and type, the chart's
 * view), registered with the shared actions beside FileActions. What each action does on a chart
 * is registered per window by app.window.ChartActions.
 */
public class ChartActions extends ActionEntry
{
  public ChartActions()
  {
    super(new PlatformAction("CHART_ACTIONS"), Arrays.<ActionItem>asList(
      Action.NEW_CHART_TAB, Action.NEW_CHART_WINDOW, Action.OPEN_ANALYSIS, Action.NEW_ANALYSIS, Action.MANAGE_ANALYSES,
      Action.RENAME_ANALYSIS, Action.APPLY_TEMPLATE, Action.BAR_SETTINGS, Action.GOTO_DATE, Action.CHANGE_INTERVAL,
      Action.PREV_BAR_SIZE, Action.NEXT_BAR_SIZE, Action.NEXT_BAR_TYPE, Action.SHOW_CROSS_HAIR, Action.AUTO_SCALE,
      Action.SEMI_LOG, Action.SHOW_GRID, Action.SHOW_VOLUME, Action.ZOOM_OUT, Action.PRINT, Action.SAVE_AS_IMAGE));
  }
}
