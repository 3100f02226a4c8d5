package com.melsanex.platform.common;

import action.ActionItem;
import app.wave.WaveFigure;
import com.melsanex.common.ui.fx.FxCursor;
import com.melsanex.common.ui.util.FXIcon;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.ImageCursor;
import javafx.scene.Node;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * The platform's enumerations, one nested enum per topic. Settings store the constant names, so a
 * constant keeps its name once written.
 */
public class Enums
{
  /** The constant of the enum with this name, or null when the name is null or unknown. */
  static <E extends Enum<E>> E findConstant(Class<E> type, String name)
  {
    if (name == null) return null;
    for (E e : type.getEnumConstants()) if (e.name().equals(name)) return e;
    return null;
  }

  /**
   * Chart, window and trading commands. Ratio and time-ratio actions carry the ratio (or, for the
   * cycle actions, the wave coordinate) they toggle as their parameter; trading, DOM, replay and
   * wave actions carry the feature that must be licensed for them to be allowed.
   */
  public enum Action implements ActionItem
  {
    SHOW_CROSS_HAIR, AUTO_SCALE, LOCK_SCROLL, LOCK_STUDIES, GROUP_STUDIES, TB_QUICK_SEARCH, OPEN_ANALYSIS,
    APPLY_TEMPLATE, BAR_SETTINGS, GOTO_DATE, SHIFT_PRESENT, TIME_SPAN, NEW_ANALYSIS, MANAGE_ANALYSES,
    CHANGE_INTERVAL, TB_BAR_DATA, TB_CHOOSE_BAR_TYPE, TB_CHOOSE_TOOL, TB_CHOOSE_COMMENTARY_TOOL,
    TB_CHOOSE_EW_TOOL, TB_CHOOSE_FIB_TOOL, TB_CHOOSE_GARTLEY_TOOL, TB_CHOOSE_MARKER_TOOL,
    TB_CHOOSE_REGRESSION_TOOL, TB_CHOOSE_OFA_TOOL, TB_CHOOSE_OFA_ACTIVE_TOOL, TB_LINK_CHART, SAVE, SAVE_AS,
    REVERT_TO_DEFAULT_TOOL, RENAME_ANALYSIS, UNDO, REDO, CUT, COPY, PASTE, DELETE_ALL, SELECT_ALL,
    SELECT_ALL_COMMENTARY(Feature.COMMENTARY), SELECT_ALL_LINES, SELECT_ALL_WAVES(Feature.ELLIOTT_WAVE),
    SELECT_ALL_MARKERS(Feature.MARKERS), SHOW_ANALYSIS, SHOW_COMMENTARY(Feature.COMMENTARY),
    SHOW_TREND_LINES, SEMI_LOG, OFA_MODE, SHOW_RANGE_OUTLINE, AUTO_ANALYZE(Feature.ELLIOTT_WAVE),
    SHOW_ORDERS(Feature.TRADE), SHOW_HISTORY, SHOW_POSITIONS(Feature.TRADE), SHOW_DOM_PANEL(Feature.DOM),
    SHOW_TS_PANEL(Feature.TIME_SALES), SHOW_TRADE_PANEL(Feature.TRADE), SHOW_OFA_ALGOX, SHOW_COMPONENT_PANEL,
    SHOW_NEWS_PANEL, SHOW_BAR_SIZE_SELECTOR, SHOW_BIRDS_EYE_VIEW, SHOW_OBJECT_VIEWER, SET_FILL_COLOR,
    SET_TEXT_COLOR, SET_LINE_COLOR, SET_LINE_DASH, SET_LINE_WIDTH, CHANGE_FONT, INCREASE_FONT, DECREASE_FONT,
    BOLD, ITALIC, UNDERLINE, TXT_LEFT_JUSTIFY, TXT_HCENTER, TXT_RIGHT_JUSTIFY, MOVE_FRONT, MOVE_BACK,
    IMPORT_DATA, IMPORT_TICK_DATA(Feature.TICK), EXPORT_DATA(Feature.DATA_EXPORT), EXPORT_ANALYSIS,
    SHOW_CURSOR_DATA, SHOW_HIDDEN_COMPONENTS, SHOW_VOLUME, INCREASE_HIDE_BELOW(Feature.ELLIOTT_WAVE),
    DECREASE_HIDE_BELOW(Feature.ELLIOTT_WAVE), RESET_SPACE, CLEAR_DATA, SHOW_EXTENDED_DATA,
    SNAP_WAVE_POINTS(Feature.ELLIOTT_WAVE), SAVE_AS_IMAGE, CREATE_ALERT, CANCEL_ALERTS, ZOOM_OUT, PRINT,
    SHOW_ALERT_HISTORY, SHOW_GRID, DELETE, CREATE_COMPONENT_ALERT, INCREASE_DEGREE(Feature.ELLIOTT_WAVE),
    DECREASE_DEGREE(Feature.ELLIOTT_WAVE), DECOMPOSE_1_LEVEL(Feature.ELLIOTT_WAVE),
    DECOMPOSE_2_LEVELS(Feature.ELLIOTT_WAVE), SET_PRICE, SHOW_INFO, SHOW_OUTLINE, SHOW_ANGLE, CIRCLE_RADIUS,
    CIRCLE_DIAMETER, EXTEND, EXTEND_LEFT, EXTEND_LEFT_RIGHT, SHOW_MIDPOINT, LOCK_FIGURE, HIDE_FIGURE,
    RATIO_RETRACEMENT, RATIO_EXTENSION, RATIO_CIRCLE, GANN_FAN, RATIO_FAN, RATIO_ARC, SHOW_LABELS,
    SHOW_GUIDES, SHOW_SOURCE_LINE, SHOW_SRC_LINES, SHOW_RATIO_FILL, SHOW_RATIO_PRICE, RATIO_EXTEND_LEFT,
    RATIO_EXTEND_RIGHT, SHOW_FILL, SHOW_MIDLINE, SHOW_TIME, SHOW_PRICE, SHOW_BARS, SHOW_LINE, SHOW_END,
    SHOW_RATIOS, SHOW_EXT_RATIOS, RATIO_START_ORIGIN, CONSTRAIN_WIDTH, SHOW_ARROWHEAD, SET_ROUNDED,
    SHOW_RATIO_GRID, INVERT_GRID, SHOW_TOP_ARC, SHOW_BOTTOM_ARC, SHOW_TOP_FAN, SHOW_BOTTOM_FAN,
    SHOW_CROSS_GRID, DISPLAY_SHADOW, ANCHORED, SHOW_CHANNEL, IGNORE_ISSUES,
    SHOW_EW_LINES(Feature.ELLIOTT_WAVE), SHOW_2ND_WAVE_RANGE(Feature.ELLIOTT_WAVE),
    SHOW_4TH_WAVE_RANGE(Feature.ELLIOTT_WAVE), SHOW_GARTLEY_LINES(Feature.GARTLEY),
    SHOW_GARTLEY_RANGES(Feature.GARTLEY), RATIO_NONE, RATIO_B_VS_A_ZIG_ZAG(WaveRatio.B_VS_A_ZIG_ZAG),
    RATIO_C_VS_A_ZIG_ZAG(WaveRatio.C_VS_A_ZIG_ZAG), RATIO_C_VS_B_ZIG_ZAG(WaveRatio.C_VS_B_ZIG_ZAG),
    RATIO_B_VS_A_FLAT(WaveRatio.B_VS_A_FLAT), RATIO_C_VS_A_FLAT(WaveRatio.C_VS_A_FLAT),
    RATIO_C_VS_B_FLAT(WaveRatio.C_VS_B_FLAT), RATIO_C_VS_A_TRIANGLE(WaveRatio.C_VS_A_TRIANGLE),
    RATIO_D_VS_B(WaveRatio.D_VS_B), RATIO_E_VS_C(WaveRatio.E_VS_C), RATIO_E_VS_D(WaveRatio.E_VS_D),
    RATIO_F_VS_D(WaveRatio.F_VS_D), RATIO_G_VS_E(WaveRatio.G_VS_E), RATIO_H_VS_F(WaveRatio.H_VS_F),
    RATIO_I_VS_G(WaveRatio.I_VS_G), RATIO_X_VS_W(WaveRatio.X_VS_W), RATIO_X2_VS_W(WaveRatio.X2_VS_W),
    RATIO_Y_VS_W(WaveRatio.Y_VS_W), RATIO_Y_VS_X(WaveRatio.Y_VS_X), RATIO_Z_VS_W(WaveRatio.Z_VS_W),
    RATIO_2_VS_1(WaveRatio.TWO_VS_1), RATIO_3_VS_1(WaveRatio.THREE_VS_1), RATIO_3_VS_2(WaveRatio.THREE_VS_2),
    RATIO_4_VS_3(WaveRatio.FOUR_VS_3), RATIO_4_VS_2(WaveRatio.FOUR_VS_2),
    RATIO_5_VS_3_1(WaveRatio.FIVE_VS_3_1), RATIO_5_3_VS_1(WaveRatio.FIVE_3_VS_1),
    RATIO_5_VS_1(WaveRatio.FIVE_VS_1), RATIO_5_VS_3(WaveRatio.FIVE_VS_3), RATIO_5_VS_4(WaveRatio.FIVE_VS_4),
    RATIO_5_VS_1_4(WaveRatio.FIVE_VS_1_4), RATIO_CYCLE_C(Coordinate.C, Feature.ELLIOTT_WAVE),
    RATIO_CYCLE_3(Coordinate.THREE, Feature.ELLIOTT_WAVE),
    RATIO_CYCLE_4(Coordinate.FOUR, Feature.ELLIOTT_WAVE),
    RATIO_CYCLE_5(Coordinate.FIVE, Feature.ELLIOTT_WAVE), RATIO_CYCLE_Y(Coordinate.Y, Feature.ELLIOTT_WAVE),
    RATIO_CYCLE_X(Coordinate.X, Feature.ELLIOTT_WAVE), TIME_TWO_VS_1(TimeRatio.TWO_VS_1),
    TIME_THREE_VS_1(TimeRatio.THREE_VS_1), TIME_THREE_VS_1_2(TimeRatio.THREE_VS_1_2),
    TIME_FOUR_VS_2(TimeRatio.FOUR_VS_2), TIME_FOUR_VS_3(TimeRatio.FOUR_VS_3),
    TIME_FIVE_VS_1(TimeRatio.FIVE_VS_1), TIME_FIVE_VS_3(TimeRatio.FIVE_VS_3),
    TIME_FIVE_VS_ALL(TimeRatio.FIVE_VS_ALL), TIME_B_VS_A_ZIG_ZAG(TimeRatio.B_VS_A_ZIG_ZAG),
    TIME_C_VS_A_ZIG_ZAG(TimeRatio.C_VS_A_ZIG_ZAG), TIME_C_VS_B_ZIG_ZAG(TimeRatio.C_VS_B_ZIG_ZAG),
    TIME_C_VS_A_FLAT(TimeRatio.C_VS_A_FLAT), TIME_C_VS_B_FLAT(TimeRatio.C_VS_B_FLAT),
    TIME_B_VS_A_FLAT(TimeRatio.B_VS_A_FLAT), TIME_C_VS_A_TRIANGLE(TimeRatio.C_VS_A_TRIANGLE),
    TIME_D_VS_B(TimeRatio.D_VS_B), TIME_E_VS_C(TimeRatio.E_VS_C), TIME_C_VS_A_B(TimeRatio.C_VS_A_B),
    TIME_X_VS_W(TimeRatio.X_VS_W), TIME_Y_VS_W(TimeRatio.Y_VS_W), TIME_Y_VS_X(TimeRatio.Y_VS_X),
    TIME_X2_VS_W(TimeRatio.X2_VS_W), TIME_Z_VS_W(TimeRatio.Z_VS_W),
    TIME_CYCLE_C(Coordinate.C, Feature.ELLIOTT_WAVE), TIME_CYCLE_3(Coordinate.THREE, Feature.ELLIOTT_WAVE),
    TIME_CYCLE_4(Coordinate.FOUR, Feature.ELLIOTT_WAVE), TIME_CYCLE_5(Coordinate.FIVE, Feature.ELLIOTT_WAVE),
    PREV_BAR_SIZE, NEXT_BAR_SIZE, NEXT_BAR_TYPE, PREV_ANALYSIS, NEXT_ANALYSIS, REDUCE_WIDTH, EXPAND_WIDTH,
    SHOW_PNL(Feature.TRADE), MOVE_GRAPH_LEFT, MOVE_GRAPH_RIGHT, MOVE_GRAPH_LEFT_FRAME,
    MOVE_GRAPH_RIGHT_FRAME, INCREASE_VERTICAL_RANGE, DECREASE_VERTICAL_RANGE, MOVE_SELECTED_LEFT,
    MOVE_SELECTED_RIGHT, MOVE_SELECTED_UP, MOVE_SELECTED_DOWN, MOVE_SELECTED_LEFT_PIXEL,
    MOVE_SELECTED_RIGHT_PIXEL, MOVE_SELECTED_UP_PIXEL, MOVE_SELECTED_DOWN_PIXEL,
    FLATTEN_POSITION(Feature.TRADE), REVERSE_POSITION(Feature.TRADE), BREAK_EVEN(Feature.TRADE),
    CANCEL_ALL_ORDERS(Feature.TRADE), BUY_MARKET(Feature.TRADE), SELL_MARKET(Feature.TRADE),
    BUY_LIMIT(Feature.TRADE), SELL_LIMIT(Feature.TRADE), BUY_STOP(Feature.TRADE), SELL_STOP(Feature.TRADE),
    BUY_LIMIT_STOP(Feature.TRADE), SELL_LIMIT_STOP(Feature.TRADE), BUY_LIMIT_TRAIL(Feature.TRADE),
    SELL_LIMIT_TRAIL(Feature.TRADE), BUY_LIMIT_STOP_LIMIT(Feature.TRADE),
    SELL_LIMIT_STOP_LIMIT(Feature.TRADE), BUY_LIMIT_TRAIL_LIMIT(Feature.TRADE),
    SELL_LIMIT_TRAIL_LIMIT(Feature.TRADE), BUY_STOP_STOP(Feature.TRADE), SELL_STOP_STOP(Feature.TRADE),
    BUY_STOP_TRAIL(Feature.TRADE), SELL_STOP_TRAIL(Feature.TRADE), BUY_STOP_STOP_LIMIT(Feature.TRADE),
    SELL_STOP_STOP_LIMIT(Feature.TRADE), BUY_STOP_TRAIL_LIMIT(Feature.TRADE),
    SELL_STOP_TRAIL_LIMIT(Feature.TRADE), BUY_MKT_S(Feature.TRADE), SELL_MKT_S(Feature.TRADE),
    BUY_MKT_T(Feature.TRADE), SELL_MKT_T(Feature.TRADE), BUY_MKT_SL(Feature.TRADE),
    SELL_MKT_SL(Feature.TRADE), BUY_MKT_TL(Feature.TRADE), SELL_MKT_TL(Feature.TRADE),
    BUY_OCO_LIMIT_STOP(Feature.TRADE), SELL_OCO_LIMIT_STOP(Feature.TRADE), BUY_OCO_LIMIT(Feature.TRADE),
    SELL_OCO_LIMIT(Feature.TRADE), BUY_OCO_STOP(Feature.TRADE), SELL_OCO_STOP(Feature.TRADE),
    ENTRY_EXIT_1(Feature.TRADE), ENTRY_EXIT_2(Feature.TRADE), ENTRY_EXIT_3(Feature.TRADE),
    ENTRY_EXIT_4(Feature.TRADE), ENTRY_EXIT_5(Feature.TRADE), ENTRY_EXIT_6(Feature.TRADE),
    ENTRY_EXIT_7(Feature.TRADE), ENTRY_EXIT_8(Feature.TRADE), ENTRY_EXIT_9(Feature.TRADE),
    ENTRY_EXIT_10(Feature.TRADE), SEARCH_INSTRUMENT, TB_SEPARATOR, TB_SPACER,
    SHOW_REPLAY_MODE(Feature.REPLAY), PREFERENCES, ADD_STUDY, ALERT_HISTORY_WINDOW, ACTIVE_TICKERS,
    ADD_STRATEGY, APPLY_TEMPLATE1, APPLY_TEMPLATE2, APPLY_TEMPLATE3, APPLY_TEMPLATE4, APPLY_TEMPLATE5,
    APPLY_TEMPLATE6, APPLY_TEMPLATE7, APPLY_TEMPLATE8, APPLY_TEMPLATE9, BACKUP, BRING_ALL_TO_FRONT,
    CASCADE_WINDOWS, CHOOSE_LANGUAGE, CLEAR_ALL_DATA, CLOSE_POSITION_DLG(Feature.TRADE),
    CLOSE_POSITION_NOW(Feature.TRADE), COMPACT, CREATE_INSTRUMENT_OVERLAY, EDIT_COMMISSIONS(Feature.TRADE),
    EDIT_GENERAL_ORDER_PRESETS(Feature.TRADE), HELP_ABOUT, HELP_FAQ, HELP_HOW_TO, HELP_SDK, HELP_TUTORIALS,
    HELP_USERS_GUIDE, IMPORT_ANALYSIS, INSTRUMENTS, LAYOUTS, LBL_PURCHASE_UPDATES, MANAGE_CUSTOM_COLUMNS,
    NEWS_VIEWER, NEW_CHART_TAB, NEW_CHART_WINDOW, NEW_CUSTOM_INSTRUMENT, NEW_DESKTOP,
    NEW_DOM_WINDOW(Feature.DOM), NEW_PAGE, NEW_TAB_ACTIONS, NEW_TS_WINDOW(Feature.TIME_SALES),
    NEW_WATCH_LIST, OPEN_DESKTOP, OPEN_LOG_FILES, OPEN_WATCH_LIST, REPLAY_POWER_ON_OFF(Feature.REPLAY),
    REPLAY_RESTART(Feature.REPLAY), REPLAY_STEP_ALL(Feature.REPLAY), REPLAY_STEP_BAR(Feature.REPLAY),
    REPLAY_STEP_TICK(Feature.REPLAY), REPLAY_STOP(Feature.REPLAY), REPOSITORY_SETTINGS, RESTORE,
    RESTORE_WINDOWS, SAVE_ALL, SAVE_CONFIGURATION, SET_ALWAYS_ON_TOP, SHOW_BOTTOM_TOOL_BAR,
    SHOW_CURSOR_DATA_WINDOW, SHOW_LEFT_TOOL_BAR, SHOW_MENU_BAR, SHOW_RIGHT_TOOL_BAR, SHOW_STATUS_BAR,
    SHOW_STUDY_LOG_WINDOW, SHOW_TABS, SHOW_TICKER_TAPE, SHOW_TOOL_BAR, SHOW_TOOL_BAR2, SYNCHRONIZE_WORKSPACE,
    TILE_WINDOWS, UPDATE_LICENSE, WORKSPACES;

    private final Object param;
    private final Feature feature;

    Action() { this(null, null); }
    Action(Object param) { this(param instanceof Feature ? null : param, param instanceof Feature ? (Feature)param : null); }
    Action(Object param, Feature feature) { this.param = param; this.feature = feature; }

    public Object getParam() { return param; }
    public Feature getFeature() { return feature; }

    /** The action with this id, or null. */
    public static Action find(String id) { return findConstant(Action.class, id); }

    @Override public String getId() { return name(); }
    @Override public String getName() { return PlatformAction.localize(name()); }
    @Override public String getLongName() { return getName(); }
    @Override public Node getGraphic() { return null; }
    @Override public FXIcon getIcon() { return null; }
    @Override public boolean isAllowed() { return feature == null || FeatureFlags.isEnabled(feature); }
    @Override public Object getCategory() { return ActionCategory.OTHER; }
  }

  public enum ActionCategory { OTHER }

  public enum AlertInput
  {
    ASK_PRICE, BID_PRICE, LAST_PRICE, DAY_CLOSE, DAY_OPEN, DAY_HIGH, DAY_LOW, HIGH_YEAR, LOW_YEAR,
    HIGH_52_WEEK, LOW_52_WEEK, HIGH_26_WEEK, LOW_26_WEEK, HIGH_13_WEEK, LOW_13_WEEK;

    /** Indexes and custom instruments are not quoted, so they have no bid or ask to watch. */
    public boolean isSupported(com.melsanex.platform.databean.MWInstrument instrument)
    {
      if (this != ASK_PRICE && this != BID_PRICE) return true;
      return instrument == null || !(instrument.isIndex() || instrument.isCustom());
    }
  }

  public enum AlertOperator
  {
    CROSSES_ABOVE, CROSSES_BELOW, CROSSES, TOUCHES;

    /** The operators offered when an alert condition is set up. */
    public static List<AlertOperator> getConditions() { return new ArrayList<>(Arrays.asList(values())); }
  }

  public enum Align { LEFT, RIGHT, MIDDLE, TOP, BOTTOM, HCENTER }

  public enum AxisStyle { INSIDE, OUTSIDE, SIMPLE }

  public enum BackTestType { BACKTEST, OPTIMIZE, WALKFORWARD }

  public enum BarScheme { INSIDE_OUTSIDE, DAY_OF_WEEK, ALTERNATE_DAY, ALTERNATE_HOUR, NORMAL }

  public enum BarType
  {
    BAR, BAR_3D, BAR_FLAT, CANDLESTICK, FLATSTICK, HLC, OHLC, LINE, HOLLOWSTICK, LINE_FILL, LINE_GRADIENT,
    THREED_STICK, TRENDSTICK, HA_CANDLE, HA_HOLLOW, HA_OHLC, HA_TREND, NO_BARS, PERCENT_CHANGE;

    /** Line types draw one value per bar, so they need the bar input (close, open...) to use. */
    public boolean requiresInput() { return isLine(); }
    public boolean isLine() { return this == LINE || this == LINE_FILL || this == LINE_GRADIENT; }
    /** Column bars drawn from one value down (BAR, BAR_3D, BAR_FLAT), as opposed to price bars, candles and lines. */
    public boolean isBar() { return this == BAR || this == BAR_3D || this == BAR_FLAT; }
    public boolean isFlat() { return this == BAR_FLAT || this == FLATSTICK; }
    /** The types a price chart can be set to; NO_BARS and PERCENT_CHANGE are chosen by the chart itself. */
    public boolean isSupported() { return this != NO_BARS && this != PERCENT_CHANGE; }
    /** The SDK's bar type of the same name, or null when the SDK has none. */
    public com.melsanex.platform.sdk.common.Enums.PriceBarType getPriceBarType() { return findConstant(com.melsanex.platform.sdk.common.Enums.PriceBarType.class, name()); }
  }

  public enum CalloutType { BALLOON, LINE, BOX, ANNOTATION, CURLY_ANNOTATION }

  /**
   * The labels a chart can show. A label that follows a ticker's or an account's property names it
   * (getPropertyName); gains and losses colour their text.
   */
  public enum ChartLabel
  {
    PNL, POSITION, ACCOUNT_BALANCE("cashBalance"), ACCOUNT_UPL("unrealizedPL"), ACCOUNT_SESSION_PL("sessionPL"),
    LAST_BAR_CLOSE("lastPrice"), LAST_BAR_CLOSE_DIFF("lastPrice"), BAR_COUNT_DOWN, DATE, DATE_TIME, CURSOR_PRICE,
    BUY_BUTTON, SELL_BUTTON, ACCOUNT, EXT_DATA, LAST_BAR_TIME, ATR, CURSOR_HIGH, CURSOR_LOW, CURSOR_OPEN,
    CURSOR_CLOSE, CURSOR_VOLUME, CURSOR_TIME;

    private final String propertyName;

    ChartLabel() { this(null); }
    ChartLabel(String propertyName) { this.propertyName = propertyName; }

    public String getPropertyName() { return propertyName; }
    public boolean isButton() { return this == BUY_BUTTON || this == SELL_BUTTON; }
    /** Labels showing what is under the cursor */
    public boolean isCursor() { return name().startsWith("CURSOR_"); }
    public boolean isPosition() { return this == POSITION || this == PNL; }
    public boolean isChangeTextColor() { return this == PNL || this == ACCOUNT_UPL || this == ACCOUNT_SESSION_PL || this == LAST_BAR_CLOSE_DIFF; }
  }

  /**
   * Link groups: charts in one group follow each other's instrument. LINK_ALL links every chart.
   */
  public enum ChartLink
  {
    LINK_ALL, LINK_1, LINK_2, LINK_3, LINK_4, LINK_5, LINK_6;

    private static final Color[] COLORS = { Color.GRAY, Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE, Color.PURPLE, Color.BROWN };

    public static ChartLink[] availableLinks() { return values(); }

    public Color getColor() { return COLORS[ordinal() % COLORS.length]; }
    /** A square in the link's color. */
    public FXIcon getFXIcon() { return (c1, c2, c3, c4, width, height) -> new Rectangle(width, height, getColor()); }
    public Node getIconFX() { return getFXIcon().get(); }
    public Node getSmallIconFX() { return getFXIcon().get(10); }
  }

  public enum ChartShade { NONE, HORIZONTAL, VERTICAL }

  public enum ChartSymbol { SYMBOL, TITLE, DESC }

  public enum ClickShortcut
  {
    PRICE_GUIDE, TIME_GUIDE, TEXT, HORIZONTAL_LINE, NO_ACTION, VERTICAL_LINE, NOTE, ANNOTATION, CURLY_ANNOTATION,
    BOX_CALLOUT, BALLOON_CALLOUT, LINE_CALLOUT;

    public static ClickShortcut[] getShortcuts() { return values(); }
    /** NO_ACTION leaves the click to normal selection. */
    public boolean isSupported() { return this != NO_ACTION; }
  }

  public enum ConfigOption
  {
    TOOLBAR, DOCK, CHART, BAR_SELECTOR, THEMES, INDICATORS, WATERMARK, GARTLEY, ELLIOTT_WAVE,
    UPDATE_AVAILABLE, TICKER_TAPE, BUY_SELL, COMPONENT_PANEL, CUSTOM_TOOLS, SYSTEM_FONTS, TOOL_GROUPS,
    TRADING_HOURS
  }

  public enum Coordinate
  {
    SRC_TOP, SRC_BOTTOM, TOP, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, SRC_START, SRC_END,
    START, END, CENTER, END_POINT1, END_POINT2, HANDLE, ORIGIN, C, THREE, FOUR, FIVE, X, Y
  }

  /** The program's mouse cursors: the JavaFX cursor of the same kind, else a drawn one of its own. */
  public enum Cursor implements FxCursor
  {
    CIRCLE_CURSOR, SQUARE_CURSOR, DIAMOND_CURSOR, OCTOGON_CURSOR, TRIANGLE_UP_CURSOR, TRIANGLE_DOWN_CURSOR,
    ARROW_UP_CURSOR, ARROW_DOWN_CURSOR, NOTE_CURSOR, BOX_CALLOUT_CURSOR, BALLOON_CALLOUT_CURSOR,
    LINE_CALLOUT_CURSOR, ANNOTATION_CURSOR, CURLY_ANNOTATION_CURSOR, DEFAULT, SELECT_MOVE, H_RESIZE, MOVE,
    V_RESIZE, SELECT_HIDE, SELECT_COPY_MOVE, TSPACE_CURSOR, BSPACE_CURSOR, HLINE_CURSOR, VLINE_CURSOR,
    TEXT_CURSOR, HAND_CURSOR, HAND_DRAG_CURSOR, RULER_CURSOR, WAIT, ZOOM_CURSOR, ZOOM_CURSOR_INVALID;

    private javafx.scene.Cursor cursor;

    @Override
    public synchronized javafx.scene.Cursor toCursor()
    {
      if (cursor != null) return cursor;
      switch (this) {
        case DEFAULT: cursor = javafx.scene.Cursor.DEFAULT; break;
        case WAIT: cursor = javafx.scene.Cursor.WAIT; break;
        case MOVE: case SELECT_MOVE: case SELECT_COPY_MOVE: cursor = javafx.scene.Cursor.MOVE; break;
        case H_RESIZE: cursor = javafx.scene.Cursor.H_RESIZE; break;
        case V_RESIZE: cursor = javafx.scene.Cursor.V_RESIZE; break;
        case TEXT_CURSOR: cursor = javafx.scene.Cursor.TEXT; break;
        case HAND_CURSOR: cursor = javafx.scene.Cursor.HAND; break;
        case HAND_DRAG_CURSOR: cursor = javafx.scene.Cursor.CLOSED_HAND; break;
        case HLINE_CURSOR: case VLINE_CURSOR: case RULER_CURSOR: cursor = javafx.scene.Cursor.CROSSHAIR; break;
        default: cursor = new ImageCursor(new WritableImage(16, 16), 8, 8);
      }
      return cursor;
    }
  }

  public enum DataFormat
  {
    CSV1, TICK_CSV1, NINJA_TRADER_END, NINJA_TRADER_START, CSV2, TICK_CSV2;

    public boolean isTickFormat() { return this == TICK_CSV1 || this == TICK_CSV2; }
    public static DataFormat[] linearFormats() { return new DataFormat[] { CSV1, CSV2, NINJA_TRADER_START, NINJA_TRADER_END }; }
    public static DataFormat[] tickFormats() { return new DataFormat[] { TICK_CSV1, TICK_CSV2 }; }
  }

  public enum DockLayout
  {
    TSU_CHARTS, CHART3_BOTTOM_RIGHT, CHART_BOTTOM2, CHART6, ACCOUNT_TOPLEFT, OPTION2A, SCAN2_CHART_BOTTOM,
    OPTIMIZE, NEWS, CHART3
  }

  public enum Edition { NONE, CHARTS, CHARTS_PLUS, TSU_CHARTS, ANALYST, TRADE }

  public enum ElliottWaveScanPattern { WAVEE, WAVE2, WAVE3, WAVE4, WAVE5 }

  public enum EmailProtocol { TLS, SSL }

  public enum EvalMethod { ALL }

  public enum Feature
  {
    ASPEN_PL, TSU_CHARTS_COMPONENTS, BASIC_COMPONENTS, TSU_FIB_COMPONENTS, STA_CMP, CHANNEL, FORK,
    PRICE_LABEL, TIME_LABEL, VOLUME_PROFILE, WEDGE, PRICE_RANGE, TIME_RANGE, CYCLE, RANGE, TIMELINE, ARROW,
    REGRESSION, GENERAL_COMPONENTS, RATIO_GRID, ZONE, AUTO_LINE, ADV_FIBONACCI, COMMENTARY, ELLIPSE, BOX,
    POLYGON, MARKERS, GANN, ELLIOTT_WAVE, GARTLEY, AUTO_LABEL, AUTO_GARTLEY, COMPONENTS, DOM, DATA_EXPORT,
    AUTO_TRAIL, BAR_SCHEMES, DISJOINT_RATIO, REPLAY, TICK, TIME_SALES, TRADE
  }

  public enum FontIconSize { SMALL, DEFAULT, MEDIUM, MED_LARGE, LARGE, EXTRA_LARGE }

  public enum FrameType { CHART_GROUP, CHART, DOM, TIME_SALES, QUOTE_SHEET, WATCH_LIST }

  public enum FuturesCategory { CURRENCY, FINANCIAL, INDEX, METAL, MEAT, GRAIN, SOFT, ENERGY, EUREX }

  public enum GartleyPattern
  {
    FIVE_O, ABCD, GARTLEY, BUTTERFLY, SHARK, CYPHER, CRAB, DEEP_CRAB, BAT, ALT_BAT, ALT_ABCD;

    /** Patterns of five points X, A, B, C and D */
    public boolean isXABCD() { return this != FIVE_O && this != ABCD && this != ALT_ABCD; }
  }

  public enum GartleyPoint { O, X, A, B, C, D, ONE, TWO, THREE }

  public enum GartleyScanPattern
  {
    XABCD, GARTLEY, BAT, ALT_BAT, CRAB, DEEP_CRAB, BUTTERFLY, SHARK, CYPHER, ABCD, ALT_ABCD, FIVE_O
  }

  public enum GaugeStatistic
  {
    PRICE, VOLUME, ASK_VOL, BID_VOL, DELTA_VOL, DELTA_SPREAD, DELTA_DOM, TICKS;

    /** Statistics summed over the recent trades need the tick history of the gauge's interval. */
    public boolean requiresTickHistory() { return this == VOLUME || this == ASK_VOL || this == BID_VOL || this == DELTA_VOL || this == TICKS; }
  }

  public enum GaugeType { STATISTIC, STUDY_VALUE }

  public enum Graph { PRICE, STUDY }

  /** An account, a group of accounts orders are allocated over, or an allocation profile. */
  public enum IBAccountType { ACCOUNT, GROUP, ALLOCATION }

  public enum InstrumentType
  {
    OPTION, FUTURE_OPTION, CURRENCY_OPTION, INDEX_OPTION, STOCK, FUTURE, CASH, INDEX, FOREX, BOND, CFD,
    COMMODITY, FORWARD, INDICATOR, MUTUAL_FUND, WARRANT, SPOT, SWAP, CRYPTO_CURRENCY, UNKNOWN, PRECMTL,
    CONT_FUTURE, SWAPS, CORP_BOND, GOV_BOND, STRATEGY, CUSTOM, GLOBAL_INDEX, MM_FUND, SPREAD, TREASURIES;

    public boolean isOption() { return this == OPTION || this == FUTURE_OPTION || this == CURRENCY_OPTION || this == INDEX_OPTION; }
    public boolean isFuture() { return this == FUTURE || this == CONT_FUTURE; }
    public boolean hasExpiry() { return isOption() || isFuture() || this == FORWARD || this == WARRANT; }
    /** The type of the options written on this underlying type; an option type is its own. */
    public InstrumentType getOptionType()
    {
      switch (this) {
        case STOCK: return OPTION;
        case FUTURE: case CONT_FUTURE: return FUTURE_OPTION;
        case INDEX: case GLOBAL_INDEX: return INDEX_OPTION;
        case FOREX: case CASH: return CURRENCY_OPTION;
        default: return this;
      }
    }

    /** The underlying type of an option type; other types are their own root. */
    public InstrumentType getOptionRoot()
    {
      switch (this) {
        case OPTION: return STOCK;
        case FUTURE_OPTION: return FUTURE;
        case INDEX_OPTION: return INDEX;
        case CURRENCY_OPTION: return FOREX;
        default: return this;
      }
    }
  }

  public enum Layout { VERTICAL, HORIZONTAL }

  public enum LineType { HORIZONTAL, VERTICAL }

  public enum LinkType { BAR_SIZE, INSTRUMENT }

  public enum Location { TOP_LEFT, TOP_MIDDLE, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_MIDDLE, BOTTOM_RIGHT, CENTER }

  public enum LogType { DEBUG, INFO, WARNING, ERROR }

  public enum MarkerType
  {
    A, ARROW, B, C, CIRCLE, D, DIAMOND, E, EIGHT, FIVE, FOUR, NINE, OCTOGON, ONE, PRICE_LABEL, QM, SEVEN,
    SIX, SQUARE, THREE, TRIANGLE, TWO, W, X, Y, Z, ZERO
  }

  public enum Module
  {
    ELLIOTT_WAVE, GARTLEY, ADV_FIBONACCI, GANN, VOLUME_PROFILE, REPLAY, TICK, DATA_EXPORT, DOM, TIME_SALES,
    TRADE, OFA, SCANNER, STRATEGY
  }

  public enum MouseClick { DOUBLE_CLICK, RIGHT_CLICK, SINGLE_CLICK }

  public enum Operator { GT, GTE, LT, LTE, CROSSES, CROSSES_ABOVE, CROSSES_BELOW, EQUALS }

  public enum OptimizeMetric
  {
    NET_PROFIT, NET_PROFIT_LONG, NET_PROFIT_SHORT, DRAWDOWN, DRAWDOWN_LONG, DRAWDOWN_SHORT,
    PERCENT_PROFITABLE, PERCENT_PROFITABLE_LONG, PERCENT_PROFITABLE_SHORT, PROFIT_FACTOR, PROFIT_FACTOR_LONG,
    PROFIT_FACTOR_SHORT, WIN_LOSS_RATIO, WIN_LOSS_RATIO_LONG, WIN_LOSS_RATIO_SHORT
  }

  public enum Optimizer { EXHAUSTIVE, GENETIC }

  public enum OptionChainView { CALLS_AND_PUTS }

  public enum OptionExpire
  {
    ALL, WEEKLY, ALL_STANDARD, LEAP, JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER,
    OCTOBER, NOVEMBER, DECEMBER
  }

  public enum OptionRange { ALL, IN_THE_MONEY, NEAR_THE_MONEY, OUT_OF_THE_MONEY }

  public enum OptionStrategy
  {
    BACK_RATIO, BUTTERFLY, CALENDAR, DIAGONAL, SINGLE, VERTICAL, VERTICAL_ROLL, STRADDLE, STRANGLE, SYNTHETIC,
    CONDOR, IRON_CONDOR, DOUBLE_CALENDAR, DOUBLE_DIAGONAL;

    /** Whether the leg's quantity is set on its own rather than following the first leg. */
    public boolean modifyQty(int leg) { return leg == 0 || this == BACK_RATIO; }
    /** Calendar and diagonal spreads give each leg its own expiry. */
    public boolean modifyExpireDate(int leg) { return leg == 0 || this == CALENDAR || this == DIAGONAL || this == DOUBLE_CALENDAR || this == DOUBLE_DIAGONAL; }
    /** Calendars, straddles and synthetics share one strike over all legs. */
    public boolean modifyStrike(int leg) { return leg == 0 || !(this == CALENDAR || this == DOUBLE_CALENDAR || this == STRADDLE || this == SYNTHETIC); }
  }

  public enum OptionType
  {
    PUT, CALL;

    public OptionType reverse() { return this == PUT ? CALL : PUT; }
  }

  public enum OrderAction
  {
    BUY, SELL, SHORT, BUY_TO_COVER, EXCHANGE, EXERCISE_OPTION, OPTIONS;

    public boolean isBuy() { return this == BUY || this == BUY_TO_COVER; }
    public boolean isSell() { return this == SELL || this == SHORT; }
    /** The action that closes what this one opens. */
    public OrderAction reverse()
    {
      switch (this) {
        case BUY: return SELL;
        case SELL: return BUY;
        case SHORT: return BUY_TO_COVER;
        case BUY_TO_COVER: return SHORT;
        default: return this;
      }
    }
  }

  /**
   * Order combinations placed from the chart: an entry (limit, stop, market, trail, OCO) with an
   * optional stop (S), target (T) or both (SL/TL: stop and limit target, trailing stop and limit).
   */
  public enum OrderCombo
  {
    LIMIT, STOP, TRAIL, LIMIT_S, LIMIT_T, STOP_S, STOP_T, LIMIT_SL, LIMIT_TL, STOP_SL, STOP_TL, MKT_S, MKT_T,
    MKT_SL, MKT_TL, OCO_LIMIT_STOP, OCO_LIMIT, OCO_STOP, STOP_LIMIT, MARKET;

    /** Stop entries go on the other side of the price from limits: a buy stop above it. */
    public boolean isStop() { return this == STOP || this == STOP_LIMIT || this == TRAIL || this == STOP_S || this == STOP_T || this == STOP_SL || this == STOP_TL; }
    /** Combos whose exit is a trailing stop. */
    public boolean isAutoTrail() { return this == LIMIT_T || this == STOP_T || this == MKT_T || this == LIMIT_TL || this == STOP_TL || this == MKT_TL; }
    /** The mouse cursor shown while this combo is armed on the buy or sell side. */
    public FxCursor getCursor(boolean buy)
    {
      OrderCursor c = OrderCursor.find(this, buy);
      return c == null ? null : c.get();
    }
  }

  /**
   * The cursor armed for each order combo and side. Each constant makes its own cursor object, so
   * the cursor set on a canvas tells which order a click places.
   */
  public enum OrderCursor implements FxCursor
  {
    BUY_LIMIT(OrderCombo.LIMIT, true), SELL_LIMIT(OrderCombo.LIMIT, false), BUY_STOP(OrderCombo.STOP, true),
    BUY_STOPLMT(OrderCombo.STOP_LIMIT, true), SELL_STOP(OrderCombo.STOP, false),
    SELL_STOPLMT(OrderCombo.STOP_LIMIT, false), BUY_MKT(OrderCombo.MARKET, true),
    SELL_MKT(OrderCombo.MARKET, false), BUY_LIMIT_S(OrderCombo.LIMIT_S, true),
    BUY_LIMIT_T(OrderCombo.LIMIT_T, true), BUY_STOP_S(OrderCombo.STOP_S, true),
    BUY_STOP_T(OrderCombo.STOP_T, true), SELL_LIMIT_S(OrderCombo.LIMIT_S, false),
    SELL_LIMIT_T(OrderCombo.LIMIT_T, false), SELL_STOP_S(OrderCombo.STOP_S, false),
    SELL_STOP_T(OrderCombo.STOP_T, false), BUY_LIMIT_SL(OrderCombo.LIMIT_SL, true),
    BUY_LIMIT_TL(OrderCombo.LIMIT_TL, true), BUY_STOP_SL(OrderCombo.STOP_SL, true),
    BUY_STOP_TL(OrderCombo.STOP_TL, true), SELL_LIMIT_SL(OrderCombo.LIMIT_SL, false),
    SELL_LIMIT_TL(OrderCombo.LIMIT_TL, false), SELL_STOP_SL(OrderCombo.STOP_SL, false),
    SELL_STOP_TL(OrderCombo.STOP_TL, false), BUY_MKT_S(OrderCombo.MKT_S, true),
    SELL_MKT_S(OrderCombo.MKT_S, false), BUY_MKT_T(OrderCombo.MKT_T, true),
    SELL_MKT_T(OrderCombo.MKT_T, false), BUY_MKT_SL(OrderCombo.MKT_SL, true),
    SELL_MKT_SL(OrderCombo.MKT_SL, false), BUY_MKT_TL(OrderCombo.MKT_TL, true),
    SELL_MKT_TL(OrderCombo.MKT_TL, false), BUY_OCO_LIMIT(OrderCombo.OCO_LIMIT, true),
    SELL_OCO_LIMIT(OrderCombo.OCO_LIMIT, false), BUY_OCO_STOP(OrderCombo.OCO_STOP, true),
    SELL_OCO_STOP(OrderCombo.OCO_STOP, false), BUY_OCO_LIMIT_STOP(OrderCombo.OCO_LIMIT_STOP, true),
    SELL_OCO_LIMIT_STOP(OrderCombo.OCO_LIMIT_STOP, false), BUY_TRAIL(OrderCombo.TRAIL, true),
    SELL_TRAIL(OrderCombo.TRAIL, false);

    private final OrderCombo combo;
    private final boolean buy;
    private javafx.scene.Cursor cursor;

    OrderCursor(OrderCombo combo, boolean buy) { this.combo = combo; this.buy = buy; }

    public OrderCombo getOrderCombo() { return combo; }
    public boolean isBuy() { return buy; }

    /** The cursor the DOM, the chart and the buy/sell buttons show and compare. */
    public FxCursor get() { return this; }

    @Override
    public synchronized javafx.scene.Cursor toCursor()
    {
      if (cursor == null) cursor = new ImageCursor(new WritableImage(16, 16), 8, 8);
      return cursor;
    }

    /** The order cursor whose cursor object this is, or null. */
    public static OrderCursor find(Object cursor)
    {
      if (cursor == null) return null;
      for (OrderCursor c : values()) if (c == cursor || c.cursor == cursor) return c;
      return null;
    }

    public static OrderCursor find(OrderCombo combo, boolean buy)
    {
      for (OrderCursor c : values()) if (c.combo == combo && c.buy == buy) return c;
      return null;
    }
  }

  /** How long an order placed now stays working. */
  public enum OrderExpiry
  {
    ONE_HOUR(1L * 3600000L), TWO_HOUR(2L * 3600000L), THREE_HOUR(3L * 3600000L), FOUR_HOUR(4L * 3600000L),
    FIVE_HOUR(5L * 3600000L), SIX_HOUR(6L * 3600000L), EIGHT_HOUR(8L * 3600000L),
    TWELVE_HOUR(12L * 3600000L), EIGHTEEN_HOUR(18L * 3600000L), ONE_DAY(24L * 3600000L),
    TWO_DAY(48L * 3600000L), ONE_WEEK(7L * 24 * 3600000L), ONE_MONTH(30L * 24 * 3600000L),
    TWO_MONTH(61L * 24 * 3600000L), THREE_MONTH(91L * 24 * 3600000L);

    private final long millis;

    OrderExpiry(long millis) { this.millis = millis; }

    public long getMillis() { return millis; }
    /** The expiry time of an order placed now. */
    public long toLong() { return System.currentTimeMillis() + millis; }
  }

  public enum OrderStatus
  {
    BUSTED, CANCELED, EXPIRED, FILLED, PARTIALLY_FILLED, STOPPED, SUBMITTED, PENDING_CANCEL, SUSPENDED,
    PENDING_NEW, CALCULATED, PENDING_REPLACE, MODIFY_FAILED, PRE_SUBMITTED, NEW, PENDING_SUBMIT, INACTIVE,
    PENDING_REVIEW, TRIGGERED
  }

  public enum OrderType
  {
    MKT, LMT, STP, STPLMT, MIT, MKTLMT, MKTOPEN, MKTCLS, MKTPITOPEN, MKTPITCLS, TRAIL, TRAILLMT, ICEBERG, DEBIT,
    CREDIT, EXERCISE_OPTION, EXERCISED, CLOSE_SYMBOL, LIT,
    // the types IB's API takes besides: market to limit, market and limit on close, limit at the close,
    // pegged to market, scale, trailing limit and market if touched, basket, conditional, relative, VWAP
    MTL, MOC, LOC, LMTCLS, PEGMKT, SCALE, TRAILLIT, TRAILMIT, BASKET, COND, CONDORDER, REL, VWAP;

    public boolean isTrail() { return this == TRAIL || this == TRAILLMT || this == TRAILLIT || this == TRAILMIT; }
    public boolean isStop() { return this == STP || this == STPLMT; }
    /** Types that carry a limit price. */
    public boolean isLimit() { return this == LMT || this == STPLMT || this == TRAILLMT || this == LIT || this == LOC || this == LMTCLS || this == TRAILLIT; }
    /** Types that carry a trigger (stop, trail or touch) price. */
    public boolean isTrigger() { return this == STP || this == STPLMT || this == TRAIL || this == TRAILLMT || this == MIT || this == LIT || this == TRAILLIT || this == TRAILMIT; }
  }

  public enum OutlineStyle { ROUNDED }

  public enum OverlayPosition { BOTTOM }

  public enum PFMethod { HIGH_LOW }

  public enum PageType { CHART, ACCOUNT, OPTION, SCAN, OPTIMIZE, NEWS }

  public enum PatternScore { FAIR, EXCELLENT, VERY_GOOD, GOOD }

  public enum PercentChangeBar { FIRST_BAR, SPECIFIC_BAR, LAST_BAR }

  public enum RatioComponent
  {
    GANN_RETRACEMENT, GANN_EXTENSION, GANN_CIRCLE, GANN_FAN, GANN_ARC, GANN_HALF_ARC, FIB_RETRACEMENT,
    FIB_EXTENSION, FIB_CIRCLE, FIB_FAN, FIB_FAN_EXT, FIB_ARC, FIB_HALF_ARC
  }

  public enum RatioOrigin { START, END }

  public enum ReplayData { BAR, MINUTE, TICK }

  public enum ResponseCode
  {
    UNAUTHORIZED_VERSION, INVALID_LICENSE, INVALID_PROFILE, TRAIL_EXPIRED, INVALID_VERSION
  }

  public enum RuleType { EQUALS }

  public enum Scaling { AUTO_SCALE, PRICE_RANGE, SQUARE }

  public enum ScanType { STUDY, ELLIOTT_WAVE, GARTLEY }

  public enum ServiceType
  {
    IB, MEINTRADE, FXCM, ATC, FOREX, TDA, GOOGLE, BARCHART, FENLABEX, CALTAREX, METASTOCK, JALNOZO, DITTO_TRADE,
    TRADE_STATION, TRADIER, QUESTRADE, TRANSACT, DEEP_DISCOUNT, STAGE5_OEC, STAGE5, EMINI_FUTURES, TF4L,
    TOP_STEP, TRADE_PRO_FUTURES, OPTIMUS, AMP, AMP_CQG, DORMAN_CQG, DAW_CQG, DT, CQG, OANDA, OANDAV20, TRADEKING,
    RITHMIC, OEC, DRIVE_WEALTH, DIRECTFX, MONEYNET, SAXO_BANK, CRYPTO_COMPARE, ZALVADEX, COINBASE,
    GLOBAL_DATA_FEEDS, TRUEDATA;

    public boolean isIB() { return this == IB || this == MEINTRADE; }
    public boolean isCQG() { return this == CQG || this == AMP_CQG || this == DORMAN_CQG || this == DAW_CQG; }
    public boolean isFXCM() { return this == FXCM; }

    /** The service a branded one runs on: the CQG brokers on CQG, STAGE5_OEC on OEC, MEINTRADE on IB. */
    public ServiceType getBaseService()
    {
      if (isCQG()) return CQG;
      if (this == STAGE5_OEC) return OEC;
      if (this == MEINTRADE) return IB;
      if (this == OANDAV20) return OANDA;
      return this;
    }

    /** The service by name, ignoring case; IllegalArgumentException for an unknown name. */
    public static ServiceType read(String name) { return valueOf(name.trim().toUpperCase()); }
    /** The SDK's service of the same name, or null when the SDK has none. */
    public com.melsanex.platform.sdk.common.Enums.Service getService() { return findConstant(com.melsanex.platform.sdk.common.Enums.Service.class, name()); }
  }

  public enum Size { SMALL, TINY, LARGE, MEDIUM, EXTRA_LARGE }

  public enum Speed { MEDIUM }

  public enum Symbol { SP500, DJIA, DJT, NASDAQ_COMP, NASDAQ_100, FTSE }

  public enum TIF
  {
    DAY, DAY_PLUS, GTC, GTC_PLUS, GTD, IOC, FOK, OPG, CLO, MIN1, MIN3, MIN5, XAM, XPM, MOC, DTC, FAK, ATC, ATO,
    FOC, GTD_PLUS;

    /** Good-till-date orders need their expiry date. */
    public boolean requiresDate() { return this == GTD || this == GTD_PLUS; }
  }

  /** What a chart made from a template shows as its title. */
  public enum TemplateTitle
  {
    NAME_ONLY, LABELS_ONLY, NAME_AND_LABELS;

    public boolean isShowName() { return this != LABELS_ONLY; }
    public boolean isShowLabels() { return this != NAME_ONLY; }
  }

  /** Time ratios between waves, named like WaveRatio. */
  public enum TimeRatio
  {
    C_VS_A_ZIG_ZAG(Coordinate.C), Y_VS_W(Coordinate.Y), C_VS_A_B(Coordinate.C), X2_VS_W(Coordinate.X),
    Z_VS_W(null), B_VS_A_ZIG_ZAG(null), X_VS_W(Coordinate.X), C_VS_B_ZIG_ZAG(Coordinate.C),
    Y_VS_X(Coordinate.Y), C_VS_A_FLAT(Coordinate.C), B_VS_A_FLAT(null), C_VS_B_FLAT(Coordinate.C),
    C_VS_A_TRIANGLE(Coordinate.C), D_VS_B(null), E_VS_C(null), TWO_VS_1(null), THREE_VS_1(Coordinate.THREE),
    THREE_VS_1_2(Coordinate.THREE), FOUR_VS_2(Coordinate.FOUR), FOUR_VS_3(Coordinate.FOUR),
    FIVE_VS_1(Coordinate.FIVE), FIVE_VS_3(Coordinate.FIVE), FIVE_VS_ALL(Coordinate.FIVE);

    private final Coordinate point;

    TimeRatio(Coordinate point) { this.point = point; }

    public Coordinate getPoint() { return point; }

    public boolean supports(WaveFigure figure) { return figure != null && figure.getRatioSettings() != null && figure.getRatioSettings().getTimeRatio(this) != null; }

    /** The time ratios measured at this point of the wave, in order, or null when the wave has none. */
    public static TimeRatio[] getCycle(WaveFigure figure, Coordinate coord)
    {
      List<TimeRatio> list = new ArrayList<>();
      for (TimeRatio r : values()) if (r.point == coord && r.supports(figure)) list.add(r);
      return list.isEmpty() ? null : list.toArray(new TimeRatio[0]);
    }
  }

  public enum TimeSalesColors { BID_ASK_VOLUME }

  public enum TimeSpan
  {
    TODAY, ONE_DAY, TWO_DAY, THIS_WEEK, ONE_WEEK, TWO_WEEKS, THIS_MONTH, ONE_MONTH, TWO_MONTH, THREE_MONTH,
    SIX_MONTH, THIS_YEAR, ONE_YEAR, TWO_YEAR, FIVE_YEAR, TEN_YEAR, FIFTEEN_YEAR, TWENTY_YEAR
  }

  /**
   * The drawing and selection tools. Each tool carries the feature that must be licensed for it,
   * or none when it is always available; the order flow (OFA_*) tools, which place orders, need the
   * trading feature and the OFA module, as the chart's other OFA entries do.
   */
  public enum Tool implements ActionItem
  {
    SELECT_TOOL, DRAG_TOOL, ZOOM_TOOL, NO_TOOL, TEXT_TOOL, RULER_TOOL, LINE_TOOL, FIB_RETRACE_TOOL,
    FIB_EXT_TOOL, ERASER_TOOL, REGRESSION_TOOL(Feature.REGRESSION), REG_CHANNEL_TOOL(Feature.REGRESSION),
    REG_CHANNEL_STD_TOOL(Feature.REGRESSION), FIB_RATIO_TOOL(Feature.ADV_FIBONACCI), FIB_EXP_TOOL,
    FIB_FAN_TOOL(Feature.ADV_FIBONACCI), FIB_ARC_TOOL(Feature.ADV_FIBONACCI),
    FIB_CIRCLE_TOOL(Feature.ADV_FIBONACCI), FIB_TIME_TOOL(Feature.ADV_FIBONACCI),
    IMPULSE_TOOL(Feature.ELLIOTT_WAVE), LEADING_DIAGONAL_TOOL(Feature.ELLIOTT_WAVE),
    ENDING_DIAGONAL_TOOL(Feature.ELLIOTT_WAVE), CORRECTION_TOOL(Feature.ELLIOTT_WAVE),
    TRIANGLE_TOOL(Feature.ELLIOTT_WAVE), COMBINATION_TOOL(Feature.ELLIOTT_WAVE),
    AUTO_WAVE_TOOL(Feature.ELLIOTT_WAVE), AUTO_GARTLEY_TOOL(Feature.AUTO_GARTLEY),
    AUTO_ABCD_TOOL(Feature.AUTO_GARTLEY), GARTLEY_TOOL(Feature.GARTLEY), BAT_TOOL(Feature.GARTLEY),
    ALT_BAT_TOOL(Feature.GARTLEY), BUTTERFLY_TOOL(Feature.GARTLEY), CRAB_TOOL(Feature.GARTLEY),
    DEEP_CRAB_TOOL(Feature.GARTLEY), ABCD_TOOL(Feature.GARTLEY), ALT_ABCD_TOOL(Feature.GARTLEY),
    THREE_DRIVES_TOOL(Feature.GARTLEY), FIVE_0_TOOL(Feature.GARTLEY), CHANNEL_TOOL(Feature.CHANNEL),
    FORK_TOOL(Feature.FORK), VOLUME_PROFILE_TOOL(Feature.VOLUME_PROFILE), TPO_TOOL(Feature.VOLUME_PROFILE),
    TIME_LABEL_TOOL(Feature.TIME_LABEL), PRICE_LABEL_TOOL(Feature.PRICE_LABEL), DATA_EDIT_TOOL,
    TRIANGLE_UP_MARKER_TOOL(Feature.MARKERS), TRIANGLE_DOWN_MARKER_TOOL(Feature.MARKERS),
    ARROW_UP_MARKER_TOOL(Feature.MARKERS), ARROW_DOWN_MARKER_TOOL(Feature.MARKERS),
    CIRCLE_MARKER_TOOL(Feature.MARKERS), SQUARE_MARKER_TOOL(Feature.MARKERS),
    DIAMOND_MARKER_TOOL(Feature.MARKERS), OCTOGON_MARKER_TOOL(Feature.MARKERS),
    PRICE_MARKER_TOOL(Feature.MARKERS), NOTE_TOOL(Feature.COMMENTARY), BOX_CALLOUT_TOOL(Feature.COMMENTARY),
    BALLOON_CALLOUT_TOOL(Feature.COMMENTARY), LINE_CALLOUT_TOOL(Feature.COMMENTARY),
    ANNOTATION_TOOL(Feature.COMMENTARY), CURLY_ANNOTATION_TOOL(Feature.COMMENTARY),
    ELLIPSE_TOOL(Feature.ELLIPSE), BOX_TOOL(Feature.BOX), ROUNDED_BOX_TOOL(Feature.BOX),
    ARROW_TOOL(Feature.ARROW), OFA_BUY_TOOL, OFA_SELL_TOOL, OFA_DECISION_TOOL, OFA_DECISION_TOOL_ACTIVE,
    OFA_RANGE_TOOL, OFA_RANGE_TOOL_ACTIVE, OFA_SWING_TOOL, OFA_SWING_TOOL_ACTIVE, OFA_VPA_TOOL,
    OFA_VPA_TOOL_ACTIVE;

    private final Feature feature;

    Tool() { this(null); }
    Tool(Feature feature) { this.feature = feature; }

    public Feature getFeature() { return feature; }
    /** The id under which the tool's drawing defaults are stored. */
    public String getDefaultsId() { return name(); }

    /** The tool with this id, or null. */
    public static Tool find(String id) { return findConstant(Tool.class, id); }

    /** Every tool that can be placed on a tool bar: all but NO_TOOL. */
    public static List getToolBarTools()
    {
      List list = new ArrayList();
      for (Tool t : values()) if (t != NO_TOOL) list.add(t);
      return list;
    }

    @Override public String getId() { return name(); }
    @Override public String getName() { return PlatformAction.localize(name()); }
    @Override public String getLongName() { return getName(); }
    @Override public Node getGraphic() { return null; }
    @Override public FXIcon getIcon() { return null; }
    @Override public boolean isAllowed() { return name().startsWith("OFA_") ? FeatureFlags.hasTradingFeature() && FeatureFlags.hasOfaFeature() : feature == null || FeatureFlags.isEnabled(feature); }
    @Override public Object getCategory() { return ActionCategory.OTHER; }
  }

  public enum ToolBar { TOP, TOP2, LEFT, RIGHT, BOTTOM, BS_SELECTOR }

  public enum TradeHistoryDisplay { ENTRY_EXIT, PRICE_LABEL }

  public enum Visibility
  {
    EQUALS, GT, GTE, LT, LTE, ALL, RANGE;

    /** The menu text for this rule at the given bar size, e.g. "<= 15 Min". */
    public String getLabel(BarSize size)
    {
      switch (this) {
        case ALL: return Messages.get("LBL_ALL_BAR_SIZES");
        case RANGE: return Messages.get("LBL_BAR_SIZE_RANGE");
        case EQUALS: return "= " + size;
        case GT: return "> " + size;
        case GTE: return ">= " + size;
        case LT: return "< " + size;
        case LTE: return "<= " + size;
        default: return name();
      }
    }
  }

  public enum WSLocation { LOCAL }

  public enum WatermarkDisplay { ALL, IMAGE }

  public enum Wave
  {
    IMPULSE, CORRECTION, LEADING_DIAGONAL, ENDING_DIAGONAL, COMBINATION, TRIPLE_COMBO, TRIANGLE
  }

  /** Elliott wave degrees, from the highest to the lowest. */
  public enum WaveDegree
  {
    SUPER_MILLENNIUM, MILLENNIUM, SUB_MILLENNIUM, GRAND_SUPERCYCLE, SUPERCYCLE, CYCLE, PRIMARY, INTERMEDIATE,
    MINOR, MINUTE, MINUETTE, SUBMINUETTE, MICRO, SUBMICRO, MINISCULE, NANO, SUBNANO, PICO;

    public boolean isLower(WaveDegree d) { return d != null && ordinal() > d.ordinal(); }
    public boolean isHigher(WaveDegree d) { return d != null && ordinal() < d.ordinal(); }
    /** The next degree up; the highest degree stays as it is. */
    public WaveDegree nextHigherDegree() { return ordinal() == 0 ? this : values()[ordinal() - 1]; }
    /** The next degree down; the lowest degree stays as it is. */
    public WaveDegree nextLowerDegree() { return ordinal() == values().length - 1 ? this : values()[ordinal() + 1]; }
    public boolean isLowerOrEqual(WaveDegree d) { return d != null && ordinal() >= d.ordinal(); }
    /** How many degrees this one is above d (negative when below) */
    public int getOffset(WaveDegree d) { return d.ordinal() - ordinal(); }
    /** The degree the given number of steps above this one (below for a negative number), within the range */
    public WaveDegree getDegree(int steps) { return values()[Math.max(0, Math.min(values().length - 1, ordinal() - steps))]; }
  }

  public enum WaveLabelLocation { TOP_BOTTOM }

  /**
   * Price ratios between waves, named target vs. source (FIVE_VS_3_1: wave 5 against 3 and 1). A
   * wave shows only the ratios its ratio settings hold.
   */
  public enum WaveRatio
  {
    C_VS_A_ZIG_ZAG(Coordinate.C), Y_VS_W(Coordinate.Y), B_VS_A_ZIG_ZAG(null), X_VS_W(Coordinate.X),
    X2_VS_W(Coordinate.X), C_VS_B_ZIG_ZAG(Coordinate.C), Y_VS_X(Coordinate.Y), C_VS_A_FLAT(Coordinate.C),
    B_VS_A_FLAT(null), C_VS_B_FLAT(Coordinate.C), C_VS_A_TRIANGLE(Coordinate.C), D_VS_B(null), E_VS_C(null),
    TWO_VS_1(null), THREE_VS_1(Coordinate.THREE), THREE_VS_2(Coordinate.THREE), FOUR_VS_2(Coordinate.FOUR),
    FOUR_VS_3(Coordinate.FOUR), FIVE_VS_3_1(Coordinate.FIVE), FIVE_3_VS_1(Coordinate.FIVE),
    FIVE_VS_1(Coordinate.FIVE), FIVE_VS_4(Coordinate.FIVE), FIVE_VS_3(Coordinate.FIVE),
    FIVE_VS_1_4(Coordinate.FIVE), E_VS_D(null), F_VS_D(null), G_VS_E(null), H_VS_F(null), I_VS_G(null),
    Z_VS_W(null);

    private final Coordinate point;

    WaveRatio(Coordinate point) { this.point = point; }

    /** The wave point where this ratio is measured. */
    public Coordinate getPoint() { return point; }

    public boolean supports(WaveFigure figure) { return figure != null && figure.getRatioSettings() != null && figure.getRatioSettings().getWaveRatio(this) != null; }

    /** The ratios measured at this point of the wave, in order, or null when the wave has none. */
    public static WaveRatio[] getCycle(WaveFigure figure, Coordinate coord)
    {
      List<WaveRatio> list = new ArrayList<>();
      for (WaveRatio r : values()) if (r.point == coord && r.supports(figure)) list.add(r);
      return list.isEmpty() ? null : list.toArray(new WaveRatio[0]);
    }
  }

  public enum WaveType
  {
    ORIGIN_M, ONE, TWO, THREE, FOUR, FIVE, ORIGIN_C, A, B, C, D, E, F, G, H, I, ORIGIN_X, W, X, Y, X2, Z
  }

  public enum WaveVisibility { AUTO_HIDE, HIDE_BELOW, HIDE_ABOVE }

  public enum WedgeType { FREE_FORM, SQUARE, ANGLE }

  public enum WheelAction { TIME_SHIFT, BAR_WIDTH, VERTICAL_SPACE }
}
