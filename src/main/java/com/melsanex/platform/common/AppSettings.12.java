package com.melsanex.platform.common;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.TabLocation;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.service.ServiceHome;

import events.BrokerRegistry;
import app.columns.Column;
import ui.FontManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Stroke;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javax.swing.filechooser.FileSystemView;

/**
 * All state is static and shared across the whole application. Nothing is synchronized, so reads
 * and writes from different threads are not coordinated.
 */
@SuppressWarnings({"unchecked", "unused"})
public class AppSettings implements MWJsonUtil
{
  // Key names used when these values are written out or read back; renaming one loses the values
  // saved under the old name.
  public static final String CONNECTION_KEY = "connection";
  public static final String MID_KEY = "mid";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";

  // One registry for the whole application; each call to notifyConfigChanged reaches every
  // listener added here.
  private static BrokerRegistry listeners = new BrokerRegistry();
  private static File defaultDir;
  private static File importExportDir, dataExportDir, saveImageDir;
  private static Map importExportDirs = new HashMap<>();
  private static File backupDir;
  private static Map barCache = new HashMap<>();
  private static File soundDir;
  private static Map colorMap = new HashMap<>();
  private static File templateDir;
  private static File workspaceDir;
  private static List recentFiles = new ArrayList<>();
  // The three history limits start at the same value but are set apart from each other.
  private static int maxJournalEntries = 2000, maxTradeHistory = 2000, maxAlertHistory = 2000;
  private static Enums.WheelAction wheelAction = Enums.WheelAction.TIME_SHIFT, altWheelAction = Enums.WheelAction.BAR_WIDTH;
  private static boolean mouseEnabled = true, mouseInvert = false, mouseInvertAlt = false;
  private static TabLocation tabLocation = TabLocation.TOP, secondaryTabLocation = TabLocation.BOTTOM;
  private static int dividerSize = 4;
  private static boolean tabIcons = false, confirmClosePage = true;
  private static boolean showTabBar = true, showCrosshair = true, priceAxisTrading = true, buySellTrading = true, confirmClosePosition = true, autoSubmitChartOrders = true;
  private static Enums.MouseClick primaryClickAction = Enums.MouseClick.SINGLE_CLICK, doubleClickAction = Enums.MouseClick.DOUBLE_CLICK;
  private static boolean confirmOrders = false;
  private static Enums.OrderCombo defaultOrderCombo = Enums.OrderCombo.LIMIT, paShiftModifier = Enums.OrderCombo.MARKET, paCtrlModifier = Enums.OrderCombo.STOP, customOrderCombo = null;
  private static boolean orderImpact = true, emailOnFilled = false, emailOnRejected = false;
  private static String defaultCurrency = "USD";
  private static boolean usePips = true;
  private static Enums.Align orderAlign = Enums.Align.RIGHT, filledAlign = Enums.Align.LEFT;
  private static boolean orderButtons = true, orderLines = true, filledLines = true, filledOrders = true;

  private static Enums.Align alertAlign = Enums.Align.RIGHT;
  private static boolean alertButtons = true, alertLines = true, alertLabels = true, alertShowAlert = true, alertDisableWindow = false,
     alertPlaySound = true, alertUsePresetSound = true;
  private static File alertSoundFile = null;
  private static boolean alertSendEmail = false, alertHistory = true, alertAttachImage = true;
  private static int alertHistoryDays = 10;
  private static Enums.TradeHistoryDisplay tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
  private static Enums.Size tradeHistorySize = Enums.Size.SMALL;
  private static boolean showFills = true, tradeHistoryPrice = false, tradeHistoryPips = true,
      tradeHistoryPl = true, tradeHistoryHover = true, tradeHistoryLabels = true, tradeHistoryLines = true, tradeHistoryIndicators = true;
  private static Enums.Size buySellBoxSize = Enums.Size.TINY;
  private static boolean buySellGreenBoxes = false, buySellOutline = true, buySellPrice = true, buySellSpread = true,
      buySellVolume = true, buySellButtons = true, buySellLabels = true, buySellHover = true, buySellCompact = false;
  private static int autoSaveInterval = 300;
  private static Object autoSaveTimer = null;
  private static long lastSaveTime = 0L;
  private static boolean autoSaveRunning = false, confirmExit = true;
  private static int googlePollInterval = 30, fxcmPollInterval = 500;
  private static boolean filterBadTicks = true, ibGoogleExtData = true, ibTickDataEnabled = true;
  private static int intervalPoints = 2000, tickHistoryLimit = 10000;
  private static int defaultPeriod = 15, defaultSmoothing = 15;
  private static boolean pfColors = true, rangeAllowGaps = true, restartTickBarsDaily = true, renkoTails = false;
  private static int renkoBrickSize = 10, pfReversal = 3, kagiReversal = 3;
  private static boolean plLastPrice = false, enableSound = true, linkStackedCharts = true, autoArchive = false;
  private static int undoLimit = 100, lineBreakCount = 3, minFontSize = 8, axisPadding = 5, barSpacing = 3, sessionMinutes = 1440;
  private static boolean normalizeHRenko = true, daytradeWarnEnabled = false;
  // A Boolean rather than a boolean, so null is a third state separate from true and false.
  private static Boolean hardwareAccel = null;
  private static boolean autoSave = true;
  private static Enums.PFMethod pointFigureMethod = Enums.PFMethod.HIGH_LOW;
  private static Enums.AxisStyle axisStyle = Enums.AxisStyle.INSIDE;
  private static int tabCount = 0;
  private static Enums.Tool defaultTool = Enums.Tool.DRAG_TOOL;
  private static boolean stickyTool = true;
  private static Enums.ChartShade chartShade = Enums.ChartShade.NONE;
  private static boolean showCounter = false, pnfAutoScale = false, showLegend = true, showTitle = true, logScale = false,
      showCursorLabels = true, showBidAsk = false, extendedHours = false, sessionDividers = false, showPriceLine = true;
  private static Enums.ChartSymbol chartSymbol = Enums.ChartSymbol.SYMBOL;
  private static boolean showDescription = false, showBarSize = true, showLastPrice = true;
  private static Font axisFont = null, labelFont = null;
  private static Color backgroundColor = null;
  private static boolean showInfoPanel = true, showDataWindow = false, showToolbar = true;
  private static int axisWidth = 35;
  private static Enums.Location legendLocation = Enums.Location.CENTER;
  private static float barWidthRatio = 1.0f;
  private static Enums.BarScheme barScheme = Enums.BarScheme.NORMAL;
  private static Enums.BarType barType = Enums.BarType.CANDLESTICK;
  private static BarData barDataField = BarData.MIDPOINT;
  private static boolean showBarOutline = true, hollowCandles = false, colorByVolume = false, showWicks = true, showPriceAxis = true,
      showTimeAxis = true, showMinorTicks = false, showMajorTicks = true, showVolumeProfile = false, showBarCountdown = false, showPrePost = false;
  private static int barSize = 15, maxLabelWidth = 90, maxLabelHeight = 50;

  private static List indicatorCache = new ArrayList<>();
  private static boolean showStudyLabels = true, showStudyValues = true, studyLabelsLeft = false, showStudyIcons = false, overlayStudies = false;
  // Null here is a separate state from any width, and it is the starting value.
  private static Integer defaultLineWidth = null;
  private static boolean snapToPrice = false, snapToBar = true, showGrid = true;
  private static int gridRows = 5, gridColumns = 5, gridSpacing = 6;
  private static double opacity = .75;
  private static boolean showHandles = true, lockDrawings = false, selectOnCreate = true, autoRenameAccount = false, outsideOrders = false,
      showChartInfo = false, offsetOscillator = false, showOrderTicket = true, shiftQuotes = false, startWatchlist = false,
      showQuoteBoard = true, translateQuotes = false, linkedGroups = true;
  private static int tickBufferSize = 2000;
  private static boolean bufferTicks = true;
  private static boolean trackEvents = true;
  private static int maxEvents = 25000, eventTimeout = 15000;
  private static boolean logEvents = false;
  private static Enums.ClickShortcut ctrlClickShortcut = Enums.ClickShortcut.PRICE_GUIDE, ctrlAltClickShortcut = Enums.ClickShortcut.TIME_GUIDE, shiftClickShortcut = Enums.ClickShortcut.TEXT;
  // Starts as null, so readers must handle it being unset.
  private static TimeZone chartTimeZone = null;
  // null means that the default items are used
  private static List customItems = null;
  private static List defaultItems;
  private static int tradeColumns = 2;
  private static boolean showAccountPanel = true, showOrdersPanel = true, showPositionsPanel = true, showTradesPanel = true;
  private static String defaultTemplate;
  private static boolean autoLoadTemplate = false;
  private static Enums.TemplateTitle templateTitle = Enums.TemplateTitle.NAME_ONLY;
  private static boolean showTemplateToolbar = true;
  private static Enums.Layout layout = Enums.Layout.HORIZONTAL;
  private static boolean showStatusBar = true, showVolumeColor = false, fullScreen = false, showMenuBar = true, showNavigator = true;
  private static Map layoutMap = new LinkedHashMap<>();
  private static Map colorOverrides = new LinkedHashMap<>();
  private static boolean showWaveLabels = true, waveLabelsBold = false, waveAutoDegree = false, showWaveChannels = false, showWaveProjections = false,
      showWaveTargets = true, showWaveRules = true, showWaveGuidelines = true;
  private static Enums.WaveLabelLocation waveLabelLocation = Enums.WaveLabelLocation.TOP_BOTTOM;
  private static boolean waveLabelBackground = false, waveLabelBorder = true, waveLabelShadow = true, devMode = false;
  private static int visibleDegrees = 6;
  private static boolean waveBorder = false;
  private static Color waveBorderColor = null;
  private static float[] waveDashPattern = null;
  private static float waveStrokeWidth = 1.0f;
  private static Stroke waveStroke = null;
  private static boolean waveFill = true;
  private static int tableColumns = 4, maxTableRows = 500, maxChartRows = 500, pageSize = 1;
  private static boolean autoResizeColumns = false, showRowNumbers = false, stripedRows = false, showTableGrid = true;
  private static Font tableHeaderFont = null;
  private static boolean showDecimals = true;
  private static int decimalPlaces = 5;
  private static Color axisColor = null;
  private static float lineWidth = 1.0f;
  private static float[] lineDashes = null;
  private static Color gridColor = null;
  private static boolean showAxisLine = true;
  private static Stroke gridStroke = null;
  private static Font gridFont = null;
  private static Color labelColor = null;
  private static float dashedLineWidth = 1.0f;
  // The only dash array here that starts non-null; the others default to null.
  private static float[] dashPattern = {4.0f, 2.0f};
  private static Color accentColor = null;
  private static Stroke accentStroke = null;
  private static boolean showRatios = true, showRatioLabels = true, showRatioLines = true, fillRatioRegions = false, showGartleyLabels = true;
  private static Color gartleyRatio1Color = null, gartleyRatio2Color = null, gartleyRatio3Color = null, gartleyRegionColor = null;
  private static boolean extendFibLines = false, reverseFib = false, showFibPrices = true, fibLabelsLeft = false, fibFill = false, showFibLabels = true;
  private static List fundingTemplates;
  private static List favoriteList;
  private static List favoriteStudies;
  private static List watchlists;
  private static List alertList;
  private static List pendingStrategies;
  private static List loadedStudies;
  private static List liveTickers;
  private static List savedLayouts;
  private static List bookmarks = new ArrayList<>();
  private static List instruments = new ArrayList<>();
  private static boolean showBookmarks = true, showWatchlist = true, showNews = true, showAlerts = true, showInstruments = true;
  private static boolean showAccounts = true;
  private static boolean showPositions = true, showOrders = true, showTrades = true, showHiddenColumns = false;
  private static Enums.DataFormat dataFormat = Enums.DataFormat.CSV1;
  private static BarData barData;
  private static int fontSize = -1, dataBarCount = 500;
  private static int rowHeight = 25, columnWidth = 25;
  private static Font tableFont = null;
  private static List recentInstruments = new ArrayList<>();
  private static List quickPickItems;
  private static Enums.Speed animationSpeed = Enums.Speed.MEDIUM;
  private static boolean animateCharts = true, addDefaultStudies = false, symbolToolbar = false, minimizeOrders = false, showSplash = true, restoreMaximized = false;
  private static float fontScale = .75f;
  private static File exportDir;
  private static Enums.Location watermarkLocation = Enums.Location.BOTTOM_LEFT;
  private static Enums.WatermarkDisplay watermarkDisplay = Enums.WatermarkDisplay.ALL;
  private static Image watermarkImage = null;
  private static long watermarkTimestamp = 0L;
  // A single mutable Insets object; changing its fields in place changes the setting for every
  // holder of the reference.
  private static Insets chartInsets = new Insets(0,0,0,0);
  private static boolean showWatermark = true;
  private static List quickSearchInstruments = new ArrayList<>();
  private static boolean emailEnabled = false;
  private static String smtpHost;
  private static int smtpPort = 25;
  private static String emailUser, emailFrom, emailSubject, emailReplyTo;
  private static Enums.EmailProtocol emailProtocol = null;
  private static List emailRecipients = new ArrayList<>();
  // Created once when the class loads and never replaced here, so every reader shares one
  // instance.
  private static ReplaySettings replaySettings = new ReplaySettings();
  private static Enums.TIF defaultTif = null;
  private static Enums.OrderExpiry defaultExpiry = null;
  private static int domRows = 25;
  private static boolean domAutoCenter = false;
  private static boolean domShowVolume = true;
  private static boolean domShowOrders = true;
  private static boolean domShowPL = true;
  private static boolean domShowBidAsk = true;
  private static boolean domShowTrades = false;
  private static boolean domShowImbalance = false;
  private static boolean domCompact = false;
  private static boolean domSingleClick = false;
  private static boolean domConfirmCancel = true;
  private static int maxOrderHistory = 100;
  private static boolean showOrderTime = false;
  private static boolean showOrderIds = false;
  private static boolean groupOrders = false;
  private static Enums.TimeSalesColors timeSalesColorMode = Enums.TimeSalesColors.BID_ASK_VOLUME;
  private static int timeSalesRows = 20;
  private static boolean timeSalesShowMillis = false;
  private static Font defaultFont = null;
  private static boolean largeTradesOnly = false;
  private static boolean timeSalesGrouping = false;
  private static boolean optionShowGreeks = true;
  private static boolean optionShowVolume = true;
  private static boolean optionShowOpenInterest = true;
  private static Enums.OptionChainView optionChainView = Enums.OptionChainView.CALLS_AND_PUTS;
  private static List accountOverrides = null;
  private static List exchangeOverrides = null;
  private static Color panelColor = null;
  private static Color borderColor = null;
  private static Color selectionColor = null;
  private static boolean showDefaultTheme = true;
  private static float zoomFactor = 1.0f;
  private static float[] snapDashes = null;
  private static List extensionDirs = null;
  private static boolean showPrimaryGrid = true;
  private static int maxBarCount = 4000;
  private static int rowSpacing = 15;
  private static boolean showAllGrids = true;
  private static boolean showSecondaryGrid = true;
  private static boolean showAxisGrid = true;
  private static boolean showTimeGrid = true;
  private static boolean showPriceGrid = true;
  private static boolean showVolumeGrid = true;
  private static boolean showOpenGrid = true;
  private static ObservableList entryExitStrategies = FXCollections.observableArrayList();
  private static boolean showTrendLines = false;
  private static boolean showFibLines = false;
  private static boolean showChannels = false;
  private static boolean showPatterns = false;
  private static boolean showTextNotes = false;
  // Shared single instance, created once when the class loads.
  private static StrategyPanelSettings strategyPanelSettings = new StrategyPanelSettings();
  private static List recentIndicators = new ArrayList<>();
  private static List recentStrategies = new ArrayList<>();
  private static List extensionFolders = new ArrayList<>();
  private static List barSizes = new ArrayList<>();
  private static List barSelectors = new ArrayList<>();
  private static List linearBarSizes = new ArrayList<>();
  private static Map drawingCache = new HashMap<>();
  private static Enums.LinkType linkType = Enums.LinkType.INSTRUMENT;
  private static boolean showDrawingTools = true;
  private static boolean showDrawingToolbar = true;
  private static boolean showDrawingLabels = true;
  private static List serviceItems;
  private static boolean showNewsPanel = true;

  private static String profileName;

  // Hands formatting straight to BarSizeUtil, so the argument rules are whatever that method
  // applies.
  static String formatMessage(String message, Object ... args)
  {
    return BarSizeUtil.format(message, args);
  }

  // Refills the existing list in place, so anyone holding a reference to it sees the new folders.
  // Passing this same list leaves it empty, because it is cleared before it is copied. A null
  // argument throws after the clear, which leaves the list empty.
  public static void setExtensionFolders(List dirs) { extensionFolders.clear(); extensionFolders.addAll(dirs); }
  public static void clearExtensionFolders() { extensionFolders.clear(); }
  // Returns the live observable list, so changes made through it fire its change listeners and are
  // kept here.
  public static javafx.collections.ObservableList getObservableEntries() { return entryExitStrategies; }
  public static java.awt.Color getPanelColor() { return panelColor; }
  public static void setPanelColor(java.awt.Color c) { panelColor = c; }
  public static java.awt.Color getBorderColor() { return borderColor; }
  public static void setBorderColor(java.awt.Color c) { borderColor = c; }
  public static java.awt.Color getSelectionColor() { return selectionColor; }
  public static void setSelectionColor(java.awt.Color c) { selectionColor = c; }
  public static boolean getShowDefaultTheme() { return showDefaultTheme; }
  public static void setShowDefaultTheme(boolean b) { showDefaultTheme = b; }
  // Reads the field that setZoomFactor writes.
  public static float getZoomFactor2() { return zoomFactor; }
  public static void setZoomFactor(float f) { zoomFactor = f; }
  // The array is stored and returned by reference, so changing its contents changes the setting
  // without any call to the setter.
  public static float[] getSnapDashes() { return snapDashes; }
  // Null is allowed and is kept as it is.
  public static void setSnapDashes(float[] d) { snapDashes = d; }
  // A list equal to the defaults is not stored
  public static void setCustomItems(java.util.List l) { customItems = CollectionUtil.sameElements(l, defaultItems) ? null : l; }
  // Returns the defaults whenever no custom list is held, so callers can never tell from the
  // result whether a custom list exists. The list returned is the same object as the stored field,
  // not a copy, so changing it changes the settings.
  public static java.util.List getCustomItems() { return customItems == null ? defaultItems : customItems; }

  // Builds the default on first use, and again whenever the list is null or empty. The list
  // returned is the stored one, so entries a caller adds are kept.
  public static java.util.List getExtensionDirs()
  {
    if (CollectionUtil.isEmpty((Collection) extensionDirs))
    {
      extensionDirs = new ArrayList<File>();
      File dir = new File(System.getProperty("user.home"));
      // On Windows the folder goes under the platform home directory from FileSystemView;
      // elsewhere it goes under the user.home property.
      if (CollectionUtil.isWindows())
        dir = FileSystemView.getFileSystemView().getHomeDirectory();
      dir = new File(dir, "MelsaNex Extensions");
      // mkdir creates only the last folder, so the parent must already exist. The folder is added
      // to the list whether or not mkdir worked.
      if (!dir.exists()) dir.mkdir();
      extensionDirs.add(dir);
    }
    return extensionDirs;
  }

  public static int getMaxBarCount() { return maxBarCount; }
  public static void setMaxBarCount(int i) { maxBarCount = i; }
  public static int getRowSpacing() { return rowSpacing; }
  public static void setRowSpacing(int i) { rowSpacing = i; }
  public static boolean getShowPrimaryGrid() { return showPrimaryGrid; }
  public static void setShowPrimaryGrid(boolean b) { showPrimaryGrid = b; }
  public static boolean getShowSecondaryGrid() { return showSecondaryGrid; }
  public static void setShowSecondaryGrid(boolean b) { showSecondaryGrid = b; }
  public static boolean getShowAxisGrid() { return showAxisGrid; }
  public static void setShowAxisGrid(boolean b) { showAxisGrid = b; }
  public static boolean getShowTimeGrid() { return showTimeGrid; }
  public static void setShowTimeGrid(boolean b) { showTimeGrid = b; }
  public static boolean getShowPriceGrid() { return showPriceGrid; }
  public static void setShowPriceGrid(boolean b) { showPriceGrid = b; }
  public static boolean getShowVolumeGrid() { return showVolumeGrid; }
  public static void setShowVolumeGrid(boolean b) { showVolumeGrid = b; }
  public static boolean getShowOpenGrid() { return showOpenGrid; }
  public static void setShowOpenGrid(boolean b) { showOpenGrid = b; }
  public static boolean getShowAllGrids() { return showAllGrids; }
  public static void setShowAllGrids(boolean b) { showAllGrids = b; }

  // Falls back to the service's metric columns when nothing is set
  public static java.util.List getServiceItems()
  {
    // An empty list counts the same as null, so storing an empty selection still yields the
    // service's metric columns rather than no columns.
    if (CollectionUtil.isEmpty((Collection) serviceItems))
      return ServiceHome.getMetricColumns();
    return serviceItems;
  }

  public static java.util.List getServiceNames()
  {
    List list = getServiceItems();
    // A null or empty result is passed back as it is, so callers still have to handle null.
    if (CollectionUtil.isEmpty((Collection) list)) return list;
    List ret = new ArrayList<>();
    // Every element must be a Column; any other type throws ClassCastException here, because the
    // list is raw and the cast is unchecked.
    for (Column col : (List<Column>) list)
      ret.add(col.getName());
    return ret;
  }

  // Takes a copy, so later changes to the caller's list do not reach the stored setting. Null
  // clears the setting and brings back the fallback.
  public static void setServiceItems(java.util.List cols)
  {
    if (cols == null) serviceItems = null;
    else serviceItems = new ArrayList<>(cols);
  }

  // Falls back to the platform home directory when nothing is set or the saved folder no longer
  // exists. The stored value stays as it is, so it is used again if the folder comes back.
  public static File getDefaultDir()
  {
    return defaultDir != null && defaultDir.exists() ? defaultDir : FileSystemView.getFileSystemView().getHomeDirectory();
  }

  public static void setDefaultDir(File f) { defaultDir = f; }

  public static boolean getShowTrendLines() { return showTrendLines; }
  public static void setShowTrendLines(boolean b) { showTrendLines = b; }
  public static boolean getShowFibLines() { return showFibLines; }
  public static void setShowFibLines(boolean b) { showFibLines = b; }
  public static boolean getShowChannels() { return showChannels; }
  public static void setShowChannels(boolean b) { showChannels = b; }
  public static boolean getShowPatterns() { return showPatterns; }
  public static void setShowPatterns(boolean b) { showPatterns = b; }
  public static boolean getShowTextNotes() { return showTextNotes; }
  public static void setShowTextNotes(boolean b) { showTextNotes = b; }

  public static Map getDrawingCache() { return drawingCache; }
  public static Enums.LinkType getLinkType() { return linkType; }
  public static void setLinkType(Enums.LinkType lt) { linkType = lt; }
  public static boolean getShowDrawingTools() { return showDrawingTools; }
  public static void setShowDrawingTools(boolean b) { showDrawingTools = b; }

  // Nothing here checks for duplicates; whether the same listener can be registered twice is up to
  // BrokerRegistry.
  public static void addConfigListener( ConfigListener l ) { listeners.add( l ); }
  public static void removeConfigListener( ConfigListener listener ) { listeners.remove( listener ); }
  // Font sizes are applied before any listener is told, so listeners that lay out text on
  // SYSTEM_FONTS already see the new sizes.
  public static void notifyConfigChanged( Enums.ConfigOption option )
  {
    if (option == Enums.ConfigOption.SYSTEM_FONTS)
      FontManager.applyFontSizes();
    // Listeners run in turn on the calling thread. One that throws stops the rest from being told.
    for( ConfigListener l : (List<ConfigListener>) listeners.getListeners() )
      l.onConfigChanged( option );
  }

  public static boolean getShowNewsPanel() { return showNewsPanel; }
  // Sets the same field that getShowNewsPanel reads.
  public static void setShowNewsPanel2(boolean b) { showNewsPanel = b; }

  public static String getProfileName() { return profileName; }
  public static void setProfileName(String n) { profileName = n; }
}
