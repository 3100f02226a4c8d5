package com.melsanex.platform.common;

import com.melsanex.common.Enums.TabLocation;
import com.melsanex.platform.databean.DegreeDescriptor;
import com.melsanex.platform.databean.EntryExitStrategy;
import com.melsanex.platform.databean.EntryOrder;
import com.melsanex.platform.databean.ExitOrder;
import com.melsanex.platform.databean.IndicatorInfo;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.service.ServiceHome;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for storing application settings
 */
public class AppSettings implements com.melsanex.platform.common.MWJsonUtil
{
  /** Key for the connection */
  public final static String CONNECTION_KEY = "connection";
  /** Key indicating that the trial has expired */
  public final static String TRIAL_EXPIRED_KEY = "trialExpired";

  /**
   * All settings are static fields, so there is one shared set for the whole class loader. Every
   * window or component reading them sees the same values, and a change made anywhere is seen
   * everywhere.
   */
  private static java.io.File lastDir;
  /**
   * This map, barCache, colorMap and recentFiles are created once and only ever emptied in place
   * by resetDefaults(). Any code holding a reference to them sees the emptied contents after a
   * reset rather than a stale copy.
   */
  private static Map importExportDirs = new HashMap<>();

  private static Map barCache = new HashMap<>();
  private static Map colorMap = new HashMap<>();

  private static java.io.File soundDir;

  private static List recentFiles = new ArrayList<>();
  /**
   * These three history limits start at 2000, and resetDefaults() restores the same value. Keep
   * both places in step when changing a default.
   */
  private static int maxJournalEntries = 2000;
  private static int maxTradeHistory = 2000;
  private static int maxAlertHistory = 2000;

  private static Enums.WheelAction wheelAction = Enums.WheelAction.TIME_SHIFT;
  private static Enums.WheelAction altWheelAction = Enums.WheelAction.BAR_WIDTH;
  private static boolean mouseEnabled = true;
  private static boolean mouseInvert = false;
  private static boolean mouseInvertAlt = false;

  private static TabLocation tabLocation = TabLocation.TOP;
  private static TabLocation secondaryTabLocation = TabLocation.BOTTOM;
  private static int dividerSize = 4;
  private static boolean tabIcons = false;
  private static boolean confirmClosePage = true;
  private static boolean tabBarSize = true;

  private static boolean showCrosshair = true;
  private static boolean priceAxisTrading = true;
  private static boolean buySellTrading = true;
  private static boolean confirmClosePosition = true;
  private static boolean autoSubmitChartOrders = true;

  private static Enums.MouseClick primaryClickAction = Enums.MouseClick.SINGLE_CLICK;
  private static Enums.MouseClick doubleClickAction = Enums.MouseClick.DOUBLE_CLICK;

  private static boolean confirmOrders = false;
  private static Enums.OrderCombo defaultOrderCombo = Enums.OrderCombo.LIMIT;
  private static Enums.OrderCombo paShiftModifier = Enums.OrderCombo.MARKET;
  private static Enums.OrderCombo paCtrlModifier = Enums.OrderCombo.STOP;
  private static Enums.OrderCombo customOrderCombo = null;
  private static boolean orderImpact = true;
  private static boolean emailOnFilled = false;
  private static boolean emailOnRejected = false;
  private static String defaultCurrency = "USD";
  private static boolean usePips = true;

  private static Enums.Align orderAlign = Enums.Align.RIGHT;
  private static Enums.Align filledAlign = Enums.Align.LEFT;
  private static boolean orderButtons = true;
  private static boolean orderLines = true;
  private static boolean filledLines = true;
  private static boolean filledOrders = true;

  private static Enums.Align alertAlign = Enums.Align.RIGHT;
  private static boolean alertButtons = true;
  private static boolean alertButtons2 = true;
  private static boolean alertLabels = true;
  private static boolean alertShowAlert = true;
  private static boolean alertDisableWindow = false;
  private static boolean alertPlaySound = true;
  private static boolean alertUsePresetSound = true;
  private static java.io.File alertSoundFile = null;
  private static boolean alertSendEmail = false;
  private static boolean alertHistory = true;
  private static boolean alertAttachImage = true;
  private static int alertHistoryDays = 10;

  private static Enums.TradeHistoryDisplay tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
  private static Enums.Size tradeHistorySize = Enums.Size.SMALL;
  private static boolean showFills = true;
  private static boolean tradeHistoryPrice = false;
  private static boolean tradeHistoryPips = true;
  private static boolean tradeHistoryPl = true;
  private static boolean tradeHistoryHover = true;
  private static boolean tradeHistoryLabels = true;
  private static boolean tradeHistoryLines = true;
  private static boolean tradeHistoryIndicators = true;

  private static Enums.Size buySellBoxSize = Enums.Size.TINY;
  private static boolean buySellGreenBoxes = false;
  private static boolean buySellPrice = true;
  private static boolean buySellSpread = true;
  private static boolean buySellRoll = true;

  private static boolean showHeaderBar = true;
  private static boolean menuBar = true;
  private static boolean toolBar = true;
  private static boolean clock24 = true;

  private static boolean autoSave = false;
  private static int autoSaveInterval = 300;
  /**
   * Held as a plain Object and set back to null by resetDefaults(). Code that reads it must treat
   * null as "no task".
   */
  private static Object autoSaveTask = null;
  private static long lastUpdateTime = 0;
  private static boolean autoSaveRunning = false;
  private static boolean confirmExit = true;

  private static int googlePollInterval = 30;
  private static int fxcmPollInterval = 500;
  private static boolean ibGoogleExtData = true;
  private static boolean ibTickDataEnabled = true;
  private static boolean useForwardContracts = true;
  private static int tickHistoryLimit = 2000;
  private static int domHistoryLimit = 10000;

  private static int defaultPeriod = 15;
  private static int defaultSmoothing = 15;

  private static boolean enableSound = true;
  private static boolean linkStackedCharts = true;
  private static boolean filterBadTicks = true;
  private static boolean plLastPrice = false;

  private static int tickInterval = 10;
  private static int rangeInterval = 3;
  private static int renkoInterval = 3;
  private static boolean renkoTails = false;
  private static boolean hRenkoTails = true;
  private static boolean normalizeHRenko = true;
  private static boolean intervalPoints = false;
  private static int volumeInterval = 100;
  private static int hRenkoInterval = 3;
  private static int hRenkoReverseInterval = 8;
  private static int pfInterval = 5;
  private static int pfReverseInterval = 3;
  private static int pfSourceInterval = 1440;
  private static boolean pfColors = true;
  private static boolean rangeAllowGaps = false;
  
  /**
   * Tri-state on purpose: null is kept distinct from true and false, and resetDefaults() puts it
   * back to null. Unboxing it straight into a boolean throws NullPointerException while it is
   * null.
   */
  private static Boolean useMinuteBarsForTickCharts = null;
  private static boolean restartTickBarsDaily = true;
  
  private static Enums.PFMethod pointFigureMethod = Enums.PFMethod.HIGH_LOW;
  private static Enums.AxisStyle axisStyle = Enums.AxisStyle.INSIDE;
  private static int minBars = 0;
  
  private static Enums.Tool defaultTool = Enums.Tool.DRAG_TOOL;
  private static boolean revertTool = true;
  
  private static Enums.ChartShade chartShade = Enums.ChartShade.NONE;

  private static boolean calendarDays = false;
  private static boolean grid = false;
  private static boolean gridDash = true;
  private static boolean majorTimes = true;
  private static boolean tradeVisible = false;
  private static boolean showOrders = true;
  private static boolean showHolidays = false;
  private static boolean domVisible = false;

  /** Set all settings to default values */
  public static void resetDefaults()
  {
    // Cleared first, so nothing later in this method or after it can mistake the defaults for
    // values that were loaded.
    loadedSettings = null;
    maxJournalEntries = 2000;
    maxTradeHistory = 2000;
    maxAlertHistory = 2000;

    wheelAction = Enums.WheelAction.TIME_SHIFT;
    altWheelAction = Enums.WheelAction.BAR_WIDTH;
    mouseEnabled = true; mouseInvert = false;  mouseInvertAlt = false;
    axisStyle = Enums.AxisStyle.INSIDE;
    tabLocation = TabLocation.TOP;
    secondaryTabLocation = TabLocation.BOTTOM;
    dividerSize = 4;
    tabIcons = false;
    confirmClosePage = true;
    
    priceAxisTrading = true;
    buySellTrading = true;
    confirmClosePosition = true;
    autoSubmitChartOrders = true;
    
    primaryClickAction = Enums.MouseClick.SINGLE_CLICK;
    doubleClickAction = Enums.MouseClick.DOUBLE_CLICK;
    
    confirmOrders = false;
    defaultOrderCombo = Enums.OrderCombo.LIMIT;
    paShiftModifier = Enums.OrderCombo.MARKET;
    paCtrlModifier = Enums.OrderCombo.STOP;
    customOrderCombo = null;
    orderImpact = true;
    emailOnFilled = false; emailOnRejected = false;
    
    orderAlign = Enums.Align.RIGHT;
    filledAlign = Enums.Align.LEFT;
    orderButtons = true; orderLines = true; filledLines = true; filledOrders = true;
    
    alertAlign = Enums.Align.RIGHT;
    alertButtons = true; alertButtons2 = true; alertLabels = true; alertShowAlert = true; alertDisableWindow = false; 
    alertPlaySound = true; alertUsePresetSound = true; alertSoundFile = null; alertSendEmail = false;
    alertHistory = true; alertAttachImage = true; alertHistoryDays = 10;

    tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
    tradeHistorySize = Enums.Size.SMALL;
    showFills = true; tradeHistoryPrice = false; tradeHistoryPips = true; tradeHistoryPl = true; tradeHistoryHover = true;
    tradeHistoryLabels = true; tradeHistoryLines = true; tradeHistoryIndicators = true;
    buySellBoxSize = Enums.Size.TINY; buySellGreenBoxes = false;
    buySellPrice = true; buySellSpread = true; buySellRoll = true;
    
    clock24 = true;

    tickInterval = 10;
    rangeInterval = 3;
    renkoInterval = 3;
    renkoTails = false;
    hRenkoTails = true;
    normalizeHRenko = true;
    intervalPoints = false;
    volumeInterval = 100;
    hRenkoInterval = 3;
    hRenkoReverseInterval = 8;
    pfInterval = 5;
    pfReverseInterval = 3;
    pfSourceInterval = 1440;
    pfColors = true;
    rangeAllowGaps = false;

    autoSave = false;
    autoSaveInterval = 300;
    autoSaveTask = null;
    lastUpdateTime = 0L;
    autoSaveRunning = false;
    confirmExit = true;
    googlePollInterval = 5;
    fxcmPollInterval = 500;
    ibGoogleExtData = true;
    ibTickDataEnabled = true;
    useForwardContracts = true;

    tickHistoryLimit = 2000;
    domHistoryLimit = 10000;
    defaultPeriod = 15;
    defaultSmoothing = 15;
    enableSound = true;

    minBars = 0;
    defaultTool = Enums.Tool.DRAG_TOOL;
    revertTool = true;
    chartShade = Enums.ChartShade.NONE;
    calendarDays = false; grid = false; gridDash = true; majorTimes = true;
    tradeVisible = false; showOrders = true; showHolidays = false;
    domVisible = false; rangeOutline = false; groupStudies = true;
    chartSymbol = Enums.ChartSymbol.SYMBOL;

    symbolWatermarkEnabled = false; showSessionBreaks = true; showTimeZone = true;

    labelFont = null; accentColor = null; titleFont = null;
    showPremarket = true; showExtendedHours = false; showPostmarket = true;
    axisWidth = 35; legendLocation = Enums.Location.CENTER;
    barWidthRatio = 1.0F; barScheme = Enums.BarScheme.NORMAL;
    barType = Enums.BarType.CANDLESTICK; barDataField = BarData.MIDPOINT;
    showHeikin = true; showRenko = false; showKagi = false; showLineBreak = true;
    showAutoScale = true; showLogScale = true; showPercentScale = false; showInvertedScale = true;
    showGapBars = false; showVolumeProfile = false; showTimeMarkers = false;
    barSize = 15; maxLabelWidth = 90; maxLabelHeight = 50;
    showDrawings = true; showIndicators = true;
    showDataWindow = false; showOrderPanel = false; showStrategyPanel = false;

    defaultLineWidth = null;
    showToolbarLabels = false; showPositions = true; showSideBySide = true;
    showHeaderBar = true; menuBar = true; toolBar = true;
    showEconomicCalendar = true; showMeasureTools = true;

    useMinuteBarsForTickCharts = null;
    restartTickBarsDaily = true;
    pointFigureMethod = Enums.PFMethod.HIGH_LOW;
    gridRows = 5; gridColumns = 5; gridSpacing = 6; opacity = 0.75;

    showPriceLabels = true; enableDualAxis = false; showStudyLabels = true; enableLinkedCharts = false;
    showBarNumbers = false; invertColors = false; showSpread = false; showLastPrice = true;
    showBidAskLines = false; showHighLowLines = false; showCountdown = true; showBarStats = false;
    showNewsMarkers = true; showStatusBar = true;

    tickBufferSize = 2000;
    tradeColumns = 2;

    enableMouseWheel = true;
    maxEvents = 25000;
    eventTimeout = 15000;
    enableReplay = false;
    sdkAutoLoad = true;
    ctrlClickShortcut = Enums.ClickShortcut.PRICE_GUIDE;
    ctrlAltClickShortcut = Enums.ClickShortcut.TIME_GUIDE;
    shiftClickShortcut = Enums.ClickShortcut.TEXT;
    chartTimeZone = null;

    showFooter = true; showSummary = true; showDetails = true; defaultTemplate = null; showHidden = false;
    elliottAnalyzeDecomposeAll = false;
    templateTitle = Enums.TemplateTitle.NAME_ONLY;
    elliottLineWidthFlag = true;
    defaultLayout = Enums.Layout.HORIZONTAL;

    showIcons = true; enableVibration = false; enableAlerts = true; showVolumeBars = true; showTooltips = true;
    showCandleOutline = false; showNumbers = false;
    elliottAnalyzeAllData = false; elliottStackLabels = false; elliottShowInfoRatio = true; elliottShowInfoBars = true; elliottAltColors = true;
    waveLabelLocation = Enums.WaveLabelLocation.TOP_BOTTOM;
    elliottShowInfoTime = false; elliottShowLabels = true; elliottShowLines = true; elliottShowAlternates = false;

    tabCount = 6; showAxisLabels = false; waveBorderColor = null; waveDashPattern = null; 
    waveStrokeWidth = 1.0F; waveStroke = null; showSelectionHandles = true;

    tableColumns = 4; maxTableRows = 500;
    maxChartRows = 500;
    pageSize = 1;

    elliottRangeRight = false; elliottShowRatioLines = false; elliottShowRatioLabels = false;
    elliottShowRatioRange = true; ratioColor = null; elliottShowRatioColors = true; decimalPlaces = 5;
    axisColor = null; lineWidth = 1.0F; lineDashes = null; gridColor = null; elliottShowFuturePoints = true;
    gridStroke = null; gridFont = null; labelColor = null; dashedLineWidth = 1.0F;
    // A new array is built on each reset. Code that edited the previous array in place does not
    // carry its edits into the new defaults.
    dashPattern = new float[] {4.0f, 2.0f}; accentStroke = null; selectionStroke = null; elliottShowInfoPips = true;

    enableBlur = true; elliottShowTimeLabels = true; elliottShowRatioSource = false;
    enableGradient = true; gartleyRatio1Color = null; gartleyRatio2Color = null;
    gartleyRatio3Color = null; gartleyRegionColor = null;

    enableOutline = false; enableEmboss = false; enableStripes = true; enableHatch = false; enableDots = false; enableCross = true;

    defaultCurrency = "USD";
    usePips = true;
    // These collections are emptied with clear() rather than replaced. Existing references stay
    // valid and now see empty collections, while the list fields assigned further down with new
    // ArrayList get fresh objects instead.
    importExportDirs.clear(); barCache.clear(); colorMap.clear(); recentFiles.clear();
    emailRecipients.clear();
    enableClipboard = true; autoBidAskInd = true; enableKeyShortcuts = true;
    enableTouch = true; enableGestures = true; enableAutoArrange = true; enableSnapshots = true;
    enableFullscreen = true; enableVsync = true; enableLegacyMode = false;

    exportFormat = Enums.DataFormat.CSV1;
    exportVersion = 1;
    maxScanResults = 500;
    maxRecentSymbols = 25;
    maxRecentSearches = 25;
    lastExportFile = null;
    searchHistory.clear();
    lastSearch = null;
    scrollSpeed = Enums.Speed.MEDIUM;
    enableSplit = true; enableMultisample = false; enableLazyLoad = false; enableDebugDraw = false;

    showWatermark = true; watermarkOutline = false;
    watermarkOpacity = 0.75F;
    watermarkFont = null;
    watermarkLocation = Enums.Location.BOTTOM_LEFT;
    watermarkDisplay = Enums.WatermarkDisplay.ALL;
    watermarkText = null;
    lastCheckTime = 0L;
    // Insets is mutable, so a new instance is made here rather than shared. Changes to an earlier
    // instance then do not leak into the reset state.
    chartInsets = new Insets(0, 0, 0, 0);
    autoLoadStudies = true;
    savedLayouts.clear();
    enableSplitView = false;
    lastWorkspace = null;
    maxRecentFiles = 25;
    defaultFont = null; headerFont = null; footerFont = null; tableFont = null; tooltipFont = null;
    // ReplaySettings and, further down, StrategyPanelSettings are replaced with new objects rather
    // than reset field by field. Callers that kept the old object keep its old values.
    replaySettings = new ReplaySettings();
    filterBadTicks = true;
    enableSound = true;
    tabBarSize = true;
    showCrosshair = true;
    plLastPrice = false;
    replayStart = null; replayEnd = null;

    domRowCount = 25;
    domShowOrderTicket = false; domShowBidAsk = true; domShowPL = true; domShowQS = true; domShowHistogram = true;
    domUsePips = false; domDoubleClickOrder = false; domShowGrid = false; domShowEntryExit = false; domShowTotals = true;
    domDepth = 100;

    timeSalesAggregate = false; timeSalesFilter = false; enableTimeSalesSound = false;
    timeSalesColors = Enums.TimeSalesColors.BID_ASK_VOLUME;
    timeSalesMinSize = 20;

    enableOptionGreeks = false; optionUnderlying = null; showOptionTheta = false; showOptionVega = false;
    enableOptionVolume = true; enableOptionIv = true; enableOptionOi = true;
    optionChainView = Enums.OptionChainView.CALLS_AND_PUTS;
    optionExpiry = null; optionStrike = null; optionColumns = null; optionCallColor = null; optionPutColor = null;
    enableOptionChain = true;
    fontScale = 1.0F;
    lookAndFeel = null;
    themeName = null;

    guideUseLineColor = true;
    toolTipDelay = 4000;
    snapDistance = 15;
    clientOCO = true; clientAttach = true; alertOrder = true; alertDeactivate = true; alertClearHistory = true;
    showAllGrids = true;
    lastDir = null;
    
    showTrendLines = false;
    compactShowTabs = false;
    compactShowPages = false;
    compactShowToolbar = false;
    compactShowStatusbar = false;

    // These four collections are cleared in place, so references held elsewhere stay attached to
    // the same, now empty, objects.
    strategyPanelSettings = new StrategyPanelSettings();
    recentIndicators.clear(); recentStrategies.clear(); barSizes.clear(); chartLinks.clear();
    linkType = Enums.LinkType.INSTRUMENT;
    showDrawingTools = true;

    linearBarSizes = com.melsanex.common.CollectionUtil.toList(new Enums.BarType[] {
      Enums.BarType.CANDLESTICK, Enums.BarType.OHLC, Enums.BarType.LINE
    });

    // The order of these entries is the order of the resulting list. Sizes built with
    // getBarSize(int) come first in ascending order, followed by the DAY, WEEK and MONTH linear
    // sizes.
    defaultBarSizes = com.melsanex.common.CollectionUtil.toList(new BarSize[] {
      BarSize.getBarSize(1), BarSize.getBarSize(2), BarSize.getBarSize(3), BarSize.getBarSize(4), BarSize.getBarSize(5), BarSize.getBarSize(10), BarSize.getBarSize(15), BarSize.getBarSize(20), 
      BarSize.getBarSize(30), BarSize.getBarSize(45), BarSize.getBarSize(60), BarSize.getBarSize(90), BarSize.getBarSize(120), BarSize.getBarSize(180), BarSize.getBarSize(240), BarSize.getBarSize(300), 
      BarSize.getBarSize(360), BarSize.getBarSize(480), BarSize.getBarSize(600), BarSize.getBarSize(720),
      BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 1),
      BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 2),
      BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 3),
      BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.WEEK, 1),
      BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.WEEK, 2),
      BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 1),
      BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 2),
      BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 3),
      BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 4)
    });
    // This is a shorter pick from the same kinds of sizes used in defaultBarSizes, and it keeps
    // the same ascending order.
    barSelectors = com.melsanex.common.CollectionUtil.toList(new BarSize[] {
      BarSize.getBarSize(1), BarSize.getBarSize(5), BarSize.getBarSize(10), BarSize.getBarSize(15), BarSize.getBarSize(20), BarSize.getBarSize(30),
      BarSize.getBarSize(45), BarSize.getBarSize(60), BarSize.getBarSize(120), BarSize.getBarSize(360),
      BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 1),
      BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.WEEK, 1),
      BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.WEEK, 2),
      BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 1),
      BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 3)
    });

    priceIndicators = com.melsanex.common.CollectionUtil.toList(new IndicatorInfo[] {
        new IndicatorInfo("BID_INDICATOR", true),
        new IndicatorInfo("ASK_INDICATOR", true),
        new IndicatorInfo("MIDPOINT_INDICATOR", false),
        new IndicatorInfo("LAST_INDICATOR", true),
        new IndicatorInfo("HIGH_INDICATOR", true),
        new IndicatorInfo("LOW_INDICATOR", true),
        new IndicatorInfo("OPEN_INDICATOR", false),
        new IndicatorInfo("CLOSE_INDICATOR", false),
        new IndicatorInfo("PREV_HIGH_INDICATOR", false),
        new IndicatorInfo("PREV_LOW_INDICATOR", false)
    });

    // Cleared before the built-in strategies are added, so calling resetDefaults() again leaves
    // exactly seven strategies instead of appending duplicates.
    entryExitStrategies.clear();
    // The four entry strategies cover the STP/LMT combinations: two stops, two limits, or one of
    // each. In each one, one order takes 1 and the other -1 as its last argument. All seven
    // strategies call setAbsoluteOffset(false).
    EntryExitStrategy es = new EntryExitStrategy(getLabel("LBL_BREAK_OUT", new Object[0]));
    es.setAbsoluteOffset(false);
    es.addEntry(new EntryOrder(Enums.OrderType.STP, Enums.OrderAction.BUY, 1, 1), new EntryOrder(Enums.OrderType.STP, Enums.OrderAction.SELL, 1, -1));
    entryExitStrategies.add(es);
    es = new EntryExitStrategy(getLabel("LBL_FADE", new Object[0]));
    es.setAbsoluteOffset(false);
    es.addEntry(new EntryOrder(Enums.OrderType.LMT, Enums.OrderAction.SELL, 1, 1), new EntryOrder(Enums.OrderType.LMT, Enums.OrderAction.BUY, 1, -1));
    entryExitStrategies.add(es);
    es = new EntryExitStrategy(getLabel("LBL_BREAK_UP_FADE_DOWN", new Object[0]));
    es.setAbsoluteOffset(false);
    es.addEntry(new EntryOrder(Enums.OrderType.STP, Enums.OrderAction.BUY, 1, 1), new EntryOrder(Enums.OrderType.LMT, Enums.OrderAction.BUY, 1, -1));
    entryExitStrategies.add(es);
    es = new EntryExitStrategy(getLabel("LBL_BREAK_DOWN_FADE_UP", new Object[0]));
    es.setAbsoluteOffset(false);
    es.addEntry(new EntryOrder(Enums.OrderType.LMT, Enums.OrderAction.SELL, 1, 1), new EntryOrder(Enums.OrderType.STP, Enums.OrderAction.SELL, 1, -1));
    entryExitStrategies.add(es);
    es = new EntryExitStrategy(getLabel("LBL_BRACKET_EXIT", new Object[0]));
    // Only the three exit strategies set adjustExitSize to true. The entry strategies leave it at
    // whatever EntryExitStrategy starts with.
    es.setAbsoluteOffset(false); es.setAdjustExitSize(true);
    es.addExit(new ExitOrder(Enums.OrderType.LMT, 1, 1), new ExitOrder(Enums.OrderType.STP, 1, 1));
    entryExitStrategies.add(es);
    es = new EntryExitStrategy(getLabel("LBL_SCALE_OUT_2", new Object[0]));
    es.setAbsoluteOffset(false); es.setAdjustExitSize(true);
    es.addExit(new ExitOrder(Enums.OrderType.LMT, 1, 1), new ExitOrder(Enums.OrderType.STP, 1, 1));
    // Each scale-out level adds one more LMT/STP exit pair. The limit's last argument counts up 1,
    // 2, 3 across the pairs, while every stop keeps 1.
    es.addExit(new ExitOrder(Enums.OrderType.LMT, 1, 2), new ExitOrder(Enums.OrderType.STP, 1, 1));
    entryExitStrategies.add(es);
    es = new EntryExitStrategy(getLabel("LBL_SCALE_OUT_3", new Object[0]));
    es.setAbsoluteOffset(false); es.setAdjustExitSize(true);
    es.addExit(new ExitOrder(Enums.OrderType.LMT, 1, 1), new ExitOrder(Enums.OrderType.STP, 1, 1));
    es.addExit(new ExitOrder(Enums.OrderType.LMT, 1, 2), new ExitOrder(Enums.OrderType.STP, 1, 1));
    es.addExit(new ExitOrder(Enums.OrderType.LMT, 1, 3), new ExitOrder(Enums.OrderType.STP, 1, 1));
    entryExitStrategies.add(es);
    
    defaultItems = new ArrayList<>();

    // wave degrees
    layoutMap.clear();
    // One DegreeDescriptor is made per WaveDegree value, in values() order. Clearing the map first
    // means that after a reset every degree has exactly one fresh descriptor and nothing is left
    // over.
    for(Enums.WaveDegree degree : Enums.WaveDegree.values()) {
      layoutMap.put(degree, new DegreeDescriptor(degree));
    }
    excludedList = new ArrayList<>();

    // This must stay a List: order is kept, and TB_SEPARATOR is added several times on purpose. A
    // Set would drop the repeats and lose the order.
    excludedList.add(Enums.Action.TB_QUICK_SEARCH);
    excludedList.add(Enums.Action.SEARCH_INSTRUMENT);
    excludedList.add(Enums.Action.TB_SEPARATOR);
    excludedList.add(Enums.Action.NEW_ANALYSIS);
    excludedList.add(Enums.Action.SAVE);
    excludedList.add(Enums.Action.SAVE_AS);
    excludedList.add(Enums.Action.OPEN_ANALYSIS);
    excludedList.add(Enums.Action.SAVE_AS_IMAGE);
    excludedList.add(Enums.Action.TB_SEPARATOR);
    excludedList.add(Enums.Action.UNDO);
    excludedList.add(Enums.Action.REDO);
    excludedList.add(Enums.Action.TB_SEPARATOR);
    excludedList.add(Enums.Action.AUTO_ANALYZE);
    excludedList.add(Enums.Action.CREATE_ALERT);
    excludedList.add(Enums.Action.TB_SEPARATOR);
    excludedList.add(Enums.Action.TB_CHOOSE_TOOL);
    excludedList.add(Enums.Action.ZOOM_OUT);
    excludedList.add(Enums.Action.TB_CHOOSE_BAR_TYPE);
    excludedList.add(Enums.Action.TB_BAR_DATA);
    excludedList.add(Enums.Action.SHOW_CROSS_HAIR);
    excludedList.add(Enums.Action.LOCK_SCROLL);
    excludedList.add(Enums.Action.AUTO_SCALE);
    excludedList.add(Enums.Action.TB_LINK_CHART);
    excludedList.add(Enums.Action.TB_SEPARATOR);
    excludedList.add(Enums.Action.CHANGE_INTERVAL);
    excludedList.add(Enums.Action.INCREASE_FONT);
    excludedList.add(Enums.Action.DECREASE_FONT);
    excludedList.add(Enums.Action.TB_SEPARATOR);
    excludedList.add(Enums.Action.SET_LINE_WIDTH);
    excludedList.add(Enums.Action.SET_LINE_DASH);
    excludedList.add(Enums.Action.SET_TEXT_COLOR);
    excludedList.add(Enums.Action.SET_LINE_COLOR);
    excludedList.add(Enums.Action.SET_FILL_COLOR);
    excludedList.add(Enums.Action.TB_SPACER);
    excludedList.add(Enums.Action.LOCK_STUDIES);
    // The feature checks run when resetDefaults() is called. A feature that becomes available
    // later is not added here unless the method runs again.
    if (FeatureFlags.hasTradingFeature()) {
      excludedList.add(Enums.Action.SHOW_ORDERS);
      excludedList.add(Enums.Action.SHOW_HISTORY);
      // Whether SHOW_POSITIONS is added depends on the account connection at the time of the
      // reset. Resetting while disconnected leaves it out even after a later connection.
      if (ServiceHome.hasConnectedAccount()) { // Only add positions when connected
        excludedList.add(Enums.Action.SHOW_POSITIONS);
      }
    }
    excludedList.add(Enums.Action.TB_SEPARATOR);
    excludedList.add(Enums.Action.SHOW_COMPONENT_PANEL);
    if (FeatureFlags.isFeatureEnabled(Enums.Feature.REPLAY)) {
      excludedList.add(Enums.Action.SHOW_REPLAY_MODE);
    }
    // SHOW_TRADE_PANEL needs only the trading feature. The DOM, time-and-sales and OFA entries
    // also each need their own flag, and they are added in that fixed order.
    if (FeatureFlags.hasTradingFeature()) {
      if (FeatureFlags.hasDomFeature())
        excludedList.add(Enums.Action.SHOW_DOM_PANEL);
      if (FeatureFlags.hasTimeSalesFeature())
        excludedList.add(Enums.Action.SHOW_TS_PANEL);
      if (FeatureFlags.hasOfaFeature())
        excludedList.add(Enums.Action.SHOW_OFA_ALGOX);
      excludedList.add(Enums.Action.SHOW_TRADE_PANEL);
    }
    excludedList.add(Enums.Action.PREFERENCES);

    ignoredList = new ArrayList<>();
    ignoredList.add(Enums.Action.OFA_MODE);
    ignoredList.add(Enums.Action.TB_CHOOSE_OFA_TOOL);
    ignoredList.add(Enums.Action.TB_CHOOSE_OFA_ACTIVE_TOOL);
    ignoredList.add(Enums.Action.SEMI_LOG);
    ignoredList.add(Enums.Action.APPLY_TEMPLATE);
    ignoredList.add(Enums.Action.SHOW_BIRDS_EYE_VIEW);
    ignoredList.add(Enums.Action.TIME_SPAN);
    ignoredList.add(Enums.Action.GOTO_DATE);
    
    // This list holds both Enums.Tool and Enums.Action values, so code reading it has to check the
    // type of each element before using it.
    includedList = new ArrayList<>();
    includedList.add(Enums.Tool.DRAG_TOOL);
    includedList.add(Enums.Tool.ZOOM_TOOL);
    includedList.add(Enums.Tool.SELECT_TOOL);
    includedList.add(Enums.Tool.TEXT_TOOL);
    includedList.add(Enums.Action.TB_SEPARATOR);
    includedList.add(Enums.Tool.RULER_TOOL);
    includedList.add(Enums.Tool.LINE_TOOL);
    includedList.add(Enums.Tool.CHANNEL_TOOL);
    includedList.add(Enums.Tool.FORK_TOOL);
    includedList.add(Enums.Action.TB_SEPARATOR);
    // Each of these tool choosers is added only when its feature flag is on, so the length of the
    // list and the positions of later entries vary with the enabled features.
    if (FeatureFlags.hasElliottFeature())
      includedList.add(Enums.Action.TB_CHOOSE_EW_TOOL);
    if (FeatureFlags.hasGartleyFeature())
      includedList.add(Enums.Action.TB_CHOOSE_GARTLEY_TOOL);
    if (FeatureFlags.hasFibFeature())
      includedList.add(Enums.Action.TB_CHOOSE_FIB_TOOL);
    if (FeatureFlags.hasRegressionFeature())
      includedList.add(Enums.Action.TB_CHOOSE_REGRESSION_TOOL);
    if (FeatureFlags.hasMarkerFeature()) {
      includedList.add(Enums.Action.TB_CHOOSE_MARKER_TOOL);
      includedList.add(Enums.Action.TB_CHOOSE_COMMENTARY_TOOL);
    }
    includedList.add(Enums.Action.TB_SPACER);
    includedList.add(Enums.Action.MOVE_BACK);
    includedList.add(Enums.Action.MOVE_FRONT);
    includedList.add(Enums.Action.TB_SEPARATOR);
    includedList.add(Enums.Action.SHOW_VOLUME);
    includedList.add(Enums.Action.ADD_STUDY);
    includedList.add(Enums.Action.SHOW_GRID);
    includedList.add(Enums.Action.SHOW_CURSOR_DATA);
    includedList.add(Enums.Action.TB_SEPARATOR);
    includedList.add(Enums.Action.ALERT_HISTORY_WINDOW);
    includedList.add(Enums.Action.SHOW_OBJECT_VIEWER);

    // These fields are given the same list objects, not copies. favoriteStudies, alertList and
    // pendingStrategies all refer to includedList, favoriteList and loadedStudies to excludedList,
    // and hiddenList to ignoredList. A change made through one name shows up through the others.
    favoriteStudies = includedList;
    alertList = includedList;
    favoriteList = excludedList;
    hiddenList = ignoredList;
    pendingStrategies = includedList;
    loadedStudies = excludedList;

    // Cleared in place after the shared lists above are assigned, so these two collections also
    // come out of the reset empty.
    defaultStudies.clear(); bookmarks.clear();

    RatioPreset.initDefaults();
  }

}
