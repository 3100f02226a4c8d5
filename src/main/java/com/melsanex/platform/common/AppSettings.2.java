package com.melsanex.platform.common;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.TabLocation;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.sdk.common.Enums.BarData;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import app.window.RecentColors;
import app.license.SettingsCipher;

/**
 * Application-wide settings kept in static fields, so every instance reads and writes the same
 * values. getNVPs turns them into the name/value tree used by Commandable.
 */
public class AppSettings implements Commandable {
  public static final String CONNECTION_KEY = "connection";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";

  /**
   * lastDir and dataImportDir are saved as top-level entries. importExportDir is saved only inside
   * the importExport group.
   */
  private static File lastDir, dataImportDir, importExportDir;
  /**
   * Per-instrument directories. getNVPs reads the keys as MWInstrument and the values as File, and
   * skips null on either side.
   */
  private static Map importExportDirs = new HashMap();
  private static File dataExportDir;
  /**
   * Read by getNVPs as MWInstrument to File pairs, saved under dataExport.
   */
  private static Map barCache = new HashMap();
  private static File saveImageDir;
  /**
   * Read by getNVPs as MWInstrument to File pairs, saved under saveImage.
   */
  private static Map colorMap = new HashMap();
  private static File backupDir;
  private static File soundDir;
  private static List recentFiles = new ArrayList();
  /**
   * All three caps are saved by getNVPs, but only maxAlertHistory is passed there with 2000 as its
   * default.
   */
  private static int maxJournalEntries = 2000, maxTradeHistory = 2000, maxAlertHistory = 2000;
  /**
   * Saved in the mouse group as wheelAction and altWheelAction, with these initial values as
   * defaults.
   */
  private static Enums.WheelAction wheelAction = Enums.WheelAction.TIME_SHIFT, altWheelAction = Enums.WheelAction.BAR_WIDTH;
  private static boolean mouseEnabled = true;
  private static boolean mouseInvert = false, mouseInvertAlt = false;
  private static TabLocation tabLocation = TabLocation.TOP;
  private static TabLocation secondaryTabLocation = TabLocation.BOTTOM;
  private static int dividerSize = 4;
  private static boolean tabIcons = false;
  private static boolean confirmClosePage = true;
  private static boolean tabBarSize = true;
  private static boolean tabWlCount = true;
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
  /**
   * Starts null, unlike the other three modifier combos, and is saved as paCtrlShiftModifier with
   * no default.
   */
  private static Enums.OrderCombo customOrderCombo = null;
  private static boolean orderImpact = true;
  private static boolean emailOnFilled = false, emailOnRejected = false;

  private static boolean usePips = true;
  private static Enums.Align orderAlign = Enums.Align.RIGHT;
  private static Enums.Align filledAlign = Enums.Align.LEFT;
  private static boolean orderButtons = true;
  private static boolean filledOrders = true;
  private static boolean orderLines = true;
  private static boolean filledLines = true;
  private static Enums.Align alertAlign = Enums.Align.RIGHT;
  private static boolean alertButtons = true;
  private static boolean alertButtons2 = true;
  private static boolean alertLabels = true;
  private static boolean alertShowAlert = true;
  private static boolean alertDisableWindow = false;
  private static boolean alertPlaySound = true;
  private static boolean alertUsePresetSound = true;
  /**
   * Starts null and is saved in the alert group as soundFile, next to usePresetSound.
   */
  private static File alertSoundFile = null;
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
  private static boolean statusBar = true;
  private static boolean menuBar = true;
  private static boolean toolBar = true;
  private static boolean clock24 = true;


  private static boolean autoSave = false;
  private static int autoSaveInterval = 300;
  private static boolean confirmExit = true;

  private static int googlePollInterval = 30;
  private static int fxcmPollInterval = 500;
  private static boolean ibGoogleExtData = true;
  private static boolean ibTickDataEnabled = true;
  private static boolean useForwardContracts = true;
  private static int tickHistoryLimit = 2000;
  private static int domHistoryLimit = 10000;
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
   * Boxed Boolean so the setting can have no value at all. It starts null and is written with no
   * default.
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
  private static boolean groupStudies = false;
  private static boolean rangeOutline = true;

  /**
   * Saved as enabled inside chart's symbolWatermark group, not under its own name.
   */
  private static boolean symbolWatermarkEnabled = false;


  /**
   * Builds the whole settings tree: top-level pairs first, then named groups, in the order of the
   * add calls. importExport, dataExport and saveImage are the only groups that can be left out.
   */
  @Override
  public List getNVPs() {
    // A third nvp argument gives the entry's default value. For autoSaveInterval it is 300, the
    // same number the field is declared with, so change both together. Two-argument calls pass no
    // default.
    List nvps = CollectionUtil.newList(nvp("filterBadTicks", filterBadTicks), nvp("confirmExit", confirmExit), nvp("newsInBrowser", enableDebugDraw, false),
        nvp("linkStackedCharts", linkStackedCharts), nvp("clock24", clock24), nvp("autoSave", autoSave, false), nvp("autoSaveInterval", autoSaveInterval, 300),
        nvp("volume", showTimeZone), nvp("overlayVolume", showSessionBreaks), nvp("tickHistoryLimit", tickHistoryLimit, 2000), nvp("domHistoryLimit", domHistoryLimit, 10000),
        nvp("soundDir", soundDir), nvp("backupDir", backupDir), nvp("lastDir", lastDir), nvp("dataImportDir", dataImportDir), nvp("statusBar", statusBar),
        nvp("menuBar", menuBar), nvp("toolBar", toolBar), nvp("maxJournalEntries", maxJournalEntries), nvp("maxTradeHistory", maxTradeHistory),
        nvp("maxAlertHistory", maxAlertHistory, 2000), nvp("backFillEnabled", showNewsPanel), nvp("plLastPrice", plLastPrice, false));
    // Feed and polling settings are appended to the same top-level list, not grouped.
    CollectionUtil.addAll(nvps, nvp("googlePollInterval", googlePollInterval, 5), nvp("ibGoogleExtData", ibGoogleExtData),
        nvp("ibTickDataEnabled", ibTickDataEnabled), nvp("FXCMPollInterval", fxcmPollInterval, 500), nvp("oathBrowserLogin", enableSound),
        nvp("useForwardContracts", useForwardContracts));
    // Bar-building intervals are nested under tickCharts, so their names need to be unique only
    // within that group.
    nvps.add(group("tickCharts",
        nvps(nvp("tickInterval", tickInterval, 10), nvp("volumeInterval", volumeInterval, 100), nvp("rangeInterval", rangeInterval, 3),
            nvp("renkoInterval", renkoInterval, 3), nvp("hRenkoInterval", hRenkoInterval, 3), nvp("hRenkoReverseInterval", hRenkoReverseInterval, 8),
            nvp("pfInterval", pfInterval, 5), nvp("pfReverseInterval", pfReverseInterval, 3), nvp("pfSourceInterval", pfSourceInterval, 1440),
            nvp("intervalPoints", intervalPoints, false), nvp("renkoTails", renkoTails, false), nvp("hRenkoTails", hRenkoTails), nvp("normalizeHRenko", normalizeHRenko),
            nvp("rangeAllowGaps", rangeAllowGaps, false), nvp("pfColors", pfColors), nvp("useMinuteBarsForTickCharts", useMinuteBarsForTickCharts),
            nvp("restartTickBarsDaily", restartTickBarsDaily), nvp("rangeOutline", rangeOutline), nvp("pfMethod", pointFigureMethod))));
    // Dock layout settings. tabLocation and secondaryTabLocation are saved as tabLoc and pageLoc.
    nvps.add(group("dock", nvps(nvp("tabLoc", tabLocation, TabLocation.TOP), nvp("pageLoc", secondaryTabLocation, TabLocation.BOTTOM),
        nvp("dividerSize", dividerSize, 4), nvp("tabIcons", tabIcons, false), nvp("confirmClosePage", confirmClosePage), nvp("tabBarSize", tabBarSize),
        nvp("tabWLCount", tabWlCount))));
    nvps.add(group("backup", nvps(nvp("deleteExisting", showLegacyMode, false), nvp("backupWindows", enableClipboard), nvp("restoreWindows", confirmExit2),
        nvp("backupPrefs", autoBidAskInd), nvp("restorePrefs", enableKeyShortcuts), nvp("restoreWL", enableAutoArrange), nvp("backupWL", enableTouch),
        nvp("backupScans", enableGestures), nvp("restoreScans", enableSnapshots), nvp("restoreStrategyAnalyses", enableFullscreen))));
    // This list must accept add and clear. It is filled here, then emptied and refilled for
    // several later groups.
    List mapNVPs = CollectionUtil.newList(new Object[0]);
    // Only links whose type is non-null are written, so a link mapped to null leaves no entry in
    // the saved map.
    for (Enums.ChartLink cl : (Set<Enums.ChartLink>) chartLinks.keySet())
      if (chartLinks.get(cl) != null) mapNVPs.add(nvps(nvp("link", cl), nvp("type", chartLinks.get(cl))));
    // The link group takes the map built above. mapNVPs is cleared and refilled after this point.
    nvps.add(group("link", nvps(nvp("defaultType", linkType, Enums.LinkType.INSTRUMENT), nvp("useDefault", useDefault), nvp("map", mapNVPs),
        nvp("linkMinRestore", linkMinRestore), nvp("statusLinkExpanded", statusLinkExpanded))));
    nvps.add(group("mouse", nvps(nvp("enabled", mouseEnabled), nvp("invert", mouseInvert, false), nvp("invertAlt", mouseInvertAlt, false),
        nvp("wheelAction", wheelAction, Enums.WheelAction.TIME_SHIFT), nvp("altWheelAction", altWheelAction, Enums.WheelAction.BAR_WIDTH))));
    // Order submission settings. The four order combos are saved under their modifier names, from
    // paNoModifier to paCtrlShiftModifier.
    nvps.add(group("orderSubmit",
        nvps(nvp("priceAxisTrading", priceAxisTrading), nvp("createOrder", primaryClickAction, Enums.MouseClick.SINGLE_CLICK), nvp("buySellTrading", buySellTrading),
            nvp("confirmClosePosition", confirmClosePosition), nvp("autoSubmitChartOrders", autoSubmitChartOrders), nvp("orderTicket", confirmOrders, false),
            nvp("orderImpact", orderImpact), nvp("submitOrder", doubleClickAction, Enums.MouseClick.DOUBLE_CLICK), nvp("usePips", usePips),
            nvp("paNoModifier", defaultOrderCombo, Enums.OrderCombo.LIMIT), nvp("paShiftModifier", paShiftModifier, Enums.OrderCombo.MARKET),
            nvp("paCtrlModifier", paCtrlModifier, Enums.OrderCombo.STOP), nvp("paCtrlShiftModifier", customOrderCombo))));
    nvps.add(group("orderDisplay",
        nvps(nvp("align", orderAlign, Enums.Align.RIGHT), nvp("filledAlign", filledAlign, Enums.Align.LEFT), nvp("buttons", orderButtons),
            nvp("filledOrders", filledOrders), nvp("lines", orderLines), nvp("filledLines", filledLines))));
    nvps.add(group("orderNotification", nvps(nvp("emailOnFilled", emailOnFilled, false), nvp("emailOnRejected", emailOnRejected, false))));
    nvps.add(group("tradeHistory",
        nvps(nvp("displayMode", tradeHistoryDisplay, Enums.TradeHistoryDisplay.ENTRY_EXIT), nvp("size", tradeHistorySize, Enums.Size.SMALL),
            nvp("quantity", showFills), nvp("price", tradeHistoryPrice, false), nvp("pl", tradeHistoryPl), nvp("pips", tradeHistoryPips),
            nvp("hover", tradeHistoryHover), nvp("lines", tradeHistoryLines), nvp("indicators", tradeHistoryIndicators), nvp("labels", tradeHistoryLabels))));
    // The importExport group is written only when a common directory is set or the map has
    // entries. With neither, the group is absent altogether rather than written empty.
    if (importExportDir != null || !CollectionUtil.isEmpty(importExportDirs)) {
      // The same list object is reused for every per-instrument map in this method, so it is
      // emptied first. Without the clear, the chart link entries collected above would also be
      // written under importExport.
      mapNVPs.clear();
      // The raw map is cast to Set<MWInstrument>. A key of another type fails with
      // ClassCastException when the loop reaches it, and a value that is not a File fails on the
      // cast below.
      for (MWInstrument i : (Set<MWInstrument>) importExportDirs.keySet()) {
        // Pairs with a null instrument or a null directory are dropped, so the saved map can be
        // shorter than importExportDirs.
        if (i == null || importExportDirs.get(i) == null) continue;
        mapNVPs.add(nvps(nvp("instr", i), nvp("dir", (File) importExportDirs.get(i))));
      }
      nvps.add(group("importExport", nvps(nvp("dir", importExportDir), nvp("map", mapNVPs))));
    }

    // Same rule as importExport. When dataExportDir is null and barCache is empty, barSize,
    // barCount, barData and format are not saved either, because they live only inside this group.
    if (dataExportDir != null || !CollectionUtil.isEmpty(barCache)) {
      mapNVPs.clear();
      // barCache is read here with MWInstrument keys and File values, the same shape as
      // importExportDirs.
      for (MWInstrument i : (Set<MWInstrument>) barCache.keySet()) {
        if (i == null || barCache.get(i) == null) continue;
        mapNVPs.add(nvps(nvp("instr", i), nvp("dir", (File) barCache.get(i))));
      }
      nvps.add(group("dataExport",
          nvps(nvp("dir", dataExportDir), nvp("barSize", dataBarSize, 1), nvp("barCount", dataBarCount, 500), nvp("barData", barData),
              nvp("format", dataFormat, Enums.DataFormat.CSV1), nvp("map", mapNVPs))));
    }

    // saveImage follows the same pattern, with colorMap read as MWInstrument to File.
    if (saveImageDir != null || !CollectionUtil.isEmpty(colorMap)) {
      mapNVPs.clear();
      for (MWInstrument i : (Set<MWInstrument>) colorMap.keySet()) {
        if (i == null || colorMap.get(i) == null) continue;
        mapNVPs.add(nvps(nvp("instr", i), nvp("dir", (File) colorMap.get(i))));
      }
      nvps.add(group("saveImage", nvps(nvp("dir", saveImageDir), nvp("map", mapNVPs))));
    }

    nvps.add(nvp("priceIndicators", indicatorCache));
    nvps.add(nvp("chartLabels", chartLabels));
    nvps.add(group("fonts", nvps(nvp("tickerTapeFont", tableFont, AppFonts.subtitleFont14()))));
    nvps.add(group("templates", nvps(ref("default", defaultTemplate), nvp("useDefault", useDefaultTemplate, false), nvp("useDefaultScanner", useDefaultScanner, false),
        nvp("overwriteStudies", showFooter), nvp("link", showSummary), nvp("confirmOverwriteStudies", showDetails),
        nvp("title", templateTitle, Enums.TemplateTitle.NAME_ONLY))));
    // Chart settings are collected in their own list so the guide and symbolWatermark groups can
    // be appended before the list is wrapped as chart.
    List chartNVPs = CollectionUtil.newList(nvp("grid", grid, false), nvp("gridDash", gridDash), nvp("majorTimes", majorTimes), nvp("tradeVisible", tradeVisible, false),
        nvp("showOrders", showOrders), nvp("showTrades", showHolidays, false), nvp("DOMVisible", domVisible, false), nvp("resolveTrendLines", enableReplay, false),
        nvp("doubleClickProperties", sdkAutoLoad), nvp("calendarDays", calendarDays, false), nvp("chartSymbol", chartSymbol, Enums.ChartSymbol.SYMBOL),
        nvp("defaultTool", defaultTool, Enums.Tool.DRAG_TOOL), nvp("revertTool", revertTool), nvp("studyLabels", elliottLineWidthFlag), nvp("studySimpleTitle", showIcons),
        nvp("studyLayout", layout, Enums.Layout.HORIZONTAL), nvp("shade", chartShade, Enums.ChartShade.NONE), nvp("snapOpenClose", showTakeProfit),
        nvp("groupStudies", groupStudies, false), nvp("infoOnSelect", showIndicators), nvp("crossHair", showPercentScale, false), nvp("doubleCrossHair", enableSmoothing),
        nvp("globalCrossHair", enableAnimation, false), nvp("solidCrossHair", enableZoom, false), nvp("lockScroll", enablePan, false), nvp("semiLog", enableRotate, false),
        nvp("studyBarUpdates", enableSnap, false), nvp("studyDockLongNames", enableHover), nvp("studyUseAccountPosition", enableSelection, false),
        nvp("studyLegendValues", enableDrag, false), nvp("buttons", showHeikin), nvp("plLadder", showRenko, false), nvp("exchange", showKagi, false),
        nvp("symbol", showLineBreak), nvp("showBarSize", showAutoScale), nvp("analysisName", showOrderPanel), nvp("autoScale", showInvertedScale),
        nvp("autoScalePriceOnly", showGapBars, false), nvp("lockStudies", showVolumeProfile, false), nvp("lockBarSize", showTimeMarkers, false),
        nvp("extendedData", showDrawings), nvp("barSizeSelector", enableAlerts), nvp("birdsEyeView", enableBlur, false), nvp("birdsEyeLines", enableGradient),
        nvp("hoverPopupEnabled", enableUndo), nvp("hoverPopupDelay", tickBufferSize, 2000), nvp("priceBarSpacing", rowHeight, 2), nvp("drawCandleOutline", enableRedo),
        nvp("barLineWidth", barWidthRatio, 1f), nvp("barSize", barSize, 15), nvp("studyPrefHeight", maxLabelWidth, 90), nvp("studyMinHeight", maxLabelHeight, 50),
        nvp("priceAxisSpacing", columnWidth, 25), nvp("timeAxisSpacing", columnWidth2, 25), nvp("axisStyle", axisStyle, Enums.AxisStyle.INSIDE), nvp("middleLine", showDataWindow, false),
        nvp("info", showInfo, false), nvp("wedgeUseAngle", showStrategyPanel, false), nvp("confirmExit", showToolbarLabels), nvp("autoBidAskInd", showPositions),
        nvp("fillArea", showSideBySide, false), nvp("barWidth", gridSpacing, 6), nvp("displayBars", opacity, 0.75), nvp("topSpace", gridRows, 5), nvp("bottomSpace", gridColumns, 5),
        nvp("fillAlpha", defaultLineWidth), nvp("barType", barType, Enums.BarType.CANDLESTICK), nvp("barScheme", barScheme, Enums.BarScheme.NORMAL),
        nvp("barData", barDataField, BarData.MIDPOINT), nvp("shiftClick", shiftClickShortcut, Enums.ClickShortcut.TEXT),
        nvp("ctrlClick", ctrlClickShortcut, Enums.ClickShortcut.PRICE_GUIDE), nvp("ctrlAltClick", ctrlAltClickShortcut, Enums.ClickShortcut.TIME_GUIDE),
        nvp("timeZone", chartTimeZone), nvp("maxLinearBars", maxEvents, 25000), nvp("maxNonLinearBars", eventTimeout, 15000), nvp("minBars", minBars, 0));
    // guide is added to chartNVPs, so it ends up nested inside chart rather than at the top level.
    chartNVPs.add(group("guide", nvps(nvp("width", chartScale, 1f), nvp("dash", guideDash), nvp("useLineColor", guideUseLineColor), nvp("lineColor", guideLineColor),
        nvp("labelColor", borderColor), nvp("textColor", guideTextColor))));
    // symbolWatermark is also nested inside chart. Its enabled flag starts false, as declared
    // above.
    chartNVPs.add(group("symbolWatermark",
        nvps(nvp("enabled", symbolWatermarkEnabled, false), nvp("desc", showPremarket, false), nvp("symbol", showPostmarket),
            nvp("location", legendLocation, Enums.Location.CENTER), nvp("useDefaultColor", showExtendedHours), nvp("opacity", axisWidth, 35),
            nvp("symbolFont", axisFont, AppFonts.hugeBoldFont40()), nvp("descFont", labelFont, AppFonts.largeBoldFont22()), nvp("color", backgroundColor))));
    // Added only after guide and symbolWatermark have been appended to chartNVPs.
    nvps.add(group("chart", nvpList(chartNVPs)));
    // The watermark group sits at the top level, separate from chart's symbolWatermark.
    nvps.add(group("watermark",
        nvps(nvp("enabled", enableMultisample, false), nvp("file", exportDir), nvp("alpha", fontScale, .75f), nvp("location", watermarkLocation, Enums.Location.BOTTOM_LEFT),
            nvp("insets", chartInsets), nvp("display", watermarkDisplay, Enums.WatermarkDisplay.ALL))));

    // Ratio settings combine three flags, the default preset per ratio component and the
    // user-defined presets, all under ratios.
    List ewNVPs = CollectionUtil.newList(
        nvp("toolShowSrcLine", elliottAnalyzeShowWaves), nvp("toolShowRange", elliottAnalyzeShowLabels), nvp("verticalResize", elliottAnalyzeConfirmDelete, false));
    // Cleared again so no saveImage or earlier map entries mix into the default preset list.
    mapNVPs.clear();
    // Each default preset is stored by name through ref rather than as a full value. Components
    // whose name is blank are skipped, so a component without a default leaves no entry.
    for (Enums.RatioComponent rc : (Set<Enums.RatioComponent>) RatioPreset.getDefaults().keySet()) {
      String pn = (String) RatioPreset.getDefaults().get(rc);
      if (CollectionUtil.isBlank(pn)) continue;
      mapNVPs.add(nvps(nvp("type", rc), ref("preset", pn)));
    }
    // Written after the loop so the list holds every non-blank default preset.
    ewNVPs.add(nvp("defaultPresets", mapNVPs));
    ewNVPs.add(nvp("ratioPresets", RatioPreset.getUserDefined()));
    nvps.add(group("ratios", nvpList(ewNVPs)));

    nvps.add(group("elliottWave",
        nvps(nvp("lines", elliottStackLabels, false), nvp("rangeRight", elliottAnalyzeAllData, false), nvp("ratioLines", elliottShowInfoBars),
            nvp("ratioLabels", elliottAltColors), nvp("waveLabelLocation", waveLabelLocation, Enums.WaveLabelLocation.TOP_BOTTOM), nvp("ratioRange", elliottRatioRange),
            nvp("ratioColors", elliottShowInfoRatio), nvp("futurePoints", showCandleOutline, false), nvp("infoPips", showPriceLine), nvp("infoBars", showVolumeBars),
            nvp("infoRatio", showNumbers, false), nvp("timeLabels", enableVibration, false), nvp("ratioSource", elliottShowRatioSource, false),
            nvp("minPixelsPerWave", minPixelsPerWave, 6), nvp("stackLabels", showSelectionHandles), nvp("maxStackLevel", maxStackLevel, 4),
            nvp("analyzeMinBars", analyzeMinBars, 500), nvp("analyzeMaxBars", analyzeMaxBars, 500), nvp("analyzeAllData", elliottShowRatioLines, false),
            nvp("analyzeUseDate", elliottShowRatioLabels, false), nvp("analyzeDecomposeLevels", analyzeDecomposeLevels, 1),
            nvp("analyzeDecomposeAll", elliottRangeRight, false), nvp("analyzeConfirmDeleteWaves", elliottShowRatioRange), nvp("altColors", showAltColors, false),
            nvp("lineWidth", waveStrokeWidth, 1f), nvp("lineDash", waveDashPattern), nvp("ratioLineColor", waveBorderColor), nvp("degrees", getMap().values()))));

    nvps.add(group("gartley", nvps(nvp("lines", elliottShowRatioColors), nvp("ranges", gartleyRanges), nvp("rangeLabel", elliottShowTimeLabels),
        nvp("regions", gartleyRegions, false), nvp("autoXABCD", gartleyAutoXABCD), nvp("minPixelsPerLine", minPixelsPerLine, 5),
        nvp("ratio1Fill", gartleyRatio1Color), nvp("ratio2Fill", gartleyRatio2Color), nvp("ratio3Fill", gartleyRatio3Color), nvp("regionFill", gartleyRegionColor),
        group("label", nvps(nvp("width", lineWidth, 1f), nvp("dash", lineDashes), nvp("font", axisFont2), nvp("fontColor", axisColor), nvp("lineColor", gridColor))),
        group("ratio",
            nvps(nvp("width", dashedLineWidth, 1f), nvp("dash", dashPattern), nvp("font", gridFont), nvp("fontColor", labelColor), nvp("lineColor", accentColor))))));

    nvps.add(group("buySellBox",
        nvps(nvp("greenBoxes", buySellGreenBoxes, false), nvp("price", buySellPrice), nvp("spread", buySellSpread), nvp("roll", buySellRoll),
            nvp("size", buySellBoxSize, Enums.Size.TINY))));

    // One entry per toolbar, each tagged with a fixed name. These six are the only toolbars this
    // method saves.
    List toolbarNVPs = CollectionUtil.newList();
    toolbarNVPs.add(nvps(group("name", "TOP"), nvp("enabled", isTopEnabled()), nvp("actions", getTopActions(), getFavoriteStrategies())));
    toolbarNVPs.add(nvps(group("name", "TOP2"), nvp("enabled", isTop2Enabled()), nvp("actions", getTop2Actions(), getExcludedList())));
    toolbarNVPs.add(nvps(group("name", "BOTTOM"), nvp("enabled", isBottomEnabled()), nvp("actions", getBottomActions(), getFavoriteStrategies())));
    toolbarNVPs.add(nvps(group("name", "LEFT"), nvp("enabled", isLeftEnabled()), nvp("actions", getLeftActions(), getExcludedList())));
    toolbarNVPs.add(nvps(group("name", "RIGHT"), nvp("enabled", isRightEnabled()), nvp("actions", getFavoriteStudies(), getExcludedList())));
    toolbarNVPs.add(nvps(group("name", "BS_SELECTOR"), nvp("enabled", isBsSelectorEnabled()), nvp("actions", getBsSelectorActions(), getStrategyTemplates())));

    nvps.add(nvp("toolbars", toolbarNVPs));
    // Sounds and recent colors come from Listeners and RecentColors rather than from fields of
    // this class.
    nvps.add(nvp("sounds", Listeners.sounds()));
    nvps.add(nvp("recentColors", RecentColors.getColors()));
    nvps.add(nvp("recentStudies", recentIndicators));
    nvps.add(nvp("recentStrategies", recentStrategies));
    nvps.add(nvp("recentSounds", recentFiles));
    nvps.add(nvp("recentEmails", emailRecipients));
    nvps.add(group("quickSearch", nvps(nvp("all", enableSplit), nvp("instruments", quickSearchInstruments))));
    nvps.add(group("tickerTape",
        nvps(nvp("speed", animationSpeed, Enums.Speed.MEDIUM), nvp("enabled", enableSoftwareFallback, false), nvp("changePer", enableLazyLoad),
            nvp("change", enableHardwareAccel, false), nvp("instruments", instruments))));

    nvps.add(group("smtp",
        nvps(nvp("enabled", enableReports, false), group("server", brokerName), nvp("protocol", emailProtocol), nvp("port", smtpPort, 25), group("username", accountId),
            group("password", SettingsCipher.encrypt(emailUser)), group("from", emailFrom), group("to", emailSubject))));

    // The alert group gathers the alert fields declared above. historyDays defaults to 10,
    // matching alertHistoryDays.
    nvps.add(group("alert", nvps(nvp("align", alertAlign, Enums.Align.RIGHT), nvp("historyDays", alertHistoryDays, 10), nvp("history", alertHistory),
        nvp("buttons", alertButtons2), nvp("labels", alertLabels), nvp("lines", alertButtons), nvp("showAlert", alertShowAlert),
        nvp("disableAlertWindow", alertDisableWindow, false), nvp("playSound", alertPlaySound), nvp("usePresetSound", alertUsePresetSound), nvp("soundFile", alertSoundFile),
        nvp("sendEmail", alertSendEmail, false), nvp("attachImage", alertAttachImage))));

    nvps.add(nvp("replay", replaySettings));
    nvps.add(nvp("strategyPanel", strategyPanelSettings));
    nvps.add(group("dom",
        nvps(nvp("rows", domRows, 25), nvp("tif", defaultTif), nvp("orderExpiry", defaultExpiry), nvp("orderTicket", domShowOrderTicket, false),
            nvp("doubleClickOrder", domDoubleClickOrder, false), nvp("usePips", domUsePips, false), nvp("grid", domShowGrid, false), nvp("totals", domShowTotals),
            nvp("entryExit", domShowEntryExit, false), nvp("pl", domShowPL), nvp("qs", domShowQS), nvp("bidAsk", domShowBidAsk), nvp("histogram", domShowHistogram))));
    nvps.add(group("timeSales",
        nvps(nvp("rows", timeSalesRows, 100), nvp("locked", enableSplitView, false), nvp("grid", enableDualAxis, false), nvp("colors", timeSalesColorMode),
            nvp("aggregate", enableLinkedCharts, false))));
    nvps.add(group("optionChain",
        nvps(nvp("maxRows", maxOptionRows, 20), nvp("allOptions", enableTimeSalesSound, false), nvp("orderTicket", enableOptionGreeks, false),
            nvp("grid", enableOptionVolume, false), nvp("orderPanel", enableOptionOi), nvp("quotePanel", enableOptionIv), nvp("desc", enableOptionChain),
            nvp("viewType", optionChainView, Enums.OptionChainView.CALLS_AND_PUTS), nvp("font", defaultFont), nvp("callColumns", accountOverrides),
            nvp("putColumns", exchangeOverrides))));
    // Bar sizes are saved only when they differ from defaultBarSizes, so an unchanged list adds no
    // linearBarSizes entry.
    if (!CollectionUtil.same(defaultBarSizes, barSizes)) nvps.add(nvp("linearBarSizes", barSizes));
    nvps.add(nvp("barSizeSelector", barSelectors));
    nvps.add(group("sdk",
        nvps(nvp("logMaxEntries", logMaxEntries, 4000), nvp("logLevel", logLevel, 15), nvp("autoLoadStudies", autoLoadStudies),
            nvp("directories", drawingTools))));

    nvps.add(group("warnings", nvps(nvp("alertOrder", alertOrder), nvp("alertClearHistory", alertClearHistory), nvp("alertDeactivate", alertDeactivate),
        nvp("clientOCO", clientOCO), nvp("clientAttach", clientAttach), nvp("clientMIT", showOpenGrid), nvp("cqgTrial", showAllGrids))));
    nvps.add(nvp("entryExitStrategies", entryExitStrategies));
    nvps.add(nvp("defaultWLColumns", defaultColumns));
    nvps.add(group("compactMode",
        nvps(nvp("tabs", showTrendLines, false), nvp("pages", compactShowPages, false), nvp("toolbar", compactShowToolbar, false),
            nvp("menubar", compactShowStatusbar, false), nvp("statusBar", compactShowStatusbar2, false))));
    nvps.add(listEntry("customTools", defaultStudies));
    nvps.add(listEntry("toolGroups", bookmarks));
    return nvps;
  }


}
