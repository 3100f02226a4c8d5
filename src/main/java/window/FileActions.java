package window;

import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.PlatformAction;

import action.ActionEntry;
import action.ActionItem;

import java.util.Arrays;

/**
 * The group of the File menu's actions (new windows and pages, open, save, import and export),
 * registered with the shared actions so menus and key bindings can list them together.
 */
public class FileActions extends ActionEntry
{
  public FileActions()
  {
    super(new PlatformAction("FILE_ACTIONS"), Arrays.<ActionItem>asList(
      Action.NEW_PAGE, Action.NEW_WATCH_LIST, Action.NEW_DESKTOP, Action.NEW_CHART_WINDOW, Action.NEW_DOM_WINDOW,
      Action.NEW_TS_WINDOW, Action.NEW_CUSTOM_INSTRUMENT, Action.OPEN_DESKTOP, Action.OPEN_WATCH_LIST, Action.SAVE_ALL,
      Action.SAVE, Action.NEW_ANALYSIS, Action.MANAGE_ANALYSES, Action.SAVE_AS, Action.IMPORT_DATA, Action.IMPORT_TICK_DATA,
      Action.EXPORT_DATA, Action.IMPORT_ANALYSIS, Action.EXPORT_ANALYSIS, Action.SAVE_AS_IMAGE));
  }
}
