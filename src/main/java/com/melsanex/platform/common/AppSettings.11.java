package com.melsanex.platform.common;

import app.columns.Column;
import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.EmailProtocol;
import com.melsanex.platform.common.Enums.Location;
import com.melsanex.platform.common.Enums.OptionChainView;
import com.melsanex.platform.common.Enums.OrderExpiry;
import com.melsanex.platform.common.Enums.Speed;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.Enums.TimeSalesColors;
import com.melsanex.platform.common.Enums.WatermarkDisplay;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.service.ServiceHome;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Holds application settings in static fields, so every caller and every instance share one set of
 * values. Several accessor pairs read and write fields under other names (getShowCandles uses
 * enableLazyLoad), so match a field to its setting by the accessor body, not by its name.
 */
public class AppSettings implements Commandable {

  public static final String CONNECTION = "connection";
  public static final String MID = "mid";
  public static final String LEASE_EXPIRES = "leaseExpires";
  private static File lastDir;
  private static File exportDownloadDir;
  private static File uploadDir;
  private static File fileDownloadDir;
  private static boolean tabBarSize = true;
  private static boolean showCrosshair = true;
  private static boolean buySellTrading = true;
  private static boolean autoSubmitChartOrders = true;
  private static boolean confirmOrders = false;
  private static int alertHistoryDays = 10;
  private static boolean buySellGreenBoxes = false;
  private static boolean buySellPrice = true;
  private static boolean buySellSpread = true;
  private static boolean buySellRoll = true;
  private static boolean defaultEnabled = true;
  private static boolean menuBar = true;
  private static boolean toolBar = true;
  private static int tickHistoryLimit = 2000;
  private static int domHistoryLimit = 10000;
  private static boolean linkStackedCharts = true;
  private static boolean filterBadTicks = true;
  private static boolean plLastPrice;
  private static int volumeInterval = 100;
  private static int hRenkoInterval = 3;
  private static int decimalPlaces = 5;
  private static boolean enableAutoArrange = true;
  private static boolean enableSnapshots = true;
  private static boolean enableLegacyMode = false;
  private static int dataBarSize = -1;
  private static int dataBarCount = 500;
  private static int rowHeight = 25;
  private static int columnWidth = 25;
  private static Font tableFont;
  private static Speed animationSpeed = Speed.MEDIUM;
  private static boolean enableLazyLoad = true;
  private static boolean enableHardwareAccel;
  private static boolean enableSoftwareFallback;
  private static boolean enableDebugDraw;
  private static boolean enableVsync = true;
  private static boolean enableMultisample;
  private static float fontScale = .75f;
  private static File weWatermarkFile;
  private static Location watermarkLocation = Location.BOTTOM_LEFT;
  private static WatermarkDisplay watermarkDisplay = WatermarkDisplay.ALL;
  private static Image watermarkImage;
  /**
   * Modification time of the watermark file at its last successful read; 0 forces the next load to
   * read the file.
   */
  private static long lastSaveTime;
  private static Insets chartInsets = new Insets(0, 0, 0, 0);
  private static boolean enableSplit = true;
  private static List quickSearchInstruments = new ArrayList();
  private static boolean enableReports;
  private static String brokerName;
  private static int smtpPort = 25;
  private static String accountId;
  private static String emailUser;
  private static String emailFrom;
  private static String emailSubject;
  private static EmailProtocol emailProtocol;
  private static List emailRecipients = new ArrayList();
  private static ReplaySettings replaySettings = new ReplaySettings();
  private static TIF defaultTif;
  private static OrderExpiry defaultExpiry;
  private static int domRows = 25;
  private static boolean domShowOrderTicket = false;
  private static boolean domShowPL = true;
  private static boolean domShowQS = true;
  private static boolean domShowBidAsk = true;
  private static boolean domShowHistogram = true;
  private static boolean domUsePips = false;
  private static boolean domDoubleClickOrder = false;
  private static boolean domShowGrid = false;
  private static boolean domShowEntryExit = false;
  private static boolean domShowTotals = true;
  private static int maxOrderHistory = 100;
  private static boolean enableSplitView = false;
  private static boolean enableDualAxis = false;
  private static boolean enableLinkedCharts = false;
  private static TimeSalesColors timeSalesColorMode = TimeSalesColors.BID_ASK_VOLUME;
  private static int timeSalesRows = 20;
  private static boolean enableTimeSalesSound = false;
  private static Font defaultFont;
  private static boolean enableOptionGreeks = false;
  private static boolean enableOptionVolume = false;
  private static boolean enableOptionIv = true;
  private static boolean enableOptionOi = true;
  private static boolean enableOptionChain = true;
  private static OptionChainView optionChainView = OptionChainView.CALLS_AND_PUTS;
  private static List symbolFilters;
  private static List exchangeOverrides;
  private static boolean guideUseLineColor = true;
  private static float chartScale = 1f;
  private static List drawingTools;
  private static boolean autoLoadStudies = true;
  private static boolean showAllGrids = true;
  private static boolean clientOCO = true;
  private static boolean clientAttach = true;
  private static boolean alertOrder = true;
  private static boolean alertDeactivate = true;
  private static boolean alertClearHistory = true;
  private static boolean showOpenGrid = true;
  private static StrategyPanelSettings strategyPanelSettings = new StrategyPanelSettings();
  private static List recentIndicators = new ArrayList();
  private static List barSizes = new ArrayList();
  private static List defaultBarSizes = new ArrayList();
  private static List barSelectors = new ArrayList();
  private static List linearBarSizes = new ArrayList();

  public static Speed getAnimationSpeed() { return animationSpeed;
  }

  public static void setAnimationSpeed(Speed speed) { AppSettings.animationSpeed = speed;
  }

  public static boolean getShowCandles() { return enableLazyLoad;
  }

  public static void setShowCandles(boolean show) { enableLazyLoad = show;
  }

  public static boolean getShowBars() { return enableHardwareAccel;
  }

  public static void setShowBars(boolean show) { enableHardwareAccel = show;
  }

  public static boolean getShowLines() { return enableSoftwareFallback;
  }

  public static void setShowLines(boolean show) { enableSoftwareFallback = show;
  }
  
  public static boolean getShowDots() { return enableDebugDraw;
  }

  public static void setShowDots(boolean show) { enableDebugDraw = show;
  }

  public static boolean getShowHeader() { return enableVsync;
  }

  public static void setShowHeader(boolean show) { enableVsync = show;
  }

  public static boolean getShowFooter() { return enableMultisample;
  }

  public static void setShowFooter(boolean show) { enableMultisample = show;
  }

  public static File getWatermarkFile() { return weWatermarkFile;
  }

  public static void setWatermarkFile(File f) {
    // Setting the same file, or null twice, keeps the cached image and its timestamp.
    if (CollectionUtil.areEqual(weWatermarkFile, f)) return;
    weWatermarkFile = f;
    // Clearing the cached image and zeroing lastSaveTime makes the next loadWatermarkImage read
    // the new file, because an existing file's modification time is above 0.
    watermarkImage = null;
    lastSaveTime = 0;
  }

  /** Reloads the watermark image only when the file changed since the last read. */
  public static Image loadWatermarkImage() {
    if (weWatermarkFile == null || !weWatermarkFile.exists()) return null;
    // An unchanged file returns the cached image without taking the lock. lastSaveTime holds the
    // file's modification time at the last successful read, so only a newer file triggers a read.
    if (weWatermarkFile.lastModified() <= lastSaveTime) return watermarkImage;

    // On IOException neither field changes, so the previous image is returned and the next call
    // tries again. ImageIO.read returns null when no reader handles the format, and that null is
    // then cached until the file changes.
    synchronized (AppSettings.class) {
      try {
        watermarkImage = ImageIO.read(weWatermarkFile);
        lastSaveTime = weWatermarkFile.lastModified();
      } catch (IOException e) {
        CollectionUtil.logger.severe("getWatermarkImage() Unable to read image: " + weWatermarkFile.getAbsolutePath());
        e.printStackTrace();
      }
    }
    return watermarkImage;
  }

  public static float getFontScale() { return fontScale; }
  public static void setFontScale(float scale) { AppSettings.fontScale = scale; }

  public static Location getWatermarkLocation() { return watermarkLocation;
  }

  public static void setWatermarkLocation(Location location) { watermarkLocation = location;
  }

  public static WatermarkDisplay getWatermarkDisplay() { return watermarkDisplay;
  }

  public static void setWatermarkDisplay(WatermarkDisplay setting) { watermarkDisplay = setting;
  }

  public static Insets getWatermarkInsets() { return chartInsets;
  }

  public static void setWatermarkInsets(Insets insets) { chartInsets = insets;
  }

  public static boolean getShowWatermark() { return enableSplit;
  }

  public static void setShowWatermark(boolean show) { enableSplit = show;
  }

  /**
   * Returns the stored list itself, not a copy, unlike the bar size getters.
   */
  public static List getRecentFiles2() { return quickSearchInstruments;
  }

  public static void setRecentFiles(List list) { quickSearchInstruments = list;
  }

  public static boolean getUseDarkTheme() { return enableReports; }
  public static void setUseDarkTheme(boolean enable) { enableReports = enable; }

  public static String getSmtpHost() { return brokerName;
  }

  public static void setSmtpHost(String host) { brokerName = host;
  }

  public static EmailProtocol getEmailProtocol() { return emailProtocol; }
  public static void setEmailProtocol(EmailProtocol protocol) { emailProtocol = protocol; }

  public static int getSmtpPort() { return smtpPort; }
  public static void setSmtpPort(int port) { smtpPort = port; }

  public static String getEmailFrom() {return accountId;}
  public static void setEmailFrom(String from) {accountId = from; }

  public static String getEmailUser() { return emailUser; }
  public static void setEmailUser(String user) { emailUser = user; }

  public static String getEmailRecipient() {return emailFrom;}
  public static void setEmailRecipient(String recipient) {emailFrom = recipient;}

  public static String getEmailSubject() { return emailSubject; }
  public static void setEmailSubject(String subject) { emailSubject = subject; }

  public static int getMaxRetries() {return alertHistoryDays; }
  public static void setMaxRetries(int maxRetries) { alertHistoryDays = maxRetries; }

  public static int getConnectTimeoutMs() {return tickHistoryLimit; }
  public static void setConnectTimeoutMs(int timeout) { tickHistoryLimit = timeout; }

  public static int getReadTimeoutMs() {return domHistoryLimit; }
  public static void setReadTimeoutMs(int timeout) { domHistoryLimit = timeout; }
  
  public static ReplaySettings getReplaySettings() { return replaySettings; }
  public void setReplaySettings(ReplaySettings settings) { replaySettings = settings; }

  public static StrategyPanelSettings getStrategyPanelSettings() { return strategyPanelSettings; }
  public void setStrategyPanelSettings(StrategyPanelSettings settings) { strategyPanelSettings = settings; }
  
  public static boolean getSnapToBar() { return filterBadTicks;
  }

  public static void setSnapToBar(boolean snap) { filterBadTicks = snap;
  }

  public static boolean getLockScales() { return plLastPrice;
  }

  public static void setLockScales(boolean lock) { plLastPrice = lock;
  }

  public static boolean getShowCrosshair() { return linkStackedCharts;
  }

  public static void setShowCrosshair(boolean show) { linkStackedCharts = show;
  }

  public static boolean getConfirmOnExit() { return tabBarSize;
  }

  public static void setConfirmOnExit(boolean confirm) { tabBarSize = confirm;
  }

  public static boolean getConfirmOnDelete() { return showCrosshair;
  }

  public static void setConfirmOnDelete(boolean confirm) { showCrosshair = confirm;
  }

  /**
   * Null means no choice was made and DAY is returned, so setDefaultTif(null) restores the
   * default.
   */
  public static TIF getDefaultTif() { return defaultTif == null ? TIF.DAY : defaultTif;
  }

  public static void setDefaultTif(TIF tif) { defaultTif = tif;
  }

  /**
   * Null means no choice was made and ONE_DAY is returned, so setting null restores the default.
   */
  public static OrderExpiry getDefaultOrderExpiry() { return defaultExpiry == null ? OrderExpiry.ONE_DAY : defaultExpiry;
  }

  public static void setDefaultOrderExpiry(OrderExpiry expiry) { defaultExpiry = expiry;
  }

  public static int getOrderPanelRows() { return domRows;
  }

  public static void setOrderPanelRows(int rows) { domRows = rows;
  }

  public static boolean getShowPositions() { return domShowOrderTicket; }
  public static void setShowPositions2(boolean show) { domShowOrderTicket = show; }

  public static boolean getShowAxisLabels() { return domUsePips; }
  public static void setShowAxisLabels(boolean show) { domUsePips = show; }

  public static boolean getShowOrders() { return domShowPL; }
  public static void setShowOrders(boolean show) { domShowPL = show; }

  public static boolean getShowFills() { return domShowQS; }
  public static void setShowFills(boolean show) { domShowQS = show; }

  public static boolean getShowAlerts() { return domShowBidAsk; }
  public static void setShowAlerts2(boolean show) { domShowBidAsk = show; }

  public static boolean getShowGridLines() { return domShowHistogram; }
  public static void setShowGridLines2(boolean show) { domShowHistogram = show; }

  public static boolean getShowCursorInfo() { return domShowGrid; }
  public static void setShowCursorInfo(boolean show) { domShowGrid = show; }

  public static boolean getShowTimeLabels() { return domShowTotals; }
  public static void setShowTimeLabels(boolean show) { domShowTotals = show; }

  public static boolean getShowLegendValues() { return domShowEntryExit; }
  public static void setShowLegendValues(boolean show) { domShowEntryExit = show; }

  public static boolean getShowPriceLine() { return domDoubleClickOrder; }
  public static void setShowPriceLine(boolean show) { domDoubleClickOrder = show; }

  public static int getMaxTableRows() { return maxOrderHistory;
  }

  public static void setMaxTableRows(int rows) { maxOrderHistory = rows;
  }

  public static boolean getShowSpread() { return enableSplitView; }
  public static void setShowSpread(boolean show) { enableSplitView = show; }

  public static boolean getShowVolumeBars() { return enableDualAxis; }
  public static void setShowVolumeBars2(boolean show) { enableDualAxis = show; }

  public static boolean getShowBidAsk() { return enableLinkedCharts; }
  public static void setShowBidAsk(boolean show) { enableLinkedCharts = show; }

  public static TimeSalesColors getTimeSalesColorMode() { return timeSalesColorMode; }
  public static void setTimeSalesColorMode(TimeSalesColors mode) { timeSalesColorMode = mode; }

  public static int getTimeSalesRows() { return timeSalesRows; }
  public static void setTimeSalesRows(int rows) { timeSalesRows = rows; }

  public static boolean getShowTimeSales() { return enableTimeSalesSound; }
  public static void setShowTimeSales(boolean show) { enableTimeSalesSound = show; }

  public static Font getDefaultFont() { return defaultFont == null ? AppFonts.standardFont() : defaultFont; }
  /**
   * The standard font is stored as null, so getDefaultFont keeps following AppFonts.standardFont()
   * if that changes.
   */
  public static void setDefaultFont(Font font) { defaultFont = CollectionUtil.areEqual(AppFonts.standardFont(), font) ? null : font; }

  public static boolean getShowDepthBook() { return enableOptionVolume; }
  public static void setShowDepthBook(boolean show) { enableOptionVolume = show; }

  public static boolean getShowLevel2() { return enableOptionIv; }
  public static void setShowLevel2(boolean show) { enableOptionIv = show; }

  public static boolean getShowAccount() { return enableOptionOi; }
  public static void setShowAccount(boolean show) { enableOptionOi = show; }

  public static boolean getShowMarkers() { return enableOptionGreeks; }
  public static void setShowMarkers(boolean show) { enableOptionGreeks = show; }

  public static OptionChainView getOptionChainView() { return optionChainView; }
  public static void setOptionChainView(OptionChainView view) { optionChainView = view; }

  public static boolean getShowOptionGreeks() { return enableOptionChain; }
  public static void setShowOptionGreeks(boolean show) { enableOptionChain = show; }

  public static List getSymbolFilters() {
    // A stored non-empty list is returned as is. Otherwise a fresh list of the service column
    // names is built on every call.
    if (!CollectionUtil.isEmpty(symbolFilters)) return symbolFilters;
    List cols = new ArrayList();
    for (Column col : (List<Column>) ServiceHome.getSymbolFilterColumns())
      cols.add(col.getName());
    return cols;
  }

  /** Stores null when the given list matches the service defaults. */
  public static void setAccountOverrides(List overrides) {
    // Null or empty clears the override, so getSymbolFilters falls back to the service columns.
    if (CollectionUtil.isEmpty(overrides)) {
      symbolFilters = null;
      return;
    }
    // The list counts as the default only if it has the same length and each element equals the
    // service column at the same index. Any difference, including order, stores the given list
    // itself.
    Object[] bc = ServiceHome.getSymbolFilterColumns().toArray(new Column[0]);
    if (overrides.size() == bc.length) {
      boolean equal = true;
      for (int i = 0; i < overrides.size(); i++) {
        if (!CollectionUtil.areEqual(overrides.get(i), bc[i])) {
          equal = false;
          break;
        }
      }
      if (equal) {
        symbolFilters = null;
        return;
      }
    }
    symbolFilters = overrides;
  }

  public static List getExchangeOverrides() {
    // A stored non-empty list is returned as is. Otherwise a fresh list of the service column
    // names is built on every call.
    if (!CollectionUtil.isEmpty(exchangeOverrides)) return exchangeOverrides;
    List cols = new ArrayList();
    for (Column col : (List<Column>) ServiceHome.getExchangeOverrideColumns())
      cols.add(col.getName());
    return cols;
  }

  /** Stores null when the given list matches the service defaults. */
  public static void setExchangeOverrides(List overrides) {
    // Null or empty clears the override, so getExchangeOverrides falls back to the service
    // columns.
    if (CollectionUtil.isEmpty(overrides)) {
      exchangeOverrides = null;
      return;
    }
    // Same rule as setAccountOverrides: equal length and equal elements in the same order store
    // null instead of the list.
    Object[] bc = ServiceHome.getExchangeOverrideColumns().toArray(new Column[0]);
    if (overrides.size() == bc.length) {
      boolean equal = true;
      for (int i = 0; i < overrides.size(); i++) {
        if (!CollectionUtil.areEqual(overrides.get(i), bc[i])) {
          equal = false;
          break;
        }
      }
      if (equal) {
        exchangeOverrides = null;
        return;
      }
    }
    exchangeOverrides = overrides;
  }

  private static List filterBarSizes(List barSizes, MWInstrument instrument) {
    List list = new ArrayList();
    // Always returns a new list, empty for null or empty input, so callers may modify the result.
    if (CollectionUtil.isEmpty(barSizes)) return list;
    // hist is true when no instrument is given, so a call without an instrument is limited only by
    // the feature flags and service support checks.
    boolean hist = instrument == null || instrument.hasIntradayData();
    for (BarSize bar : (List<BarSize>) barSizes) {
      // Picks the flag that governs each bar kind, and the first matching test wins. A bar with a
      // SECOND interval type is judged by the seconds flag before the constant-volume and linear
      // tests are reached. Every kind except point-and-figure also needs hist. Linear bars are
      // always allowed, while tick bars need the tick flag and tick support for the instrument.
      boolean add = bar.isPointAndFigure() ? FeatureFlags.isPointAndFigureEnabled() : (bar.isRenko() || bar.isHybridRenko()) ? hist && FeatureFlags.isRenkoEnabled() : (bar.isOFA() || bar.isOFALinear()) ? hist && FeatureFlags.isOfaEnabled() : bar.isRange() ? hist && FeatureFlags.isRangeEnabled() : bar.getIntervalType() == IntervalType.SECOND ? hist && FeatureFlags.isSecondsEnabled() : bar.isConstantVolume() ? hist && FeatureFlags.isTickDataEnabled() && ServiceHome.supportsConstantVolume(instrument) : bar.isLinear() || (hist && FeatureFlags.isTickDataEnabled() && ServiceHome.supportsTicks(instrument));
      // Without intraday data, only non-linear bars and linear bars of at least one day (60 * 24 =
      // 1440 minutes) are kept. For example, a 60-minute linear bar is dropped while a 1440-minute
      // one stays.
      if ((hist || !bar.isLinear() || bar.getIntervalMinutes() >= 60 * 24) && add) list.add(bar);
    }
    return list;
  }

  public static List getBarSelectors(MWInstrument instrument) {
    return filterBarSizes(barSelectors, instrument);
  }

  public static void setBarSelectors(List selectors) {
    // Filtered with no instrument, so the intraday-data test passes and the stored selectors are
    // the filtered list, not the one passed in.
    List filtered = filterBarSizes(selectors, null);
    // Unchanged selectors neither replace the list nor send a BAR_SELECTOR notification.
    if (CollectionUtil.sameElements(filtered, barSelectors)) return;
    barSelectors = filtered;
    notifyConfigChanged(Enums.ConfigOption.BAR_SELECTOR);
  }

  public static List getActiveBarSizes() {
    // Returns a copy. User sizes take precedence, and the defaults apply only when none are set.
    if (CollectionUtil.isEmpty(barSizes))
      return new ArrayList(defaultBarSizes);
    else
      return new ArrayList(barSizes);
  }

  public static List getDefaultBarSizes() {
    return new ArrayList(defaultBarSizes);
  }

  public static List getLinearBarSizes() {
    return new ArrayList(linearBarSizes);
  }

  public static List getSupportedBarSizes(MWInstrument instrument) {
    List sizes = new ArrayList();
    boolean hist = instrument == null || instrument.hasIntradayData();
    if (FeatureFlags.isOfaEnabled() && hist) {
      sizes.add(BarSize.getBarSize(BarSizeType.OFA, -1));
    }
    // Renko and hybrid Renko both depend on the Renko flag.
    if (FeatureFlags.isRenkoEnabled() && hist) {
      sizes.add(BarSize.getBarSize(BarSizeType.RENKO, -1));
    }
    if (FeatureFlags.isRenkoEnabled() && hist) {
      sizes.add(BarSize.getBarSize(BarSizeType.HYBRID_RENKO, -1, -1));
    }
    if (FeatureFlags.isRangeEnabled() && hist)
      sizes.add(BarSize.getBarSize(BarSizeType.RANGE, -1));

    // Point-and-figure depends only on its flag and is offered even without intraday data.
    if (FeatureFlags.isPointAndFigureEnabled()) {
      sizes.add(BarSize.getBarSize(BarSizeType.POINT_AND_FIGURE, -1, -1, -1));
    }
    if (FeatureFlags.isTickDataEnabled() && hist) {
      if (ServiceHome.supportsConstantVolume(instrument))
        sizes.add(BarSize.getBarSize(BarSizeType.CONSTANT_VOLUME, -1));
      if (ServiceHome.supportsBidAsk(instrument))
        sizes.add(BarSize.getBarSize(BarSizeType.BID_ASK, 1));
      if (ServiceHome.supportsTicks(instrument))
        sizes.add(BarSize.getBarSize(BarSizeType.TICK, -1));
    }
    // With intraday data, the user's sizes or the defaults follow the special types. Otherwise
    // only fixed linear sizes from one to 30 days are offered, in minutes; for example 60 * 24 * 7
    // = 10080 for a week.
    if (hist) {
      if (!CollectionUtil.isEmpty(barSizes))
        sizes.addAll(barSizes);
      else
        sizes.addAll(defaultBarSizes);
    } else {
      sizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 60 * 24));
      sizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 60 * 24 * 2));
      sizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 60 * 24 * 3));
      sizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 60 * 24 * 7));
      sizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 60 * 24 * 14));
      sizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 60 * 24 * 30));
    }
    return sizes;
  }

  public static List getDefaultChartBarSizes(MWInstrument instrument) {
    List sizes = new ArrayList();
    boolean hist = instrument == null || instrument.hasIntradayData();
    // Bid/ask is added whenever the service supports it for the instrument, independent of feature
    // flags and of intraday data.
    if (ServiceHome.supportsBidAsk(instrument))
      sizes.add(BarSize.getBarSize(BarSizeType.BID_ASK, 1));
    if (hist) {
      if (!CollectionUtil.isEmpty(barSizes))
        sizes.addAll(barSizes);
      else
        sizes.addAll(defaultBarSizes);
    } else {
      sizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 60 * 24));
      sizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 60 * 24 * 2));
      sizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 60 * 24 * 3));
      sizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 60 * 24 * 7));
      sizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 60 * 24 * 14));
      sizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 60 * 24 * 30));
    }
    return sizes;
  }

  public static BarSizeType[] getBarSizeTypes(MWInstrument instrument) {
    boolean hist = instrument == null || instrument.hasIntradayData();
    List list = new ArrayList();
    // Linear is always offered and always comes first.
    list.add(BarSizeType.LINEAR);
    if (FeatureFlags.isOfaEnabled() && hist) {
      list.add(BarSizeType.OFA);
      list.add(BarSizeType.OFA_LINEAR);
    }
    if (FeatureFlags.isTickDataEnabled() && hist) {
      // Bid/ask needs only the tick flag and intraday data; tick and constant volume also need
      // service support for the instrument.
      list.add(BarSizeType.BID_ASK);
      if (ServiceHome.supportsTicks(instrument)) list.add(BarSizeType.TICK);
      if (ServiceHome.supportsConstantVolume(instrument)) list.add(BarSizeType.CONSTANT_VOLUME);
    }
    if (FeatureFlags.isRenkoEnabled() && hist) {
      // Range, Renko and hybrid Renko are all listed under the Renko flag here.
      list.add(BarSizeType.RANGE);
      list.add(BarSizeType.RENKO);
      list.add(BarSizeType.HYBRID_RENKO);
    }
    if (FeatureFlags.isPointAndFigureEnabled()) {
      list.add(BarSizeType.POINT_AND_FIGURE);
    }
    return (BarSizeType[]) list.toArray(new BarSizeType[0]);
  }
}
