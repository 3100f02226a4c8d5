package com.melsanex.platform.common;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.IndicatorInfo;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.service.ServiceHome;
import app.ui.fonts.UIUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Stroke;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.filechooser.FileSystemView;

/**
 * Holds application-wide preferences in static fields, so every caller reads and writes one shared
 * copy. Many accessors read a field under a different name, so check the field each one uses
 * before changing either.
 */
public class AppSettings implements MWJsonUtil {
  public static final String CONNECTION = "connection";
  public static final String MID = "mid";
  public static final String TRIAL_EXPIRES = "trialExpires";
  public static final String TRIAL_EXPIRED = "trialExpired";
  public static final String LEASE_EXPIRES = "leaseExpires";
  private static File backupDir;
  private static File dataImportDir;
  private static File importExportDir;
  private static Map importExportDirs = new HashMap();
  private static File dataExportDir;
  private static Map barCache = new HashMap();
  private static File saveImageDir;
  private static Map colorMap = new HashMap();
  private static File backupDir2;
  private static File soundDir;
  private static List recentFiles = new ArrayList();
  private static boolean buySellTrading = true;
  private static String defaultCurrency = "USD";
  private static boolean usePips = true;
  private static boolean orderLines = true;
  private static boolean tradeHistoryPl = true;
  private static boolean tradeHistoryHover = true;
  private static boolean tradeHistoryLabels = true;
  private static boolean tradeHistoryLines = true;
  private static boolean tradeHistoryIndicators = true;
  private static boolean showPriceAxis = true;
  private static boolean menuBar = true;
  private static boolean toolBar = true;
  private static int tickHistoryLimit = 2000;
  private static int defaultPeriod = 15;
  private static int defaultSmoothing = 15;
  private static Boolean useMinuteBarsForTickCharts = null;
  private static boolean restartTickBarsDaily = true;
  private static Enums.PFMethod pointFigureMethod = Enums.PFMethod.HIGH_LOW;
  private static boolean showSessionBreaks = true;
  private static boolean showTimeZone = true;
  private static List indicatorCache = new ArrayList();
  private static boolean showPositions = true;
  private static boolean showSideBySide = true;
  private static boolean showTakeProfit = true;

  private static List defaultItems;
  private static Map layoutMap = new LinkedHashMap();
  private static Map colorOverrides = new LinkedHashMap();
  private static boolean elliottShowInfoBars = true;
  private static boolean elliottAltColors = true;

  private static boolean showCandleOutline = false;
  private static boolean showPriceLine = true;
  private static boolean showVolumeBars = true;
  private static boolean showNumbers = false;
  private static int tabCount = 6;
  private static boolean showAxisLabels = false;
  private static boolean showSelectionHandles = true;
  private static int tableColumns = 4;
  private static int maxTableRows = 500;
  private static int maxChartRows = 500;
  private static int pageSize = 1;
  private static boolean elliottRangeRight = false;

  private static boolean elliottShowRatioLines = false;
  private static boolean elliottShowRatioLabels = false;
  private static boolean elliottShowRatioRange = true;

  private static Font axisFont2 = null;
  private static boolean elliottShowRatioColors = true;
  private static int decimalPlaces = 5;
  private static Color axisColor = null;
  private static float lineWidth = 1.0f;
  private static float[] lineDashes = null;
  private static Color gridColor = null;
  private static boolean elliottShowFuturePoints = true;
  private static Stroke gridStroke = null; // Lazy load
  private static Font gridFont = null;

  private static Color labelColor = null;
  private static float dashedLineWidth = 1.0f;
  private static float[] dashPattern = { 4.0f, 2.0f };
  private static Color accentColor = null;
  private static Stroke accentStroke = null; // Lazy load
  private static boolean elliottShowInfoPips = true;
  private static boolean enableBlur = true;
  private static boolean elliottShowTimeLabels = true;
  private static boolean elliottShowRatioSource = false;
  private static boolean enableGradient = true;

  private static Color gartleyRatio1Color = null;
  private static Color gartleyRatio2Color = null;
  private static Color gartleyRatio3Color = null;
  private static Color gartleyRegionColor = null;
  private static boolean enableOutline = false;
  private static boolean enableEmboss = false;
  private static boolean enableStripes = true;
  private static boolean enableHatch = false;
  private static boolean enableDots = false;
  private static boolean enableCross = true;
  private static List savedItems;
  private static List pinnedItems;
  private static List customItems;
  private static List sharedItems;
  private static List favoriteStudies;
  private static List extraItems;
  private static List hiddenList;
  private static List includedList;
  private static List ignoredList;

  public static boolean isShowAlerts() { return enableEmboss; }
  public static void setShowAlerts(boolean showAlerts) { AppSettings.enableEmboss = showAlerts; }

  public static List getFavoriteStudies() { return favoriteStudies; }
  public static void setFavoriteStudies(List favoriteStudies) { AppSettings.favoriteStudies = favoriteStudies; }

  public static List getStrategyTemplates() { return ignoredList; }

  public static List getFavoriteStrategies() { return hiddenList; }

  public static List getStudyTemplates() { return includedList; }

  public static Font getAxisFont2() { return axisFont2 == null ? AppFonts.getAxisFont() : axisFont2; }
  /**
   * A font equal to the application default is stored as null, so the getter keeps following
   * AppFonts.
   */
  public static void setAxisFont2(Font font) { axisFont2 = CollectionUtil.isEqual(font, AppFonts.getAxisFont()) ? null : font; }

  public static boolean isShowMinorTicks() { return elliottShowRatioColors; }
  public static void setShowMinorTicks(boolean showMinorTicks) { AppSettings.elliottShowRatioColors = showMinorTicks; }

  public static int getLabelPadding() { return decimalPlaces; }
  public static void setLabelPadding(int labelPadding) { AppSettings.decimalPlaces = labelPadding; }
  public static Color getAxisColor() { return axisColor == null ? ChartTheme.getTheme().TEXT_FOREGROUND : axisColor; }

  public static void setAxisColor(Color axisColor) {
    // An out-of-range color is dropped silently and the previous value is kept.
    if (!isValidColor(axisColor)) {
      return;
    }
    // A color equal to the theme default is stored as null, so the getter keeps following the
    // theme if the theme changes later.
    if (CollectionUtil.isEqual(axisColor, ChartTheme.getTheme().TEXT_FOREGROUND))
      AppSettings.axisColor = null;
    else
      AppSettings.axisColor = axisColor;
  }

  /**
   * The theme can change after an override is stored, so a stored color counts as custom only
   * while it still differs from the current theme's color.
   */
  public static boolean isAxisColorCustom() { return (axisColor != null) && !CollectionUtil.isEqual(axisColor, ChartTheme.getTheme().TEXT_FOREGROUND); }

  public static float getLineWidth() { return lineWidth; }
  /**
   * Setting a new width discards the cached stroke so getLineStroke rebuilds it. Any setter that
   * changes width or dashes must clear gridStroke the same way.
   */
  public static void setLineWidth(float lineWidth) { AppSettings.lineWidth = lineWidth; gridStroke = null; }
  public static float[] getLineDashes() { return lineDashes; }
  public static void setLineDashes(float[] lineDashes) { AppSettings.lineDashes = lineDashes; gridStroke = null; }
  public static Color getLineColor2() { return gridColor == null ? ChartTheme.getTheme().LINE : gridColor; }

  public static void setLineColor2(Color lineColor) {
    if (!isValidColor(lineColor)) {
      return;
    }
    if (CollectionUtil.isEqual(lineColor, ChartTheme.getTheme().LINE))
      AppSettings.gridColor = null;
    else
      AppSettings.gridColor = lineColor;
  }

  public static boolean isLineColorCustom() { return (gridColor != null) && !CollectionUtil.isEqual(gridColor, ChartTheme.getTheme().LINE); }

  public static boolean isShowGridLines() { return elliottShowFuturePoints; }
  public static void setShowGridLines(boolean showGridLines) { AppSettings.elliottShowFuturePoints = showGridLines; }
  /**
   * Built lazily from lineWidth and lineDashes, then reused until a setter clears it.
   */
  public static Stroke getLineStroke() {
    if (gridStroke == null) {
      gridStroke = UIUtil.createDashedStroke(lineWidth, lineDashes);
    }
    return gridStroke;
  }

  public static Font getLabelFont2() { return gridFont == null ? AppFonts.getLabelFont() : gridFont; }
  public static void setLabelFont2(Font font) { gridFont = CollectionUtil.isEqual(font, AppFonts.getLabelFont()) ? null : font; }
  public static Color getLabelColor() { return labelColor == null ? ChartTheme.getTheme().TEXT_FOREGROUND : labelColor; }

  public static void setLabelColor(Color labelColor) {
    if (!isValidColor(labelColor)) {
      return;
    }
    if (CollectionUtil.isEqual(labelColor, ChartTheme.getTheme().TEXT_FOREGROUND))
      AppSettings.labelColor = null;
    else
      AppSettings.labelColor = labelColor;
  }

  public static boolean isLabelColorCustom() { return (labelColor != null) && !CollectionUtil.isEqual(labelColor, ChartTheme.getTheme().TEXT_FOREGROUND); }

  /**
   * A null color always passes, because null means "use the theme default". Otherwise the RGB sum
   * must not exceed 700, and on a dark theme it must also be at least 60. For example, (20, 20,
   * 15) sums to 55 and is rejected only on a dark theme, while (250, 240, 230) sums to 720 and is
   * always rejected.
   */
  private static boolean isValidColor(Color color) {
    if (color == null) return true;
    int tot = color.getRed() + color.getBlue() + color.getGreen();
    if ((ChartTheme.getTheme().isDark()) && (tot < 60)) return false;
    if (tot > 700) return false;
    return true;
  }

  public static float getDashedLineWidth() { return dashedLineWidth; }
  /**
   * Discards the cached dashed stroke so the next getDashedLineStroke call picks up the new width.
   */
  public static void setDashedLineWidth(float w) { dashedLineWidth = w; accentStroke = null; }
  public static float[] getDashedLineDashes() { return dashPattern; }
  /**
   * The array is stored as given, so changing it afterwards does not rebuild a stroke that is
   * already cached.
   */
  public static void setDashedLineDashes(float[] dashes) { dashPattern = dashes; accentStroke = null; }
  public static Color getSecondaryLineColor() { return accentColor == null ? ChartTheme.getTheme().LINE : accentColor; }

  public static void setSecondaryLineColor(Color secondaryLineColor) {
    if (!isValidColor(secondaryLineColor)) {
      return;
    }
    if (CollectionUtil.isEqual(secondaryLineColor, ChartTheme.getTheme().LINE))
      AppSettings.accentColor = null;
    else
      accentColor = secondaryLineColor;
  }

  public static boolean isSecondaryLineColorCustom() { return (accentColor != null) && !CollectionUtil.isEqual(accentColor, ChartTheme.getTheme().LINE); }

  public static boolean isShowSecondaryLine() { return elliottShowInfoPips; }
  public static void setShowSecondaryLine(boolean secondaryLineVisible) { AppSettings.elliottShowInfoPips = secondaryLineVisible; }
  /**
   * Built lazily from dashedLineWidth and dashPattern, which default to width 1 with a 4-on, 2-off
   * pattern.
   */
  public static Stroke getDashedLineStroke() {
    if (accentStroke == null) {
      accentStroke = UIUtil.createDashedStroke(dashedLineWidth, dashPattern);
    }
    return accentStroke;
  }

  public static boolean isShowHighlights() { return enableBlur; }
  public static void setShowHighlights(boolean showHighlights) { AppSettings.enableBlur = showHighlights; }
  public static boolean isShowCrosshairLabels() { return elliottShowTimeLabels; }
  public static void setShowCrosshairLabels(boolean showCrosshairLabels) { AppSettings.elliottShowTimeLabels = showCrosshairLabels; }
  public static boolean isShowBackground() { return elliottShowRatioSource; }
  public static void setShowBackground(boolean showBackground) { AppSettings.elliottShowRatioSource = showBackground; }
  public static boolean isShowBorders() { return enableGradient; }
  public static void setShowBorders(boolean showBorders) { enableGradient = showBorders; }

  /**
   * Unlike the axis, line and label getters, the Gartley getters have no theme fallback. They
   * return null whenever the stored color matches the theme default.
   */
  public static Color getGartleyRatio1Color() { return gartleyRatio1Color; }
  public static void setGartleyRatio1Color(Color color) {
    if (!isValidColor(color)) {
      return;
    }
    if (CollectionUtil.isEqual(color, ChartTheme.getTheme().GARTLEY_RATIO1))
      AppSettings.gartleyRatio1Color = null;
    else
      AppSettings.gartleyRatio1Color = color;
  }

  public static Color getGartleyRatio2Color() { return gartleyRatio2Color; }
  public static void setGartleyRatio2Color(Color color) {
    if (!isValidColor(color)) {
      return;
    }
    if (CollectionUtil.isEqual(color, ChartTheme.getTheme().GARTLEY_RATIO2))
      AppSettings.gartleyRatio2Color = null;
    else
      AppSettings.gartleyRatio2Color = color;
  }

  public static Color getGartleyRatio3Color() { return gartleyRatio3Color; }
  public static void setGartleyRatio3Color(Color color) {
    if (!isValidColor(color)) {
      return;
    }
    if (CollectionUtil.isEqual(color, ChartTheme.getTheme().GARTLEY_RATIO3))
      AppSettings.gartleyRatio3Color = null;
    else
      AppSettings.gartleyRatio3Color = color;
  }

  public static Color getGartleyRegionColor() { return gartleyRegionColor; }
  public static void setGartleyRegionColor(Color color) {
    if (!isValidColor(color)) {
      return;
    }
    if (CollectionUtil.isEqual(color, ChartTheme.getTheme().GARTLEY_REGION))
      AppSettings.gartleyRegionColor = null;
    else
      AppSettings.gartleyRegionColor = color;
  }

  private static List defaultStudies = new ArrayList();
  private static List bookmarks = new ArrayList();
  private static boolean enableClipboard = true;
  private static boolean confirmExit2 = true;
  private static boolean autoBidAskInd = true;
  private static boolean enableKeyShortcuts = true;
  private static boolean enableTouch = true;
  private static boolean enableGestures = true;
  private static boolean enableAutoArrange = true;
  private static boolean enableSnapshots = true;
  private static boolean enableFullscreen = true;
  private static boolean enableLegacyMode = false;

  private static Enums.DataFormat dataFormat = Enums.DataFormat.CSV1;
  private static BarData barData;
  private static int dataBarSize = -1;
  private static int dataBarCount = 500;
  private static int rowHeight = 25;
  private static int columnWidth = 25;
  private static Font tableFont = null;
  private static List instruments = new ArrayList();
  private static List liveTickers;
  private static boolean enableLazyLoad = true;
  private static boolean enableSoftwareFallback = false;
  private static boolean enableDebugDraw = false;
  private static File exportDir;
  private static Enums.Location watermarkLocation = Enums.Location.BOTTOM_LEFT;
  private static long lastSaveTime = 0L;
  private static Insets chartInsets = new Insets(0, 0, 0, 0);
  private static String brokerName;

  private static List emailRecipients = new ArrayList();
  private static List recentIndicators = new ArrayList();
  private static List recentStrategies = new ArrayList();
  private static Enums.LinkType linkType = Enums.LinkType.INSTRUMENT;

  /**
   * Keeps a most-recent-first list of indicators with no duplicates. Removing first means a
   * repeated entry moves to the front instead of appearing twice.
   */
  public static void addRecentIndicator(StudyInfo info) {
    if (info == null)
      return;
    recentIndicators.remove(info);
    // Strategies and unsupported studies are never added, although the remove above still drops an
    // existing copy of them.
    if ((!info.isStrategy()) && (info.isSupported())) {
      recentIndicators.add(0, info);
    }
    // Capped at defaultPeriod entries, 15 by default. Trimming replaces the list with a new one,
    // so a list obtained earlier from getRecentIndicators is not trimmed.
    if (recentIndicators.size() > defaultPeriod) {
      List list = new ArrayList();
      for (int i = 0; i < defaultPeriod; i++) {
        list.add(recentIndicators.get(i));
      }
      recentIndicators = list;
    }
  }

  public static List getRecentIndicators() { return recentIndicators; }

  /**
   * Same rules as addRecentIndicator, but only supported strategies are kept, and the cap is
   * defaultSmoothing, 15 by default.
   */
  public static void addRecentStrategy(StudyInfo info) {
    if (info == null)
      return;
    recentStrategies.remove(info);
    if ((info.isStrategy()) && (info.isSupported())) {
      recentStrategies.add(0, info);
    }
    if (recentStrategies.size() > defaultSmoothing) {
      List list = new ArrayList();
      for (int i = 0; i < defaultSmoothing; i++) {
        list.add(recentStrategies.get(i));
      }
      recentStrategies = list;
    }
  }

  public static List getRecentStrategies() { return recentStrategies; }

  public static List getRecentFiles() { return recentFiles; }

  /**
   * Files that do not exist are ignored, and a null argument throws. Entries are matched by
   * canonical path, so two spellings of the same file count as one entry.
   */
  public static void addRecentFile(File f) {
    if (!f.exists()) {
      return;
    }
    // The loop iterates over a copy because it removes from recentFiles while iterating.
    List<File> files = new ArrayList<>(recentFiles);
    for (File file : files) {
      try {
        if (CollectionUtil.isEqual(file.getCanonicalPath(), f.getCanonicalPath()))
          recentFiles.remove(file);
      } catch (Exception localException1) {
      }
    }
    recentFiles.add(0, f);
    // Keeps at most 20 files, newest first.
    if (recentFiles.size() > 20)
      recentFiles = CollectionUtil.subList(recentFiles, 0, 20);
  }

  public static List getRecentTemplates() { return emailRecipients; }

  /**
   * The symbol is trimmed first, and blank input is ignored. Duplicates are matched ignoring case,
   * so the newest spelling replaces an older one at the front. At most 20 symbols are kept.
   */
  public static void addRecentSymbol(String symbol) {
    symbol = CollectionUtil.trim(symbol);
    if (!CollectionUtil.isNotEmpty(symbol))
      return;
    List<String> symbols = new ArrayList<>(emailRecipients);
    for (String s : symbols) {
      try {
        if (CollectionUtil.isEqualIgnoreCase(s, symbol))
          emailRecipients.remove(s);
      } catch (Exception localException1) {
      }
    }
    emailRecipients.add(0, symbol);
    if (emailRecipients.size() > 20)
      emailRecipients = CollectionUtil.subList(emailRecipients, 0, 20);
  }

  public static String getDefaultCurrency() { return defaultCurrency; }
  public static void setDefaultCurrency(String currency) { defaultCurrency = currency; }
  public static void setSaveOnExit(boolean t) { usePips = t; }
  public static boolean isSaveOnExit() { return usePips; }
  public static File getDefaultInstrumentDirectory() { return importExportDir; }
  public static void setDefaultInstrumentDirectory(File dir) { importExportDir = dir; }
  /**
   * An instrument with no directory of its own falls back to the default instrument directory.
   */
  public static File getInstrumentDirectory(MWInstrument i) { File f = (File)importExportDirs.get(i); return f == null ? importExportDir : f; }
  /**
   * This writes the map that getDataDirectory reads.
   */
  public static void setDataDirectory(MWInstrument i, File f) { barCache.put(i, f); }
  public static File getDefaultDataDirectory() { return dataExportDir; }
  public static void setDefaultDataDirectory(File dir) { dataExportDir = dir; }
  /**
   * A null instrument, or one with no entry of its own, gets the default data directory.
   */
  public static File getDataDirectory(MWInstrument i) { if (i == null) return dataExportDir; File f = (File)barCache.get(i); return f != null ? f : dataExportDir; }
  public static File getDefaultDirectory() { return dataImportDir; }
  public static void setDefaultDirectory(File dir) { dataImportDir = dir; }
  /**
   * Falls back to the user's home directory when no directory is set or the stored one no longer
   * exists.
   */
  public static File getStartDirectory() { return (dataImportDir == null) || (!dataImportDir.exists()) ? FileSystemView.getFileSystemView().getHomeDirectory() : dataImportDir; }
  public static void setInstrumentDirectory(MWInstrument i, File f) { importExportDirs.put(i, f); }
  public static File getExportDirectory2() { return saveImageDir; }
  public static void setExportDirectory2(File f) { saveImageDir = f; }
  public static File getWorkspaceDirectory() { return backupDir; }
  public static void setWorkspaceDirectory(File f) { backupDir = f; }
  public static File getImageDirectory() { return soundDir; }
  public static void setImageDirectory(File f) { soundDir = f; }
  /**
   * An instrument with no export directory of its own falls back to the shared export directory.
   */
  public static File getInstrumentExportDirectory(MWInstrument i) { File f = (File)colorMap.get(i); return f == null ? saveImageDir : f; }
  public static void setInstrumentExportDirectory(MWInstrument i, File f) { colorMap.put(i, f); }
  public static File getTemplateDirectory() { return backupDir2; }
  public static void setTemplateDirectory(File f) { backupDir2 = f; }

  public static Enums.DataFormat getDataFormat() { return dataFormat; }
  public static void setDataFormat(Enums.DataFormat dataFormat2) { dataFormat = dataFormat2; }

  /**
   * When no value has been set, the result comes from getBarData().
   */
  public static BarData getBarData2() { return barData == null ? getBarData() : barData; }
  public static void setBarData2(BarData barData2) { barData = barData2; }

  /**
   * Defaults to -1.
   */
  public static int getHistoryLimit() { return dataBarSize; }
  public static void setHistoryLimit(int historyDays) { dataBarSize = historyDays; }
  public static int getRecentLimit() { return dataBarCount; }
  public static void setRecentLimit(int recentDays) { dataBarCount = recentDays; }
  public static boolean isShowRuler() { return enableClipboard; }
  public static void setShowRuler(boolean showFormulaBar) { enableClipboard = showFormulaBar; }
  public static boolean isShowStatusLine() { return confirmExit2; }
  public static void setShowStatusLine(boolean showStatusBar) { confirmExit2 = showStatusBar; }
  public static boolean isShowToolbarLabels() { return autoBidAskInd; }
  public static void setShowToolbarLabels(boolean showToolBarText) { autoBidAskInd = showToolBarText; }
  public static boolean isShowIndicatorPanel() { return enableKeyShortcuts; }
  public static void setShowIndicatorPanel(boolean studyTemplateBar) { enableKeyShortcuts = studyTemplateBar; }
  public static boolean isShowOrderPanel() { return enableTouch; }
  public static void setShowOrderPanel(boolean orderBar) { enableTouch = orderBar; }
  public static boolean isShowChartTitle() { return enableAutoArrange; }
  public static void setShowChartTitle(boolean chartTitles) { enableAutoArrange = chartTitles; }
  public static boolean isShowNewsPanel() { return enableGestures; }
  public static void setShowNewsPanel(boolean newsBar) { enableGestures = newsBar; }
  public static boolean isShowPriceLabels() { return enableSnapshots; }
  public static void setShowPriceLabels(boolean showPriceLabels) { enableSnapshots = showPriceLabels; }
  public static boolean isShowCrosshairValues() { return enableFullscreen; }
  public static void setShowCrosshairValues(boolean crosshairValues) { enableFullscreen = crosshairValues; }
  public static boolean isShowBarCount() { return enableLegacyMode; }
  public static void setShowBarCount(boolean showBarCount) { enableLegacyMode = showBarCount; }
  public static boolean isSnapToBars() { return showSessionBreaks; }
  public static void setSnapToBars(boolean snapToBars) { showSessionBreaks = snapToBars; }
  public static boolean isSnapToPrice() { return showTimeZone; }
  public static void setSnapToPrice(boolean snapToPrice) { showTimeZone = snapToPrice; }
  public static int getDataRefreshSeconds() { return rowHeight; }
  public static void setDataRefreshSeconds(int seconds) { rowHeight = seconds; }
  public static int getAlertRefreshSeconds() { return columnWidth; }
  public static void setAlertRefreshSeconds(int seconds) { columnWidth = seconds; }

  private static boolean showEconomicCalendar = true;
  private static boolean showMeasureTools = true;
  public static boolean isShowEconomicCalendar() { return showEconomicCalendar; }
  public static void setShowEconomicCalendar(boolean b) { showEconomicCalendar = b; }
  public static boolean isShowNewsHeadlines() { return showMeasureTools; }
  public static void setShowNewsHeadlines(boolean b) { showMeasureTools = b; }
  public static boolean isShowPriceAxis() { return showPriceAxis; }
  public static void setShowPriceAxis(boolean b) { showPriceAxis = b; }
  public static boolean isShowDrawings2() { return menuBar; }
  public static void setShowDrawings2(boolean b) { menuBar = b; }
  public static boolean isShowMarkers() { return toolBar; }
  public static void setShowMarkers2(boolean b) { toolBar = b; }
  public static boolean isShowPositions() { return showPositions; }
  public static void setShowPositions(boolean showPositions) { AppSettings.showPositions = showPositions; }
  public static boolean isShowStopLoss() { return showSideBySide; }
  public static void setShowStopLoss(boolean showSideBySide) { AppSettings.showSideBySide = showSideBySide; }
  /**
   * Three states: null means the user never chose, and the result then follows
   * ServiceHome.hasTickHistory, returning true only when no tick history is reported. After
   * setMarketDataEnabled is called, the explicit choice always wins, and no shown setter returns
   * the value to null.
   */
  public static boolean isMarketDataEnabled() { return useMinuteBarsForTickCharts == null ? !ServiceHome.hasTickHistory((MWInstrument) null) : useMinuteBarsForTickCharts.booleanValue(); }
  public static void setMarketDataEnabled(boolean b) { useMinuteBarsForTickCharts = Boolean.valueOf(b); }
  public static boolean isShowNews2() { return restartTickBarsDaily; }
  public static void setShowNews2(boolean showNews2) { restartTickBarsDaily = showNews2; }
  public static Enums.PFMethod getPointFigureMethod() { return pointFigureMethod; }
  public static void setPointFigureMethod(Enums.PFMethod method) { pointFigureMethod = method; }
  public static boolean isShowTakeProfit() { return showTakeProfit; }
  public static void setShowTakeProfit(boolean showTakeProfit) { AppSettings.showTakeProfit = showTakeProfit; }

  /**
   * Looks up an indicator by exact name. Any name other than MIDPOINT_INDICATOR that is not
   * already cached returns null.
   */
  public static IndicatorInfo getIndicatorInfo(String code) {
    synchronized (indicatorCache) {
      for (IndicatorInfo info : (List<IndicatorInfo>) indicatorCache) {
        if (CollectionUtil.isEqual(info.getName(), code))
          return info;
      }
    }
    if (CollectionUtil.isEqual(code, "MIDPOINT_INDICATOR")) { // created and cached on first request
      IndicatorInfo info = new IndicatorInfo("MIDPOINT_INDICATOR", false);
      indicatorCache.add(info);
      return info;
    }
    return null;
  }

  public static Font getTableFont() { return tableFont == null ? AppFonts.getTableFont() : tableFont; }
  public static void setTableFont(Font font) { tableFont = CollectionUtil.isEqual(font, AppFonts.getTableFont()) ? null : font; }

  /**
   * If no instruments are stored, a list is built from the service's symbols. Codes that
   * MWInstrument.get does not resolve, and duplicate instruments, are skipped. That built list is
   * not stored, so it is rebuilt on every call until setInstruments stores one.
   */
  public static List getInstruments() {
    if (CollectionUtil.isEmpty(instruments)) {
      List list = new ArrayList();
      List<String> instrCodes = ServiceHome.getInstrumentSymbols();
      for (String code : instrCodes) {
        MWInstrument instr = MWInstrument.get(code);
        if ((instr != null) && (!list.contains(instr)))
          list.add(instr);
      }
      return list;
    }
    return instruments == null ? new ArrayList() : instruments;
  }

  public static void setInstruments(List instruments) {
    // Setting a list with the same contents as the current one, including the derived default,
    // changes nothing and keeps the cached tickers.
    if (CollectionUtil.isSameList(instruments, getInstruments()))
      return;
    AppSettings.instruments = instruments;
    // Clearing the cache makes getLiveTickers rebuild its list from the new instruments.
    AppSettings.liveTickers = null;
  }

  /**
   * Returns one LiveTicker per instrument, in instrument order. The list is built once and reused
   * until setInstruments clears it.
   */
  public static List getLiveTickers() {
    List list = liveTickers;
    if (list != null) return list;
    list = new ArrayList();
    List<MWInstrument> instruments = getInstruments();
    if (!CollectionUtil.isEmpty(instruments)) {
      for (MWInstrument i : instruments) {
        list.add(LiveTicker.get(i));
      }
    }
    liveTickers = list;
    return list;
  }
}
