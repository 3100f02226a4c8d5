package com.melsanex.common;

import com.melsanex.common.ui.util.FXIcon;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Enumerations shared by the common UI: toolbar and menu icons, dock tab placement, label text
 * alignment and outline, days of the week and marker orientation.
 */
public class Enums
{
  /**
   * Toolbar and menu icons. No icon artwork ships with the program, so each icon is a blank,
   * transparent image of the requested size; the colors only matter to drawn icons.
   */
  public enum Icon implements FXIcon
  {
    ARROW_DOWN, ARROW_LEFT, ARROW_RIGHT, ARROW_UP, CENTER, CHART, CIRCLE, CLOSE, COPY, CREATE_ALERT,
    DATABASE, DATABASE_PLUS, DATA_EDIT_TOOL, DELETE, DELETE_ALL, DOM, DOWNLOAD, EDIT_ALERT,
    EXPORT_DATA, EXPORT_EXCEL, FLIP, GAUGE, GRID, IMPORT_DATA, KEY, LINK_DOCK, LOCK, MANAGE,
    MANAGE_INSTRUMENTS, MANAGE_SCANS, NEW_DOCUMENT, OPTION_CHAIN, ORDERS, PENCIL, PLAY, PLAY_END,
    PLAY_NEXT, PLUS, POPOUT, POSITIONS, POWER, PREFERENCES, REFRESH, REPLAY, RESTORE_BACKUP,
    REVERSE_ALL, SAVE, SAVE_ALL, SAVE_AS, SCAN, SEARCH, SEARCH_ADD, SEPARATOR, SHOW_FILLED_ORDERS,
    STOP, STUDY, TOOLS, TRADES, UNLINK, UNLOCK;

    @Override
    public Node get(Color c1, Color c2, Color c3, Color c4, int width, int height)
    {
      ImageView view = new ImageView(new WritableImage(Math.max(1, width), Math.max(1, height)));
      view.setId("ICON;" + name());
      return view;
    }
  }

  /** Where a dock's tabs sit. */
  public enum TabLocation { TOP, BOTTOM }

  public enum DayOfWeek { SUN, MON, TUE, WED, THU, FRI, SAT }

  public enum Orientation { UP, DOWN, LEFT, RIGHT }

  public static class Text
  {
    public enum Align { HCENTER, VCENTER, RIGHT }

    /** The shape drawn around a label's text. */
    public enum Outline { RECTANGLE, ROUNDED, CIRCLE }
  }
}
