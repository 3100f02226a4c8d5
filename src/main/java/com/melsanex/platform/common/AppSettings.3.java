package com.melsanex.platform.common;

import com.melsanex.common.Enums.TabLocation;
import com.melsanex.platform.databean.CustomTool;
import com.melsanex.platform.databean.DegreeDescriptor;
import com.melsanex.platform.databean.EntryExitStrategy;
import com.melsanex.platform.databean.IndicatorInfo;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.ToolGroup;
import com.melsanex.platform.sdk.common.Enums.BarData;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Application-wide preferences kept in static fields, so calling fromJSON on any instance rewrites
 * the one shared set for the whole process.
 */
public class AppSettings implements MWJsonUtil
{
  public static final String CONNECTION_KEY = "connection";
  public static final String MID_KEY = "mid";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";
  public static final String LEASE_EXPIRES_KEY = "leaseExpires";

  private static File lastDir;
  private static File dataImportDir;
  private static File importExportDir;
  /**
   * Maps an instrument to its import/export directory. The map is rebuilt on every load that has
   * an importExport section, and the null key is removed afterwards.
   */
  private static Map importExportDirs = new HashMap<>();
  private static File dataExportDir;
  private static Map dataExportDirs = new HashMap<>();
  private static File saveImageDir;
  private static Map saveImageDirs = new HashMap<>();
  private static File backupDir;
  private static File soundDir;
  /**
   * Filled from the "recentSounds" key. It is replaced by a new list on every load and holds only
   * files that exist on disk at load time.
   */
  private static List recentFiles = new ArrayList<>();
  private static int maxJournalEntries = 2000;
  private static int maxTradeHistory = 2000;
  private static int maxAlertHistory = 2000;

  // Mouse
  private static Enums.WheelAction wheelAction = Enums.WheelAction.TIME_SHIFT;
  private static Enums.WheelAction altWheelAction = Enums.WheelAction.BAR_WIDTH;
  private static boolean mouseEnabled = true;
  private static boolean mouseInvert = false;
  private static boolean mouseInvertAlt = false;

  // Layout
  private static TabLocation tabLocation = TabLocation.TOP;
  private static TabLocation secondaryTabLocation = TabLocation.BOTTOM;
  private static int dividerSize = 4;
  private static boolean tabIcons = false;
  private static boolean confirmClosePage = true;
  private static boolean tabBarSize = true;
  private static boolean tabWatchListCount = true;

  // Order Submit
  private static boolean priceAxisTrading = true;
  private static boolean buySellTrading = true;
  private static boolean confirmClosePosition = true;
  private static boolean autoSubmitChartOrders = true;
  private static Enums.MouseClick createOrderClick = Enums.MouseClick.SINGLE_CLICK;
  private static Enums.MouseClick submitOrderClick = Enums.MouseClick.DOUBLE_CLICK;
  private static boolean showOrderTicket = false;
  private static Enums.OrderCombo defaultOrderCombo = Enums.OrderCombo.LIMIT;
  private static Enums.OrderCombo paShiftModifier = Enums.OrderCombo.MARKET;
  private static Enums.OrderCombo paCtrlModifier = Enums.OrderCombo.STOP;
  /**
   * Null means no order combo is bound to ctrl+shift. The loader restores null when
   * "paCtrlShiftModifier" is absent.
   */
  private static Enums.OrderCombo paCtrlShiftModifier = null;
  private static boolean orderImpact = true;
  private static boolean emailOnFilled = false;
  private static boolean emailOnRejected = false;
  private static boolean usePips = true;

  // Order Display
  private static Enums.Align orderAlign = Enums.Align.RIGHT;
  private static Enums.Align filledAlign = Enums.Align.LEFT;
  private static boolean orderButtons = true;
  private static boolean orderLines = true;
  private static boolean filledLines = true;
  private static boolean filledOrders = true;

  // Alert Display
  private static Enums.Align alertAlign = Enums.Align.RIGHT;
  private static boolean alertLines = true;
  private static boolean alertButtons = true;
  private static boolean alertLabels = true;
  private static boolean alertShowAlert = true;
  private static boolean alertDisableWindow = false;
  private static boolean alertPlaySound = true;
  private static boolean alertUsePresetSound = true;
  private static File alertSoundFile = null;
  private static boolean alertSendEmail = false;
  private static boolean alertHistory = true;
  private static boolean alertAttachImage = true;
  private static int alertHistoryDays = 10;

  // Trade History
  private static Enums.TradeHistoryDisplay tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
  private static Enums.Size tradeHistorySize = Enums.Size.SMALL;
  private static boolean tradeHistoryQuantity = true;
  private static boolean tradeHistoryPrice = false;
  private static boolean tradeHistoryPips = true;
  private static boolean tradeHistoryPl = true;
  private static boolean tradeHistoryHover = true;
  private static boolean tradeHistoryLabels = true;
  private static boolean tradeHistoryLines = true;
  private static boolean tradeHistoryIndicators = true;

  // Buy Sell Box
  private static Enums.Size buySellBoxSize = Enums.Size.TINY;
  private static boolean buySellGreenBoxes = false;
  private static boolean buySellPrice = true;
  private static boolean buySellSpread = true;
  private static boolean buySellRoll = true;

  private static boolean statusBar = true;
  private static boolean menuBar = true;
  private static boolean toolBar = true;
  private static boolean clock24 = true;
  private static boolean autoSave = false;
  private static int autoSaveInterval = 300;
  private static long lastUpdateTime = 0L;
  private static boolean confirmExit = true;
  private static int googlePollInterval = 30;
  private static int fxcmPollInterval = 500;
  private static boolean ibGoogleExtData = true;
  private static boolean ibTickDataEnabled = true;
  private static boolean useForwardContracts = true;
  private static int tickHistoryLimit = 2000;
  private static int domHistoryLimit = 10000;
  private static boolean oauthBrowserLogin = true;
  private static boolean linkStackedCharts = true;
  private static boolean filterBadTicks = true;
  private static boolean plLastPrice = false;

  // Tick Charts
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
   * Boxed so it can hold null, unlike the primitive flags around it. Null is its initial state,
   * and getBoolean at load feeds it directly.
   */
  private static Boolean useMinuteBarsForTickCharts = null;
  private static boolean restartTickBarsDaily = true;
  private static Enums.PFMethod pointFigureMethod = Enums.PFMethod.HIGH_LOW;

  // Chart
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

  /**
   * Loads every section from the settings object. When a section is absent, its fields keep their
   * current values, coming from the initializers or an earlier load. chartLinks, customTools,
   * toolGroups, priceIndicators and entryExitStrategies are cleared and refilled. Ratio defaults
   * and degree descriptors are only added to. A stored name that is not in its enum makes valueOf
   * throw and ends the load at that point. pfMethod and the time and sales colors are the
   * exceptions, because their exceptions are caught.
   */
  @Override
  public void fromJSON(JSONObject main) {
    // This top-level "confirmExit" is separate from the "confirmExit" inside the chart section,
    // which sets chartConfirmExit.
    confirmExit = main.is("confirmExit");
    newsInBrowser = main.is("newsInBrowser", false);
    linkStackedCharts = main.is("linkStackedCharts");
    filterBadTicks = main.is("filterBadTicks");
    plLastPrice = main.is("plLastPrice", false);
    backFillEnabled = main.is("backFillEnabled", true);
    clock24 = main.is("clock24");

    autoSave = main.is("autoSave", false);
    // The fallback of 300 matches the field's initial value, so a missing key and a fresh start
    // give the same interval.
    autoSaveInterval = main.getInt("autoSaveInterval", 300);
    // Stored under "volume", not "showVolume". Keep the key unchanged so existing settings files
    // still load.
    showVolume = main.is("volume");
    overlayVolume = main.is("overlayVolume");

    tickHistoryLimit = main.getInt("tickHistoryLimit", 2000);
    domHistoryLimit = main.getInt("domHistoryLimit", 10000);
    soundDir = main.getFile("soundDir");
    backupDir = main.getFile("backupDir");
    lastDir = main.getFile("lastDir");
    dataImportDir = main.getFile("dataImportDir");
    statusBar = main.is("statusBar");
    menuBar = main.is("menuBar");
    toolBar = main.is("toolBar");
    maxJournalEntries = main.getInt("maxJournalEntries", 2000);
    maxAlertHistory = main.getInt("maxAlertHistory", 2000);
    maxTradeHistory = main.getInt("maxTradeHistory", 2000);
    oauthBrowserLogin = main.is("oauthBrowserLogin");

    useForwardContracts = main.is("useForwardContracts");
    googlePollInterval = main.getInt("googlePollInterval", 5);
    // The key is spelled "FXCMPollInterval", with a different case from the field. A renamed key
    // would silently fall back to 500.
    fxcmPollInterval = main.getInt("FXCMPollInterval", 500);
    ibGoogleExtData = main.is("ibGoogleExtData");
    ibTickDataEnabled = main.is("ibTickDataEnabled");

    // Tick Charts
    JSONObject tick = main.obj("tickCharts");
    // Every field in this block keeps its prior value when the whole "tickCharts" object is
    // missing.
    if (tick != null) {
      tickInterval = tick.getInt("tickInterval", 10);
      volumeInterval = tick.getInt("volumeInterval", 100);
      rangeInterval = tick.getInt("rangeInterval", 3);
      renkoInterval = tick.getInt("renkoInterval", 3);
      hRenkoInterval = tick.getInt("hRenkoInterval", 3);
      hRenkoReverseInterval = tick.getInt("hRenkoReverseInterval", 8);
      pfInterval = tick.getInt("pfInterval", 5);
      pfReverseInterval = tick.getInt("pfReverseInterval", 3);
      pfSourceInterval = tick.getInt("pfSourceInterval", 1440);
      intervalPoints = tick.is("intervalPoints", false);
      // Renko
      renkoTails = tick.is("renkoTails", false);
      // HRenko
      hRenkoTails = tick.is("hRenkoTails");
      normalizeHRenko = tick.is("normalizeHRenko");
      // Range
      rangeAllowGaps = tick.is("rangeAllowGaps", false);
      // PF
      pfColors = tick.is("pfColors");

      // Read with getBoolean rather than is, so the boxed field takes whatever getBoolean returns,
      // including a null result.
      useMinuteBarsForTickCharts = tick.getBoolean("useMinuteBarsForTickCharts");
      restartTickBarsDaily = tick.is("restartTickBarsDaily");
      // Any exception from valueOf, such as an unknown method name, leaves pointFigureMethod at
      // its current value instead of aborting the load.
      try {
        pointFigureMethod = Enums.PFMethod.valueOf(tick.str("pfMethod"));
      }
      catch (Exception ignore) {}
      rangeOutline = tick.is("rangeOutline");
    }

    // Layout
    JSONObject layout = main.obj("dock");
    if (layout != null) {
      // The secondary location is stored as "pageLoc". When a key is absent, TOP and BOTTOM are
      // restored, matching the field initializers.
      tabLocation = layout.has("tabLoc") ? TabLocation.valueOf(layout.str("tabLoc")) : TabLocation.TOP;
      secondaryTabLocation = layout.has("pageLoc") ? TabLocation.valueOf(layout.str("pageLoc")) : TabLocation.BOTTOM;
      dividerSize = layout.getInt("dividerSize");
      tabIcons = layout.is("tabIcons", false);
      confirmClosePage = layout.is("confirmClosePage");
      tabBarSize = layout.is("tabBarSize");
      // Stored under the short key "tabWLCount".
      tabWatchListCount = layout.is("tabWLCount");
    }

    // Backup
    JSONObject backup = main.obj("backup");
    if (backup != null) {
      backupDeleteExisting = backup.is("deleteExisting", false);
      backupWindows = backup.is("backupWindows");
      restoreWindows = backup.is("restoreWindows");
      backupPrefs = backup.is("backupPrefs");
      restorePrefs = backup.is("restorePrefs");
      // Watch-list flags use the short keys "restoreWL" and "backupWL".
      restoreWatchLists = backup.is("restoreWL");
      backupWatchLists = backup.is("backupWL");
      backupScans = backup.is("backupScans");
      restoreScans = backup.is("restoreScans");
      restoreStrategyAnalyses = backup.is("restoreStrategyAnalyses");
    }

    // Link
    JSONObject link = main.obj("link");
    if (link != null) {
      defaultLinkType = link.has("defaultType") ? Enums.LinkType.valueOf(link.str("defaultType")) : Enums.LinkType.INSTRUMENT;
      useDefaultLinkType = link.is("useDefault");
      // Cleared before the loop, so links not listed in the file are dropped. If a link name
      // appears twice, the last entry wins.
      chartLinks.clear();
      for (JSONObject map : (List<JSONObject>) link.getObjList("map")) {
        // An unknown link or type name throws IllegalArgumentException here and stops the rest of
        // the load.
        chartLinks.put(Enums.ChartLink.valueOf(map.str("link")), Enums.LinkType.valueOf(map.str("type")));
      }

      linkMinRestore = link.is("linkMinRestore");
      statusLinkExpanded = link.is("statusLinkExpanded");
    }

    // Mouse
    JSONObject mouse = main.obj("mouse");
    if (mouse != null) {
      mouseEnabled = mouse.is("enabled");
      mouseInvert = mouse.is("invert", false);
      mouseInvertAlt = mouse.is("invertAlt", false);
      // A missing key restores the declared default rather than keeping the current action, unlike
      // the sections that are skipped entirely.
      wheelAction = mouse.has("wheelAction") ? Enums.WheelAction.valueOf(mouse.str("wheelAction")) : Enums.WheelAction.TIME_SHIFT;
      altWheelAction = mouse.has("altWheelAction") ? Enums.WheelAction.valueOf(mouse.str("altWheelAction")) : Enums.WheelAction.BAR_WIDTH;
    }

    // Order Submit
    JSONObject os = main.obj("orderSubmit");
    if (os != null) {
      priceAxisTrading = os.is("priceAxisTrading");
      buySellTrading = os.is("buySellTrading");
      confirmClosePosition = os.is("confirmClosePosition");
      autoSubmitChartOrders = os.is("autoSubmitChartOrders");
      showOrderTicket = os.is("orderTicket", false);
      orderImpact = os.is("orderImpact");
      usePips = os.is("usePips");

      createOrderClick = os.has("createOrder") ? Enums.MouseClick.valueOf(os.str("createOrder")) : Enums.MouseClick.SINGLE_CLICK;
      submitOrderClick = os.has("submitOrder") ? Enums.MouseClick.valueOf(os.str("submitOrder")) : Enums.MouseClick.DOUBLE_CLICK;

      // The no-modifier combo is stored as "paNoModifier" and feeds defaultOrderCombo.
      defaultOrderCombo = os.has("paNoModifier") ? Enums.OrderCombo.valueOf(os.str("paNoModifier")) : Enums.OrderCombo.LIMIT;
      paShiftModifier = os.has("paShiftModifier") ? Enums.OrderCombo.valueOf(os.str("paShiftModifier")) : Enums.OrderCombo.MARKET;
      paCtrlModifier = os.has("paCtrlModifier") ? Enums.OrderCombo.valueOf(os.str("paCtrlModifier")) : Enums.OrderCombo.STOP;
      // An absent key resets this to null, clearing any earlier ctrl+shift binding.
      paCtrlShiftModifier = os.has("paCtrlShiftModifier") ? Enums.OrderCombo.valueOf(os.str("paCtrlShiftModifier")) : null;
    }

    // Order Display
    JSONObject od = main.obj("orderDisplay");
    if (od != null) {
      orderAlign = od.has("align") ? Enums.Align.valueOf(od.str("align")) : Enums.Align.RIGHT;
      filledAlign = od.has("filledAlign") ? Enums.Align.valueOf(od.str("filledAlign")) : Enums.Align.LEFT;
      orderButtons = od.is("buttons");
      orderLines = od.is("lines");
      filledLines = od.is("filledLines");
      filledOrders = od.is("filledOrders");
    }

    // Order Notifications
    JSONObject on = main.obj("orderNotification");
    if (on != null) {
      emailOnFilled = on.is("emailOnFilled", false);
      emailOnRejected = on.is("emailOnRejected", false);
    }

    // Trade History
    JSONObject th = main.obj("tradeHistory");
    if (th != null) {
      tradeHistoryDisplay = th.has("displayMode") ? Enums.TradeHistoryDisplay.valueOf(th.str("displayMode")) : Enums.TradeHistoryDisplay.ENTRY_EXIT;
      tradeHistorySize = th.has("size") ? Enums.Size.valueOf(th.str("size")) : Enums.Size.SMALL;
      tradeHistoryQuantity = th.is("quantity");
      tradeHistoryPrice = th.is("price");
      tradeHistoryPl = th.is("pl");
      tradeHistoryPips = th.is("pips");
      tradeHistoryHover = th.is("hover");
      tradeHistoryLines = th.is("lines");
      tradeHistoryIndicators = th.is("indicators");
      tradeHistoryLabels = th.is("labels");
    }

    // Import/Export
    JSONObject im = main.obj("importExport");
    if (im != null) {
      importExportDir = im.getFile("dir");
      // Cleared first, so directories for instruments missing from the file are forgotten.
      importExportDirs.clear();
      for (JSONObject map : (List<JSONObject>) im.getObjList("map")) {
        // Put overwrites, so a repeated instrument keeps its last directory. All unresolved
        // instruments share the single null key.
        importExportDirs.put(readMWInstrument(map, "instr"), map.getFile("dir"));
      }
      // Drop entries whose instrument could not be resolved
      importExportDirs.remove(null);
    }

    // Export Bar Data
    JSONObject ex = main.obj("dataExport");
    if (ex != null) {
      dataExportDir = ex.getFile("dir");
      dataBarSize = ex.getInt("barSize", 1);
      dataBarCount = ex.getInt("barCount", 500);
      // Null when "barData" is absent, so there is no fallback bar data type for export.
      exportBarData = ex.has("barData") ? BarData.valueOf(ex.str("barData")) : null;
      dataFormat = ex.has("format") ? Enums.DataFormat.valueOf(ex.str("format")) : Enums.DataFormat.CSV1;
      // Uses the same clear, fill and drop-null sequence as importExportDirs.
      dataExportDirs.clear();
      for (JSONObject map : (List<JSONObject>) ex.getObjList("map")) {
        dataExportDirs.put(readMWInstrument(map, "instr"), map.getFile("dir"));
      }
      dataExportDirs.remove(null);
    }

    // Save Image
    JSONObject im2 = main.obj("saveImage");
    if (im2 != null) {
      saveImageDir = im2.getFile("dir");
      // Uses the same clear, fill and drop-null sequence as the other directory maps.
      saveImageDirs.clear();
      for (JSONObject map : (List<JSONObject>) im2.getObjList("map")) {
        saveImageDirs.put(readMWInstrument(map, "instr"), map.getFile("dir"));
      }
      saveImageDirs.remove(null);
    }

    // Cleared even when the key is missing, so a file without "priceIndicators" leaves the list
    // empty as long as getObjList yields no entries.
    priceIndicators.clear();
    for (JSONObject obj : (List<JSONObject>) main.getObjList("priceIndicators")) {
      priceIndicators.add(new IndicatorInfo(obj));
    }

    // The list stays null when there are no saved labels
    chartLabels = null;
    for (JSONObject obj : (List<JSONObject>) main.getObjList("chartLabels")) {
      // Created only on the first label, so a file with no labels leaves chartLabels null and
      // callers must handle null.
      if (chartLabels == null) chartLabels = new ArrayList<>();
      chartLabels.add(new ChartLabels.ChartLabel(obj));
    }

    // Fonts
    JSONObject fonts = main.obj("fonts");
    if (fonts != null) {
      // Each font is applied only when its key is present, so missing keys keep the current font.
      if (fonts.has("watchList")) AppUtil.Fonts.setWatchListFont(fonts.getFont("watchList"));
      if (fonts.has("tableNews")) AppUtil.Fonts.setTableNewsFont(fonts.getFont("tableNews"));
      if (fonts.has("group")) AppUtil.Fonts.setGroupFont(fonts.getFont("group"));
      if (fonts.has("verticalAxisFont")) AppUtil.Fonts.setVerticalAxisFont(fonts.getFont("verticalAxisFont"));
      if (fonts.has("indicatorFont")) AppUtil.Fonts.setIndicatorFont(fonts.getFont("indicatorFont"));
      if (fonts.has("ratioLabelFont")) AppUtil.Fonts.setRatioLabelFont(fonts.getFont("ratioLabelFont"));
      if (fonts.has("commentFont")) AppUtil.Fonts.setCommentFont(fonts.getFont("commentFont"));
      if (fonts.has("infoLabelFont")) AppUtil.Fonts.setInfoLabelFont(fonts.getFont("infoLabelFont"));
      if (fonts.has("timeAxisFont")) AppUtil.Fonts.setTimeAxisFont(fonts.getFont("timeAxisFont"));
      if (fonts.has("birdsEyeFont")) AppUtil.Fonts.setBirdsEyeFont(fonts.getFont("birdsEyeFont"));
      if (fonts.has("chartTitleFont")) AppUtil.Fonts.setChartTitleFont(fonts.getFont("chartTitleFont"));
      if (fonts.has("chartLabelFont")) AppUtil.Fonts.setChartLabelFont(fonts.getFont("chartLabelFont"));
      if (fonts.has("studyLabelFont")) AppUtil.Fonts.setStudyLabelFont(fonts.getFont("studyLabelFont"));
      if (fonts.has("legendFont")) AppUtil.Fonts.setLegendFont(fonts.getFont("legendFont"));
      if (fonts.has("histLabelFont")) AppUtil.Fonts.setHistLabelFont(fonts.getFont("histLabelFont"));
      if (fonts.has("histInfoFont")) AppUtil.Fonts.setHistInfoFont(fonts.getFont("histInfoFont"));
      if (fonts.has("histArrowFont")) AppUtil.Fonts.setHistArrowFont(fonts.getFont("histArrowFont"));
      // Assigned without a has() check, unlike the fonts above, so it takes getFont's result even
      // when the key is absent.
      tickerTapeFont = fonts.getFont("tickerTapeFont");
    }

    // Templates
    JSONObject templates = main.obj("templates");
    if (templates != null) {
      defaultTemplate = templates.str("default");
      useDefaultTemplate = templates.is("useDefault", false);
      useDefaultScannerTemplate = templates.is("useDefaultScanner", false);
      overwriteStudies = templates.is("overwriteStudies");
      linkTemplates = templates.is("link");
      confirmOverwriteStudies = templates.is("confirmOverwriteStudies");
      templateTitle = templates.has("title") ? Enums.TemplateTitle.valueOf(templates.str("title")) : Enums.TemplateTitle.NAME_ONLY;
    }

    // Chart
    JSONObject chart = main.obj("chart");
    if (chart != null) {
      grid = chart.is("grid", false);
      gridDash = chart.is("gridDash");
      majorTimes = chart.is("majorTimes");
      tradeVisible = chart.is("tradeVisible", false);
      showOrders = chart.is("showOrders");
      showTrades = chart.is("showTrades", false);
      // The key is capitalized as "DOMVisible".
      domVisible = chart.is("DOMVisible", false);
      resolveTrendLines = chart.is("resolveTrendLines", false);
      doubleClickProperties = chart.is("doubleClickProperties");
      calendarDays = chart.is("calendarDays", false);
      // A useTitle flag takes precedence over chartSymbol
      if (chart.has("useTitle")) setChartSymbolStyle(chart.is("useTitle") ? Enums.ChartSymbol.TITLE : Enums.ChartSymbol.SYMBOL);
      else chartSymbol = chart.has("chartSymbol") ? Enums.ChartSymbol.valueOf(chart.str("chartSymbol")) : Enums.ChartSymbol.SYMBOL;
      // A missing key restores DRAG_TOOL, matching the field initializer.
      defaultTool = chart.has("defaultTool") ? Enums.Tool.valueOf(chart.str("defaultTool")) : Enums.Tool.DRAG_TOOL;
      revertTool = chart.is("revertTool");
      studyLabels = chart.is("studyLabels");
      studySimpleTitle = chart.is("studySimpleTitle");
      studyLayout = chart.has("studyLayout") ? Enums.Layout.valueOf(chart.str("studyLayout")) : Enums.Layout.HORIZONTAL;
      chartShade = chart.has("shade") ? Enums.ChartShade.valueOf(chart.str("shade")) : Enums.ChartShade.NONE;
      snapOpenClose = chart.is("snapOpenClose");
      groupStudies = chart.is("groupStudies", false);
      infoOnSelect = chart.is("infoOnSelect");
      crossHair = chart.is("crossHair", false);
      doubleCrossHair = chart.is("doubleCrossHair");
      globalCrossHair = chart.is("globalCrossHair", false);
      solidCrossHair = chart.is("solidCrossHair", false);
      lockScroll = chart.is("lockScroll", false);
      semiLog = chart.is("semiLog", false);
      studyBarUpdates = chart.is("studyBarUpdates", false);
      studyDockLongNames = chart.is("studyDockLongNames");
      studyUseAccountPosition = chart.is("studyUseAccountPosition", false);
      studyLegendValues = chart.is("studyLegendValues", false);
      chartButtons = chart.is("buttons");
      plLadder = chart.is("plLadder", false);
      showExchange = chart.is("exchange", false);
      showSymbol = chart.is("symbol");
      showBarSize = chart.is("showBarSize");
      showAnalysisName = chart.is("analysisName");
      autoScale = chart.is("autoScale");
      autoScalePriceOnly = chart.is("autoScalePriceOnly", false);
      lockStudies = chart.is("lockStudies", false);
      lockBarSize = chart.is("lockBarSize", false);
      extendedData = chart.is("extendedData");
      barSizeSelector = chart.is("barSizeSelector");
      birdsEyeView = chart.is("birdsEyeView", false);
      birdsEyeLines = chart.is("birdsEyeLines");
      hoverPopupEnabled = chart.is("hoverPopupEnabled");
      hoverPopupDelay = chart.getInt("hoverPopupDelay", 2000);
      priceBarSpacing = chart.getInt("priceBarSpacing", 2);
      drawCandleOutline = chart.is("drawCandleOutline");
      barLineWidth = chart.getFloat("barLineWidth", 1f);
      chartBarSize = chart.getInt("barSize", 15);
      studyPrefHeight = chart.getInt("studyPrefHeight", 90);
      studyMinHeight = chart.getInt("studyMinHeight", 50);
      priceAxisSpacing = chart.getInt("priceAxisSpacing", 25);
      timeAxisSpacing = chart.getInt("timeAxisSpacing", 25);
      axisStyle = chart.has("axisStyle") ? Enums.AxisStyle.valueOf(chart.str("axisStyle")) : Enums.AxisStyle.INSIDE;

      middleLine = chart.is("middleLine", false);
      showInfo = chart.is("info", false);
      wedgeUseAngle = chart.is("wedgeUseAngle", false);
      // Read from the chart section's own "confirmExit" and kept apart from the top-level
      // confirmExit.
      chartConfirmExit = chart.is("confirmExit");
      autoBidAskInd = chart.is("autoBidAskInd");
      fillArea = chart.is("fillArea", false);
      barWidth = chart.getInt("barWidth", 6);
      displayBars = chart.getDouble("displayBars", .75);
      topSpace = chart.getInt("topSpace", 5);
      bottomSpace = chart.getInt("bottomSpace", 5);
      fillAlpha = chart.getInteger("fillAlpha");

      barType = chart.has("barType") ? Enums.BarType.valueOf(chart.str("barType")) : Enums.BarType.CANDLESTICK;
      barScheme = chart.has("barScheme") ? Enums.BarScheme.valueOf(chart.str("barScheme")) : Enums.BarScheme.NORMAL;
      chartBarData = chart.has("barData") ? BarData.valueOf(chart.str("barData")) : BarData.MIDPOINT;
      shiftClickShortcut = chart.has("shiftClick") ? Enums.ClickShortcut.valueOf(chart.str("shiftClick")) : Enums.ClickShortcut.TEXT;
      ctrlClickShortcut = chart.has("ctrlClick") ? Enums.ClickShortcut.valueOf(chart.str("ctrlClick")) : Enums.ClickShortcut.PRICE_GUIDE;
      ctrlAltClickShortcut = chart.has("ctrlAltClick") ? Enums.ClickShortcut.valueOf(chart.str("ctrlAltClick")) : Enums.ClickShortcut.TIME_GUIDE;
      // Null when no zone is stored. TimeZone.getTimeZone returns GMT for an ID it does not
      // recognize rather than throwing.
      chartTimeZone = chart.has("timeZone") ? TimeZone.getTimeZone(chart.str("timeZone")) : null;
      maxLinearBars = chart.getInt("maxLinearBars", 25000);
      maxNonLinearBars = chart.getInt("maxNonLinearBars", 15000);
      // The fallback of 0 matches the field initializer.
      minBars = chart.getInt("minBars", 0);

      JSONObject guide = chart.obj("guide");
      if (guide != null) {
        guideWidth = guide.getFloat("width", 1f);
        guideDash = guide.getDash("dash");
        guideUseLineColor = guide.is("useLineColor");
        guideLineColor = guide.getColor("lineColor");
        guideLabelColor = guide.getColor("labelColor");
        guideTextColor = guide.getColor("textColor");
      }
      JSONObject watermark = chart.obj("symbolWatermark");
      if (watermark != null) {
        symbolWatermarkEnabled = watermark.is("enabled", false);
        symbolWatermarkDesc = watermark.is("desc", false);
        symbolWatermarkSymbol = watermark.is("symbol");
        symbolWatermarkLocation = watermark.has("location") ? Enums.Location.valueOf(watermark.str("location")) : Enums.Location.CENTER;
        symbolWatermarkDefaultColor = watermark.is("useDefaultColor");
        symbolWatermarkOpacity = watermark.getInt("opacity", 35);
        symbolWatermarkFont = watermark.getFont("symbolFont");
        symbolWatermarkDescFont = watermark.getFont("descFont");
        symbolWatermarkColor = watermark.getColor("color");
      }
    }

    // Watermark
    JSONObject wm = main.obj("watermark");
    if (wm != null) {
      watermarkEnabled = wm.is("enabled", false);
      watermarkFile = wm.getFile("file");
      watermarkAlpha = wm.getFloat("alpha", 0.75f);
      watermarkLocation = wm.has("location") ? Enums.Location.valueOf(wm.str("location")) : Enums.Location.BOTTOM_LEFT;
      watermarkInsets = wm.getInsets("insets");
      watermarkDisplay = wm.has("display") ? Enums.WatermarkDisplay.valueOf(wm.str("display")) : Enums.WatermarkDisplay.ALL;
    }

    // Ratios
    JSONObject ratios = main.obj("ratios");
    if (ratios != null) {
      ratioToolShowSrcLine = ratios.is("toolShowSrcLine");
      ratioToolShowRange = ratios.is("toolShowRange");
      ratioVerticalResize = ratios.is("verticalResize", false);
      for(JSONObject ratio : (List<JSONObject>) ratios.getObjList("defaultPresets")) {
        // Entries are only put into the defaults map, never cleared. Components missing from the
        // file keep their existing preset.
        RatioPreset.getDefaults().put(Enums.RatioComponent.valueOf(ratio.str("type")), ratio.str("preset"));
      }
      for(JSONObject ratio : (List<JSONObject>) ratios.getObjList("ratioPresets")) {
        RatioPreset preset = new RatioPreset(ratio);
        // Presets with a reserved name are never registered, so a saved preset cannot replace one
        // of those names.
        if (!RatioPreset.isReserved(preset.getName()))
          RatioPreset.register(preset);
      }
    }

    // Elliott Wave
    JSONObject ew = main.obj("elliottWave");
    if (ew != null) {
      ewLines = ew.is("lines", false);
      ewRangeRight = ew.is("rangeRight", false);
      ewRatioLines = ew.is("ratioLines");
      ewRatioLabels = ew.is("ratioLabels");
      waveLabelLocation = ew.has("waveLabelLocation") ? Enums.WaveLabelLocation.valueOf(ew.str("waveLabelLocation")) : Enums.WaveLabelLocation.TOP_BOTTOM;
      ewRatioRange = ew.is("ratioRange");
      ewRatioColors = ew.is("ratioColors");
      ewFuturePoints = ew.is("futurePoints", false);
      ewInfoPips = ew.is("infoPips");
      ewInfoBars = ew.is("infoBars");
      ewInfoRatio = ew.is("infoRatio", false);
      ewTimeLabels = ew.is("timeLabels", false);
      ewRatioSource = ew.is("ratioSource", false);
      ewMinPixelsPerWave = ew.getInt("minPixelsPerWave", 6);
      ewStackLabels = ew.is("stackLabels");
      ewMaxStackLevel = ew.getInt("maxStackLevel", 4);
      ewAnalyzeMinBars = ew.getInt("analyzeMinBars", 500);
      ewAnalyzeMaxBars = ew.getInt("analyzeMaxBars", 500);
      ewAnalyzeAllData = ew.is("analyzeAllData", false);
      ewAnalyzeUseDate = ew.is("analyzeUseDate", false);
      ewAnalyzeDecomposeLevels = ew.getInt("analyzeDecomposeLevels", 1);
      ewAnalyzeDecomposeAll = ew.is("analyzeDecomposeAll", false);
      ewAnalyzeConfirmDeleteWaves = ew.is("analyzeConfirmDeleteWaves");
      ewAltColors = ew.is("altColors", false);
      ewLineWidth = ew.getFloat("lineWidth", 1f);
      ewLineDash = ew.getDash("lineDash");
      ewRatioLineColor = ew.getColor("ratioLineColor");

      // Per degree layout
      for (JSONObject obj : (List<JSONObject>) ew.getObjList("degrees")) {
        DegreeDescriptor descr = new DegreeDescriptor(obj);
        // Keyed by degree, so a later entry for the same degree replaces the earlier one. Degrees
        // missing from the file keep their existing descriptor.
        degreeDescriptors.put(descr.getDegree(), descr);
      }
    }

    // Gartley
    JSONObject gartley = main.obj("gartley");
    if (gartley != null) {
      gartleyLines = gartley.is("lines");
      gartleyRanges = gartley.is("ranges");
      gartleyRangeLabel = gartley.is("rangeLabel");
      gartleyRegions = gartley.is("regions", false);
      gartleyAutoXABCD = gartley.is("autoXABCD");
      gartleyMinPixelsPerLine = gartley.getInt("minPixelsPerLine", 5);

      gartleyRatio1Fill = gartley.getColor("ratio1Fill");
      gartleyRatio2Fill = gartley.getColor("ratio2Fill");
      gartleyRatio3Fill = gartley.getColor("ratio3Fill");
      gartleyRegionFill = gartley.getColor("regionFill");

      // Gartley Label
      JSONObject gl = gartley.obj("label");
      if (gl != null) {
        gartleyLabelWidth = gl.getFloat("width", 1f);
        gartleyLabelDash = gl.getDash("dash");
        gartleyLabelFont = gl.getFont("font");
        gartleyLabelFontColor = gl.getColor("fontColor");
        gartleyLabelLineColor = gl.getColor("lineColor");
      }
      // Gartley Ratio
      JSONObject gr = gartley.obj("ratio");
      if (gr != null) {
        gartleyRatioWidth = gr.getFloat("width", 1f);
        gartleyRatioDash = gr.getDash("dash");
        gartleyRatioFont = gr.getFont("font");
        gartleyRatioFontColor = gr.getColor("fontColor");
        gartleyRatioLineColor = gr.getColor("lineColor");
      }
    }

    // Buy Sell Box
    JSONObject bs = main.obj("buySellBox");
    if (bs != null) {
      buySellGreenBoxes = bs.is("greenBoxes", false);
      buySellPrice = bs.is("price");
      buySellSpread = bs.is("spread");
      buySellRoll = bs.is("roll");
      buySellBoxSize = bs.has("size") ? Enums.Size.valueOf(bs.str("size")) : Enums.Size.TINY;
    }

    // Rebuilt from scratch on every load.
    customTools.clear();
    for (JSONObject custom : (List<JSONObject>) main.getObjList("customTools")) {
      customTools.add(new CustomTool(custom));
    }

    toolGroups.clear();
    for (JSONObject group : (List<JSONObject>) main.getObjList("toolGroups")) {
      toolGroups.add(new ToolGroup(group));
    }

    // Tool bars
    for (JSONObject obj : (List<JSONObject>) main.getObjList("toolbars")) {
      // Names other than the six cases are ignored, and toolbars missing from the list keep their
      // current settings. A null name throws NullPointerException from the String switch.
      switch (obj.str("name")) {
        case "TOP":
          topToolbarEnabled = obj.is("enabled");
          // Each toolbar resolves its stored action names against the list given here, and TOP and
          // BOTTOM use a different list from TOP2, LEFT and RIGHT.
          topToolbarActions = resolveSymbols(obj.getStringList("actions"), excludedList);
          break;
        case "TOP2":
          top2ToolbarEnabled = obj.is("enabled");
          top2ToolbarActions = resolveSymbols(obj.getStringList("actions"), includedList);
          break;
        case "BOTTOM":
          bottomToolbarEnabled = obj.is("enabled");
          bottomToolbarActions = resolveSymbols(obj.getStringList("actions"), excludedList);
          break;
        case "LEFT":
          leftToolbarEnabled = obj.is("enabled");
          leftToolbarActions = resolveSymbols(obj.getStringList("actions"), includedList);
          break;
        case "RIGHT":
          rightToolbarEnabled = obj.is("enabled");
          rightToolbarActions = resolveSymbols(obj.getStringList("actions"), includedList);
          break;
        case "BS_SELECTOR":
          barSizeSelectorEnabled = obj.is("enabled");
          barSizeSelectorActions = resolveSymbols(obj.getStringList("actions"), ignoredList);
          break;
      }
    }

    // Sound settings
    if (main.has("sounds"))
      Listeners.getSoundSettings().fromJSON(main.obj("sounds"));

    // Applied regardless of whether the key exists, so the recent-color list always takes
    // getFXColors' result.
    ColorSupport.RecentColors.setColors(main.getFXColors("recentColors"));
    recentStudies = filterSupportedStudies(main.getStringList("recentStudies"));
    recentStrategies = filterSupportedStudies(main.getStringList("recentStrategies"));

    recentFiles = new ArrayList<>();
    // Only files that still exist are kept, in stored order, so moved or deleted sounds drop out.
    for (String file : (List<String>) main.getStringList("recentSounds")) {
      File f = new File(file);
      if (f.exists()) recentFiles.add(f);
    }

    // Copied into a new list so that later edits do not touch the list that getStringList
    // returned.
    recentEmails = new ArrayList<>(main.getStringList("recentEmails"));

    JSONObject qs = main.obj("quickSearch");
    if (qs != null) {
      quickSearchAll = qs.is("all");

      // Replaced only when a quickSearch section exists. Entries that parseInstrument cannot
      // resolve are skipped.
      quickSearchInstruments = new ArrayList<>();
      for (String instrument : (List<String>) qs.getStringList("instruments")) {
        MWInstrument i = parseInstrument(instrument);
        if (i != null) quickSearchInstruments.add(i);
      }
    }

    JSONObject tt = main.obj("tickerTape");
    if (tt != null) {
      tickerTapeEnabled = tt.is("enabled", false);
      tickerTapeChangePer = tt.is("changePer");
      tickerTapeChange = tt.is("change", false);
      tickerTapeSpeed = tt.has("speed") ? Enums.Speed.valueOf(tt.str("speed")) : Enums.Speed.MEDIUM;

      // Uses the same rule as quick search, where unparseable instruments are skipped.
      tickerTapeInstruments = new ArrayList<>();
      for (String instrument : (List<String>) tt.getStringList("instruments")) {
        MWInstrument i = parseInstrument(instrument);
        if (i != null) tickerTapeInstruments.add(i);
      }
    }

    // SMTP
    JSONObject smtp = main.obj("smtp");
    if (smtp != null) {
      smtpEnabled = smtp.is("enabled", false);
      smtpServer = smtp.str("server");
      // Null when no protocol is stored, since there is no enum fallback here.
      smtpProtocol = smtp.has("protocol") ? Enums.EmailProtocol.valueOf(smtp.str("protocol")) : null;
      smtpPort = smtp.getInt("port", 25);
      smtpUsername = smtp.str("username");
      // The password is stored encoded and is turned back into plain text through SettingsCipher
      // on load.
      smtpPassword = AppUtil.SettingsCipher.decode(smtp.str("password"));
      smtpFrom = smtp.str("from");
      smtpTo = smtp.str("to");
    }

    JSONObject alert = main.obj("alert");
    if (alert != null) {
      alertAlign = alert.has("align") ? Enums.Align.valueOf(alert.str("align")) : Enums.Align.RIGHT;
      alertHistoryDays = alert.getInt("historyDays", 10);
      alertHistory = alert.is("history");
      alertButtons = alert.is("buttons");
      alertLabels = alert.is("labels");
      alertLines = alert.is("lines");
      alertShowAlert = alert.is("showAlert");
      alertDisableWindow = alert.is("disableAlertWindow", false);
      alertPlaySound = alert.is("playSound");
      alertUsePresetSound = alert.is("usePresetSound");
      alertSoundFile = alert.getFile("soundFile");
      alertSendEmail = alert.is("sendEmail", false);
      alertAttachImage = alert.is("attachImage");
    }

    // Replay and strategy panel settings are replaced only when their key exists. Otherwise the
    // current objects stay.
    if (main.has("replay"))
      replaySettings = new ReplaySettings(main.obj("replay"));
    if (main.has("strategyPanel"))
      strategyPanelSettings = new StrategyPanelSettings(main.obj("strategyPanel"));

    // DOM
    JSONObject dom = main.obj("dom");
    if (dom != null) {
      domRows = dom.getInt("rows", 25);
      // Null when absent, meaning no default time in force, and the same holds for the order
      // expiry below.
      defaultTif = dom.has("tif") ? Enums.TIF.valueOf(dom.str("tif")) : null;
      defaultExpiry = dom.has("orderExpiry") ? Enums.OrderExpiry.valueOf(dom.str("orderExpiry")) : null;
      domShowOrderTicket = dom.is("orderTicket", false);
      domDoubleClickOrder = dom.is("doubleClickOrder", false);
      domUsePips = dom.is("usePips", false);
      domShowGrid = dom.is("grid", false);
      domShowTotals = dom.is("totals");
      domShowEntryExit = dom.is("entryExit", false);
      domShowPL = dom.is("pl");
      domShowQS = dom.is("qs");
      domShowBidAsk = dom.is("bidAsk");
      domShowHistogram = dom.is("histogram");
      if (dom.has("font")) {
        AppUtil.Fonts.setDomFont(dom.getFont("font"));
      }
    }

    // Time and Sales
    JSONObject ts = main.obj("timeSales");
    if (ts != null) {
      timeSalesRows = ts.getInt("rows", 100);
      timeSalesLocked = ts.is("locked", false);
      timeSalesGrid = ts.is("grid", false);
      timeSalesAggregate = ts.is("aggregate", false);
      if (ts.has("font"))
        AppUtil.Fonts.setTsFont(ts.getFont("font"));
      if (ts.has("colors")) {
        // A name not in TimeSalesColors is caught and leaves the current mode.
        try { timeSalesColorMode = Enums.TimeSalesColors.valueOf(ts.str("colors")); } catch (Exception ex2) {}
      }
    }

    // Option Chain
    JSONObject oc = main.obj("optionChain");
    if (oc != null) {
      optionChainMaxRows = oc.getInt("maxRows", 20);
      optionChainAllOptions = oc.is("allOptions", false);

      optionChainOrderTicket = oc.is("orderTicket", false);
      optionChainGrid = oc.is("grid", false);
      optionChainOrderPanel = oc.is("orderPanel");
      optionChainQuotePanel = oc.is("quotePanel");
      optionChainDesc = oc.is("desc");
      optionChainFont = oc.getFont("font");
      optionChainView = oc.has("viewType") ? Enums.OptionChainView.valueOf(oc.str("viewType")) : Enums.OptionChainView.CALLS_AND_PUTS;
      // Column names are resolved against the full call or put column set.
      optionCallColumns = resolveSymbols(oc.getStringList("callColumns"), Columns.OptionColumns.ALL_CALL_COLS);
      optionPutColumns = resolveSymbols(oc.getStringList("putColumns"), Columns.OptionColumns.ALL_PUT_COLS);
    }

    // Rebuilt on every load in stored order, with each entry passed through parseBarSize.
    linearBarSizes = new ArrayList<>();
    for (String size : (List<String>) main.getStringList("linearBarSizes")) {
      linearBarSizes.add(parseBarSize(size));
    }
    selectorBarSizes = new ArrayList<>();
    for (String size : (List<String>) main.getStringList("barSizeSelector")) {
      selectorBarSizes.add(parseBarSize(size));
    }

    // SDK
    JSONObject sdk = main.obj("sdk");
    if (sdk != null) {
      logMaxEntries = sdk.getInt("logMaxEntries", 4000);
      logLevel = sdk.getInt("logLevel", 15);
      autoLoadStudies = sdk.is("autoLoadStudies");
      sdkDirectories = new ArrayList<>();
      for (String dir : (List<String>) sdk.getStringList("directories")) {
        File f = new File(dir);
        // Only directories that exist at load time are kept.
        if (f.exists()) sdkDirectories.add(f);
      }
    }

    // Warnings
    JSONObject warnings = main.obj("warnings");
    if (warnings != null) {
      alertOrder = warnings.is("alertOrder");
      alertClearHistory = warnings.is("alertClearHistory");
      alertDeactivate = warnings.is("alertDeactivate");
      clientOCO = warnings.is("clientOCO");
      clientAttach = warnings.is("clientAttach");
      clientMIT = warnings.is("clientMIT");
      cqgTrial = warnings.is("cqgTrial");
    }

    entryExitStrategies.clear();
    for (JSONObject obj : (List<JSONObject>) main.getObjList("entryExitStrategies")) {
      entryExitStrategies.add(new EntryExitStrategy(obj));
    }

    defaultColumns = new ArrayList<>();
    for (String col : (List<String>) main.getStringList("defaultWLColumns")) {
      // forName results of null are skipped, so unknown column names are dropped.
      Columns.Column c = Columns.Column.forName(col);
      if (c != null) defaultColumns.add(c);
    }

    JSONObject compact = main.obj("compactMode");
    if (compact != null) {
      compactShowTabs = compact.is("tabs", false);
      compactShowPages = compact.is("pages", false);
      compactShowToolbar = compact.is("toolbar", false);
      compactShowMenubar = compact.is("menubar", false);
      compactShowStatusbar = compact.is("statusBar", false);
    }

    // Must run last, after autoSave and autoSaveInterval have been read, so the schedule uses the
    // loaded values. An exception earlier in the load skips this call.
    scheduleAutoSave();
  }
}
