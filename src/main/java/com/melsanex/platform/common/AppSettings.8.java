package com.melsanex.platform.common;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums$TabLocation;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.Enums$BarData;
import com.melsanex.platform.ui.console.Console;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * Class for managing the settings related to the application. Everything in here is static.
 */
public class AppSettings implements MWJsonUtil  {
  // Constants for key lookup
  public final static String CONNECTION_KEY = "connection";
  public final static String MID_KEY = "mid";
  public final static String TRIAL_EXPIRES_KEY = "trialExpires";
  public final static String TRIAL_EXPIRED_KEY = "trialExpired";
  public final static String LEASE_EXPIRES_KEY = "leaseExpires";

  private static File workspaceDir;
  private static File dataDir;
  private static File logDir;
  /**
   * Raw map with no generic types, so entries are untyped for the compiler.
   */
  private static Map properties = new HashMap<>();
  private static File backupDir;
  private static File tempDir;
  private static int maxJournalEntries = 2000;
  private static int maxTradeHistory = 2000;
  private static int maxAlertHistory = 2000;
  private static Enums$WheelAction wheelActionPrimary = Enums$WheelAction.TIME_SHIFT;
  private static Enums$WheelAction wheelActionSecondary = Enums$WheelAction.BAR_WIDTH;
  private static boolean scrollEnabled = true;
  private static boolean zoomEnabled = false;
  private static boolean snapToGrid = false;
  private static Enums$TabLocation primaryTabLoc = Enums$TabLocation.TOP;
  private static Enums$TabLocation secondaryTabLoc = Enums$TabLocation.BOTTOM;
  private static int tabSpacing = 4;
  private static boolean compactMode = false;
  private static boolean showTooltips = true;
  private static boolean maximizeLastTabOnDrop = true;
  private static boolean showTabCloseButton = true;
  private static boolean showMarkers2 = true;
  private static boolean showPriceLabels2 = true;
  private static boolean showTitles = true;
  private static boolean showGrid = true;
  private static Enums$MouseClick primaryClickAction = Enums$MouseClick.SINGLE_CLICK;
  private static Enums$MouseClick doubleClickAction = Enums$MouseClick.DOUBLE_CLICK;
  private static boolean confirmOrders = false;
  private static Enums$OrderCombo defaultOrderCombo = Enums$OrderCombo.LIMIT;
  private static Enums$OrderCombo alternateOrderCombo = Enums$OrderCombo.MARKET;
  private static Enums$OrderCombo stopOrderCombo = Enums$OrderCombo.STOP;
  /**
   * Null by default, unlike the other combos. Its getter has no fallback.
   */
  private static Enums$OrderCombo customOrderCombo = null;
  private static boolean showPositions2 = true;
  private static boolean showOrdersOnChart = false;
  private static boolean showPnl = false;
  private static String defaultCurrency = "USD";
  private static boolean showCurrencySymbol = true;
  private static Enums$Align priceAxisAlign = Enums$Align.RIGHT;
  private static Enums$Align volumeAxisAlign = Enums$Align.LEFT;
  private static boolean showIndicatorPanel2 = true;
  private static boolean showStatusBar = true;
  private static boolean showToolbar = true;
  private static boolean showSidebar = true;
  private static Enums$Align drawingAlign = Enums$Align.RIGHT;
  private static boolean showLabels2 = true;
  private static boolean showCursor2 = true;
  private static boolean showSplit = true;
  private static boolean showNotes = true;
  private static boolean hideBackground = false;
  private static boolean enableShortcuts = true;
  private static boolean enableHotkeys = true;
  private static File lastFolder = null;
  private static boolean debugMode = false;
  private static boolean showHistory3 = true;
  private static boolean showAccountInfo = true;
  private static Enums$TradeHistoryDisplay tradeHistoryDisplay = Enums$TradeHistoryDisplay.ENTRY_EXIT;
  private static Enums$Size chartSize = Enums$Size.SMALL;
  private static boolean compactLayout = true;
  private static boolean tradeHistoryPrice = false;
  private static boolean showTradeMarkers = true;
  private static boolean showOrderLines = true;
  private static boolean showLastPrice = true;
  private static boolean showVolumeBars = true;
  private static boolean showTimeAxis = true;
  private static boolean showCrosshairs = true;
  private static Enums$Size markerSize = Enums$Size.TINY;
  private static boolean showOhlc2 = true;
  private static boolean autoSave2 = false;
  private static int autoSaveIntervalSeconds = 300;
  /**
   * Handle returned by CommonContext.getCached. It is kept so that scheduleAutoSave can remove the
   * old task before adding a new one.
   */
  private static Object autoSaveTask = null;
  /**
   * Epoch millis of the last completed auto-save. Zero means no save yet, so the first check
   * always passes.
   */
  private static long lastUpdateTime = 0L;
  /**
   * Reentrancy guard for the auto-save task. The finally block in the task always resets it.
   */
  private static boolean autoSaveRunning = false;
  private static boolean restoreLayout = true;
  private static int minBarSpacing = 30;
  private static int maxChartWidth = 500;
  private static boolean showIndicatorLegend = true;
  private static boolean showPriceScale = true;
  private static boolean showDrawings = true;
  private static int connectTimeout = 10000;
  private static int leftMargin = 15;
  private static int rightMargin = 15;
  private static boolean showNews = true;
  private static int maxRecentFiles = 10;
  private static int undoDepth = 3;
  private static int redoDepth = 3;
  private static boolean readOnlyMode = false;
  private static boolean allowDragging = true;
  private static boolean allowResizing = true;
  private static boolean useNativeDialogs = false;
  private static int maxBarsLoaded = 100;
  private static int retryCount = 3;
  private static int threadPoolSize = 8;
  private static int maxConcurrentRequests = 5;
  private static int reconnectAttempts = 3;
  private static int historyMinutes = 1440;
  /**
   * Boxed type, so null is a third state, separate from true and false.
   */
  private static Boolean darkTheme = null;
  private static Enums$PFMethod pfMethod = Enums$PFMethod.HIGH_LOW;
  private static Enums$AxisStyle axisStyle = Enums$AxisStyle.INSIDE;
  private static Enums$Tool defaultTool = Enums$Tool.DRAG_TOOL;
  private static Enums$ChartShade chartShade = Enums$ChartShade.NONE;
  private static Enums$ChartSymbol chartSymbol = Enums$ChartSymbol.SYMBOL;
  private static Font axisFont = null;
  private static Font labelFont = null;
  private static Color backgroundColor = null;
  private static Enums$Location locationText = Enums$Location.CENTER;
  private static float uiScale = 1.0F;
  private static Enums$BarScheme barScheme = Enums$BarScheme.NORMAL;
  private static Enums$BarType barType = Enums$BarType.CANDLESTICK;
  private static Enums$BarData barData = Enums$BarData.MIDPOINT;
  /**
   * Boxed type, so null is a possible value here, separate from any font size.
   */
  private static Integer defaultFontSize = null;
  private static Color accentColor = null;
  /**
   * Holds whatever the setter was given. It starts as an empty mutable list.
   */
  private static List defaultStudies = new ArrayList<>();
  private static List defaultTools = new ArrayList<>();

  /**
   * Builds the file installDir/templates/fileName and returns whatever CollectionUtil.readFile
   * returns for it. The method does not return the path itself.
   */
  private static String resolveTemplatePath(String fileName) {
    var root = com.melsanex.platform.databean.Workspace.getInstallDir();
    var templatesDir = new File(root, "templates");
    var file = new File(templatesDir.getPath()+"/"+fileName);
    return CollectionUtil.readFile(file);
  }

  /**
   * A non-empty symbol attribute wins, and the exchange attribute is passed along with it. DOM
   * getAttribute returns an empty string, not null, for a missing attribute. That is why the
   * isEmpty check decides the path.
   */
  private static MWInstrument parseInstrument(Element el) {
    if (el == null) return null;
    String sym = el.getAttribute("symbol");
    String exch = el.getAttribute("exchange");
    if (!CollectionUtil.isEmpty(sym)) {
      var instrument = MWInstrument.get(sym, exch);
      return instrument;
    }
    // Only when there is no symbol is the id attribute decoded and used for the lookup.
    var id = CollectionUtil.decodeId(el.getAttribute("id"));
    var instrument = MWInstrument.get(id);
    return instrument;
  }


  /**
   * Requires the exact constant name, because valueOf is case-sensitive. An unknown name throws
   * inside valueOf and is swallowed. Empty input, unknown names and unsupported shortcuts all give
   * null.
   */
  private static Enums$ClickShortcut parseClickShortcut(String str) {
    if (CollectionUtil.isEmpty(str)) return null;
    try {
      var action = Enums$ClickShortcut.valueOf(str);
      if (action.isSupported()) return action;
    } catch (Exception e) { }
    return null;
  }

  /**
   * Starts or restarts the periodic auto-save task from the current enabled flag and interval.
   * Call it after changing either setting, because the setters do not reschedule.
   */
  public static void scheduleAutoSave() {
    if (autoSaveTask != null) {
      CommonContext.getCache().remove(autoSaveTask);
      autoSaveTask = null;
    }

    // Rescheduling always drops the previous task first, so repeated calls never leave two timers
    // running. Nothing is scheduled while auto-save is off or the interval is zero or negative.
    if (!isAutoSaveEnabled() || getAutoSaveIntervalSeconds()<=0) return;
    // The period is read once, when scheduling, as seconds times 1000 in int arithmetic. For
    // example, 300 seconds gives a 300000 ms period. Values above 2147483 seconds do not fit once
    // multiplied.
    autoSaveTask = CommonContext.getCached(() -> {
      // The enabled flag is checked again on every tick, so turning auto-save off takes effect at
      // once, even without calling scheduleAutoSave. The running flag makes a tick that overlaps
      // an unfinished save return without doing anything.
      if (isAutoSaveEnabled()==false || autoSaveRunning) return;
      // No save happens while Console.getReplayController2() returns null.
      if (Console.getReplayController2()==null) return;
      try {
        autoSaveRunning=true;
        // The interval is read again here, so a changed interval affects this gate before any
        // rescheduling. Only the period of the task itself waits for the next scheduleAutoSave
        // call.
        var delay = getAutoSaveIntervalSeconds()*1000;
        // lastUpdateTime starts at 0, so the first tick always saves. After that, a tick saves
        // only when at least one full interval has passed since the last completed save. This
        // early return still runs the finally block, which clears the running flag.
        if (System.currentTimeMillis() - lastUpdateTime < delay) return;
        CollectionUtil.log.info("auto saving");
        GlobalActions.saveAll();
        // The timestamp moves only after saveAll returns normally. If the save throws, the next
        // tick tries again.
        lastUpdateTime = System.currentTimeMillis();
      } finally { autoSaveRunning = false; }
    }, getAutoSaveIntervalSeconds()*1000);
  }

  /**
   * Maps study ids to StudyInfo entries from the registry. The result is never null: null or empty
   * input gives an empty list.
   */
  private static List filterSupportedStudies(List<String> studies) {
    List<StudyInfo> res = new ArrayList();
    if (CollectionUtil.isNullOrEmpty(studies)) return res;
    for (var study : studies) {
      try {
        // Unknown ids (null info) and unsupported studies are skipped. An exception for one id is
        // printed and skipped, so one bad entry does not stop the rest.
        var studyInfo = StudyFactory.registry.getStudyInfo(study);
        if (studyInfo!=null && studyInfo.isSupported()) res.add(studyInfo);
      } catch (Exception e) { e.printStackTrace(); }
    }
    return res;
  }

  /**
   * Turns a comma-separated list of names into Enums$Action or Enums$Tool values. The argument
   * must not be null, since it is trimmed before the empty check. A blank string gives null. A
   * list in which no name matches gives an empty list, not null.
   */
  private static List<Object> parseActions(String actionStr) {
    actionStr = actionStr.trim();
    if (CollectionUtil.isEmpty(actionStr)) return null;
    List<Object> res = new ArrayList<>();
    List<String> list = CollectionUtil.split(actionStr, ',');
    for (var str : list) {
      // Enums$Action is tried before Enums$Tool, so a name known to both resolves to the action.
      // Names matching neither are silently dropped.
      Enum action = Enums$Action.find(str);
      if (action==null) action = Enums$Tool.find(str);
      if (action!=null) res.add(action);
    }
    return res;
  }

  /**
   * Parses each string with BarSizeUtil.parseItem and keeps the items that parse. The caller's
   * defSymbols list is returned as-is, not copied, both when the input is null or empty and when
   * nothing in it parses.
   */
  private static List resolveSymbols(List<String> symbols, List defSymbols) {
    if (CollectionUtil.isNullOrEmpty(symbols)) return defSymbols;
    List tfv = new ArrayList<>();
    for (var str : symbols) {
      var item = BarSizeUtil.parseItem(str);
      if (item!=null) tfv.add(item);
    }
    if (CollectionUtil.isNullOrEmpty(tfv)) return defSymbols;
    return tfv;
  }

  /**
   * This pair reads and writes maxJournalEntries, despite the accessor name.
   */
  public static int getMaxEntries() { return maxJournalEntries; }
  public static void setMaxEntries(int num) { maxJournalEntries = num; }

  /**
   * This pair reads and writes maxTradeHistory, despite the accessor name.
   */
  public static int getMaxLogEntries() { return maxTradeHistory; }
  public static void setMaxLogEntries(int num) { maxTradeHistory = num; }

  /**
   * This pair reads and writes maxAlertHistory, despite the accessor name.
   */
  public static int getMaxRecentItems() { return maxAlertHistory; }
  public static void setMaxRecentItems(int num) { maxAlertHistory = num; }

  /**
   * Returns the stored list itself, so changes made by a caller change the setting. After
   * setDefaultStudies(null) this returns null.
   */
  public static List getDefaultStudies() { return defaultStudies; }
  public static void setDefaultStudies(List studies) { defaultStudies = studies; }

  /**
   * Returns the stored list itself. The setter keeps the caller's reference, and null is stored as
   * given.
   */
  public static List getDefaultTools() { return defaultTools; }
  public static void setDefaultTools(List tools) { defaultTools = tools; }

  /** Get the location of the primary tab pane for the application */
  public static Enums$TabLocation getPrimaryTabLocation() { return primaryTabLoc; }
  public static void setPrimaryTabLocation(Enums$TabLocation pos) {  primaryTabLoc = pos; }

  /** Get the location of the secondary tab pane for the application */
  public static Enums$TabLocation getSecondaryTabLocation() { return secondaryTabLoc; }
  public static void setSecondaryTabLocation(Enums$TabLocation pos) { secondaryTabLoc = pos; }

  public static int getTabSpacing() { return tabSpacing; }
  public static void setTabSpacing(int spacing) { tabSpacing = spacing; }

  public static boolean isCompactMode() { return compactMode; }
  public static void setCompactMode(boolean value) { compactMode = value; }

  public static boolean isShowTooltips() { return showTooltips; }
  public static void setShowTooltips(boolean value) { showTooltips = value; }

  /** Axis style. */
  public static Enums$AxisStyle getAxisStyle() { return axisStyle; }

  /** Axis style. */
  public static void setAxisStyle(Enums$AxisStyle value) { axisStyle = value; }

  public static Enums$WheelAction getWheelActionPrimary() { return wheelActionPrimary; }

  public static void setWheelActionPrimary(Enums$WheelAction action) { wheelActionPrimary = action; }

  public static boolean isScrollEnabled() { return scrollEnabled; }

  public static void setScrollEnabled(boolean action) { scrollEnabled = action; }

  public static boolean isZoomEnabled() { return zoomEnabled; }

  public static void setZoomEnabled(boolean zoomEnabled) { AppSettings.zoomEnabled = zoomEnabled; }

  public static boolean isSnapToGrid() { return snapToGrid; }

  public static void setSnapToGrid(boolean value) { snapToGrid = value; }

  public static Enums$WheelAction getWheelActionSecondary() { return wheelActionSecondary; }

  public static void setWheelActionSecondary(Enums$WheelAction action) { wheelActionSecondary = action; }

  public static Enums$MouseClick getPrimaryClickAction() { return primaryClickAction; }

  public static void setPrimaryClickAction(Enums$MouseClick action) { primaryClickAction = action; }

  public static Enums$MouseClick getDoubleClickAction() { return doubleClickAction; }

  public static void setDoubleClickAction(Enums$MouseClick action) { doubleClickAction = action; }

  public static boolean isShowMarkers2() { return showMarkers2; }
  public static void setShowMarkers2(boolean show) { showMarkers2 = show; }

  public static boolean isShowPriceLabels2() { return showPriceLabels2; }
  public static void setShowPriceLabels2(boolean show) { showPriceLabels2 = show; }

  public static boolean isShowTitles() { return showTitles; }
  public static void setShowTitles(boolean show) { showTitles = show; }

  public static boolean isShowGrid() { return showGrid; }
  public static void setShowGrid(boolean show) { showGrid = show; }

  public static boolean isShowPositions2() { return showPositions2; }
  public static void setShowPositions2(boolean show) { showPositions2 = show; }

  /**
   * A null field falls back to LIMIT, which matches the initial value, so the getter never returns
   * null.
   */
  public static Enums$OrderCombo getDefaultOrderCombo() { return defaultOrderCombo==null?Enums$OrderCombo.LIMIT:defaultOrderCombo; }
  public static void setDefaultOrderCombo(Enums$OrderCombo combo) { defaultOrderCombo=combo; }

  /**
   * A null field falls back to STOP, while the field starts as MARKET. Storing null therefore
   * changes the result from MARKET to STOP, not back to the initial value.
   */
  public static Enums$OrderCombo getAlternateOrderCombo() { return alternateOrderCombo==null?Enums$OrderCombo.STOP:alternateOrderCombo; }
  public static void setAlternateOrderCombo(Enums$OrderCombo combo) { alternateOrderCombo=combo; }

  public static Enums$OrderCombo getStopOrderCombo() { return stopOrderCombo; }
  public static void setStopOrderCombo(Enums$OrderCombo combo) { stopOrderCombo=combo; }

  /**
   * No fallback here: this returns null until a combo is set, so callers must handle null.
   */
  public static Enums$OrderCombo getCustomOrderCombo() { return customOrderCombo; }
  public static void setCustomOrderCombo(Enums$OrderCombo combo) { customOrderCombo=combo; }

  public static boolean isConfirmOrders() { return confirmOrders; }
  public static void setConfirmOrders(boolean value) { confirmOrders = value; }

  public static Enums$Align getPriceAxisAlign() { return priceAxisAlign; }
  public static void setPriceAxisAlign(Enums$Align align) { priceAxisAlign = align; }

  public static Enums$Align getVolumeAxisAlign() { return volumeAxisAlign; }
  public static void setVolumeAxisAlign(Enums$Align align) { volumeAxisAlign = align; }

  public static boolean isShowIndicatorPanel2() { return showIndicatorPanel2; }
  public static void setShowIndicatorPanel2(boolean show) { showIndicatorPanel2 = show; }

  public static boolean isShowStatusBar() { return showStatusBar; }
  public static void setShowStatusBar(boolean show) { showStatusBar = show; }

  public static boolean isShowToolbar() { return showToolbar; }
  public static void setShowToolbar(boolean show) { showToolbar = show; }

  public static boolean isShowSidebar() { return showSidebar; }
  public static void setShowSidebar(boolean show) { showSidebar = show; }

  public static boolean isShowOrdersOnChart() { return showOrdersOnChart; }
  public static void setShowOrdersOnChart(boolean show) { showOrdersOnChart = show; }

  public static boolean isShowPnl() { return showPnl; }
  public static void setShowPnl(boolean show) { showPnl = show; }

  public static Enums$Align getDrawingAlign() { return drawingAlign; }
  public static void setDrawingAlign(Enums$Align value) { drawingAlign = value; }

  public static boolean isShowLabels() { return showLabels2; }
  public static void setShowLabels(boolean show) { showLabels2 = show; }

  public static boolean isShowCursor() { return showCursor2; }
  public static void setShowCursor(boolean show) { showCursor2 = show; }

  public static boolean isShowSplit() { return showSplit; }
  public static void setShowSplit(boolean show) { showSplit = show; }

  public static boolean isShowNotes() { return showNotes; }
  public static void setShowNotes(boolean show) { showNotes = show; }

  public static boolean isHideBackground() { return hideBackground; }
  public static void setHideBackground(boolean show) { hideBackground = show; }

  public static boolean isEnableShortcuts() { return enableShortcuts; }
  public static void setEnableShortcuts(boolean show) { enableShortcuts = show; }

  public static boolean isEnableHotkeys() { return enableHotkeys; }
  public static void setEnableHotkeys(boolean show) { enableHotkeys = show; }

  public static File getLastFolder() { return lastFolder; }
  public static void setLastFolder(File folder) { lastFolder = folder; }

  public static boolean isDebugMode() { return debugMode; }
  public static void setDebugMode(boolean show) { debugMode = show; }

  public static boolean isShowAccountInfo() { return showAccountInfo; }
  public static void setShowAccountInfo(boolean show) { showAccountInfo = show; }

  public static boolean isShowHistory() { return showHistory3; }
  public static void setShowHistory(boolean value) { showHistory3 = value; }

  public static Enums$TradeHistoryDisplay getTradeHistoryDisplay() { return tradeHistoryDisplay; }
  public static void setTradeHistoryDisplay(Enums$TradeHistoryDisplay value) { tradeHistoryDisplay = value; }

  public static Enums$Size getChartSize() { return chartSize; }
  public static void setChartSize(Enums$Size value) { chartSize = value; }

  public static boolean isRestoreLayout() { return restoreLayout; }
  public static void setRestoreLayout(boolean value) { restoreLayout = value; }

  public static boolean isShowOhlc() { return showOhlc2; }
  public static void setShowOhlc(boolean show) { showOhlc2 = show; }

  public static boolean isAutoSaveEnabled() { return autoSave2; }
  /**
   * Changing this does not start or stop the task. Call scheduleAutoSave afterwards.
   */
  public static void setAutoSaveEnabled(boolean value) { autoSave2 = value; }

  public static int getAutoSaveIntervalSeconds() { return autoSaveIntervalSeconds; }
  /**
   * Changing the interval does not reschedule the task. Call scheduleAutoSave afterwards.
   */
  public static void setAutoSaveIntervalSeconds(int value) { autoSaveIntervalSeconds = value;; }

  public static int getMinBarSpacing() { return minBarSpacing; }
  /**
   * Values below 2 are raised to 2, so 0 or a negative value stores 2. There is no upper bound.
   */
  public static void setMinBarSpacing(int value) { if (value<2) value=2; minBarSpacing = value; }

  public static boolean isShowIndicatorLegend() { return showIndicatorLegend; }
  public static void setShowIndicatorLegend(boolean value) { showIndicatorLegend = value; }

  public static boolean isShowPriceScale() { return showPriceScale; }
  public static void setShowPriceScale(boolean value) { showPriceScale = value; }

  public static int getMaxChartWidth() { return maxChartWidth; }
  public static void setMaxChartWidth(int value) { maxChartWidth = value; }

  public static boolean isShowNews() { return showNews; }
  public static void setShowNews(boolean value) { showNews = value; }

  public static boolean isShowDrawings() { return showDrawings; }
  public static void setShowDrawings(boolean value) { showDrawings = value; }

  public static int getMaxRecentFiles() { return maxRecentFiles; }
  public static void setMaxRecentFiles(int value) { maxRecentFiles = value; }

  public static int getUndoDepth() { return undoDepth; }
  public static void setUndoDepth(int value) { undoDepth = value; }

  public static int getRedoDepth() { return redoDepth; }
  public static void setRedoDepth(int value) { redoDepth = value; }

  public static boolean isUseNativeDialogs() { return useNativeDialogs; }
  public static void setUseNativeDialogs(boolean value) { useNativeDialogs = value; }

  public static boolean isReadOnlyMode() { return readOnlyMode; }
  public static void setReadOnlyMode(boolean value) { readOnlyMode = value; }

  public static int getRetryCount() { return retryCount; }
  public static void setRetryCount(int value) { retryCount = value; }

  public static int getThreadPoolSize() { return threadPoolSize; }
  public static void setThreadPoolSize(int value) { threadPoolSize = value; }

  public static boolean isAllowDragging() { return allowDragging; }
  public static void setAllowDragging(boolean value) { allowDragging = value; }

  public static boolean isAllowResizing() { return allowResizing; }
  public static void setAllowResizing(boolean value) { allowResizing = value; }

  public static int getMaxBarsLoaded() { return maxBarsLoaded; }
  public static void setMaxBarsLoaded(int value) { maxBarsLoaded = value; }

  public static int getMaxConcurrentRequests() { return maxConcurrentRequests; }
  public static void setMaxConcurrentRequests(int value) {maxConcurrentRequests = value; }

  public static int getReconnectAttempts() { return reconnectAttempts; }
  public static void setReconnectAttempts(int value) { reconnectAttempts = value; }

  public static int getHistoryMinutes() { return historyMinutes; }
  public static void setHistoryMinutes(int value) { historyMinutes = value; }

  public static boolean isAutoScaleEnabled() { return autoScaleEnabled; }
  public static void setAutoScaleEnabled(boolean value) { AppSettings.autoScaleEnabled = value; }

  public static boolean isUseLegacyLayout() { return useLegacyLayout; }
  public static void setUseLegacyLayout(boolean value) { AppSettings.useLegacyLayout = value; }

  public static boolean isShowTradeMarkers() { return showTradeMarkers; }
  public static void setShowTradeMarkers(boolean show) { showTradeMarkers = show; }

  public static boolean isShowOrderLines() { return showOrderLines; }
  public static void setShowOrderLines(boolean show) { showOrderLines = show; }

  public static boolean isCompactLayout() { return compactLayout; }
  public static void setCompactLayout(boolean value) { compactLayout = value; }

  public static boolean isTradeHistoryPrice() { return tradeHistoryPrice; }
  public static void setTradeHistoryPrice(boolean value) { tradeHistoryPrice = value; }

  public static boolean isShowLastPrice() { return showLastPrice; }
  public static void setShowLastPrice(boolean value) { showLastPrice = value; }

  public static boolean isShowVolumeBars() { return showVolumeBars; }
  public static void setShowVolumeBars(boolean value) { showVolumeBars = value; }

  public static boolean isShowTimeAxis() { return showTimeAxis; }
  public static void setShowTimeAxis(boolean value) { showTimeAxis = value; }

  public static boolean isShowCrosshairs() { return showCrosshairs; }
  public static void setShowCrosshairs(boolean value) { showCrosshairs = value; }

  public static Enums$Size getMarkerSize() { return markerSize; }
  public static void setMarkerSize(Enums$Size value) { markerSize = value; }

  public static boolean isShowEntryLabels() { return showEntryLabels; }
  public static void setShowEntryLabels(boolean value) { showEntryLabels = value; }

  public static boolean isShowExitLabels() { return showExitLabels; }
  public static void setShowExitLabels(boolean value) { showExitLabels = value; }

  public static boolean isShowTargetMarkers() { return showTargetMarkers; }
  public static void setShowTargetMarkers(boolean value) { showTargetMarkers = value; }

  public static boolean isShowPnlLabels() { return showPnlLabels; }
  public static void setShowPnlLabels(boolean value) { showPnlLabels = value; }

  public static boolean isShowTabBar() { return showTabBar; }
  public static void setShowTabBar(boolean show) { AppSettings.showTabBar = show; }

  /** Font to use for axis labels. Returns the default font if none was set. */
  public static Font getAxisFont() { return axisFont==null?AppFonts.hugeBoldFont40():axisFont; }

  /** Font to use for axis labels. Setting the default font (or null) stores null. */
  public static void setAxisFont(Font font) { axisFont = CollectionUtil.isEqual(font, AppFonts.hugeBoldFont40())?null:font; }

  /** Font to use for labels. Returns the default font if none was set. */
  public static Font getLabelFont() { return labelFont==null?AppFonts.largeBoldFont22():labelFont; }

  /** Font to use for labels. Setting the default font (or null) stores null. */
  public static void setLabelFont(Font font) { labelFont = CollectionUtil.isEqual(font, AppFonts.largeBoldFont22())?null:font; }

  public static boolean isEnableMiniChart() { return enableMiniChart; }
  public static void setEnableMiniChart(boolean value) { enableMiniChart = value; }

  public static boolean isEnableAnimation() { return enableAnimation; }
  public static void setEnableAnimation(boolean value) { enableAnimation = value; }

  public static Color getBackgroundColor() { return backgroundColor; }
  public static void setBackgroundColor(Color value) { backgroundColor = value; }

  public static boolean isShowHoverInfo() { return hoverInfo; }
  public static void setShowHoverInfo(boolean value) { hoverInfo = value; }

  public static int getSplitterWidth() { return splitterWidth; }
  public static void setSplitterWidth(int value) { splitterWidth = value; }

  public static Enums$Location getTextLocation() { return locationText; }
  /**
   * Null is stored as CENTER, so getTextLocation never returns null.
   */
  public static void setTextLocation(Enums$Location loc) { 
    locationText = (loc==null)?Enums$Location.CENTER:loc; 
  }

  public static boolean isShowChartLabels() { return showChartLabels; }
  public static void setShowChartLabels(boolean value) { showChartLabels = value; }

  public static Enums$ChartSymbol getChartSymbolStyle() { return chartSymbol; }
  public static void setChartSymbolStyle(Enums$ChartSymbol value) { chartSymbol = value; }

  public static boolean isShowGridBorders() { return showGridBorders; }
  public static void setShowGridBorders(boolean value) { showGridBorders = value; }

  public static boolean isShowPriceBadge() { return showPriceBadge; }
  public static void setShowPriceBadge(boolean value) { showPriceBadge = value; }

  public static boolean isShowTimeBadge() { return showTimeBadge; }
  public static void setShowTimeBadge(boolean value) { showTimeBadge = value; }

  /**
   * True only when FeatureFlags.isEnabled() and the stored flag are both true. The setter stores
   * the value even while the feature is off, and it takes effect once the feature is enabled.
   */
  public static boolean isEnableLiveData() { return FeatureFlags.isEnabled() && enableLiveData; }
  public static void setEnableLiveData(boolean value) { enableLiveData = value; }

  /**
   * Same rule as live data: the feature check and the stored flag must both be true.
   */
  public static boolean isEnableDelayedData() { return FeatureFlags.isEnabled() && enableDelayedData; }
  public static void setEnableDelayedData(boolean value) { enableDelayedData = value; }
}
