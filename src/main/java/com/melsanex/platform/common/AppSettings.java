package com.melsanex.platform.common;

import app.util.JsonPersistable;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.databean.StudyNamespace;
import java.util.UUID;
import java.util.Locale;
import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.TabLocation;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.sdk.common.Enums.BarData;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import app.window.RecentColors;
import app.license.SettingsCipher;
import com.melsanex.platform.databean.CustomTool;
import com.melsanex.platform.databean.DegreeDescriptor;
import com.melsanex.platform.databean.EntryExitStrategy;
import com.melsanex.platform.databean.IndicatorInfo;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.ToolGroup;
import java.util.TimeZone;
import org.json.JSONObject;
import app.config.ChartLabelDefinition;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import app.util.JsonText;
import com.melsanex.platform.common.xml.XmlUtil;
import org.w3c.dom.Document;
import com.melsanex.platform.databean.EntryOrder;
import com.melsanex.platform.databean.ExitOrder;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.service.ServiceHome;
import java.awt.Insets;
import com.melsanex.platform.databean.EWRatioInfo;
import com.melsanex.platform.databean.EWRatioSet;
import java.awt.Color;
import java.awt.Font;
import java.util.LinkedHashMap;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.AxisStyle;
import com.melsanex.platform.common.Enums.BarScheme;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.ChartShade;
import com.melsanex.platform.common.Enums.ChartSymbol;
import com.melsanex.platform.common.Enums.ClickShortcut;
import com.melsanex.platform.common.Enums.DataFormat;
import com.melsanex.platform.common.Enums.EmailProtocol;
import com.melsanex.platform.common.Enums.Layout;
import com.melsanex.platform.common.Enums.LinkType;
import com.melsanex.platform.common.Enums.Location;
import com.melsanex.platform.common.Enums.MouseClick;
import com.melsanex.platform.common.Enums.OptionChainView;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.common.Enums.OrderExpiry;
import com.melsanex.platform.common.Enums.Size;
import com.melsanex.platform.common.Enums.Speed;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.Enums.TemplateTitle;
import com.melsanex.platform.common.Enums.Tool;
import com.melsanex.platform.common.Enums.TradeHistoryDisplay;
import com.melsanex.platform.common.Enums.WatermarkDisplay;
import com.melsanex.platform.common.Enums.WaveDegree;
import com.melsanex.platform.common.Enums.WaveLabelLocation;
import com.melsanex.platform.common.Enums.WheelAction;
import com.melsanex.common.ColorPalette;
import app.selsarix.StudyFactory;
import com.melsanex.platform.common.style.FontSettings;
import app.columns.Column;
import app.columns.OptionColumns;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.CustomBarTheme;
import com.melsanex.platform.common.themes.CustomChartTheme;
import app.ui.fonts.UIUtil;
import com.melsanex.platform.databean.StudyInfo;
import java.util.StringTokenizer;
import java.util.logging.Level;
import org.w3c.dom.Element;
import com.melsanex.common.CommonContext;
import com.melsanex.platform.ui.console.Console;
import com.melsanex.platform.sdk.common.Enums.PriceBarType;
import java.awt.Image;
import java.awt.Stroke;
import com.melsanex.platform.databean.LiveTicker;
import javax.swing.filechooser.FileSystemView;
import com.melsanex.platform.common.Enums.TimeSalesColors;
import java.io.IOException;
import javax.imageio.ImageIO;
import com.melsanex.platform.ui.draw.Support.BrokerRegistry;
import app.settings.UserSettings;
import java.util.Collection;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Application-wide settings kept in static fields, so every instance reads and writes the same
 * values. getNVPs turns them into the name/value tree used by JsonSupport.
 */
/**
 * Application-wide preferences kept in static fields, so calling fromJSON on any instance rewrites
 * the one shared set for the whole process.
 */
/**
 * All settings are held in static fields, so instances only carry the JsonSupport and config
 * serialization methods and read or write the shared state.
 */
/**
 * Class for storing application settings
 */
/**
 * Static holder for default wave-degree layouts and ratio sets. All state lives in class-level
 * maps, so every caller shares one copy.
 */
// AppSettings class handles persistent application configuration and settings
// Wraps user preferences and workspace settings for the platform
/**
 * Class for managing the settings related to the application. Everything in here is static.
 */
/**
 * Application-wide settings are held in static fields with static accessors, so there is one value
 * of each per JVM, shared by every chart and window. Nothing here is synchronized.
 */
/**
 * Holds application-wide preferences in static fields, so every caller reads and writes one shared
 * copy. Many accessors read a field under a different name, so check the field each one uses
 * before changing either.
 */
/**
 * Holds application settings in static fields, so every caller and every instance share one set of
 * values. Several accessor pairs read and write fields under other names (getShowCandles uses
 * enableLazyLoad), so match a field to its setting by the accessor body, not by its name.
 */
/**
 * All state is static and shared across the whole application. Nothing is synchronized, so reads
 * and writes from different threads are not coordinated.
 */
@SuppressWarnings({"unchecked", "unused"})
public class AppSettings implements JsonSupport, MWJsonUtil, Config
{
  // Key names used when these values are written out or read back; renaming one loses the values
  // saved under the old name.
  // Keys
  // Constants for key lookup
  /** Key for the connection */
  /**
   * Key names for settings entries; the string values, not the constant names, are what get
   * matched.
   */
  public static final String CONNECTION_KEY="connection";
  public static final String MID_KEY="mid";
  public static final String TRIAL_EXPIRES_KEY="trialExpires";
  /** Key indicating that the trial has expired */
  public static final String TRIAL_EXPIRED_KEY="trialExpired";
  public static final String LEASE_EXPIRES_KEY="leaseExpires";

  /**
   * Starts false; any class can change it at runtime.
   */
  public static boolean brandingOverride=false;

  // Product name shown to the user, depending on the branded edition in use
  public static String getProductName() { return FeatureFlags.isTradingAnalysisEdition() ? "Trading Analysis Powered by ChartForge" : FeatureFlags.isPartnerEdition() ? "Birchwood Markets Powered by ChartForge" : "ChartForge"; }

  /**
   * All settings are static fields, so there is one shared set for the whole class loader. Every
   * window or component reading them sees the same values, and a change made anywhere is seen
   * everywhere.
   */
  /**
   * lastDir and dataImportDir are saved as top-level entries. importExportDir is saved only inside
   * the importExport group.
   */
  private static File lastDir, dataImportDir, importExportDir;
  /**
   * This map, barCache, colorMap and recentFiles are created once and only ever emptied in place
   * by resetDefaults(). Any code holding a reference to them sees the emptied contents after a
   * reset rather than a stale copy.
   */
  /**
   * Maps an instrument to its import/export directory. The map is rebuilt on every load that has
   * an importExport section, and the null key is removed afterwards.
   */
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
  /**
   * Filled from the "recentSounds" key. It is replaced by a new list on every load and holds only
   * files that exist on disk at load time.
   */
  private static List recentFiles = new ArrayList();
  // The three history limits start at the same value but are set apart from each other.
  /**
   * These three history limits start at 2000, and resetDefaults() restores the same value. Keep
   * both places in step when changing a default.
   */
  /**
   * All three caps are saved by getNVPs, but only maxAlertHistory is passed there with 2000 as its
   * default.
   */
  private static int maxJournalEntries = 2000, maxTradeHistory = 2000, maxAlertHistory = 2000;
  // Mouse
  /**
   * Saved in the mouse group as wheelAction and altWheelAction, with these initial values as
   * defaults.
   */
  private static Enums.WheelAction wheelAction = Enums.WheelAction.TIME_SHIFT, altWheelAction = Enums.WheelAction.BAR_WIDTH;
  private static boolean mouseEnabled = true;
  private static boolean mouseInvert = false, mouseInvertAlt = false;
  // Layout
  private static TabLocation tabLocation = TabLocation.TOP;
  private static TabLocation secondaryTabLocation = TabLocation.BOTTOM;
  private static int dividerSize = 4;
  private static boolean tabIcons = false;
  private static boolean confirmClosePage = true;
  private static boolean tabBarSize = true;
  private static boolean tabWlCount = true;
  // Order Submit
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
   * Null by default, unlike the other combos. Its getter has no fallback.
   */
  /**
   * Starts null, unlike the other three modifier combos, and is saved as paCtrlShiftModifier with
   * no default.
   */
  private static Enums.OrderCombo customOrderCombo = null;
  private static boolean orderImpact = true;
  private static boolean emailOnFilled = false, emailOnRejected = false;

  private static boolean usePips = true;
  // Order Display
  private static Enums.Align orderAlign = Enums.Align.RIGHT;
  private static Enums.Align filledAlign = Enums.Align.LEFT;
  private static boolean orderButtons = true;
  private static boolean filledOrders = true;
  private static boolean orderLines = true;
  private static boolean filledLines = true;
  // Alert Display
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
  // Trade History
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
   * Tri-state on purpose: null is kept distinct from true and false, and resetDefaults() puts it
   * back to null. Unboxing it straight into a boolean throws NullPointerException while it is
   * null.
   */
  /**
   * Boxed so it can hold null, unlike the primitive flags around it. Null is its initial state,
   * and getBoolean at load feeds it directly.
   */
  /**
   * Boxed Boolean so the setting can have no value at all. It starts null and is written with no
   * default.
   */
  private static Boolean useMinuteBarsForTickCharts = null;
  private static boolean restartTickBarsDaily = true;
  private static Enums.PFMethod pointFigureMethod = Enums.PFMethod.HIGH_LOW;
  // Chart
  private static Enums.AxisStyle axisStyle = Enums.AxisStyle.INSIDE;
  /**
  * Zero until setMinBars is called; setMinBars stores any value without a range check.
  */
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
    List nvps = CollectionUtil.newList(nvp("filterBadTicks", filterBadTicks), nvp("confirmExit", confirmExit), nvp("newsInBrowser", newsInBrowser, false),
        nvp("linkStackedCharts", linkStackedCharts), nvp("clock24", clock24), nvp("autoSave", autoSave, false), nvp("autoSaveInterval", autoSaveInterval, 300),
        nvp("volume", showVolume), nvp("overlayVolume", overlayVolume), nvp("tickHistoryLimit", tickHistoryLimit, 2000), nvp("domHistoryLimit", domHistoryLimit, 10000),
        nvp("soundDir", soundDir), nvp("backupDir", backupDir), nvp("lastDir", lastDir), nvp("dataImportDir", dataImportDir), nvp("statusBar", statusBar),
        nvp("menuBar", menuBar), nvp("toolBar", toolBar), nvp("maxJournalEntries", maxJournalEntries), nvp("maxTradeHistory", maxTradeHistory),
        nvp("maxAlertHistory", maxAlertHistory, 2000), nvp("backFillEnabled", backFillEnabled), nvp("plLastPrice", plLastPrice, false));
    // Feed and polling settings are appended to the same top-level list, not grouped.
    CollectionUtil.addAll(nvps, nvp("googlePollInterval", googlePollInterval, 5), nvp("ibGoogleExtData", ibGoogleExtData),
        nvp("ibTickDataEnabled", ibTickDataEnabled), nvp("FXCMPollInterval", fxcmPollInterval, 500), nvp("oauthBrowserLogin", oauthBrowserLogin),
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
        nvp("tabWLCount", tabWatchListCount))));
    nvps.add(group("backup", nvps(nvp("deleteExisting", backupDeleteExisting, false), nvp("backupWindows", backupWindows), nvp("restoreWindows", restoreWindows),
        nvp("backupPrefs", backupPrefs), nvp("restorePrefs", restorePrefs), nvp("restoreWL", restoreWatchLists), nvp("backupWL", backupWatchLists),
        nvp("backupScans", backupScans), nvp("restoreScans", restoreScans), nvp("restoreStrategyAnalyses", restoreStrategyAnalyses))));
    // This list must accept add and clear. It is filled here, then emptied and refilled for
    // several later groups.
    List mapNVPs = CollectionUtil.newList(new Object[0]);
    // Only links whose type is non-null are written, so a link mapped to null leaves no entry in
    // the saved map.
    for (Enums.ChartLink cl : (Set<Enums.ChartLink>) chartLinks.keySet())
      if (chartLinks.get(cl) != null) mapNVPs.add(nvps(nvp("link", cl), nvp("type", chartLinks.get(cl))));
    // The link group takes the map built above. mapNVPs is cleared and refilled after this point.
    nvps.add(group("link", nvps(nvp("defaultType", defaultLinkType, Enums.LinkType.INSTRUMENT), nvp("useDefault", useDefaultLinkType), nvp("map", mapNVPs),
        nvp("linkMinRestore", linkMinRestore), nvp("statusLinkExpanded", statusLinkExpanded))));
    nvps.add(group("mouse", nvps(nvp("enabled", mouseEnabled), nvp("invert", mouseInvert, false), nvp("invertAlt", mouseInvertAlt, false),
        nvp("wheelAction", wheelAction, Enums.WheelAction.TIME_SHIFT), nvp("altWheelAction", altWheelAction, Enums.WheelAction.BAR_WIDTH))));
    // Order submission settings. The four order combos are saved under their modifier names, from
    // paNoModifier to paCtrlShiftModifier.
    nvps.add(group("orderSubmit",
        nvps(nvp("priceAxisTrading", priceAxisTrading), nvp("createOrder", createOrderClick, Enums.MouseClick.SINGLE_CLICK), nvp("buySellTrading", buySellTrading),
            nvp("confirmClosePosition", confirmClosePosition), nvp("autoSubmitChartOrders", autoSubmitChartOrders), nvp("orderTicket", showOrderTicket, false),
            nvp("orderImpact", orderImpact), nvp("submitOrder", submitOrderClick, Enums.MouseClick.DOUBLE_CLICK), nvp("usePips", usePips),
            nvp("paNoModifier", defaultOrderCombo, Enums.OrderCombo.LIMIT), nvp("paShiftModifier", paShiftModifier, Enums.OrderCombo.MARKET),
            nvp("paCtrlModifier", paCtrlModifier, Enums.OrderCombo.STOP), nvp("paCtrlShiftModifier", paCtrlShiftModifier))));
    nvps.add(group("orderDisplay",
        nvps(nvp("align", orderAlign, Enums.Align.RIGHT), nvp("filledAlign", filledAlign, Enums.Align.LEFT), nvp("buttons", orderButtons),
            nvp("filledOrders", filledOrders), nvp("lines", orderLines), nvp("filledLines", filledLines))));
    nvps.add(group("orderNotification", nvps(nvp("emailOnFilled", emailOnFilled, false), nvp("emailOnRejected", emailOnRejected, false))));
    nvps.add(group("tradeHistory",
        nvps(nvp("displayMode", tradeHistoryDisplay, Enums.TradeHistoryDisplay.ENTRY_EXIT), nvp("size", tradeHistorySize, Enums.Size.SMALL),
            nvp("quantity", tradeHistoryQuantity), nvp("price", tradeHistoryPrice, false), nvp("pl", tradeHistoryPl), nvp("pips", tradeHistoryPips),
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
          nvps(nvp("dir", dataExportDir), nvp("barSize", dataBarSize, 1), nvp("barCount", dataBarCount, 500), nvp("barData", exportBarData),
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
    nvps.add(group("fonts", nvps(nvp("tickerTapeFont", tickerTapeFont, AppFonts.subtitleFont14()))));
    nvps.add(group("templates", nvps(ref("default", defaultTemplate), nvp("useDefault", useDefaultTemplate, false), nvp("useDefaultScanner", useDefaultScannerTemplate, false),
        nvp("overwriteStudies", overwriteStudies), nvp("link", linkTemplates), nvp("confirmOverwriteStudies", confirmOverwriteStudies),
        nvp("title", templateTitle, Enums.TemplateTitle.NAME_ONLY))));
    // Chart settings are collected in their own list so the guide and symbolWatermark groups can
    // be appended before the list is wrapped as chart.
    List chartNVPs = CollectionUtil.newList(nvp("grid", grid, false), nvp("gridDash", gridDash), nvp("majorTimes", majorTimes), nvp("tradeVisible", tradeVisible, false),
        nvp("showOrders", showOrders), nvp("showTrades", showTrades, false), nvp("DOMVisible", domVisible, false), nvp("resolveTrendLines", resolveTrendLines, false),
        nvp("doubleClickProperties", doubleClickProperties), nvp("calendarDays", calendarDays, false), nvp("chartSymbol", chartSymbol, Enums.ChartSymbol.SYMBOL),
        nvp("defaultTool", defaultTool, Enums.Tool.DRAG_TOOL), nvp("revertTool", revertTool), nvp("studyLabels", studyLabels), nvp("studySimpleTitle", studySimpleTitle),
        nvp("studyLayout", studyLayout, Enums.Layout.HORIZONTAL), nvp("shade", chartShade, Enums.ChartShade.NONE), nvp("snapOpenClose", snapOpenClose),
        nvp("groupStudies", groupStudies, false), nvp("infoOnSelect", infoOnSelect), nvp("crossHair", crossHair, false), nvp("doubleCrossHair", doubleCrossHair),
        nvp("globalCrossHair", globalCrossHair, false), nvp("solidCrossHair", solidCrossHair, false), nvp("lockScroll", lockScroll, false), nvp("semiLog", semiLog, false),
        nvp("studyBarUpdates", studyBarUpdates, false), nvp("studyDockLongNames", studyDockLongNames), nvp("studyUseAccountPosition", studyUseAccountPosition, false),
        nvp("studyLegendValues", studyLegendValues, false), nvp("buttons", chartButtons), nvp("plLadder", plLadder, false), nvp("exchange", showExchange, false),
        nvp("symbol", showSymbol), nvp("showBarSize", showBarSize), nvp("analysisName", showAnalysisName), nvp("autoScale", autoScale),
        nvp("autoScalePriceOnly", autoScalePriceOnly, false), nvp("lockStudies", lockStudies, false), nvp("lockBarSize", lockBarSize, false),
        nvp("extendedData", extendedData), nvp("barSizeSelector", barSizeSelector), nvp("birdsEyeView", birdsEyeView, false), nvp("birdsEyeLines", birdsEyeLines),
        nvp("hoverPopupEnabled", hoverPopupEnabled), nvp("hoverPopupDelay", hoverPopupDelay, 2000), nvp("priceBarSpacing", priceBarSpacing, 2), nvp("drawCandleOutline", drawCandleOutline),
        nvp("barLineWidth", barLineWidth, 1f), nvp("barSize", barSize, 15), nvp("studyPrefHeight", studyPrefHeight, 90), nvp("studyMinHeight", studyMinHeight, 50),
        nvp("priceAxisSpacing", priceAxisSpacing, 25), nvp("timeAxisSpacing", timeAxisSpacing, 25), nvp("axisStyle", axisStyle, Enums.AxisStyle.INSIDE), nvp("middleLine", middleLine, false),
        nvp("info", showInfo, false), nvp("wedgeUseAngle", wedgeUseAngle, false), nvp("confirmExit", chartConfirmExit), nvp("autoBidAskInd", autoBidAskInd),
        nvp("fillArea", fillArea, false), nvp("barWidth", barWidth, 6), nvp("displayBars", displayBars, 0.75), nvp("topSpace", topSpace, 5), nvp("bottomSpace", bottomSpace, 5),
        nvp("fillAlpha", fillAlpha), nvp("barType", barType, Enums.BarType.CANDLESTICK), nvp("barScheme", barScheme, Enums.BarScheme.NORMAL),
        nvp("barData", chartBarData, BarData.MIDPOINT), nvp("shiftClick", shiftClickShortcut, Enums.ClickShortcut.TEXT),
        nvp("ctrlClick", ctrlClickShortcut, Enums.ClickShortcut.PRICE_GUIDE), nvp("ctrlAltClick", ctrlAltClickShortcut, Enums.ClickShortcut.TIME_GUIDE),
        nvp("timeZone", chartTimeZone == null ? null : chartTimeZone.getID()), nvp("maxLinearBars", maxLinearBars, 25000), nvp("maxNonLinearBars", maxNonLinearBars, 15000), nvp("minBars", minBars, 0));
    // guide is added to chartNVPs, so it ends up nested inside chart rather than at the top level.
    chartNVPs.add(group("guide", nvps(nvp("width", guideWidth, 1f), nvp("dash", guideDash), nvp("useLineColor", guideUseLineColor), nvp("lineColor", guideLineColor),
        nvp("labelColor", guideLabelColor), nvp("textColor", guideTextColor))));
    // symbolWatermark is also nested inside chart. Its enabled flag starts false, as declared
    // above.
    chartNVPs.add(group("symbolWatermark",
        nvps(nvp("enabled", symbolWatermarkEnabled, false), nvp("desc", symbolWatermarkDesc, false), nvp("symbol", symbolWatermarkSymbol),
            nvp("location", symbolWatermarkLocation, Enums.Location.CENTER), nvp("useDefaultColor", symbolWatermarkDefaultColor), nvp("opacity", symbolWatermarkOpacity, 35),
            nvp("symbolFont", symbolWatermarkFont, AppFonts.hugeBoldFont40()), nvp("descFont", symbolWatermarkDescFont, AppFonts.largeBoldFont22()), nvp("color", symbolWatermarkColor))));
    // Added only after guide and symbolWatermark have been appended to chartNVPs.
    nvps.add(group("chart", nvpList(chartNVPs)));
    // The watermark group sits at the top level, separate from chart's symbolWatermark.
    nvps.add(group("watermark",
        nvps(nvp("enabled", watermarkEnabled, false), nvp("file", watermarkFile), nvp("alpha", watermarkAlpha, .75f), nvp("location", watermarkLocation, Enums.Location.BOTTOM_LEFT),
            nvp("insets", watermarkInsets), nvp("display", watermarkDisplay, Enums.WatermarkDisplay.ALL))));

    // Ratio settings combine three flags, the default preset per ratio component and the
    // user-defined presets, all under ratios.
    List ewNVPs = CollectionUtil.newList(
        nvp("toolShowSrcLine", ratioToolShowSrcLine), nvp("toolShowRange", ratioToolShowRange), nvp("verticalResize", ratioVerticalResize, false));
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
        nvps(nvp("lines", ewLines, false), nvp("rangeRight", ewRangeRight, false), nvp("ratioLines", ewRatioLines),
            nvp("ratioLabels", ewRatioLabels), nvp("waveLabelLocation", waveLabelLocation, Enums.WaveLabelLocation.TOP_BOTTOM), nvp("ratioRange", ewRatioRange),
            nvp("ratioColors", ewRatioColors), nvp("futurePoints", ewFuturePoints, false), nvp("infoPips", ewInfoPips), nvp("infoBars", ewInfoBars),
            nvp("infoRatio", ewInfoRatio, false), nvp("timeLabels", ewTimeLabels, false), nvp("ratioSource", ewRatioSource, false),
            nvp("minPixelsPerWave", ewMinPixelsPerWave, 6), nvp("stackLabels", ewStackLabels), nvp("maxStackLevel", ewMaxStackLevel, 4),
            nvp("analyzeMinBars", ewAnalyzeMinBars, 500), nvp("analyzeMaxBars", ewAnalyzeMaxBars, 500), nvp("analyzeAllData", ewAnalyzeAllData, false),
            nvp("analyzeUseDate", ewAnalyzeUseDate, false), nvp("analyzeDecomposeLevels", ewAnalyzeDecomposeLevels, 1),
            nvp("analyzeDecomposeAll", ewAnalyzeDecomposeAll, false), nvp("analyzeConfirmDeleteWaves", ewAnalyzeConfirmDeleteWaves), nvp("altColors", ewAltColors, false),
            nvp("lineWidth", ewLineWidth, 1f), nvp("lineDash", ewLineDash), nvp("ratioLineColor", ewRatioLineColor), nvp("degrees", getMap().values()))));

    nvps.add(group("gartley", nvps(nvp("lines", gartleyLines), nvp("ranges", gartleyRanges), nvp("rangeLabel", gartleyRangeLabel),
        nvp("regions", gartleyRegions, false), nvp("autoXABCD", gartleyAutoXABCD), nvp("minPixelsPerLine", gartleyMinPixelsPerLine, 5),
        nvp("ratio1Fill", gartleyRatio1Fill), nvp("ratio2Fill", gartleyRatio2Fill), nvp("ratio3Fill", gartleyRatio3Fill), nvp("regionFill", gartleyRegionFill),
        group("label", nvps(nvp("width", gartleyLabelWidth, 1f), nvp("dash", gartleyLabelDash), nvp("font", gartleyLabelFont), nvp("fontColor", gartleyLabelFontColor), nvp("lineColor", gartleyLabelLineColor))),
        group("ratio",
            nvps(nvp("width", gartleyRatioWidth, 1f), nvp("dash", gartleyRatioDash), nvp("font", gartleyRatioFont), nvp("fontColor", gartleyRatioFontColor), nvp("lineColor", gartleyRatioLineColor))))));

    nvps.add(group("buySellBox",
        nvps(nvp("greenBoxes", buySellGreenBoxes, false), nvp("price", buySellPrice), nvp("spread", buySellSpread), nvp("roll", buySellRoll),
            nvp("size", buySellBoxSize, Enums.Size.TINY))));

    // One entry per toolbar, each tagged with a fixed name. These six are the only toolbars this
    // method saves.
    List toolbarNVPs = CollectionUtil.newList();
    toolbarNVPs.add(nvps(group("name", "TOP"), nvp("enabled", isTopEnabled()), nvp("actions", toolbarIds(getTopActions()), getFavoriteStrategies())));
    toolbarNVPs.add(nvps(group("name", "TOP2"), nvp("enabled", isTop2Enabled()), nvp("actions", toolbarIds(getTop2Actions()), getExcludedList())));
    toolbarNVPs.add(nvps(group("name", "BOTTOM"), nvp("enabled", isBottomEnabled()), nvp("actions", toolbarIds(getBottomActions()), getFavoriteStrategies())));
    toolbarNVPs.add(nvps(group("name", "LEFT"), nvp("enabled", isLeftEnabled()), nvp("actions", toolbarIds(getLeftActions()), getExcludedList())));
    toolbarNVPs.add(nvps(group("name", "RIGHT"), nvp("enabled", isRightEnabled()), nvp("actions", getFavoriteStudies(), getExcludedList())));
    toolbarNVPs.add(nvps(group("name", "BS_SELECTOR"), nvp("enabled", isBsSelectorEnabled()), nvp("actions", toolbarIds(getBsSelectorActions()), getStrategyTemplates())));

    nvps.add(nvp("toolbars", toolbarNVPs));
    // Sounds and recent colors come from Listeners and RecentColors rather than from fields of
    // this class.
    nvps.add(nvp("sounds", Listeners.sounds()));
    nvps.add(nvp("recentColors", RecentColors.getColors()));
    nvps.add(nvp("recentStudies", recentStudies));
    nvps.add(nvp("recentStrategies", recentStrategies));
    nvps.add(nvp("recentSounds", recentFiles));
    nvps.add(nvp("recentEmails", recentEmails));
    nvps.add(group("quickSearch", nvps(nvp("all", quickSearchAll), nvp("instruments", quickSearchInstruments))));
    nvps.add(group("tickerTape",
        nvps(nvp("speed", tickerTapeSpeed, Enums.Speed.MEDIUM), nvp("enabled", tickerTapeEnabled, false), nvp("changePer", tickerTapeChangePer),
            nvp("change", tickerTapeChange, false), nvp("instruments", instruments))));

    nvps.add(group("smtp",
        nvps(nvp("enabled", smtpEnabled, false), group("server", smtpServer), nvp("protocol", smtpProtocol), nvp("port", smtpPort, 25), group("username", smtpUsername),
            group("password", SettingsCipher.encrypt(smtpPassword)), group("from", smtpFrom), group("to", smtpTo))));

    // The alert group gathers the alert fields declared above. historyDays defaults to 10,
    // matching alertHistoryDays.
    nvps.add(group("alert", nvps(nvp("align", alertAlign, Enums.Align.RIGHT), nvp("historyDays", alertHistoryDays, 10), nvp("history", alertHistory),
        nvp("buttons", alertButtons), nvp("labels", alertLabels), nvp("lines", alertLines), nvp("showAlert", alertShowAlert),
        nvp("disableAlertWindow", alertDisableWindow, false), nvp("playSound", alertPlaySound), nvp("usePresetSound", alertUsePresetSound), nvp("soundFile", alertSoundFile),
        nvp("sendEmail", alertSendEmail, false), nvp("attachImage", alertAttachImage))));

    nvps.add(nvp("replay", replaySettings));
    nvps.add(nvp("strategyPanel", strategyPanelSettings));
    nvps.add(group("dom",
        nvps(nvp("rows", domRows, 25), nvp("tif", defaultTif), nvp("orderExpiry", defaultExpiry), nvp("orderTicket", domShowOrderTicket, false),
            nvp("doubleClickOrder", domDoubleClickOrder, false), nvp("usePips", domUsePips, false), nvp("grid", domShowGrid, false), nvp("totals", domShowTotals),
            nvp("entryExit", domShowEntryExit, false), nvp("pl", domShowPL), nvp("qs", domShowQS), nvp("bidAsk", domShowBidAsk), nvp("histogram", domShowHistogram))));
    nvps.add(group("timeSales",
        nvps(nvp("rows", timeSalesRows, 100), nvp("locked", timeSalesLocked, false), nvp("grid", timeSalesGrid, false), nvp("colors", timeSalesColorMode),
            nvp("aggregate", timeSalesAggregate, false))));
    nvps.add(group("optionChain",
        nvps(nvp("maxRows", optionChainMaxRows, 20), nvp("allOptions", optionChainAllOptions, false), nvp("orderTicket", optionChainOrderTicket, false),
            nvp("grid", optionChainGrid, false), nvp("orderPanel", optionChainOrderPanel), nvp("quotePanel", optionChainQuotePanel), nvp("desc", optionChainDesc),
            nvp("viewType", optionChainView, Enums.OptionChainView.CALLS_AND_PUTS), nvp("font", optionChainFont), nvp("callColumns", optionCallColumns),
            nvp("putColumns", optionPutColumns))));
    // Bar sizes are saved only when they differ from defaultBarSizes, so an unchanged list adds no
    // linearBarSizes entry.
    if (!CollectionUtil.same(defaultBarSizes, barSizes)) nvps.add(nvp("linearBarSizes", barSizes));
    nvps.add(nvp("barSizeSelector", barSelectors));
    nvps.add(group("sdk",
        nvps(nvp("logMaxEntries", logMaxEntries, 4000), nvp("logLevel", logLevel, 15), nvp("autoLoadStudies", autoLoadStudies),
            nvp("directories", drawingTools))));

    nvps.add(group("warnings", nvps(nvp("alertOrder", alertOrder), nvp("alertClearHistory", alertClearHistory), nvp("alertDeactivate", alertDeactivate),
        nvp("clientOCO", clientOCO), nvp("clientAttach", clientAttach), nvp("clientMIT", clientMIT), nvp("cqgTrial", cqgTrial))));
    nvps.add(nvp("entryExitStrategies", entryExitStrategies));
    nvps.add(nvp("defaultWLColumns", defaultColumns));
    nvps.add(group("compactMode",
        nvps(nvp("tabs", compactShowTabs, false), nvp("pages", compactShowPages, false), nvp("toolbar", compactShowToolbar, false),
            nvp("menubar", compactShowMenubar, false), nvp("statusBar", compactShowStatusbar, false))));
    nvps.add(listEntry("customTools", customTools));
    nvps.add(listEntry("toolGroups", toolGroups));
    return nvps;
  }
  private static Map dataExportDirs = new HashMap<>();
  private static Map saveImageDirs = new HashMap<>();
  private static boolean tabWatchListCount = true;
  private static Enums.MouseClick createOrderClick = Enums.MouseClick.SINGLE_CLICK;
  private static Enums.MouseClick submitOrderClick = Enums.MouseClick.DOUBLE_CLICK;
  private static boolean showOrderTicket = false;
  /**
   * Null means no order combo is bound to ctrl+shift. The loader restores null when
   * "paCtrlShiftModifier" is absent.
   */
  private static Enums.OrderCombo paCtrlShiftModifier = null;
  private static boolean alertLines = true;
  private static boolean tradeHistoryQuantity = true;
  /**
   * Epoch millis of the last completed auto-save. Zero means no save yet, so the first check
   * always passes.
   */
  private static long lastUpdateTime = 0L;
  private static boolean oauthBrowserLogin = true;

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

      // Read with getBoolean rather than is, so the boxed field stays null when the key is absent.
      useMinuteBarsForTickCharts = tick.has("useMinuteBarsForTickCharts") ? tick.getBoolean("useMinuteBarsForTickCharts") : null;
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
      dividerSize = layout.getInt("dividerSize", 4);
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
      chartLabels.add(new ChartLabelDefinition(obj));
    }

    // Fonts
    JSONObject fonts = main.obj("fonts");
    if (fonts != null) {
      // Each font is applied only when its key is present, so missing keys keep the current font.
      if (fonts.has("watchList")) FontSettings.setWatchListFont(fonts.getFont("watchList"));
      if (fonts.has("tableNews")) FontSettings.setTableNewsFont(fonts.getFont("tableNews"));
      if (fonts.has("group")) FontSettings.setGroupFont(fonts.getFont("group"));
      if (fonts.has("verticalAxisFont")) FontSettings.setVerticalAxisFont(fonts.getFont("verticalAxisFont"));
      if (fonts.has("indicatorFont")) FontSettings.setIndicatorFont(fonts.getFont("indicatorFont"));
      if (fonts.has("ratioLabelFont")) FontSettings.setRatioLabelFont(fonts.getFont("ratioLabelFont"));
      if (fonts.has("commentFont")) FontSettings.setCommentFont(fonts.getFont("commentFont"));
      if (fonts.has("infoLabelFont")) FontSettings.setInfoLabelFont(fonts.getFont("infoLabelFont"));
      if (fonts.has("timeAxisFont")) FontSettings.setTimeAxisFont(fonts.getFont("timeAxisFont"));
      if (fonts.has("birdsEyeFont")) FontSettings.setBirdsEyeFont(fonts.getFont("birdsEyeFont"));
      if (fonts.has("chartTitleFont")) FontSettings.setChartTitleFont(fonts.getFont("chartTitleFont"));
      if (fonts.has("chartLabelFont")) FontSettings.setChartLabelFont(fonts.getFont("chartLabelFont"));
      if (fonts.has("studyLabelFont")) FontSettings.setStudyLabelFont(fonts.getFont("studyLabelFont"));
      if (fonts.has("legendFont")) FontSettings.setLegendFont(fonts.getFont("legendFont"));
      if (fonts.has("histLabelFont")) FontSettings.setHistLabelFont(fonts.getFont("histLabelFont"));
      if (fonts.has("histInfoFont")) FontSettings.setHistInfoFont(fonts.getFont("histInfoFont"));
      if (fonts.has("histArrowFont")) FontSettings.setHistArrowFont(fonts.getFont("histArrowFont"));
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
      barSize = chart.getInt("barSize", 15);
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
    RecentColors.setColors(main.getFXColors("recentColors"));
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
      smtpPassword = SettingsCipher.decode(smtp.str("password"));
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
        FontSettings.setDomFont(dom.getFont("font"));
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
        FontSettings.setTsFont(ts.getFont("font"));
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
      optionCallColumns = resolveSymbols(oc.getStringList("callColumns"), OptionColumns.ALL_CALL_COLS);
      optionPutColumns = resolveSymbols(oc.getStringList("putColumns"), OptionColumns.ALL_PUT_COLS);
    }

    // Rebuilt on every load in stored order, with each entry passed through parseBarSize.
    linearBarSizes = new ArrayList<>();
    for (String size : (List<String>) main.getStringList("linearBarSizes")) {
      linearBarSizes.add(parseBarSize(size));
    }
    // The bar-size selector's sizes, as they were saved
    if (main.has("barSizeSelector")) {
      barSelectors = new ArrayList<>();
      for (String size : (List<String>) main.getStringList("barSizeSelector")) {
        barSelectors.add(parseBarSize(size));
      }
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
      Column c = Column.forName(col);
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
  private static boolean showEntryLabels = false;
  private static boolean showTabBar = true;
  private static boolean enableMiniChart = true;
  private static boolean enableAnimation = true;
  private static boolean showTimeBadge = true;
  private static Enums.BarType barType = Enums.BarType.CANDLESTICK;
  private static boolean showAutoScale = true;
  private static List<IndicatorInfo> indicatorCache = new ArrayList<IndicatorInfo>();
  private static boolean enableSmoothing = true;
  private static boolean enableZoom = false;
  private static boolean enablePan = false;
  private static boolean enableRotate = false;
  private static boolean enableMouseWheel = true;
  private static List<ChartLabelDefinition> defaultItems;
  private static boolean showFooter = true;
  private static boolean showDetails = true;
  private static String defaultTemplate;
  private static boolean showHidden = false;
  private static boolean elliottLineWidthFlag = true;
  private static boolean elliottAnalyzeDecomposeAll = false;
  private static boolean snapToBars = false;
  private static boolean snapToPrice = false;
  private static List<Enums.Action> excludedList;
  private static Enums.OrderExpiry defaultExpiry = null;
  private static List<BarSize> barSelectors = new ArrayList<BarSize>();

  /**
   * Writes to config.json in the workspace config directory; writeConfig writes the same JSON to a
   * caller-chosen file instead.
   */
  public static void saveConfig()
  {
    CollectionUtil.saveFile(new File(Workspace.findDir("config"), "config.json"), new AppSettings().toConfigJson());
  }

  public static void writeConfig(File file)
  {
    CollectionUtil.writeFile(file, new AppSettings().toConfigJson());
  }

  public static void loadConfig()
  {
    File file = Workspace.findFile("config");
    // Order matters: built-in defaults, then edition overrides, then loadDefaults, and the stored
    // configuration last so saved values win over all three.
    resetDefaults();
    applyEditionDefaults();
    loadDefaults();

    // With no config file on disk, the text stored under "config" in the workspace is used
    // instead.
    String s = "";
    if (file == null || !file.exists())
      s = Workspace.get("config");
    else
      s = CollectionUtil.readFile(file);

    // Nothing stored means the defaults stand; the order flow bar size is added only on this path,
    // and font sizes are not reapplied.
    if (CollectionUtil.isEmpty(s))
    {
      addOfaBarSize();
      return;
    }
    // JSON is tried first; anything else is treated as the XML format.
    if (JsonText.isJson(s))
    {
      AppSettings settings = new AppSettings();
      settings.loadJsonSettings(s);
    }
    else
    {
      Document document;
      try
      {
        document = XmlUtil.parse(s);
      }
      catch (Exception ex)
      {
        // On a parse failure the raw text is logged and loading stops, leaving the defaults in
        // place and skipping the font size step.
        CollectionUtil.log.severe(s);
        ex.printStackTrace();
        return;
      }
      readConfigXml(document.getDocumentElement(), false);
    }
    UserSettings.applyFontSizes();
  }

  private static void addOfaBarSize()
  {
    // No-op unless order flow is enabled.
    if (!FeatureFlags.isOrderFlowEnabled()) return;
    BarSize positivebarsize = BarSize.getBarSize(BarSizeType.OFA, 8, 3, com.melsanex.platform.common.AppSettings.isUseNativeDialogs());
    // Inserted at the front only when absent, so repeated loads never duplicate it.
    if (!barSelectors.contains(positivebarsize))
      barSelectors.add(0, positivebarsize);
  }

  // Edition specific defaults, applied before the stored configuration is read
  public static void applyEditionDefaults()
  {
    // The branches are exclusive; the OHLC edition takes precedence over preset templates.
    if (FeatureFlags.usesOhlcDefaults())
    {
      barType = Enums.BarType.OHLC;
      // Replaces, rather than extends, the indicator list, so only these ten entries and their
      // enabled flags remain.
      indicatorCache.clear();
      indicatorCache.add(new IndicatorInfo("BID_INDICATOR", false));
      indicatorCache.add(new IndicatorInfo("ASK_INDICATOR", false));
      indicatorCache.add(new IndicatorInfo("LAST_INDICATOR", true));
      indicatorCache.add(new IndicatorInfo("MIDPOINT_INDICATOR", false));
      indicatorCache.add(new IndicatorInfo("HIGH_INDICATOR", true));
      indicatorCache.add(new IndicatorInfo("LOW_INDICATOR", true));
      indicatorCache.add(new IndicatorInfo("OPEN_INDICATOR", true));
      indicatorCache.add(new IndicatorInfo("CLOSE_INDICATOR", false));
      indicatorCache.add(new IndicatorInfo("PREV_HIGH_INDICATOR", false));
      indicatorCache.add(new IndicatorInfo("PREV_LOW_INDICATOR", false));
      setChartSymbolStyle(Enums.ChartSymbol.TITLE);
      setShowTimeBadge(false);
      setGridDash(true);
      setShowAutoScale(false);
      setMajorTimes(false);
      setDefaultDays(7);
      setShowDetails(true);
      setShowHidden(false);
      setElliottLineWidthFlag(false);
      setEnableMouseWheel(true);
      setShowFooter(true);
      defaultItems.add(new ChartLabelDefinition(Enums.ChartLabel.BAR_COUNT_DOWN));
    }
    else if (FeatureFlags.usesPresetTemplates())
    {
      // Any exception stops the remaining steps of this block, leaving the settings applied before
      // it in place; it is only printed, and startup continues.
      try
      {
        setShowEntryLabels(true);
        setDefaultMinutes(1440);
        setClickShortcutPrice(Enums.ClickShortcut.HORIZONTAL_LINE);
        getIndicatorInfo("BID_INDICATOR").setEnabled(false);
        getIndicatorInfo("ASK_INDICATOR").setEnabled(false);
        getIndicatorInfo("HIGH_INDICATOR").setEnabled(false);
        getIndicatorInfo("LOW_INDICATOR").setEnabled(false);
        // "Default" is registered before setTemplateName selects it by that name.
        ChartTemplate template1 = new ChartTemplate("Default");
        template1.setData(resolveTemplatePath("tsu/tpl1.xml"));
        ChartTemplate.register(template1);
        ChartTemplate template = new ChartTemplate("Short Term Moving Averages");
        template.setData(resolveTemplatePath("tsu/tpl2.xml"));
        ChartTemplate.register(template);
        ChartTemplate template2 = new ChartTemplate("Long Term Moving Averages");
        template2.setData(resolveTemplatePath("tsu/tpl3.xml"));
        ChartTemplate.register(template2);
        ChartTemplate template3 = new ChartTemplate("Oscillators");
        template3.setData(resolveTemplatePath("tsu/tpl4.xml"));
        ChartTemplate.register(template3);
        ChartTemplate template4 = new ChartTemplate("Bollingers");
        template4.setData(resolveTemplatePath("tsu/tpl5.xml"));
        ChartTemplate.register(template4);
        ChartTemplate template5 = new ChartTemplate("ADX Parabolic");
        template5.setData(resolveTemplatePath("tsu/tpl6.xml"));
        ChartTemplate.register(template5);
        setTemplateName("Default");
        setEnableRotate(true);
        setTemplateTitle(Enums.TemplateTitle.NAME_AND_LABELS);
        setEnableSmoothing(true);
        setEnablePan(false);
        setEnableZoom(true);
        setSnapToPrice(false);
        setSnapToBars(false);
        setChartShade(Enums.ChartShade.VERTICAL);
        setShowTabBar(true);
        setEnableMiniChart(true);
        setEnableAnimation(false);
        setTextLocation(Enums.Location.BOTTOM_MIDDLE);
        // Takes quick search off the excluded action list.
        excludedList.remove(Enums.Action.TB_QUICK_SEARCH);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  private static boolean showCrosshair = true;
  private static String defaultCurrency = "USD";

  private static boolean showHeaderBar = true;
  /**
   * Handle returned by CommonContext.getCached. It is kept so that scheduleAutoSave can remove the
   * old task before adding a new one.
   */
  /**
   * Held as a plain Object and set back to null by resetDefaults(). Code that reads it must treat
   * null as "no task".
   */
  private static Object autoSaveTask = null;
  /**
   * Reentrancy guard for the auto-save task. The finally block in the task always resets it.
   */
  private static boolean autoSaveRunning = false;

  private static int defaultPeriod = 15;
  private static int defaultSmoothing = 15;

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
    barWidth = 6; barWidthRatio = 1.0F; barScheme = Enums.BarScheme.NORMAL;
    // The pixels kept above and below the prices a chart fits, as the saved configuration defaults them
    topSpace = 5; bottomSpace = 5;
    // A config.json without their group (a new workspace's) leaves these at the defaults their reads give
    studyPrefHeight = 90; studyMinHeight = 50; priceBarSpacing = 2; barLineWidth = 1f;
    hoverPopupDelay = 2000; priceAxisSpacing = 25; timeAxisSpacing = 25; displayBars = .75; fillAlpha = 40;
    guideWidth = 1f; symbolWatermarkOpacity = 35; watermarkAlpha = .75f; ewMinPixelsPerWave = 6; ewMaxStackLevel = 4;
    ewAnalyzeMinBars = 500; ewAnalyzeMaxBars = 500; ewAnalyzeDecomposeLevels = 1; ewLineWidth = 1f;
    gartleyMinPixelsPerLine = 5; gartleyLabelWidth = 1f; gartleyRatioWidth = 1f; optionChainMaxRows = 20;
    logMaxEntries = 4000; logLevel = 15;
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
    if (FeatureFlags.isAlertsEnabled())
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
    if (FeatureFlags.isAlertsEnabled())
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
    // The toolbars and option chain columns start from the defaults that loading gives them when a
    // stored configuration names none.
    topToolbarActions = excludedList; bottomToolbarActions = excludedList; barSizeSelectorActions = ignoredList;
    top2ToolbarActions = includedList; leftToolbarActions = includedList; rightToolbarActions = includedList;
    optionCallColumns = resolveSymbols(null, OptionColumns.ALL_CALL_COLS); optionPutColumns = resolveSymbols(null, OptionColumns.ALL_PUT_COLS);

    // Cleared in place after the shared lists above are assigned, so these two collections also
    // come out of the reset empty.
    defaultStudies.clear(); bookmarks.clear();

    RatioPreset.initDefaults();
  }
  public static final String LEASE_EXPIRES = "leaseExpires";
  /**
   * Keyed by wave degree. Insertion order is kept, so iteration yields the degrees in the order
   * loadDefaults puts them, largest first. Putting a new value for a key that is already present
   * keeps that key's first position.
   */
  private static Map layoutMap = new LinkedHashMap();

  /**
   * Holds ratio sets keyed by both WaveRatio and TimeRatio constants in one map. A constant from
   * one enum never equals a constant from the other, so same-named keys such as C_VS_A_FLAT
   * coexist as separate entries.
   */
  private static Map colorOverrides = new LinkedHashMap();

  // Fills the default wave degree descriptors and, for the full profile, the default ratio sets.
  public static void loadDefaults()
  {
    // The full profile is tested first, so when both permission checks pass only the full defaults
    // load. When neither passes, nothing is added. The maps are never cleared here, so a repeat
    // call replaces entries that have the same key and leaves every other entry in place.
    if (FeatureFlags.usesFullWaveDefaults())
    {
      // Every degree in this profile uses this one family and plain style. Only the size changes
      // from degree to degree.
      String fontFamily = "Arial";

      // Three label colours rotate down the degrees in the fixed order color3, color4, color5. Any
      // two adjacent degrees therefore differ in colour, and every third degree shares one.
      Color color3 = new Color(255, 153, 0);
      Color color4 = new Color(2, 206, 196);
      Color color5 = new Color(0, 255, 0);

      // Sizes shrink with the degree: 32, 30 and 28 for the three millennium degrees, then three
      // degrees at 24, four at 18, two at 15, three at 12 and three at 10. Each put uses
      // dd.getDegree() as the key, so the key always matches the descriptor's own degree.
      DegreeDescriptor dd = new DegreeDescriptor(Enums.WaveDegree.SUPER_MILLENNIUM, new Font(fontFamily, Font.PLAIN, 32), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MILLENNIUM, new Font(fontFamily, Font.PLAIN, 30), color4);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUB_MILLENNIUM, new Font(fontFamily, Font.PLAIN, 28), color5);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.GRAND_SUPERCYCLE, new Font(fontFamily, Font.PLAIN, 24), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUPERCYCLE, new Font(fontFamily, Font.PLAIN, 24), color4);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.CYCLE, new Font(fontFamily, Font.PLAIN, 24), color5);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.PRIMARY, new Font(fontFamily, Font.PLAIN, 18), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.INTERMEDIATE, new Font(fontFamily, Font.PLAIN, 18), color4);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINOR, new Font(fontFamily, Font.PLAIN, 18), color5);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINUTE, new Font(fontFamily, Font.PLAIN, 18), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINUETTE, new Font(fontFamily, Font.PLAIN, 15), color4);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUBMINUETTE, new Font(fontFamily, Font.PLAIN, 15), color5);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MICRO, new Font(fontFamily, Font.PLAIN, 12), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUBMICRO, new Font(fontFamily, Font.PLAIN, 12), color4);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINISCULE, new Font(fontFamily, Font.PLAIN, 12), color5);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.NANO, new Font(fontFamily, Font.PLAIN, 10), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUBNANO, new Font(fontFamily, Font.PLAIN, 10), color4);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.PICO, new Font(fontFamily, Font.PLAIN, 10), color5);
      layoutMap.put(dd.getDegree(), dd);

      // These three colours mark chosen ratios in each set, and each marked entry gets black as
      // its second colour. Ratios built with the one-argument constructor carry no colours of
      // their own.
      Color distColor = new Color(0, 176, 240);
      Color targetColor = new Color(0, 204, 0);
      Color keyColor = new Color(255, 192, 0);
      List<EWRatioInfo> ratios;

      // Each group starts a new list, so entries added for one group never land in a list already
      // handed to an earlier set. Within every group the values are listed in ascending order.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      ratios.add(new EWRatioInfo(4.236));
      ratios.add(new EWRatioInfo(6.860));
      // Both keys here are built from the same list object.
      colorOverrides.put(Enums.WaveRatio.C_VS_A_ZIG_ZAG, new EWRatioSet(Enums.WaveRatio.C_VS_A_ZIG_ZAG, ratios));
      colorOverrides.put(Enums.WaveRatio.Y_VS_W, new EWRatioSet(Enums.WaveRatio.Y_VS_W, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.C_VS_A_ZIG_ZAG, new EWRatioSet(Enums.TimeRatio.C_VS_A_ZIG_ZAG, ratios));
      colorOverrides.put(Enums.TimeRatio.Y_VS_W, new EWRatioSet(Enums.TimeRatio.Y_VS_W, ratios));

      // No entry in this group is marked, so every value uses the one-argument constructor.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      ratios.add(new EWRatioInfo(4.236));
      ratios.add(new EWRatioInfo(6.860));
      colorOverrides.put(Enums.TimeRatio.C_VS_A_B, new EWRatioSet(Enums.TimeRatio.C_VS_A_B, ratios));
      colorOverrides.put(Enums.TimeRatio.X2_VS_W, new EWRatioSet(Enums.TimeRatio.X2_VS_W, ratios));
      colorOverrides.put(Enums.TimeRatio.Z_VS_W, new EWRatioSet(Enums.TimeRatio.Z_VS_W, ratios));
      colorOverrides.put(Enums.TimeRatio.C_VS_A_B, new EWRatioSet(Enums.TimeRatio.C_VS_A_B, ratios));

      // Unlike the groups before it, this group stops at 1, and its smallest value is 0.236.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.236));
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.786, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      colorOverrides.put(Enums.WaveRatio.B_VS_A_ZIG_ZAG, new EWRatioSet(Enums.WaveRatio.B_VS_A_ZIG_ZAG, ratios));
      colorOverrides.put(Enums.WaveRatio.X_VS_W, new EWRatioSet(Enums.WaveRatio.X_VS_W, ratios));
      colorOverrides.put(Enums.WaveRatio.X2_VS_W, new EWRatioSet(Enums.WaveRatio.X2_VS_W, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.B_VS_A_ZIG_ZAG, new EWRatioSet(Enums.TimeRatio.B_VS_A_ZIG_ZAG, ratios));
      colorOverrides.put(Enums.TimeRatio.X_VS_W, new EWRatioSet(Enums.TimeRatio.X_VS_W, ratios));
      colorOverrides.put(Enums.TimeRatio.X2_VS_W, new EWRatioSet(Enums.TimeRatio.X2_VS_W, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.786));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.272, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.C_VS_B_ZIG_ZAG, new EWRatioSet(Enums.WaveRatio.C_VS_B_ZIG_ZAG, ratios));
      colorOverrides.put(Enums.WaveRatio.Y_VS_X, new EWRatioSet(Enums.WaveRatio.Y_VS_X, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.C_VS_B_ZIG_ZAG, new EWRatioSet(Enums.TimeRatio.C_VS_B_ZIG_ZAG, ratios));
      colorOverrides.put(Enums.TimeRatio.Y_VS_X, new EWRatioSet(Enums.TimeRatio.Y_VS_X, ratios));

      // Here targetColor marks two neighbouring ratios, 1 and 1.382, so one set can carry the same
      // highlight colour more than once.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      ratios.add(new EWRatioInfo(4.236));
      ratios.add(new EWRatioInfo(6.860));
      colorOverrides.put(Enums.WaveRatio.C_VS_A_FLAT, new EWRatioSet(Enums.WaveRatio.C_VS_A_FLAT, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.C_VS_A_FLAT, new EWRatioSet(Enums.TimeRatio.C_VS_A_FLAT, ratios));

      // targetColor marks both 1 and 1.272 in this set, in addition to single distColor and
      // keyColor entries.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(.786, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      // Color.black and Color.BLACK are the same java.awt.Color value, so this entry is coloured
      // like its neighbours.
      ratios.add(new EWRatioInfo(1.272, targetColor, Color.black));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.B_VS_A_FLAT, new EWRatioSet(Enums.WaveRatio.B_VS_A_FLAT, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(.786, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.272, targetColor, Color.black));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.B_VS_A_FLAT, new EWRatioSet(Enums.TimeRatio.B_VS_A_FLAT, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(.786, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.272, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.C_VS_B_FLAT, new EWRatioSet(Enums.WaveRatio.C_VS_B_FLAT, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(.786, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.272, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.C_VS_B_FLAT, new EWRatioSet(Enums.TimeRatio.C_VS_B_FLAT, ratios));

      // The three highlights sit on consecutive values, 0.5, 0.618 and 1, and all values above 1
      // stay unmarked.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.5, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.C_VS_A_TRIANGLE, new EWRatioSet(Enums.WaveRatio.C_VS_A_TRIANGLE, ratios));
      colorOverrides.put(Enums.WaveRatio.D_VS_B, new EWRatioSet(Enums.WaveRatio.D_VS_B, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.E_VS_C, new EWRatioSet(Enums.WaveRatio.E_VS_C, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.C_VS_A_TRIANGLE, new EWRatioSet(Enums.TimeRatio.C_VS_A_TRIANGLE, ratios));
      colorOverrides.put(Enums.TimeRatio.D_VS_B, new EWRatioSet(Enums.TimeRatio.D_VS_B, ratios));
      colorOverrides.put(Enums.TimeRatio.E_VS_C, new EWRatioSet(Enums.TimeRatio.E_VS_C, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.236));
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.786, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      colorOverrides.put(Enums.WaveRatio.TWO_VS_1, new EWRatioSet(Enums.WaveRatio.TWO_VS_1, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      colorOverrides.put(Enums.TimeRatio.TWO_VS_1, new EWRatioSet(Enums.TimeRatio.TWO_VS_1, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(1, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(4.236));
      colorOverrides.put(Enums.WaveRatio.THREE_VS_1, new EWRatioSet(Enums.WaveRatio.THREE_VS_1, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(4.236));
      colorOverrides.put(Enums.TimeRatio.THREE_VS_1, new EWRatioSet(Enums.TimeRatio.THREE_VS_1, ratios));

      // The highlights here are spread over the upper values 1.618, 2 and 4.236 rather than the
      // low end.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(.786));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.272));
      ratios.add(new EWRatioInfo(1.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      ratios.add(new EWRatioInfo(4.236, keyColor, Color.BLACK));
      colorOverrides.put(Enums.WaveRatio.THREE_VS_2, new EWRatioSet(Enums.WaveRatio.THREE_VS_2, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618));
      ratios.add(new EWRatioInfo(2, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.THREE_VS_1_2, new EWRatioSet(Enums.TimeRatio.THREE_VS_1_2, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.FOUR_VS_2, new EWRatioSet(Enums.WaveRatio.FOUR_VS_2, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.FOUR_VS_2, new EWRatioSet(Enums.TimeRatio.FOUR_VS_2, ratios));

      // The highlights sit on the three smallest values, 0.236, 0.382 and 0.5, and the values up
      // to 1 stay unmarked.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.236, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.382, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.5, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(.786));
      ratios.add(new EWRatioInfo(1));
      colorOverrides.put(Enums.WaveRatio.FOUR_VS_3, new EWRatioSet(Enums.WaveRatio.FOUR_VS_3, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.236));
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.FOUR_VS_3, new EWRatioSet(Enums.TimeRatio.FOUR_VS_3, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.236));
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.FIVE_VS_3_1, new EWRatioSet(Enums.WaveRatio.FIVE_VS_3_1, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(4.236, keyColor, Color.BLACK));
      colorOverrides.put(Enums.WaveRatio.FIVE_3_VS_1, new EWRatioSet(Enums.WaveRatio.FIVE_3_VS_1, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.FIVE_VS_1, new EWRatioSet(Enums.WaveRatio.FIVE_VS_1, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618));
      ratios.add(new EWRatioInfo(2, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.FIVE_VS_1, new EWRatioSet(Enums.TimeRatio.FIVE_VS_1, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(.786, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.272, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.FIVE_VS_4, new EWRatioSet(Enums.WaveRatio.FIVE_VS_4, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.FIVE_VS_3, new EWRatioSet(Enums.WaveRatio.FIVE_VS_3, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.FIVE_VS_3, new EWRatioSet(Enums.TimeRatio.FIVE_VS_3, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.FIVE_VS_1_4, new EWRatioSet(Enums.WaveRatio.FIVE_VS_1_4, ratios));

      // This set runs only from 0.236 to 1.618, and its three highlights fall on its three
      // smallest values.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.236, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.382, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618));
      // FIVE_VS_ALL is added here only as a TimeRatio key, and no WaveRatio set of that name is
      // put in this method.
      colorOverrides.put(Enums.TimeRatio.FIVE_VS_ALL, new EWRatioSet(Enums.TimeRatio.FIVE_VS_ALL, ratios));
    }
    else if (FeatureFlags.usesBasicWaveDefaults())
    {
      // The basic profile uses its own font family and palette. It adds no ratio sets, so
      // colorOverrides keeps whatever it already held.
      String fontFamily = "Verdana";

      // Four slots rotate down the degrees: color1, null, color2, color3. As a result MILLENNIUM,
      // CYCLE, MINUTE, SUBMICRO and PICO get null, one degree in every four.
      Color color1 = new Color(115, 48, 165);
      Color color2 = new Color(0, 130, 0);
      Color color3 = new Color(0, 0, 255);

      // Sizes drop every three degrees: 24, 22, 20, 18, 12, 10. The same seventeen degrees as the
      // full profile are put in the same order, so iteration order is the same under either
      // profile.
      DegreeDescriptor dd = new DegreeDescriptor(Enums.WaveDegree.SUPER_MILLENNIUM, new Font(fontFamily, Font.PLAIN, 24), color1);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MILLENNIUM, new Font(fontFamily, Font.PLAIN, 24), null);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUB_MILLENNIUM, new Font(fontFamily, Font.PLAIN, 24), color2);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.GRAND_SUPERCYCLE, new Font(fontFamily, Font.PLAIN, 22), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUPERCYCLE, new Font(fontFamily, Font.PLAIN, 22), color1);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.CYCLE, new Font(fontFamily, Font.PLAIN, 22), null);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.PRIMARY, new Font(fontFamily, Font.PLAIN, 20), color2);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.INTERMEDIATE, new Font(fontFamily, Font.PLAIN, 20), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINOR, new Font(fontFamily, Font.PLAIN, 20), color1);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINUTE, new Font(fontFamily, Font.PLAIN, 18), null);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINUETTE, new Font(fontFamily, Font.PLAIN, 18), color2);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUBMINUETTE, new Font(fontFamily, Font.PLAIN, 18), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MICRO, new Font(fontFamily, Font.PLAIN, 12), color1);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUBMICRO, new Font(fontFamily, Font.PLAIN, 12), null);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINISCULE, new Font(fontFamily, Font.PLAIN, 12), color2);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.NANO, new Font(fontFamily, Font.PLAIN, 10), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUBNANO, new Font(fontFamily, Font.PLAIN, 10), color1);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.PICO, new Font(fontFamily, Font.PLAIN, 10), null);
      layoutMap.put(dd.getDegree(), dd);
    }
  }

  private static File saveAllImageDir;
  private static File imageDir;
  private static boolean showTabBarSize = true;
  private static boolean showTabWLCount = true;
  private static boolean showOrderImpact = true;
  private static boolean showOrderButtons = true;
  private static boolean showOrderLines = false;
  private static boolean showFilledOrderLines = true;
  private static boolean showFilledOrders = false;
  private static boolean orderSubmitEnabled = true;
  private static boolean alertShowLines = true;
  private static boolean alertShowButtons = true;
  private static boolean alertShowLabels = true;
  private static boolean alertShowHistory = true;
  private static boolean showRenkoTails = true;
  private static boolean showHRenkoTails = true;
  private static boolean showPFColors = true;
  private static boolean tradeShowPips = true;
  private static boolean tradeShowPnl = true;
  private static boolean tradeShowQuantity = true;
  private static boolean tradeShowPrice = true;
  private static boolean tradeShowHover = true;
  private static boolean tradeShowLabels = true;
  private static boolean tradeShowLines = true;
  private static boolean tradeShowIndicators = false;
  private static Object configLock = null;
  private static boolean buySellShowPrice = true;
  private static boolean buySellShowSpread = true;
  private static boolean buySellShowRoll = true;
  private static boolean showGrid = true;
  private static boolean showMajorTimes = true;
  private static Boolean rangeUseBars = null;
  private static boolean showRangeOutline = false;
  private static boolean showCrossHair = true;
  private static boolean doubleCrossHair = true;
  private static boolean globalCrossHair = false;
  private static boolean solidCrossHair = true;
  private static boolean lockScroll = false;
  private static boolean studyBarUpdates = false;
  private static boolean studyDockLongNames = true;
  private static boolean legendEnabled = false;
  private static boolean studyLegendValues = true;
  private static boolean legendUseDefaultColor = true;
  private static boolean legendShowDesc = false;
  private static boolean legendShowSymbol = true;
  private static int legendOpacity = 35;
  private static Location legendLocation = Location.CENTER;
  private static boolean showExchange = true;
  private static boolean showSymbol = false;
  private static boolean showBarSize = false;
  private static boolean showAnalysisName = true;
  private static boolean autoScale = true;
  private static boolean autoScalePriceOnly = true;
  private static boolean lockStudies = false;
  private static boolean showExtendedData = false;
  private static boolean showInfoOnSelect = false;
  private static boolean showMiddleLine = false;
  /**
  * Returned only through describeMWInstrument, and only for null instruments or ones with
  * intraday data.
  */
  private static int barSize = 15;
  private static boolean showInfo = true;
  private static boolean wedgeUseAngle = true;
  private static boolean fillArea = false;
  private static boolean showBarSizeSelector = false;
  private static boolean showBirdsEyeView = false;
  private static boolean showBirdsEyeLines = false;
  private static boolean hoverPopupEnabled = true;
  private static boolean drawCandleOutline = true;
  private static boolean showStudyLabels = true;
  private static boolean toolShowSrcLine = true;
  private static boolean toolShowRange = false;
  private static boolean verticalResize = false;
  private static boolean elliottAltColors = true;
  private static boolean elliottShowLines = false;
  private static boolean elliottShowRatioColors = true;
  private static boolean elliottShowRatioRange = true;
  private static boolean elliottShowRatioSource = true;
  private static int maxLinearBars = 25000;
  private static int maxNonLinearBars = 15000;
  private static boolean resolveTrendLines = false;
  private static ClickShortcut ctrlClick = ClickShortcut.PRICE_GUIDE;
  private static ClickShortcut ctrlAltClick = ClickShortcut.TIME_GUIDE;
  private static ClickShortcut shiftClick = ClickShortcut.TEXT;
  private static TimeZone timeZone = null;
  private static List<ChartLabelDefinition> chartLabels = null;
  private static boolean templateAutoApply = true;
  private static boolean templateOverwriteStudies = true;
  private static boolean templateLink = true;
  private static boolean templateConfirmOverwrite = true;
  private static boolean useDefaultTemplate = false;
  private static TemplateTitle templateTitle = TemplateTitle.NAME_ONLY;
  private static boolean showStudyTitle = true;
  private static boolean studyTitleSimple = true;
  private static boolean elliottStackLabels = false;
  private static boolean elliottAnalyzeAllData = true;
  private static boolean elliottAnalyzeUseDate = true;
  private static boolean topToolbarEnabled = false;
  private static boolean top2ToolbarEnabled = false;
  private static boolean bottomToolbarEnabled = false;
  private static boolean leftToolbarEnabled = true;
  private static boolean rightToolbarEnabled = true;
  private static boolean gartleyShowLines = true;
  private static boolean backupFrames = false;
  private static boolean restoreFrames = false;
  private static boolean backupPrefs = true;
  private static boolean restorePrefs = true;
  private static boolean backupWatchLists = true;
  private static boolean restoreWatchLists = true;
  private static boolean gartleyShowRanges = true;
  private static boolean gartleyShowRatios = true;
  private static boolean gartleyShowRegions = false;
  private static boolean showTickerTape = false;

  /**
   * Reads every settings section from the root element in a fixed order and applies it to the
   * static fields and setters. A section that is missing leaves its current values alone, and so
   * does any attribute guarded by an isEmpty check. The DOM returns "" for an absent attribute, so
   * those guards cover both missing and empty attributes. An unknown enum name passed to an
   * unguarded valueOf throws IllegalArgumentException out of this method. Every section after it
   * is then skipped, and so is the final scheduleAutoSave call. Only the places wrapped in
   * try/catch fall back to the previous value. includeUI only decides whether the chosen theme is
   * applied.
   */
  public static void readConfig(Element root, boolean includeUI)
  {
    // s is reused for every attribute read below. Each read overwrites it, so never rely on its
    // value from an earlier section.
    String s;
    // Each comma-separated ChartLink name here is mapped to LinkType.BAR_SIZE. The "link" section
    // below clears chartLinks before filling it, so when both elements are present these entries
    // survive only if that clear is never reached.
    Element linkTimeGroupsElement = XmlUtil.getChild("linkTimeGroups", root);
    if (linkTimeGroupsElement != null)
    {
      String txt = XmlUtil.getText(linkTimeGroupsElement);
      if (!CollectionUtil.isEmpty(txt))
      {
        for (String linkStr : (List<String>) CollectionUtil.split(txt, ','))
        {
          // An unknown ChartLink name is not caught here and aborts the whole read.
          chartLinks.put(ChartLink.valueOf(linkStr), LinkType.BAR_SIZE);
        }
      }
    }

    Element linkElement = XmlUtil.getChild("link", root);
    if (linkElement != null)
    {
      // defaultType is parsed before chartLinks is cleared. If it is missing or unknown, valueOf
      // throws, the catch swallows it, and the link type, the drawing-tools flag and the map all
      // keep their previous values. A failure later in the loop leaves the map cleared and only
      // partly refilled.
      try
      {
        linkType = LinkType.valueOf(linkElement.getAttribute("defaultType"));
        showDrawingTools = CollectionUtil.toBoolean(linkElement.getAttribute("useDefault"));
        // The map is emptied before the loop, so it ends up holding only the entries listed under
        // this element. Entries added from linkTimeGroups above are dropped.
        chartLinks.clear();
        List<Element> linkElements = XmlUtil.getChildren("map", linkElement);
        for (Element e : linkElements)
        {
          ChartLink link = ChartLink.valueOf(e.getAttribute("link"));
          chartLinks.put(link, LinkType.valueOf(e.getAttribute("type")));
        }
      }
      catch (Exception ignore)
      {
      }
    }

    Element logElement = XmlUtil.getChild("log", root);
    // The level defaults to INFO and is always applied, even when there is no log element. Each
    // call therefore resets any level set earlier. An unparseable level also leaves INFO.
    Level level = Level.INFO;
    if (logElement != null)
    {
      try
      {
        level = Level.parse(logElement.getAttribute("level"));
      }
      catch (Exception ex)
      {
      }
    }
    CollectionUtil.log.setLevel(level);

    // Custom bar and chart themes are registered before the "theme" element is read. That lets
    // getTheme resolve a custom theme by name. Moving this block below the theme lookup would make
    // saved custom themes unselectable at startup.
    Element barThemesElement = XmlUtil.getChild("bar_themes", root);
    if (barThemesElement != null)
    {
      List<Element> barThemeElements = XmlUtil.getChildren("bar_theme", barThemesElement);
      for (Element e : barThemeElements)
      {
        // Each bar_theme child becomes a new CustomBarTheme. Registration adds to whatever
        // BarTheme already holds; nothing is cleared first.
        CustomBarTheme theme = new CustomBarTheme();
        theme.readXML(e);
        BarTheme.register(theme);
      }
    }

    Element chartThemesElement = XmlUtil.getChild("chart_themes", root);
    if (chartThemesElement != null)
    {
      List<Element> chartElements = XmlUtil.getChildren("chart_theme", chartThemesElement);
      for (Element e : chartElements)
      {
        CustomChartTheme theme = new CustomChartTheme();
        theme.readXML(e);
        ChartTheme.register(theme);
      }
    }

    // The chart and bar themes are looked up by name, which is why the custom themes above have to
    // be registered first.
    Element themeElement = XmlUtil.getChild("theme", root);
    if (themeElement != null)
    {
      ChartTheme chartTheme = ChartTheme.getTheme(themeElement.getAttribute("chart"));
      BarTheme barTheme = BarTheme.getTheme(themeElement.getAttribute("bar"));
      // The theme is applied when the caller asks for UI settings, or when the UI has not been
      // initialized yet. A non-UI reload after startup therefore leaves the displayed theme
      // untouched.
      if (includeUI || !UIUtil.initialized) { BarSizeUtil.applyTheme(chartTheme, barTheme);};
    }

    Element mouseElement = XmlUtil.getChild("mouse", root);
    if (mouseElement != null)
    {
      s = mouseElement.getAttribute("enabled");
      if (!CollectionUtil.isEmpty(s)) { mouseEnabled = CollectionUtil.toBoolean(s); }
      s = mouseElement.getAttribute("invert");
      if (!CollectionUtil.isEmpty(s)) { mouseInvert = CollectionUtil.toBoolean(s); }
      // When invertAlt is absent, the secondary inversion copies the primary one. This line must
      // stay after the "invert" read so that it copies the value just loaded, not the old one.
      s = mouseElement.getAttribute("invertAlt");
      if (!CollectionUtil.isEmpty(s)) { mouseInvertAlt = CollectionUtil.toBoolean(s); }
      else mouseInvertAlt = mouseInvert;
      s = mouseElement.getAttribute("wheelAction");
      // The wheel actions are parsed without a guard, so an unknown WheelAction name aborts the
      // read.
      if (!CollectionUtil.isEmpty(s)) { setWheelActionPrimary(WheelAction.valueOf(s)); }
      s = mouseElement.getAttribute("altWheelAction");
      if (!CollectionUtil.isEmpty(s)) { setWheelActionSecondary(WheelAction.valueOf(s)); }
    }

    Element orderSubmitElement = XmlUtil.getChild("order_submit", root);
    if (orderSubmitElement != null)
    {
      s = orderSubmitElement.getAttribute("enabled");
      if (!CollectionUtil.isEmpty(s)) { setBuySellTrading(CollectionUtil.toBoolean(s)); }
      s = orderSubmitElement.getAttribute("showOrderTicket");
      if (!CollectionUtil.isEmpty(s)) { setAutoSubmitChartOrders(CollectionUtil.toBoolean(s)); }
      s = orderSubmitElement.getAttribute("createOrder");
      if (!CollectionUtil.isEmpty(s))
      {
        // The literal "none" clears the primary click action by passing null. Any other value must
        // be a MouseClick name.
        if (s.equals("none")) { setPrimaryClickAction(null); }
        else { setPrimaryClickAction(MouseClick.valueOf(s)); }
      }
      s = orderSubmitElement.getAttribute("BATradingEnabled");
      if (!CollectionUtil.isEmpty(s)) { setBATradingEnabled(CollectionUtil.toBoolean(s)); }
      s = orderSubmitElement.getAttribute("confirmClosePosition");
      if (!CollectionUtil.isEmpty(s)) { setConfirmOrders(CollectionUtil.toBoolean(s)); }
      s = orderSubmitElement.getAttribute("showOrderImpact");
      if (!CollectionUtil.isEmpty(s)) { setOrderImpact(CollectionUtil.toBoolean(s)); }
      s = orderSubmitElement.getAttribute("submitOrder");
      if (!CollectionUtil.isEmpty(s))
      {
        // Same convention as createOrder: "none" passes null, anything else must name a
        // MouseClick.
        if (s.equals("none")) { setDoubleClickAction(null); }
        else { setDoubleClickAction(MouseClick.valueOf(s)); }
      }
      // Both attributes feed setUsePips. Because "usePips" is read second, it wins when both are
      // present. The other attribute only matters when "usePips" is absent.
      s = orderSubmitElement.getAttribute("FXCMUsePips");
      if (!CollectionUtil.isEmpty(s)) { setUsePips(CollectionUtil.toBoolean(s)); }
      s = orderSubmitElement.getAttribute("usePips");
      if (!CollectionUtil.isEmpty(s)) { setUsePips(CollectionUtil.toBoolean(s)); }
      s = orderSubmitElement.getAttribute("PANoModifier");
      // The four modifier combinations are parsed with an unguarded valueOf. An unknown OrderCombo
      // name aborts the read.
      if (!CollectionUtil.isEmpty(s)) { setDefaultOrderCombo(OrderCombo.valueOf(s)); }
      s = orderSubmitElement.getAttribute("PAShiftModifier");
      if (!CollectionUtil.isEmpty(s)) { setAlternateOrderCombo(OrderCombo.valueOf(s)); }
      s = orderSubmitElement.getAttribute("PACtrlModifier");
      if (!CollectionUtil.isEmpty(s)) { setStopOrderCombo(OrderCombo.valueOf(s)); }
      s = orderSubmitElement.getAttribute("PACtrlShiftModifier");
      if (!CollectionUtil.isEmpty(s)) { setCustomOrderCombo(OrderCombo.valueOf(s)); }
    }

    Element orderDisplayElement = XmlUtil.getChild("order_display", root);
    if (orderDisplayElement != null)
    {
      s = orderDisplayElement.getAttribute("showButtons");
      if (!CollectionUtil.isEmpty(s)) { setAlertButtons(CollectionUtil.toBoolean(s)); }
      s = orderDisplayElement.getAttribute("showLines");
      if (!CollectionUtil.isEmpty(s)) { setAlertLabels(CollectionUtil.toBoolean(s)); }
      s = orderDisplayElement.getAttribute("showFilledLines");
      if (!CollectionUtil.isEmpty(s)) { setAlertLines(CollectionUtil.toBoolean(s)); }
      s = orderDisplayElement.getAttribute("filledOrders");
      if (!CollectionUtil.isEmpty(s)) { setFilledOrders(CollectionUtil.toBoolean(s)); }
      s = orderDisplayElement.getAttribute("align");
      // Align names are parsed without a guard here and at filledAlign.
      if (!CollectionUtil.isEmpty(s)) { setAlertAlign(Align.valueOf(s)); }
      s = orderDisplayElement.getAttribute("filledAlign");
      if (!CollectionUtil.isEmpty(s)) { setFilledAlign(Align.valueOf(s)); }
    }

    Element orderNotificationElement = XmlUtil.getChild("order_notification", root);
    if (orderNotificationElement != null)
    {
      s = orderNotificationElement.getAttribute("emailOnFilled");
      if (!CollectionUtil.isEmpty(s)) { setEmailOnFilled(CollectionUtil.toBoolean(s)); }
      s = orderNotificationElement.getAttribute("emailOnRejected");
      if (!CollectionUtil.isEmpty(s)) { setEmailOnRejected(CollectionUtil.toBoolean(s)); }
    }

    Element tradeHistoryElement = XmlUtil.getChild("trade_history", root);
    if (tradeHistoryElement != null)
    {
      s = tradeHistoryElement.getAttribute("displayMode");
      if (!CollectionUtil.isEmpty(s)) { setTradeHistoryDisplay(TradeHistoryDisplay.valueOf(s)); }
      s = tradeHistoryElement.getAttribute("showQuantity");
      if (!CollectionUtil.isEmpty(s)) { setShowStopLoss(CollectionUtil.toBoolean(s)); }
      s = tradeHistoryElement.getAttribute("showPrice");
      if (!CollectionUtil.isEmpty(s)) { setShowTakeProfit(CollectionUtil.toBoolean(s)); }
      s = tradeHistoryElement.getAttribute("showPnl");
      if (!CollectionUtil.isEmpty(s)) { setShowPnl(CollectionUtil.toBoolean(s)); }
      s = tradeHistoryElement.getAttribute("showPips");
      if (!CollectionUtil.isEmpty(s)) { setShowPips(CollectionUtil.toBoolean(s)); }
      s = tradeHistoryElement.getAttribute("showHover");
      if (!CollectionUtil.isEmpty(s)) { setShowHovers(CollectionUtil.toBoolean(s)); }
      s = tradeHistoryElement.getAttribute("showLabels");
      if (!CollectionUtil.isEmpty(s)) { setShowLabels(CollectionUtil.toBoolean(s)); }
      s = tradeHistoryElement.getAttribute("showLines");
      if (!CollectionUtil.isEmpty(s)) { setShowLines(CollectionUtil.toBoolean(s)); }
      s = tradeHistoryElement.getAttribute("showIndicators");
      if (!CollectionUtil.isEmpty(s)) { setShowTradePrice(CollectionUtil.toBoolean(s)); }
    }

    Element miscElement = XmlUtil.getChild("misc", root);
    if (miscElement != null)
    {
      s = miscElement.getAttribute("confirmExit");
      if (!CollectionUtil.isEmpty(s)) { setConfirmExit(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("tickInterval");
      // The interval and count values below go through toInt with no range check. Whatever number
      // results is passed straight to the setter.
      if (!CollectionUtil.isEmpty(s)) { setTickInterval(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("volumeInterval");
      if (!CollectionUtil.isEmpty(s)) { setVolumeInterval(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("intervalPoints");
      if (!CollectionUtil.isEmpty(s)) { setIntervalPoints(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("rangeInterval");
      if (!CollectionUtil.isEmpty(s)) { setRangeInterval(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("renkoInterval");
      if (!CollectionUtil.isEmpty(s)) { setRenkoInterval(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("showRenkoTails");
      if (!CollectionUtil.isEmpty(s)) { setRenkoTails(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("hRenkoInterval");
      if (!CollectionUtil.isEmpty(s)) { setHRenkoInterval(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("hRenkoReverseInterval");
      if (!CollectionUtil.isEmpty(s)) { setHRenkoReverseInterval(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("showHRenkoTails");
      if (!CollectionUtil.isEmpty(s)) { setHRenkoTails(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("normalizeHRenko");
      if (!CollectionUtil.isEmpty(s)) { setNormalizeHRenko(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("rangeAllowGaps");
      if (!CollectionUtil.isEmpty(s)) { setRangeAllowGaps(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("pfInterval");
      if (!CollectionUtil.isEmpty(s)) { setPFInterval(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("pfReverseInterval");
      if (!CollectionUtil.isEmpty(s)) { setPFReverseInterval(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("pfSourceInterval");
      if (!CollectionUtil.isEmpty(s)) { setPFSourceInterval(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("showPFColors");
      if (!CollectionUtil.isEmpty(s)) { setPFColors(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("clock24");
      if (!CollectionUtil.isEmpty(s)) { setClock24(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("autoSave");
      if (!CollectionUtil.isEmpty(s)) { setAutoSave(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("minBars");
      if (!CollectionUtil.isEmpty(s)) { setMinBars(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("autoSaveInterval");
      if (!CollectionUtil.isEmpty(s)) { setAutoSaveInterval(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("tickHistoryLimit");
      if (!CollectionUtil.isEmpty(s)) { setTickHistoryLimit(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("googlePollInterval");
      if (!CollectionUtil.isEmpty(s)) { setGooglePollInterval(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("FXCMPollInterval");
      if (!CollectionUtil.isEmpty(s)) { setFXCMPollInterval(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("oauthBrowserLogin");
      if (!CollectionUtil.isEmpty(s)) { setOAuthBrowserLogin(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("useForwardContracts");
      if (!CollectionUtil.isEmpty(s)) { setUseForwardContracts(CollectionUtil.toBoolean(s)); }
      // Tab placements are wrapped in try/catch. An unknown TabLocation keeps the current
      // placement instead of aborting the read.
      s = miscElement.getAttribute("tabPlacement");
      if (!CollectionUtil.isEmpty(s))
      {
        try { setPrimaryTabLocation(TabLocation.valueOf(s)); } catch (Exception ignore) { }
      }
      s = miscElement.getAttribute("pagePlacement");
      if (!CollectionUtil.isEmpty(s))
      {
        try { setSecondaryTabLocation(TabLocation.valueOf(s));  } catch (Exception ignore) { }
      }
      s = miscElement.getAttribute("dividerSize");
      if (!CollectionUtil.isEmpty(s)) { setDockNodeSize(CollectionUtil.toInt(s)); }
      s = miscElement.getAttribute("dockTabIcons");
      if (!CollectionUtil.isEmpty(s)) { setDockTabIcons(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("dockConfirmClosePage");
      if (!CollectionUtil.isEmpty(s)) { setDockConfirmClosePage(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("showNewsInBrowser");
      if (!CollectionUtil.isEmpty(s)) { setShowNewsInBrowser(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("newsEnabled");
      if (!CollectionUtil.isEmpty(s)) { setNewsEnabled(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("linkStackedCharts");
      if (!CollectionUtil.isEmpty(s)) { linkStackedCharts = CollectionUtil.toBoolean(s); }
      s = miscElement.getAttribute("showTabBarSize");
      if (!CollectionUtil.isEmpty(s)) { showTabBarSize = CollectionUtil.toBoolean(s); }
      s = miscElement.getAttribute("showTabWLCount");
      if (!CollectionUtil.isEmpty(s)) { showTabWLCount = CollectionUtil.toBoolean(s); }
      s = miscElement.getAttribute("importExportDir");
      // The import/export directory is taken as given, without an existence check. The "dir"
      // attribute of import_export, read later, replaces it when present.
      if (!CollectionUtil.isEmpty(s)) setImportExportDir(new File(s));
      s = miscElement.getAttribute("lastDir");
      if (!CollectionUtil.isEmpty(s))
      {
        File f = new File(s);
        // lastDir is applied only when it names an existing directory. A deleted or moved folder
        // leaves the current default directory in place.
        if (f.exists() && f.isDirectory()) { setDefaultDirectory(f); }
      }
      s = miscElement.getAttribute("backupDir");
      if (!CollectionUtil.isEmpty(s)) { setBackupDir(new File(s)); }
      s = miscElement.getAttribute("soundDir");
      if (!CollectionUtil.isEmpty(s)) { setSoundDir(new File(s)); }
      // Each backup/restore flag is applied on its own. A missing flag keeps its previous value
      // rather than resetting.
      s = miscElement.getAttribute("backupPrefs");
      if (!CollectionUtil.isEmpty(s)) { setBackupPreferencesIncluded(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("restorePrefs");
      if (!CollectionUtil.isEmpty(s)) { setRestorePreferencesIncluded(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("backupWL");
      if (!CollectionUtil.isEmpty(s)) { setBackupWatchListsIncluded(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("restoreWL");
      if (!CollectionUtil.isEmpty(s)) { setRestoreWatchListsIncluded(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("backupFrames");
      if (!CollectionUtil.isEmpty(s)) { setBackupFramesIncluded(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("restoreFrames");
      if (!CollectionUtil.isEmpty(s)) { setRestoreFramesIncluded(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("backupScans");
      if (!CollectionUtil.isEmpty(s)) { setBackupScansIncluded(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("restoreScans");
      if (!CollectionUtil.isEmpty(s)) { setRestoreScansIncluded(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("deleteExisting");
      if (!CollectionUtil.isEmpty(s)) { setDeleteExisting(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("overlayVolume");
      if (!CollectionUtil.isEmpty(s)) { setOverlayVolume(CollectionUtil.toBoolean(s)); }
      s = miscElement.getAttribute("showVolume");
      if (!CollectionUtil.isEmpty(s)) { setShowVolume(CollectionUtil.toBoolean(s)); }
    }

    Element importExportElement = XmlUtil.getChild("import_export", root);
    if (importExportElement != null)
    {
      // This dir overrides the misc importExportDir read above whenever both are present.
      s = importExportElement.getAttribute("dir");
      if (!CollectionUtil.isEmpty(s)) setImportExportDir(new File(s));
      List<Element> elements = XmlUtil.getChildren("instrument", importExportElement);
      for (Element e : elements)
      {
        // Entries whose instrument cannot be parsed are skipped. The others map that instrument to
        // the directory in their own "dir" attribute, and that directory is not checked for
        // existence.
        MWInstrument i = parseInstrument(e);
        if (i == null) continue;
        setInstrumentExportDirectory(i, new File(e.getAttribute("dir")));
      }
    }

    Element dataImportExportElement = XmlUtil.getChild("data_import_export", root);
    if (dataImportExportElement != null)
    {
      s = dataImportExportElement.getAttribute("dir");
      if (!CollectionUtil.isEmpty(s)) { setDefaultDataExportDirectory(new File(s)); }
      List<Element> elements = XmlUtil.getChildren("instrument", dataImportExportElement);
      for (Element e : elements)
      {
        MWInstrument i = parseInstrument(e);
        if (i == null) continue;
        setDataExportDirectory(i, new File(e.getAttribute("dir")));
      }
      s = dataImportExportElement.getAttribute("barSize");
      // The data export bar size and bar count are assigned directly to the fields, bypassing any
      // setter.
      if (!CollectionUtil.isEmpty(s)) { dataBarSize = CollectionUtil.toInt(s); }
      s = dataImportExportElement.getAttribute("barCount");
      if (!CollectionUtil.isEmpty(s)) { dataBarCount = CollectionUtil.toInt(s); }
      s = dataImportExportElement.getAttribute("barData");
      if (!CollectionUtil.isEmpty(s))
      {
        // BarData is parsed without a guard. An unknown name aborts the read.
        dataBars = BarData.valueOf(s);
      }
      s = dataImportExportElement.getAttribute("format");
      if (!CollectionUtil.isEmpty(s)) { dataFormat = DataFormat.valueOf(s); }
    }

    Element dataImportElement = XmlUtil.getChild("data_import", root);
    if (dataImportElement != null)
    {
      s = dataImportElement.getAttribute("dir");
      if (!CollectionUtil.isEmpty(s))
      {
        File f = new File(s);
        // The data import directory is kept only if the path still exists on disk.
        if (f.exists()) { dataImportDir = f; }
      }
    }

    Element saveImageElement = XmlUtil.getChild("save_image", root);
    if (saveImageElement != null)
    {
      s = saveImageElement.getAttribute("dir");
      if (!CollectionUtil.isEmpty(s)) { setImageDirectory(new File(s)); }
      List<Element> elements = XmlUtil.getChildren("instrument", saveImageElement);
      for (Element e : elements)
      {
        MWInstrument i = parseInstrument(e);
        if (i == null) continue;
        setInstrumentDirectory(i, new File(e.getAttribute("dir")));
      }
    }

    Element saveAllAsImageElement = XmlUtil.getChild("save_all_as_image", root);
    if (saveAllAsImageElement != null)
    {
      s = saveAllAsImageElement.getAttribute("dir");
      // The save-all image directory is stored without an existence check.
      if (!CollectionUtil.isEmpty(s)) { saveAllImageDir = new File(s); }
    }

    Element priceIndicatorsElement = XmlUtil.getChild("price_indicators", root);
    if (priceIndicatorsElement != null)
    {
      // The cache is cleared only when price_indicators is present, and then rebuilt in document
      // order. The chart section below looks indicators up in this cache, so this block has to run
      // before it.
      indicatorCache.clear();
      List<Element> elements = XmlUtil.getChildren("indicator", priceIndicatorsElement);
      for (Element e : elements)
      {
        IndicatorInfo info = new IndicatorInfo(e.getAttribute("name"));
        info.readXML(e);
        indicatorCache.add(info);
      }
    }

    Element chartLabelsElement = XmlUtil.getChild("chart_labels", root);
    if (chartLabelsElement != null)
    {
      // chart_labels always gets a fresh list, even if no child survives. This replaces a null
      // chartLabels with an empty list.
      chartLabels = new ArrayList<>();
      List<Element> elements = XmlUtil.getChildren("chart_label", chartLabelsElement);
      for (Element e : elements)
      {
        try
        {
          s = e.getAttribute("enabled");
          // Only labels whose enabled attribute is present and true are kept. Disabled labels, and
          // labels with no enabled attribute, are not stored at all.
          if (!CollectionUtil.isEmpty(s) && CollectionUtil.toBoolean(s))
          {
            ChartLabelDefinition label = new ChartLabelDefinition(e);
            boolean add = true;
            // Labels are unique by type, and the first one read wins. With two enabled labels of
            // the same type, the second is logged as a duplicate and skipped.
            for (ChartLabelDefinition existing : chartLabels)
            {
              if (existing.getType() == label.getType())
              {
                CollectionUtil.log.warning("Config::read() ignoring duplicate chart label: " + existing.getType());
                add = false;
              }
            }
            if (add) chartLabels.add(label);
          }
        }
        catch (Exception ex) { ex.printStackTrace(); }
      }
    }

    Element chartElement = XmlUtil.getChild("chart", root);
    if (chartElement != null)
    {
      s = chartElement.getAttribute("showGrid");
      if (!CollectionUtil.isEmpty(s)) { setGrid(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showMajorTimes");
      if (!CollectionUtil.isEmpty(s)) { setMajorTimes(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("tradeVisible");
      if (!CollectionUtil.isEmpty(s)) { setTradeVisible(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("DOMVisible");
      if (!CollectionUtil.isEmpty(s)) { setDOMVisible(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("calendarDays");
      if (!CollectionUtil.isEmpty(s)) { setCalendarDays(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("useTitle");
      // useTitle=true selects ChartSymbol.TITLE and false selects ChartSymbol.SYMBOL.
      if (!CollectionUtil.isEmpty(s)) { setChartSymbolStyle(CollectionUtil.toBoolean(s) ? ChartSymbol.TITLE : ChartSymbol.SYMBOL); }
      s = chartElement.getAttribute("defaultTool");
      if (!CollectionUtil.isEmpty(s))
      {
        // An unknown tool name, or a tool that isAllowed rejects, falls back to DRAG_TOOL. A
        // disallowed tool never becomes the default.
        defaultTool = Tool.find(s);
        if (defaultTool == null || !defaultTool.isAllowed())
        { defaultTool = Tool.DRAG_TOOL; }
      }
      s = chartElement.getAttribute("revertTool");
      if (!CollectionUtil.isEmpty(s)) { revertTool = CollectionUtil.toBoolean(s); }
      // Three attributes feed chartShade in order, and each later one overrides the earlier.
      // shadeHorizontal=true sets HORIZONTAL, shadeVertical=true then replaces it with VERTICAL,
      // and a valid "shade" name replaces both. A false flag never resets the value to NONE.
      s = chartElement.getAttribute("shadeHorizontal");
      if (!CollectionUtil.isEmpty(s) && CollectionUtil.toBoolean(s)) { chartShade = ChartShade.HORIZONTAL; }
      s = chartElement.getAttribute("shadeVertical");
      if (!CollectionUtil.isEmpty(s) && CollectionUtil.toBoolean(s)) { chartShade = ChartShade.VERTICAL; }
      s = chartElement.getAttribute("shade");
      if (!CollectionUtil.isEmpty(s))
      {
        // An unknown shade name is ignored and keeps whatever the two flags above produced.
        try { chartShade = ChartShade.valueOf(s); } catch (Exception ignore) { }
      }

      // fall back to the alternate attribute name
      s = chartElement.getAttribute("rangeUseBars");
      if (CollectionUtil.isEmpty(s)) { s = chartElement.getAttribute("useMinuteBarsForTickCharts"); }
      // The value becomes a non-null Boolean only here. When neither attribute is present,
      // rangeUseBars keeps its previous value, which starts as null.
      if (!CollectionUtil.isEmpty(s)) { rangeUseBars = CollectionUtil.toBoolean(s); }
      s = chartElement.getAttribute("restartTickBarsDaily");
      if (!CollectionUtil.isEmpty(s)) { restartTickBarsDaily = CollectionUtil.toBoolean(s); }
      s = chartElement.getAttribute("snapOpenClose");
      if (!CollectionUtil.isEmpty(s)) { setSnapToOpenClose(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showStudyLabels");
      if (!CollectionUtil.isEmpty(s)) { setShowStudyLabels(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("studyTitleSimple");
      if (!CollectionUtil.isEmpty(s)) { studyTitleSimple = CollectionUtil.toBoolean(s); }
      s = chartElement.getAttribute("studyLayout");
      if (!CollectionUtil.isEmpty(s))
      {
        // Layout is wrapped in try/catch, so an unknown name keeps the current layout.
        try { setLayout(Layout.valueOf(s)); } catch (Exception ignore) { }
      }
      s = chartElement.getAttribute("groupStudies");
      if (!CollectionUtil.isEmpty(s)) { setGroupStudies(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showRangeOutline");
      if (!CollectionUtil.isEmpty(s)) { setRangeOutline(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showCrossHair");
      if (!CollectionUtil.isEmpty(s)) { setShowCrosshair(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("doubleCrossHair");
      if (!CollectionUtil.isEmpty(s)) { setDoubleCrossHair(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("globalCrossHair");
      if (!CollectionUtil.isEmpty(s)) { setGlobalCrossHair(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("solidCrossHair");
      if (!CollectionUtil.isEmpty(s)) { setSolidCrossHair(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("lockScroll");
      if (!CollectionUtil.isEmpty(s)) { setLockScroll(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("studyBarUpdates");
      if (!CollectionUtil.isEmpty(s)) { setStudyBarUpdates(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("studyDockLongNames");
      if (!CollectionUtil.isEmpty(s)) { setDockStudies(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("studyUseAccountPosition");
      if (!CollectionUtil.isEmpty(s)) { setStudyUseAccountPosition(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("studyLegendValues");
      if (!CollectionUtil.isEmpty(s)) { setStudyLegendShowValues(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showButtons");
      if (!CollectionUtil.isEmpty(s)) { setShowOrders(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showPLLadder");
      if (!CollectionUtil.isEmpty(s)) { setShowTrades(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showExchange");
      if (!CollectionUtil.isEmpty(s)) { setShowComment(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showSymbol");
      if (!CollectionUtil.isEmpty(s)) { setShowDividends(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showBarSize");
      if (!CollectionUtil.isEmpty(s)) { setShowTimeGroups(CollectionUtil.toBoolean(s));}
      s = chartElement.getAttribute("showAnalysisName");
      if (!CollectionUtil.isEmpty(s)) { setShowSplits(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("autoScale");
      if (!CollectionUtil.isEmpty(s)) { setAutoScale(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("lockStudies");
      if (!CollectionUtil.isEmpty(s)) { setLockStudies(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("autoScalePriceOnly");
      if (!CollectionUtil.isEmpty(s)) { setAutoScalePriceOnly(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showInfoOnSelect");
      if (!CollectionUtil.isEmpty(s)) { setShowInfoOnSelect(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("wedgeUseAngle");
      if (!CollectionUtil.isEmpty(s)) { setWedgeUseAngle(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("linkMinRestore");
      if (!CollectionUtil.isEmpty(s)) { setLinkOnMinRestore(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("statusLinkExpanded");
      if (!CollectionUtil.isEmpty(s)) { setLinkStackedChartsFull(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showMenuBar");
      if (!CollectionUtil.isEmpty(s)) { setShowMenubar(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showToolBar");
      if (!CollectionUtil.isEmpty(s)) { setShowToolbar(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("confirmExit");
      if (!CollectionUtil.isEmpty(s)) { setChartConfirmExit(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("autoBidAskInd");
      if (!CollectionUtil.isEmpty(s)) { setAutoBidAskInd(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showStatusBar");
      if (!CollectionUtil.isEmpty(s)) { setShowStatusBar(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("barLineWidth");
      // barLineWidth is parsed as a float. The separate integer barWidth attribute below feeds a
      // different setter.
      if (!CollectionUtil.isEmpty(s)) { setBarWidth(CollectionUtil.toFloat(s)); }
      s = chartElement.getAttribute("barType");
      // BarType, BarData and BarScheme are parsed without a guard. An unknown name aborts the
      // read.
      if (!CollectionUtil.isEmpty(s)) { setBarType(BarType.valueOf(s)); }
      s = chartElement.getAttribute("barData");
      if (!CollectionUtil.isEmpty(s)) { setBarData(BarData.valueOf(s)); }
      s = chartElement.getAttribute("barScheme");
      if (!CollectionUtil.isEmpty(s)) { setBarScheme(BarScheme.valueOf(s)); }

      s = chartElement.getAttribute("barSize");
      if (!CollectionUtil.isEmpty(s))
      {
        // A stored bar size of 0 is replaced with 15, the field's initial default. For example,
        // barSize="0" ends as 15.
        setBarSize(CollectionUtil.toInt(s));
        if (barSize == 0) barSize = 15;
      }

      s = chartElement.getAttribute("studyPreferredHeight");
      if (!CollectionUtil.isEmpty(s)) { setStudyPreferredHeight(CollectionUtil.toInt(s)); }

      s = chartElement.getAttribute("showHighIndicator");
      // Each indicator flag applies only to an indicator already in the cache, found by its fixed
      // name. If price_indicators did not list that indicator, the attribute has no effect.
      if (!CollectionUtil.isEmpty(s)) { IndicatorInfo ii = findIndicator("HIGH_INDICATOR"); if (ii != null) ii.setEnabled(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showLowIndicator");
      if (!CollectionUtil.isEmpty(s)) { IndicatorInfo ii = findIndicator("LOW_INDICATOR"); if (ii != null) ii.setEnabled(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showMidpointIndicator");
      if (!CollectionUtil.isEmpty(s)) { IndicatorInfo ii = findIndicator("MIDPOINT_INDICATOR"); if (ii != null) ii.setEnabled(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showPriceIndicator");
      if (!CollectionUtil.isEmpty(s)) { IndicatorInfo ii = findIndicator("LAST_INDICATOR"); if (ii != null ) ii.setEnabled(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showBidIndicator");
      if (!CollectionUtil.isEmpty(s)) { IndicatorInfo ii = findIndicator("BID_INDICATOR"); if (ii != null ) ii.setEnabled(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showAskIndicator");
      if (!CollectionUtil.isEmpty(s)) { IndicatorInfo ii = findIndicator("ASK_INDICATOR"); if (ii != null ) ii.setEnabled(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showCloseIndicator");
      if (!CollectionUtil.isEmpty(s)) { IndicatorInfo ii = findIndicator("CLOSE_INDICATOR"); if (ii != null) ii.setEnabled(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showOpenIndicator");
      if (!CollectionUtil.isEmpty(s)) { IndicatorInfo ii = findIndicator("OPEN_INDICATOR"); if (ii != null) ii.setEnabled(CollectionUtil.toBoolean(s)); }

      // The line flags follow the same rule as the indicator flags above: with no cached indicator
      // of that name, nothing is changed.
      s = chartElement.getAttribute("showHighLine");
      if (!CollectionUtil.isEmpty(s)) { IndicatorInfo ii = findIndicator("HIGH_INDICATOR"); if (ii != null) ii.setShowLine(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showLowLine");
      if (!CollectionUtil.isEmpty(s)) { IndicatorInfo ii = findIndicator("LOW_INDICATOR"); if (ii != null) ii.setShowLine(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showAskLine");
      if (!CollectionUtil.isEmpty(s)) { IndicatorInfo ii = findIndicator("ASK_INDICATOR"); if (ii != null) ii.setShowLine(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showBidLine");
      if (!CollectionUtil.isEmpty(s)) { IndicatorInfo ii = findIndicator("BID_INDICATOR"); if (ii != null) ii.setShowLine(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showPriceLine");
      if (!CollectionUtil.isEmpty(s)) { IndicatorInfo ii = findIndicator("LAST_INDICATOR"); if (ii != null)  ii.setShowLine(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showMidpointLine");
      if (!CollectionUtil.isEmpty(s)) { IndicatorInfo ii = findIndicator("MIDPOINT_INDICATOR"); if (ii != null) ii.setShowLine(CollectionUtil.toBoolean(s)); }

      // MIDPOINT_INDICATOR is added, disabled, only when the cache does not already hold it. This
      // runs after the showMidpoint reads, so an indicator added here keeps enabled=false even if
      // the attribute said true. It happens only when a chart element is present.
      if (findIndicator("MIDPOINT_INDICATOR") == null) indicatorCache.add(new IndicatorInfo("MIDPOINT_INDICATOR", false));

      s = chartElement.getAttribute("showExtendedData");
      if (!CollectionUtil.isEmpty(s)) { setShowExtData(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showBarSizeSelector");
      if (!CollectionUtil.isEmpty(s)) { setShowBarSizeSelectorEnabled(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showBirdsEyeView");
      if (!CollectionUtil.isEmpty(s)) { setDisplayBirdsEye(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showBirdsEyeLines");
      if (!CollectionUtil.isEmpty(s)) { setShowBirdsEyeLines(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("hoverPopupEnabled");
      if (!CollectionUtil.isEmpty(s)) { setHoverPopupEnabled(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("hoverPopupDelay");
      if (!CollectionUtil.isEmpty(s)) { setHoverPopupDelay(CollectionUtil.toInt(s)); }
      s = chartElement.getAttribute("drawCandleOutline");
      if (!CollectionUtil.isEmpty(s)) { setDrawCandleOutline(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("priceAxisSpacing");
      if (!CollectionUtil.isEmpty(s)) { setPriceAxisSpacing(CollectionUtil.toInt(s)); }
      s = chartElement.getAttribute("timeAxisSpacing");
      if (!CollectionUtil.isEmpty(s)) { setTimeAxisSpacing(CollectionUtil.toInt(s)); }
      s = chartElement.getAttribute("axisStyle");
      if (!CollectionUtil.isEmpty(s)) { setAxisStyle(AxisStyle.valueOf(s)); }
      s = chartElement.getAttribute("showMiddleLine");
      if (!CollectionUtil.isEmpty(s)) { setShowMiddleLine(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("showInfo");
      if (!CollectionUtil.isEmpty(s)) { setShowInfo(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("fillArea");
      if (!CollectionUtil.isEmpty(s)) { setFillArea(CollectionUtil.toBoolean(s)); }
      s = chartElement.getAttribute("fillAlpha");
      if (!CollectionUtil.isEmpty(s)) { setFillAlpha(CollectionUtil.toInt(s)); }
      s = chartElement.getAttribute("barWidth");
      if (!CollectionUtil.isEmpty(s)) { setChartBarLineWidth(CollectionUtil.toInt(s)); }
      s = chartElement.getAttribute("displayBars");
      if (!CollectionUtil.isEmpty(s)) { setDisplayBars(CollectionUtil.toDouble(s)); }
      s = chartElement.getAttribute("topSpace");
      if (!CollectionUtil.isEmpty(s)) { setTopSpace(CollectionUtil.toInt(s)); }
      s = chartElement.getAttribute("bottomSpace");
      if (!CollectionUtil.isEmpty(s)) { setBottomSpace(CollectionUtil.toInt(s)); }
      s = chartElement.getAttribute("maxLinearBars");
      // The bar limits are stored as read, with no bounds check. The defaults are 25000 linear and
      // 15000 non-linear bars.
      if (!CollectionUtil.isEmpty(s)) { maxLinearBars = CollectionUtil.toInt(s); }
      s = chartElement.getAttribute("maxNonLinearBars");
      if (!CollectionUtil.isEmpty(s)) { maxNonLinearBars = CollectionUtil.toInt(s); }
      s = chartElement.getAttribute("resolveTrendLines");
      if (!CollectionUtil.isEmpty(s)) { resolveTrendLines = CollectionUtil.toBoolean(s); }

      // A null result from parseClickShortcut keeps the current shortcut. The defaults are TEXT
      // for shift, PRICE_GUIDE for ctrl and TIME_GUIDE for ctrl-alt.
      ClickShortcut cs = parseClickShortcut(chartElement.getAttribute("shiftClick"));
      if (cs != null) shiftClick = cs;
      cs = parseClickShortcut(chartElement.getAttribute("ctrlClick"));
      if (cs != null) ctrlClick = cs;
      cs = parseClickShortcut(chartElement.getAttribute("ctrlAltClick"));
      if (cs != null) ctrlAltClick = cs;

      s = chartElement.getAttribute("timeZone");
      // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a misspelled zone
      // quietly becomes GMT.
      if (!CollectionUtil.isEmpty(s)) { timeZone = TimeZone.getTimeZone(s); }

      Element guideElement = XmlUtil.getChild("guide", chartElement);
      if (guideElement != null)
      {
        // Unlike most attributes, the guide values are read without isEmpty guards. Whenever a
        // guide element is present, all six values are overwritten, including those whose
        // attribute or child is missing.
        guideLineWidth = CollectionUtil.toFloat(guideElement.getAttribute("lineWidth"));
        guideUseLineColor = CollectionUtil.toBoolean(guideElement.getAttribute("useLineColor"));
        guideDash = CollectionUtil.toFloatArray(guideElement.getAttribute("dash"));
        guideLineColor = CollectionUtil.toColor(XmlUtil.getChild("lineColor", guideElement));
        guideLabelColor = CollectionUtil.toColor(XmlUtil.getChild("labelColor", guideElement));
        guideTextColor = CollectionUtil.toColor(XmlUtil.getChild("textColor", guideElement));
      }

      Element templatesElement = XmlUtil.getChild("templates", chartElement);
      if (templatesElement != null)
      {
        // The template defaults, useDefault, overwrite and confirm flags are assigned
        // unconditionally. An omitted attribute is converted from "" rather than keeping its
        // current value.
        defaultTemplate = templatesElement.getAttribute("default");
        useDefaultTemplate = CollectionUtil.toBoolean(templatesElement.getAttribute("useDefault"));
        templateOverwriteStudies = CollectionUtil.toBoolean(templatesElement.getAttribute("overwriteStudies"));
        templateConfirmOverwrite = CollectionUtil.toBoolean(templatesElement.getAttribute("confirmOverwriteStudies"));
        String showTitleAttr = templatesElement.getAttribute("showTitle");
        if (!CollectionUtil.isEmpty(showTitleAttr))
        {
          // The boolean showTitle maps true to NAME_ONLY and false to LABELS_ONLY. A valid "title"
          // name read next overrides it.
          templateTitle = CollectionUtil.toBoolean(showTitleAttr) ? TemplateTitle.NAME_ONLY : TemplateTitle.LABELS_ONLY;
        }
        s = templatesElement.getAttribute("title");
        if (!CollectionUtil.isEmpty(s))
        {
          try
          {
            templateTitle = TemplateTitle.valueOf(s);
          }
          catch (Exception ignore) { }
        }
        s = templatesElement.getAttribute("link");
        if (!CollectionUtil.isEmpty(s)) { templateLink = CollectionUtil.toBoolean(s); }
        s = templatesElement.getAttribute("order");
        // The order list names templates by numeric id or by name. A numeric entry is tried as an
        // id first and falls back to a name lookup if no template has that id.
        if (!CollectionUtil.isEmpty(s))
        {
          List<String> oTemplates = CollectionUtil.split(s, ',');
          List<ChartTemplate> templates = new ArrayList<>();
          boolean err = false;
          for (String name : oTemplates)
          {
            ChartTemplate t = null;
            if (CollectionUtil.isNumber(name)) { t = ChartTemplate.find(CollectionUtil.toInt(name)); }
            if (t == null) { t = ChartTemplate.find(name); }
            if (t == null)
            {
              // Unresolved names are logged and skipped rather than aborting the reorder.
              CollectionUtil.log.warning("Config::readConfig() unable to find template: " + name);
              err = true;
              continue;
            }
            templates.add(t);
          }
          // When any name failed to resolve, every template not yet in the list is appended in
          // getAll order, so none is lost. For example, templates A, B, C with order "B,X" give B,
          // A, C. With no failed names nothing is appended, and setAll receives exactly the listed
          // templates.
          if (err)
          {
            for (ChartTemplate t : (List<ChartTemplate>) ChartTemplate.getAll())
            {
              if (!templates.contains(t))
              {
                CollectionUtil.log.warning("Config::readConfig() adding missing template: " + t.getName());
                templates.add(t);
              }
            }
          }
          // An order that resolved to nothing leaves the current template order unchanged.
          if (!CollectionUtil.isNullOrEmpty(templates)) { ChartTemplate.setAll(templates); }
        }
      }

      Element symbolWatermarkElement = XmlUtil.getChild("symbol_watermark", chartElement);
      if (symbolWatermarkElement != null)
      {
        // Enabled, default color, description and opacity are assigned without guards. They are
        // reset from their converters whenever symbol_watermark is present, while showSymbol, the
        // fonts, the color and the location change only when given.
        legendEnabled = CollectionUtil.toBoolean(symbolWatermarkElement.getAttribute("enabled"));
        legendUseDefaultColor = CollectionUtil.toBoolean(symbolWatermarkElement.getAttribute("useDefaultColor"));
        legendShowDesc = CollectionUtil.toBoolean(symbolWatermarkElement.getAttribute("showDesc"));
        legendOpacity = CollectionUtil.toInt(symbolWatermarkElement.getAttribute("opacity"));
        s = symbolWatermarkElement.getAttribute("showSymbol");
        if (!CollectionUtil.isEmpty(s)) { legendShowSymbol = CollectionUtil.toBoolean(s); }
        Font f = UIUtil.readFont(XmlUtil.getChild("symbolFont", symbolWatermarkElement));
        if (f != null) { setLegendSymbolFont(f); }
        f = UIUtil.readFont(XmlUtil.getChild("descFont", symbolWatermarkElement));
        if (f != null) { setLegendDescFont(f); }
        Color c = CollectionUtil.toColor(XmlUtil.getChild("color", symbolWatermarkElement));
        if (c != null) { setLegendColor(c); }
        s = symbolWatermarkElement.getAttribute("location");
        if (!CollectionUtil.isEmpty(s))
        {
          try
          {
            // An unknown Location keeps the current legend location.
            legendLocation = Location.valueOf(s);
          }
          catch (Exception ignore) { }
        }
      }
    }

    // The whole watermark section is read only when the watermark feature is available. Otherwise
    // any saved watermark settings are left unapplied.
    if (FeatureFlags.hasWatermarkFeature())
    {
      Element opacityElement = XmlUtil.getChild("watermark", root);
      if (opacityElement != null)
      {
        s = opacityElement.getAttribute("enabled");
        if (!CollectionUtil.isEmpty(s)) { setWatermarkEnabled(CollectionUtil.toBoolean(s)); }
        s = opacityElement.getAttribute("file");
        if (!CollectionUtil.isEmpty(s)) { setWatermarkFile(new File(s)); }
        s = opacityElement.getAttribute("alpha");
        if (!CollectionUtil.isEmpty(s)) { setWatermarkAlpha(CollectionUtil.toFloat(s)); }
        s = opacityElement.getAttribute("insets");
        if (!CollectionUtil.isEmpty(s))
        {
          // The insets are listed as top, left, bottom, right, and missing trailing values stay 0.
          // For example, "5,10" gives top 5, left 10, bottom 0, right 0.
          Insets insets = new Insets(0, 0, 0, 0);
          List<String> values = CollectionUtil.split(s, ',');
          if (values.size() > 0) insets.top = CollectionUtil.toInt(values.get(0));
          if (values.size() > 1) insets.left = CollectionUtil.toInt(values.get(1));
          if (values.size() > 2) insets.bottom = CollectionUtil.toInt(values.get(2));
          if (values.size() > 3) insets.right = CollectionUtil.toInt(values.get(3));
          setWatermarkInsets(insets);
        }
        s = opacityElement.getAttribute("location");
        // The watermark location is not wrapped, so an unknown Location name aborts the read. The
        // display attribute below is wrapped and keeps its previous value instead.
        if (!CollectionUtil.isEmpty(s)) { setWatermarkLocation(Location.valueOf(s)); }
        s = opacityElement.getAttribute("display");
        if (!CollectionUtil.isEmpty(s))
        {
          try { setWatermarkDisplay(WatermarkDisplay.valueOf(s)); } catch (Exception ignore) { }
        }
      }
    }

    // Each chart font is taken from a child of the chart element and replaces the current font
    // only when that child exists.
    Element verticalAxisFontElement = XmlUtil.getChild("verticalAxisFont", chartElement);
    if (verticalAxisFontElement != null) { FontSettings.setVerticalAxisFont(UIUtil.readFont(verticalAxisFontElement)); }
    Element indicatorFontElement = XmlUtil.getChild("indicatorFont", chartElement);
    if (indicatorFontElement != null) { FontSettings.setIndicatorFont(UIUtil.readFont(indicatorFontElement)); }
    Element ratioLabelFontElement = XmlUtil.getChild("ratioLabelFont", chartElement);
    if (ratioLabelFontElement != null) { FontSettings.setRatioLabelFont(UIUtil.readFont(ratioLabelFontElement)); }
    Element commentFontElement = XmlUtil.getChild("commentFont", chartElement);
    if (commentFontElement != null) { FontSettings.setCommentFont(UIUtil.readFont(commentFontElement)); }
    Element infoLabelFontElement = XmlUtil.getChild("infoLabelFont", chartElement);
    if (infoLabelFontElement != null) { FontSettings.setInfoLabelFont(UIUtil.readFont(infoLabelFontElement)); }
    Element timeAxisFontElement = XmlUtil.getChild("timeAxisFont", chartElement);
    if (timeAxisFontElement != null) { FontSettings.setTimeAxisFont(UIUtil.readFont(timeAxisFontElement)); }
    Element birdsEyeFontElement = XmlUtil.getChild("birdsEyeFont", chartElement);
    if (birdsEyeFontElement != null) { FontSettings.setBirdsEyeFont(UIUtil.readFont(birdsEyeFontElement)); }
    Element chartTitleFontElement = XmlUtil.getChild("chartTitleFont", chartElement);
    if (chartTitleFontElement != null) { FontSettings.setChartTitleFont(UIUtil.readFont(chartTitleFontElement)); }
    Element chartLabel2FontElement = XmlUtil.getChild("chartLabel2Font", chartElement);
    if (chartLabel2FontElement != null) { FontSettings.setChartLabel2Font(UIUtil.readFont(chartLabel2FontElement)); }
    Element studyLabelFontElement = XmlUtil.getChild("studyLabelFont", chartElement);
    if (studyLabelFontElement != null) { FontSettings.setStudyLabelFont(UIUtil.readFont(studyLabelFontElement)); }
    Element legendFontElement = XmlUtil.getChild("legendFont", chartElement);
    if (legendFontElement != null) { FontSettings.setLegendFont(UIUtil.readFont(legendFontElement)); }
    Element histLabelFontElement = XmlUtil.getChild("histLabelFont", chartElement);
    if (histLabelFontElement != null) { FontSettings.setHistLabelFont(UIUtil.readFont(histLabelFontElement)); }
    Element histInfoFontElement = XmlUtil.getChild("histInfoFont", chartElement);
    if (histInfoFontElement != null) { FontSettings.setHistInfoFont(UIUtil.readFont(histInfoFontElement)); }
    Element histArrowFontElement = XmlUtil.getChild("histArrowFont", chartElement);
    if (histArrowFontElement != null) { FontSettings.setHistArrowFont(UIUtil.readFont(histArrowFontElement)); }
    Element tickerTapeFontElement = XmlUtil.getChild("tickerTapeFont", chartElement);
    if (tickerTapeFontElement != null) { setTickerTapeFont(UIUtil.readFont(tickerTapeFontElement)); }

    Element ratiosElement = XmlUtil.getChild("ratios", root);
    if (ratiosElement != null)
    {
      s = ratiosElement.getAttribute("toolShowSrcLine");
      if (!CollectionUtil.isEmpty(s)) { setToolShowSrcLine(CollectionUtil.toBoolean(s)); }
      s = ratiosElement.getAttribute("toolShowRange");
      if (!CollectionUtil.isEmpty(s)) { setToolShowRange(CollectionUtil.toBoolean(s)); }
      // verticalResize is applied only when the ratio feature is available. toolShowSrcLine and
      // toolShowRange above are applied either way.
      if (FeatureFlags.hasRatioFeature())
      {
        s = ratiosElement.getAttribute("verticalResize");
        if (!CollectionUtil.isEmpty(s)) { setVerticalResize(CollectionUtil.toBoolean(s)); }
      }
      if (FeatureFlags.hasRatioFeature())
      {
        // Ratio presets are registered on top of the existing ones; nothing is cleared first.
        List<Element> presetElements = XmlUtil.getChildren("ratio_preset", ratiosElement);
        if (!CollectionUtil.isNullOrEmpty(presetElements))
        {
          for (Element presetElement : presetElements)
          {
            RatioPreset preset = new RatioPreset();
            preset.readXML(presetElement);
            RatioPreset.register(preset);
          }
        }
      }
    }

    Element elliottWaveElement = XmlUtil.getChild("elliott_wave", root);
    if (elliottWaveElement != null)
    {
      // showLines is read without a guard, so it is set on every read of an elliott_wave element.
      setElliottShowLines(XmlUtil.getBooleanAttribute("showLines", elliottWaveElement));
      s = elliottWaveElement.getAttribute("rangeRight");
      if (!CollectionUtil.isEmpty(s)) { setElliottRangeRight(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("showRatioLines");
      if (!CollectionUtil.isEmpty(s)) { setElliottShowRatioLines(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("showRatioLabels");
      if (!CollectionUtil.isEmpty(s)) { setElliottShowRatioLabels(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("waveLabelLocation");
      // WaveLabelLocation is parsed without a guard. An unknown name aborts the read.
      if (!CollectionUtil.isEmpty(s)) { setWaveLabelLocation(WaveLabelLocation.valueOf(s)); }
      s = elliottWaveElement.getAttribute("showRatioRange");
      if (!CollectionUtil.isEmpty(s)) { setElliottShowRatioRange(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("showRatioColors");
      if (!CollectionUtil.isEmpty(s)) { setElliottShowRatioColors(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("showFuturePoints");
      if (!CollectionUtil.isEmpty(s)) { setElliottShowFuturePoints(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("showInfoPips");
      if (!CollectionUtil.isEmpty(s)) { setElliottShowInfoPips(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("showInfoBars");
      if (!CollectionUtil.isEmpty(s)) { setElliottShowInfoBars(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("showInfoRatio");
      if (!CollectionUtil.isEmpty(s)) { setElliottShowInfoRatio(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("showTimeLabels");
      if (!CollectionUtil.isEmpty(s)) { setElliottShowTimeLabels(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("showRatioSource");
      if (!CollectionUtil.isEmpty(s)) { setElliottShowRatioSource(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("minPixelsPerWave");
      if (!CollectionUtil.isEmpty(s)) { setMinPixelsPerWave(CollectionUtil.toInt(s)); }
      s = elliottWaveElement.getAttribute("stackLabels");
      if (!CollectionUtil.isEmpty(s)) { setElliottStackLabels(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("maxStackLevel");
      if (!CollectionUtil.isEmpty(s)) { setMaxStackLevel(CollectionUtil.toInt(s)); }
      s = elliottWaveElement.getAttribute("analyzeMinBars");
      if (!CollectionUtil.isEmpty(s)) { setAnalyzeMinBars(CollectionUtil.toInt(s)); }
      s = elliottWaveElement.getAttribute("analyzeMaxBars");
      if (!CollectionUtil.isEmpty(s)) { setAnalyzeMaxBars(CollectionUtil.toInt(s)); }
      s = elliottWaveElement.getAttribute("analyzeAllData");
      if (!CollectionUtil.isEmpty(s)) { setElliottAnalyzeAllData(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("analyzeUseDate");
      if (!CollectionUtil.isEmpty(s)) { setElliottAnalyzeUseDate(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("analyzeDecomposeLevels");
      if (!CollectionUtil.isEmpty(s)) { setAnalyzeDecomposeLevels(CollectionUtil.toInt(s)); }
      s = elliottWaveElement.getAttribute("analyzeDecomposeAll");
      if (!CollectionUtil.isEmpty(s)) { setElliottAnalyzeDecomposeAll(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("analyzeConfirmDeleteWaves");
      if (!CollectionUtil.isEmpty(s)) { setAnalyzeConfirmDeleteWaves(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("altColors");
      if (!CollectionUtil.isEmpty(s)) { setElliottAltColors(CollectionUtil.toBoolean(s)); }
      s = elliottWaveElement.getAttribute("lineWidth");
      if (!CollectionUtil.isEmpty(s)) { setLineWidth(CollectionUtil.toFloat(s)); }
      // This checks for presence, not emptiness. An attribute written as lineDash="" is still
      // passed through toFloatArray and applied.
      if (elliottWaveElement.hasAttribute("lineDash"))
      {
        setLineDashes(CollectionUtil.toFloatArray(elliottWaveElement.getAttribute("lineDash")));
      }
      Element colorElement = XmlUtil.getChild("ratioLineColor", elliottWaveElement);
      if (colorElement != null) setRatioLineColor(CollectionUtil.toColor(colorElement));

      List<Element> degreeElements = XmlUtil.getChildren("degree", elliottWaveElement);
      // The degree map is cleared only when at least one degree element exists, then rebuilt. An
      // elliott_wave element with no degrees keeps the current map.
      if (!CollectionUtil.isNullOrEmpty(degreeElements))
      {
        getMap().clear();
        for (Element e : degreeElements)
        {
          // An unknown WaveDegree name aborts the read. By then the map has already been cleared
          // and only partly refilled.
          DegreeDescriptor d = new DegreeDescriptor(WaveDegree.valueOf(e.getAttribute("name")));
          d.setLineUseFontColor(CollectionUtil.toBoolean(e.getAttribute("useFontColor")));
          s = e.getAttribute("lineWidth");
          if (!CollectionUtil.isEmpty(s)) { d.setLineWidth(CollectionUtil.toFloat(s)); }
          d.setLineDash(CollectionUtil.toFloatArray(e.getAttribute("lineDash")));

          Element f = XmlUtil.getChild("font", e);
          if (f != null) d.setFont(UIUtil.readFont(f));
          Element c = XmlUtil.getChild("fontColor", e);
          if (c != null) d.setFontColor(CollectionUtil.toColor(c));
          c = XmlUtil.getChild("lineColor", e);
          if (c != null) d.setLineColor(CollectionUtil.toColor(c));
          // The map is keyed by degree, so when a degree appears twice the last definition wins.
          getMap().put(d.getDegree(), d);
        }
      }
    }

    Element gartleyElement = XmlUtil.getChild("gartley", root);
    if (gartleyElement != null)
    {
      // showLines and minPixelsPerLine are set without guards on every read of a gartley element.
      setGartleyShowLines(XmlUtil.getBooleanAttribute("showLines", gartleyElement));
      setMinPixelsPerLine(XmlUtil.getIntAttribute("minPixelsPerLine", gartleyElement));
      s = gartleyElement.getAttribute("showRanges");
      if (!CollectionUtil.isEmpty(s)) { gartleyShowRanges = CollectionUtil.toBoolean(s); }
      s = gartleyElement.getAttribute("showRegions");
      if (!CollectionUtil.isEmpty(s)) { gartleyShowRegions = CollectionUtil.toBoolean(s); }
      s = gartleyElement.getAttribute("autoXABCD");
      if (!CollectionUtil.isEmpty(s)) { gartleyAutoXABCD = CollectionUtil.toBoolean(s); }
      Element fillElement = XmlUtil.getChild("ratio1Fill", gartleyElement);
      if (fillElement != null) setRatio1FillColor(CollectionUtil.toColor(fillElement));
      fillElement = XmlUtil.getChild("ratio2Fill", gartleyElement);
      if (fillElement != null) setRatio2FillColor(CollectionUtil.toColor(fillElement));
      fillElement = XmlUtil.getChild("ratio3Fill", gartleyElement);
      if (fillElement != null) setRatio3FillColor(CollectionUtil.toColor(fillElement));
      fillElement = XmlUtil.getChild("regionFill", gartleyElement);
      if (fillElement != null) setRegionFillColor(CollectionUtil.toColor(fillElement));

      Element labelElement = XmlUtil.getChild("label", gartleyElement);
      if (labelElement != null)
      {
        // The label line width and dash are read without guards whenever a label element is
        // present. The fonts and colors change only when their child elements exist.
        setLabelLineWidth(CollectionUtil.toFloat(labelElement.getAttribute("lineWidth")));
        setLabelLineDash(CollectionUtil.toFloatArray(labelElement.getAttribute("lineDash")));
        Element f = XmlUtil.getChild("font", labelElement);
        if (f != null) { setChartLabelFont1(UIUtil.readFont(f)); }
        f = XmlUtil.getChild("fontColor", labelElement);
        if (f != null) { setChartLabel1Color(CollectionUtil.toColor(f)); }
        f = XmlUtil.getChild("lineColor", labelElement);
        if (f != null) { setLabelLineColor(CollectionUtil.toColor(f)); }
      }

      Element ratioElement = XmlUtil.getChild("ratio", gartleyElement);
      if (ratioElement != null)
      {
        setRatioLineWidth(CollectionUtil.toFloat(ratioElement.getAttribute("lineWidth")));
        setRatioLineDash(CollectionUtil.toFloatArray(ratioElement.getAttribute("lineDash")));
        Element f = XmlUtil.getChild("font", ratioElement);
        if (f != null) { setChartLabelFont2(UIUtil.readFont(f)); }
        f = XmlUtil.getChild("fontColor", ratioElement);
        if (f != null) { setChartLabel2Color(CollectionUtil.toColor(f)); }
        f = XmlUtil.getChild("lineColor", ratioElement);
        if (f != null) { setLabelColor(CollectionUtil.toColor(f)); }
      }
    }

    Element toolbarsElement = XmlUtil.getChild("toolbars", root);
    if (toolbarsElement != null)
    {
      List<Element> toolbarElements = XmlUtil.getChildren("toolbar", toolbarsElement);
      if (!CollectionUtil.isNullOrEmpty(toolbarElements))
      {
        for (Element e : toolbarElements)
        {
          // The actions are parsed before the name is checked, so an unnamed toolbar is parsed and
          // then skipped.
          List items = parseActions(XmlUtil.getText(e));
          s = e.getAttribute("name");
          if (CollectionUtil.isEmpty(s)) continue;
          // Only TOP, TOP2, BOTTOM, LEFT and RIGHT are recognised. Any other name is skipped
          // silently.
          if (s.equals("TOP"))
          {
            // An empty action list keeps the toolbar's current items. Only the enabled flag can
            // still change.
            if (!CollectionUtil.isNullOrEmpty(items)) setTopToolbar(items);
            s = e.getAttribute("enabled");
            if (!CollectionUtil.isEmpty(s)) { setTopToolbarEnabled(CollectionUtil.toBoolean(s)); }
          }
          else if (s.equals("TOP2"))
          {
            if (!CollectionUtil.isNullOrEmpty(items)) setTop2Toolbar(items);
            s = e.getAttribute("enabled");
            if (!CollectionUtil.isEmpty(s)) { setTop2ToolbarEnabled(CollectionUtil.toBoolean(s)); }
          }
          else if (s.equals("BOTTOM"))
          {
            if (!CollectionUtil.isNullOrEmpty(items)) setBottomToolbar(items);
            s = e.getAttribute("enabled");
            if (!CollectionUtil.isEmpty(s)) { setBottomToolbarEnabled(CollectionUtil.toBoolean(s)); }
          }
          else if (s.equals("LEFT"))
          {
            if (!CollectionUtil.isNullOrEmpty(items)) setLeftToolbar(items);
            s = e.getAttribute("enabled");
            if (!CollectionUtil.isEmpty(s)) { setLeftToolbarEnabled(CollectionUtil.toBoolean(s)); }
          }
          else if (s.equals("RIGHT"))
          {
            if (!CollectionUtil.isNullOrEmpty(items)) setRightToolbar(items);
            s = e.getAttribute("enabled");
            if (!CollectionUtil.isEmpty(s)) { setRightToolbarEnabled(CollectionUtil.toBoolean(s)); }
          }
        }
      }
    }

    Element tickerTapeElement = XmlUtil.getChild("ticker_tape", root);
    if (tickerTapeElement != null)
    {
      s = tickerTapeElement.getAttribute("speed");
      if (!CollectionUtil.isEmpty(s))
      {
        // An unknown Speed keeps the current ticker speed.
        try { tickerSpeed = Speed.valueOf(s); } catch (Exception ex) { }
      }
      s = tickerTapeElement.getAttribute("show");
      if (!CollectionUtil.isEmpty(s)) { showTickerTape = CollectionUtil.toBoolean(s); }
      s = tickerTapeElement.getAttribute("showChangePer");
      if (!CollectionUtil.isEmpty(s)) { tickerShowChangePer = CollectionUtil.toBoolean(s); }
      s = tickerTapeElement.getAttribute("showChange");
      if (!CollectionUtil.isEmpty(s)) { tickerShowChange = CollectionUtil.toBoolean(s); }
      // Ticker instruments are de-duplicated, and the first occurrence keeps its position.
      // Unparseable entries are skipped. The list replaces the current one only when it ends up
      // non-empty, so an empty instruments element keeps the old tape.
      List<MWInstrument> list = new ArrayList<>();
      Element instrumentsElement = XmlUtil.getChild("instruments", tickerTapeElement);
      List<Element> elements = XmlUtil.getChildren("instrument", instrumentsElement);
      for (Element e : elements)
      {
        MWInstrument i = parseInstrument(e);
        if (i == null || list.contains(i)) continue;
        list.add(i);
      }
      if (!CollectionUtil.isNullOrEmpty(list)) tickerInstruments = list;
    }

    Element soundsElement = XmlUtil.getChild("sounds", root);
    if (soundsElement != null)
    {
      // disableAll is applied without a guard whenever a sounds element is present.
      Listeners.getSoundSettings().setDisabled(CollectionUtil.toBoolean(soundsElement.getAttribute("disableAll")));
      List<Element> soundElements = XmlUtil.getChildren("sound", soundsElement);
      for (Element e : soundElements)
      {
        File f = null;
        s = e.getAttribute("file");
        // When a file is named but no longer exists, the whole entry is skipped and that event
        // keeps its previous sound. With no file attribute, f stays null and null is passed to the
        // event's setter.
        if (!CollectionUtil.isEmpty(s))
        {
          f = new File(e.getAttribute("file"));
          if (!f.exists()) continue;
        }
        s = e.getAttribute("event");
        // The event names must match exactly. A missing event attribute reads as "" and lands in
        // the unknown-event log below.
        if (s.equals("ORDER_CREATED"))
        {
          Listeners.getSoundSettings().setOrderCreatedSound(f);
        }
        else if (s.equals("ORDER_MODIFIED"))
        {
          Listeners.getSoundSettings().setOrderModifiedSound(f);
        }
        else if (s.equals("ORDER_REJECTED"))
        {
          Listeners.getSoundSettings().setOrderRejectedSound(f);
        }
        else if (s.equals("ORDER_CANCELLED"))
        {
          Listeners.getSoundSettings().setOrderCancelledSound(f);
        }
        else if (s.equals("ORDER_FILLED"))
        {
          Listeners.getSoundSettings().setOrderFilledSound(f);
        }
        else if (s.equals("ORDER_PARTIALLY_FILLED"))
        {
          Listeners.getSoundSettings().setOrderPartiallyFilledSound(f);
        }
        else if (s.equals("CONNECTED"))
        {
          Listeners.getSoundSettings().setConnectedSound(f);
        }
        else if (s.equals("DISCONNECTED"))
        {
          Listeners.getSoundSettings().setDisconnectedSound(f);
        }
        else if (s.equals("ALERT_ACTIVATED"))
        {
          Listeners.getSoundSettings().setAlertActivatedSound(f);
        }
        else
        {
          CollectionUtil.log.severe("Unknown sound event: " + s);
        }
      }
    }

    Element recentColorsElement = XmlUtil.getChild("recent_colors", root);
    if (recentColorsElement != null)
    {
      List<Element> recentColorElements = XmlUtil.getChildren("color", recentColorsElement);
      for (Element e : recentColorElements)
      {
        // Recent colors are added in document order on top of any already held; nothing is cleared
        // first.
        RecentColors.add(UIUtil.convertColor(CollectionUtil.toColor(e)));
      }
    }

    Element bidAskElement = XmlUtil.getChild("bid_ask", root);
    if (bidAskElement != null)
    {
      s = bidAskElement.getAttribute("greenBoxes");
      if (!CollectionUtil.isEmpty(s)) { setBuySellGreenBoxes(CollectionUtil.toBoolean(s)); }
      s = bidAskElement.getAttribute("showPrice");
      if (!CollectionUtil.isEmpty(s)) { setBuySellPrice(CollectionUtil.toBoolean(s)); }
      s = bidAskElement.getAttribute("showSpread");
      if (!CollectionUtil.isEmpty(s)) { setBuySellSpread(CollectionUtil.toBoolean(s)); }
      s = bidAskElement.getAttribute("showRoll");
      if (!CollectionUtil.isEmpty(s)) { setBuySellRoll(CollectionUtil.toBoolean(s)); }
      s = bidAskElement.getAttribute("size");
      if (!CollectionUtil.isEmpty(s)) { setBuySellSize(Size.valueOf(s)); }
    }

    Element quickSearchElement = XmlUtil.getChild("quick_search", root);
    if (quickSearchElement != null)
    {
      quickSearchAll = CollectionUtil.toBoolean(quickSearchElement.getAttribute("all"));
      Element instrumentsElement = XmlUtil.getChild("instruments", quickSearchElement);
      List<Element> elements = XmlUtil.getChildren("instrument", instrumentsElement);
      for (Element e : elements)
      {
        MWInstrument i = parseInstrument(e);
        // Quick-search instruments are appended to the existing list. The contains check stops an
        // instrument from being added twice, both within the document and against what the list
        // already held.
        if (i == null || quickSearchInstruments.contains(i)) continue;
        quickSearchInstruments.add(i);
      }
    }

    Element recentStudiesElement = XmlUtil.getChild("recent_studies", root);
    if (recentStudiesElement != null)
    {
      s = XmlUtil.getText(recentStudiesElement);
      if (!CollectionUtil.isEmpty(s))
      {
        // The list is comma separated and is not cleared first. Each study is removed and then, if
        // eligible, added again, so a name repeated in the text never produces a second entry.
        StringTokenizer tok = new StringTokenizer(s, ",");
        while (tok.hasMoreTokens())
        {
          s = tok.nextToken();
          try
          {
            StudyInfo info = StudyFactory.getStudyInfo(s);
            if (info == null) continue;
            recentIndicators.remove(info);
            // Strategies and unsupported studies are removed, and they are not added back to the
            // indicator list.
            if (!info.isStrategy() && info.isSupported()) recentIndicators.add(info);
          }
          catch (Exception ex) { ex.printStackTrace(); }
        }
      }
    }

    Element recentStrategiesElement = XmlUtil.getChild("recent_strategies", root);
    if (recentStrategiesElement != null)
    {
      s = XmlUtil.getText(recentStrategiesElement);
      if (!CollectionUtil.isEmpty(s))
      {
        StringTokenizer tok = new StringTokenizer(s, ",");
        while (tok.hasMoreTokens())
        {
          s = tok.nextToken();
          try
          {
            StudyInfo info = StudyFactory.getStudyInfo(s);
            if (info == null) continue;
            recentStrategies.remove(info);
            // This mirrors the recent studies: only supported strategies are kept, and each one
            // appears once.
            if (info.isStrategy() && info.isSupported()) recentStrategies.add(info);
          }
          catch (Exception ex) { ex.printStackTrace(); }
        }
      }
    }

    Element recentSoundsElement = XmlUtil.getChild("recent_sounds", root);
    if (recentSoundsElement != null)
    {
      s = XmlUtil.getText(recentSoundsElement);
      if (!CollectionUtil.isEmpty(s))
      {
        // The recent sound files are cleared only when the text is non-empty. The entries are
        // newline separated, and files that no longer exist are dropped.
        recentFiles.clear();
        StringTokenizer tok = new StringTokenizer(s, "\n");
        while (tok.hasMoreTokens())
        {
          s = tok.nextToken();
          File f = new File(s);
          if (!f.exists()) continue;
          recentFiles.add(f);
        }
      }
    }

    Element recentEmailsElement = XmlUtil.getChild("recent_emails", root);
    if (recentEmailsElement != null)
    {
      s = XmlUtil.getText(recentEmailsElement);
      if (!CollectionUtil.isEmpty(s))
      {
        // The recipient list is rebuilt from newline-separated entries. Blank and invalid
        // addresses are dropped, and duplicates are kept once, in first-seen order.
        emailRecipients.clear();
        StringTokenizer tok = new StringTokenizer(s, "\n");
        while (tok.hasMoreTokens())
        {
          s = tok.nextToken();
          if (CollectionUtil.isEmpty(s)) continue;
          if (CollectionUtil.isValidEmail(s))
          {
            if (!emailRecipients.contains(s)) emailRecipients.add(s);
          }
        }
      }
    }

    Element smtpElement = XmlUtil.getChild("smtp", root);
    if (smtpElement != null)
    {
      s = smtpElement.getAttribute("server");
      if (!CollectionUtil.isEmpty(s)) { smtpServer = s; }
      s = smtpElement.getAttribute("port");
      // The port is read before the protocol check below, so the inference uses the port just
      // loaded when the file gives one.
      if (!CollectionUtil.isEmpty(s)) { smtpPort = CollectionUtil.toInt(s); }
      s = smtpElement.getAttribute("username");
      if (!CollectionUtil.isEmpty(s)) { smtpUsername = s; }
      s = smtpElement.getAttribute("password");
      if (!CollectionUtil.isEmpty(s)) { smtpPassword = s; }
      s = smtpElement.getAttribute("from");
      if (!CollectionUtil.isEmpty(s)) { emailFrom = s; }
      s = smtpElement.getAttribute("to");
      if (!CollectionUtil.isEmpty(s)) { emailTo = s; }
      s = smtpElement.getAttribute("protocol");
      if (!CollectionUtil.isEmpty(s))
      {
        // An explicit protocol always wins. An unknown name is ignored and keeps the previous
        // protocol.
        try { emailProtocol = EmailProtocol.valueOf(s); } catch (Exception ignore) { }
      }
      else
      {
        // Without a protocol attribute, the protocol is inferred from the port: 587 selects TLS,
        // and 465 or 995 selects SSL. Any other port keeps the current protocol.
        if (smtpPort == 587) { emailProtocol = EmailProtocol.TLS; }
        else if (CollectionUtil.isAnyOf(smtpPort, new Object[] { 465, 995 })) { emailProtocol = EmailProtocol.SSL; }
      }
      s = smtpElement.getAttribute("enabled");
      // When enabled is absent, email is turned on exactly when an SMTP server is known. A server
      // read earlier in the same element counts.
      if (!CollectionUtil.isEmpty(s)) { emailEnabled = CollectionUtil.toBoolean(s); }
      else { emailEnabled = !CollectionUtil.isEmpty(smtpServer); }
    }

    Element alertElement = XmlUtil.getChild("alert", root);
    if (alertElement != null)
    {
      s = alertElement.getAttribute("historyDays");
      // historyDays is stored without a range check. The default is 10.
      if (!CollectionUtil.isEmpty(s)) { alertHistoryDays = CollectionUtil.toInt(s); }
      s = alertElement.getAttribute("showHistory");
      if (!CollectionUtil.isEmpty(s)) { alertShowHistory = CollectionUtil.toBoolean(s); }
      s = alertElement.getAttribute("align");
      // Align is parsed without a guard. An unknown name aborts the read.
      if (!CollectionUtil.isEmpty(s)) { alertAlign = Align.valueOf(s); }
      s = alertElement.getAttribute("showButtons");
      if (!CollectionUtil.isEmpty(s)) { alertShowButtons = CollectionUtil.toBoolean(s); }
      s = alertElement.getAttribute("showLabels");
      if (!CollectionUtil.isEmpty(s)) { alertShowLabels = CollectionUtil.toBoolean(s); }
      s = alertElement.getAttribute("showLines");
      if (!CollectionUtil.isEmpty(s)) { alertShowLines = CollectionUtil.toBoolean(s); }
      s = alertElement.getAttribute("showAlert");
      if (!CollectionUtil.isEmpty(s)) { alertShowAlert = CollectionUtil.toBoolean(s); }
      s = alertElement.getAttribute("playSound");
      if (!CollectionUtil.isEmpty(s)) { alertPlaySound = CollectionUtil.toBoolean(s); }
      s = alertElement.getAttribute("usePresetSound");
      if (!CollectionUtil.isEmpty(s)) { alertUsePresetSound = CollectionUtil.toBoolean(s); }
      s = alertElement.getAttribute("soundFile");
      if (!CollectionUtil.isEmpty(s))
      {
        File f = new File(s);
        // The alert sound file is kept only if it still exists. Otherwise the previous file,
        // initially null, stays.
        if (f.exists()) { alertSoundFile = f; }
      }
      s = alertElement.getAttribute("sendEmail");
      if (!CollectionUtil.isEmpty(s)) { alertSendEmail = CollectionUtil.toBoolean(s); }
      s = alertElement.getAttribute("attachImage");
      if (!CollectionUtil.isEmpty(s)) { alertAttachImage = CollectionUtil.toBoolean(s); }

    }

    Element generalFontsElement = XmlUtil.getChild("general_fonts", root);
    if (generalFontsElement != null)
    {
      Element tableFontElement = XmlUtil.getChild("tableCellFont", generalFontsElement);
      if (tableFontElement != null)
      {
        Font f = UIUtil.readFont(tableFontElement);
        if (!CollectionUtil.isEqual(tableFontElement, AppFonts.largeFont14())) FontSettings.setTableCellFont(f);
      }
      tableFontElement = XmlUtil.getChild("tableNewsFont", generalFontsElement);
      if (tableFontElement != null)
      {
        Font f = UIUtil.readFont(tableFontElement);
        if (!CollectionUtil.isEqual(tableFontElement, AppFonts.sansBoldFont12())) { FontSettings.setTableNewsFont(f); }
      }

      tableFontElement = XmlUtil.getChild("groupFont", generalFontsElement);
      if (tableFontElement != null)
      {
        Font f = UIUtil.readFont(tableFontElement);
        if (!CollectionUtil.isEqual(tableFontElement, AppFonts.boldFont13())) { FontSettings.setGroupFont(f); }
      }
    }

    Element replayElement = XmlUtil.getChild("replay", root);
    // The replay and strategy panel settings read their own elements. This method only finds the
    // elements and passes them on.
    if (replayElement != null) { replaySettings.read(replayElement); }

    Element strategyPanelElement = XmlUtil.getChild("strategy_panel", root);
    if (strategyPanelElement != null) { strategyPanelSettings.read(strategyPanelElement); }

    Element domElement = XmlUtil.getChild("dom", root);
    if (domElement != null)
    {
      s = domElement.getAttribute("rows");
      if (!CollectionUtil.isEmpty(s)) { domRows = CollectionUtil.toInt(s); }
      s = domElement.getAttribute("tif");
      if (!CollectionUtil.isEmpty(s))
      {
        // An unknown TIF or OrderExpiry keeps the current default.
        try { defaultTif = TIF.valueOf(s); } catch (Exception ignore) { }
      }
      s = domElement.getAttribute("orderExpiry");
      if (!CollectionUtil.isEmpty(s))
      {
        try { defaultExpiry = OrderExpiry.valueOf(s); } catch (Exception ignore) { }
      }
      s = domElement.getAttribute("showOrderTicket");
      if (!CollectionUtil.isEmpty(s)) { domShowOrderTicket = CollectionUtil.toBoolean(s); }
      s = domElement.getAttribute("doubleClickOrder");
      if (!CollectionUtil.isEmpty(s)) { domDoubleClickOrder = CollectionUtil.toBoolean(s); }
      s = domElement.getAttribute("usePips");
      if (!CollectionUtil.isEmpty(s)) { domUsePips = CollectionUtil.toBoolean(s); }
      s = domElement.getAttribute("showGrid");
      if (!CollectionUtil.isEmpty(s)) { domShowGrid = CollectionUtil.toBoolean(s); }
      s = domElement.getAttribute("showTotals");
      if (!CollectionUtil.isEmpty(s)) { domShowTotals = CollectionUtil.toBoolean(s); }
      s = domElement.getAttribute("showEntryExit");
      if (!CollectionUtil.isEmpty(s)) { domShowEntryExit = CollectionUtil.toBoolean(s); }
      s = domElement.getAttribute("showPL");
      if (!CollectionUtil.isEmpty(s)) { domShowPL = CollectionUtil.toBoolean(s); }
      s = domElement.getAttribute("showQS");
      if (!CollectionUtil.isEmpty(s)) { domShowQS = CollectionUtil.toBoolean(s); }
      s = domElement.getAttribute("showBidAsk");
      if (!CollectionUtil.isEmpty(s)) { domShowBidAsk = CollectionUtil.toBoolean(s); }
      s = domElement.getAttribute("showHistogram");
      if (!CollectionUtil.isEmpty(s)) { domShowHistogram = CollectionUtil.toBoolean(s); }
      Element fontElement = XmlUtil.getChild("font", domElement);
      if (fontElement != null)
      {
        Font f = UIUtil.readFont(fontElement);
        // The DOM font is stored only when it differs from the standard font. A saved font equal
        // to the default leaves the current setting as it is.
        if (!CollectionUtil.isEqual(f, AppFonts.standardFont())) FontSettings.setDomFont(f);
      }
    }

    Element timeSalesElement = XmlUtil.getChild("time_sales", root);
    if (timeSalesElement != null)
    {
      s = timeSalesElement.getAttribute("rows");
      if (!CollectionUtil.isEmpty(s)) { timeSalesRows = CollectionUtil.toInt(s); }
      s = timeSalesElement.getAttribute("locked");
      if (!CollectionUtil.isEmpty(s)) { timeSalesLocked = CollectionUtil.toBoolean(s); }
      s = timeSalesElement.getAttribute("showGrid");
      if (!CollectionUtil.isEmpty(s)) { timeSalesShowGrid = CollectionUtil.toBoolean(s); }
      Element fontElement = XmlUtil.getChild("font", timeSalesElement);
      if (fontElement != null)
      {
        Font f = UIUtil.readFont(fontElement);
        // The time and sales font follows the same rule, compared against the regular font.
        if (!CollectionUtil.isEqual(f, AppFonts.regularFont())) FontSettings.setTimeSalesFont(f);
      }
    }

    Element optionChainElement = XmlUtil.getChild("option_chain", root);
    if (optionChainElement != null)
    {
      s = optionChainElement.getAttribute("maxRows");
      if (!CollectionUtil.isEmpty(s)) { optionMaxRows = CollectionUtil.toInt(s); }
      s = optionChainElement.getAttribute("showAllOptions");
      if (!CollectionUtil.isEmpty(s)) { optionShowAllOptions = CollectionUtil.toBoolean(s); }
      s = optionChainElement.getAttribute("viewType");
      if (!CollectionUtil.isEmpty(s))
      {
        // An unknown OptionChainView keeps the current view.
        try { optionChainView = OptionChainView.valueOf(s); } catch (Exception ignore) { }
      }
      s = optionChainElement.getAttribute("showGrid");
      if (!CollectionUtil.isEmpty(s)) { optionShowGrid = CollectionUtil.toBoolean(s); }
      s = optionChainElement.getAttribute("showOrderTicket");
      if (!CollectionUtil.isEmpty(s)) { optionShowOrderTicket = CollectionUtil.toBoolean(s); }
      s = optionChainElement.getAttribute("showOrderPanel");
      if (!CollectionUtil.isEmpty(s)) { optionShowOrderPanel = CollectionUtil.toBoolean(s); }
      s = optionChainElement.getAttribute("showQuotePanel");
      if (!CollectionUtil.isEmpty(s)) { optionShowQuotePanel = CollectionUtil.toBoolean(s); }
      s = optionChainElement.getAttribute("sortDescending");
      if (!CollectionUtil.isEmpty(s)) { optionSortDescending = CollectionUtil.toBoolean(s); }
      Element fontElement = XmlUtil.getChild("table_font", optionChainElement);
      if (fontElement != null) { setOptionTableFont(UIUtil.readFont(fontElement)); }
      Element call = XmlUtil.getChild("call_columns", optionChainElement);
      if (call != null)
      {
        // The call columns are rebuilt whenever call_columns is present, in the order the ids are
        // listed. Ids that match no call column are dropped, so the list can end up empty.
        callColumns = new ArrayList<>();
        List<String> ids = CollectionUtil.split(XmlUtil.getText(call), ',');
        for (String id : ids)
        {
          for (Column c : OptionColumns.ALL_CALL_COLS)
          {
            if (CollectionUtil.isEqual(id, c.getId()))
            {
              callColumns.add(c.getColumn());
              break;
            }
          }
        }
      }
      Element put = XmlUtil.getChild("put_columns", optionChainElement);
      if (put != null)
      {
        // The put columns follow the same rule as the call columns, matched against the put column
        // set.
        putColumns = new ArrayList<>();
        List<String> ids = CollectionUtil.split(XmlUtil.getText(put), ',');
        for (String id : ids)
        {
          for (Column c : OptionColumns.ALL_PUT_COLS)
          {
            if (CollectionUtil.isEqual(id, c.getId()))
            {
              putColumns.add(c.getColumn());
              break;
            }
          }
        }
      }
    }

    Element barSizesElement = XmlUtil.getChild("bar_sizes", root);
    if (barSizesElement != null)
    {
      s = barSizesElement.getAttribute("values");
      // These values are whole minutes, one LINEAR bar size each. The list is cleared only when it
      // is non-empty, and the sizes are sorted afterwards.
      List<String> list = CollectionUtil.split(s, ',');
      if (!CollectionUtil.isNullOrEmpty(list))
      {
        barSizes.clear();
        for (String sizeStr : list)
        {
          int size = CollectionUtil.toInt(sizeStr);
          barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, size));
        }
        CollectionUtil.sort(barSizes);
      }
    }

    // This runs after bar_sizes and clears the same list. When both elements are present, these
    // second-based values replace the minute-based ones.
    Element linearBarSizesElement = XmlUtil.getChild("linear_bar_sizes", root);
    if (linearBarSizesElement != null)
    {
      s = linearBarSizesElement.getAttribute("values");
      List<String> list = CollectionUtil.split(s, ',');
      if (!CollectionUtil.isNullOrEmpty(list))
      {
        barSizes.clear();
        // For example, values "30,60,300" give a 30-second size, a 1-minute size and a 5-minute
        // size, which are then sorted.
        for (String value : list)
        {
          // values are in seconds; whole minutes are stored as minute bar sizes
          int size = CollectionUtil.toInt(value);
          if (size % 60 == 0) barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, size/60));
          else barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.SECOND, size));
        }
        CollectionUtil.sort(barSizes);
      }
    }

    Element barSizeSelectorElement = XmlUtil.getChild("bar_size_selector", root);
    if (barSizeSelectorElement != null)
    {
      // The selectors are cleared whenever the element exists, even if none of its children are
      // valid. Sizes that BarSizeUtil rejects are skipped.
      barSelectors.clear();
      List<Element> list = XmlUtil.getChildren("barSize", barSizeSelectorElement);
      for (Element e : list)
      {
        BarSize size = BarSizeUtil.parseBarSize(e);
        if (!BarSizeUtil.isValid(size)) continue;
        barSelectors.add(size);
      }
    }

    Element sdkElement = XmlUtil.getChild("sdk", root);
    if (sdkElement != null)
    {
      s = sdkElement.getAttribute("logMaxEntries");
      if (!CollectionUtil.isEmpty(s)) { sdkLogMaxEntries = CollectionUtil.toInt(s); }
      s = sdkElement.getAttribute("logLevel");
      if (!CollectionUtil.isEmpty(s)) { sdkLogLevel = CollectionUtil.toInt(s); }
      s = sdkElement.getAttribute("autoLoadStudies");
      if (!CollectionUtil.isEmpty(s)) { autoLoadStudies = CollectionUtil.toBoolean(s); }

      // The SDK directory list is replaced with a new one whenever an sdk element is present. Each
      // path is resolved first. Entries that are not existing directories are skipped, and errors
      // are logged without stopping the loop.
      drawingTools = new ArrayList<>();
      List<Element> list = XmlUtil.getChildren("directory", sdkElement);
      for (Element e : list)
      {
        String f = CollectionUtil.resolvePath(XmlUtil.getText(e));
        try
        {
          File dir = new File(f);
          if (!dir.exists() || !dir.isDirectory()) continue;
          drawingTools.add(dir);
        }
        catch (Exception ex)
        {
          CollectionUtil.log.severe("readConfig() error reading sdk dir: " + f + " error: " + ex.getMessage());
        }
      }
    }

    Element warningsElement = XmlUtil.getChild("warnings", root);
    if (warningsElement != null)
    {
      s = warningsElement.getAttribute("alertOrder");
      // Each warning flag changes only when its attribute is present.
      if (!CollectionUtil.isEmpty(s)) { warnAlertOrder = CollectionUtil.toBoolean(s); }

      s = warningsElement.getAttribute("alertClearHistory");
      if (!CollectionUtil.isEmpty(s)) { warnAlertClearHistory = CollectionUtil.toBoolean(s); }

      s = warningsElement.getAttribute("alertDeactivate");
      if (!CollectionUtil.isEmpty(s)) { warnAlertDeactivate = CollectionUtil.toBoolean(s); }

      s = warningsElement.getAttribute("clientOCO");
      if (!CollectionUtil.isEmpty(s)) { warnClientOCO = CollectionUtil.toBoolean(s); }

      s = warningsElement.getAttribute("clientAttach");
      if (!CollectionUtil.isEmpty(s)) { warnClientAttach = CollectionUtil.toBoolean(s); }
    }

    Element entryExitStrategiesElement = XmlUtil.getChild("entry_exit_strategies", root);
    if (entryExitStrategiesElement != null)
    {
      List<Element> entryExitElements = XmlUtil.getChildren("entry_exit", entryExitStrategiesElement);
      if (!CollectionUtil.isNullOrEmpty(entryExitElements))
      {
        // The strategies are cleared only when at least one entry_exit element exists. An empty
        // section keeps the current strategies.
        entryExitStrategies.clear();
        for (Element e : entryExitElements)
        {
          EntryExitStrategy strat = new EntryExitStrategy();
          strat.readXML(e);
          entryExitStrategies.add(strat);
        }
      }
    }

    Element defaultColumnsElement = XmlUtil.getChild("default_columns", root);
    if (defaultColumnsElement != null)
    {
      List<Element> columnElements = XmlUtil.getChildren("column", defaultColumnsElement);
      if (!CollectionUtil.isNullOrEmpty(columnElements))
      {
        // The default columns are replaced only when at least one column element exists. Unknown
        // ids are dropped, so the result can be an empty list.
        defaultColumns = new ArrayList<>();
        for (Element e : columnElements)
        {
          String id = e.getAttribute("id");
          Column col = Column.find(id);
          if (col != null) defaultColumns.add(col);
        }
      }
    }

    Element compactModeElement = XmlUtil.getChild("compact_mode", root);
    if (compactModeElement != null)
    {
      // The compact-mode flags are set without guards. A present compact_mode element resets any
      // flag its attributes omit.
      setCompactShowTabs(CollectionUtil.toBoolean(compactModeElement.getAttribute("showTabs")));
      setCompactShowPages(CollectionUtil.toBoolean(compactModeElement.getAttribute("showPages")));
      setCompactShowToolbar(CollectionUtil.toBoolean(compactModeElement.getAttribute("showToolbar")));
      setCompactShowMenubar(CollectionUtil.toBoolean(compactModeElement.getAttribute("showMenubar")));
      setCompactShowStatusbar(CollectionUtil.toBoolean(compactModeElement.getAttribute("showStatusbar")));
    }

    // Auto-save is scheduled last, after autoSave and autoSaveInterval have been read. It is
    // reached only if no unguarded parse above threw.
    scheduleAutoSave();
  }

  private static File workspaceDir;
  private static File dataDir;
  private static File logDir;
  /**
   * Raw map with no generic types, so entries are untyped for the compiler.
   */
  private static Map properties = new HashMap<>();
  private static File tempDir;
  private static Enums.WheelAction wheelActionPrimary = Enums.WheelAction.TIME_SHIFT;
  private static Enums.WheelAction wheelActionSecondary = Enums.WheelAction.BAR_WIDTH;
  private static boolean scrollEnabled = true;
  private static boolean zoomEnabled = false;
  private static boolean snapToGrid = false;
  private static TabLocation primaryTabLoc = TabLocation.TOP;
  private static TabLocation secondaryTabLoc = TabLocation.BOTTOM;
  private static int tabSpacing = 4;
  private static boolean compactMode = false;
  private static boolean showTooltips = true;
  private static boolean maximizeLastTabOnDrop = true;
  private static boolean showTabCloseButton = true;
  private static boolean showMarkers2 = true;
  private static boolean showPriceLabels2 = true;
  private static boolean showTitles = true;
  private static Enums.OrderCombo alternateOrderCombo = Enums.OrderCombo.MARKET;
  private static Enums.OrderCombo stopOrderCombo = Enums.OrderCombo.STOP;
  private static boolean showPositions2 = true;
  private static boolean showOrdersOnChart = false;
  private static boolean showPnl = false;
  private static boolean showCurrencySymbol = true;
  private static Enums.Align priceAxisAlign = Enums.Align.RIGHT;
  private static Enums.Align volumeAxisAlign = Enums.Align.LEFT;
  private static boolean showIndicatorPanel2 = true;
  private static boolean showStatusBar = true;
  private static boolean showToolbar = true;
  private static boolean showSidebar = true;
  private static Enums.Align drawingAlign = Enums.Align.RIGHT;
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
  private static Enums.Size chartSize = Enums.Size.SMALL;
  private static boolean compactLayout = true;
  private static boolean showTradeMarkers = true;
  private static boolean showLastPrice = true;
  private static boolean showVolumeBars = true;
  private static boolean showTimeAxis = true;
  private static boolean showCrosshairs = true;
  private static Enums.Size markerSize = Enums.Size.TINY;
  private static boolean showOhlc2 = true;
  private static boolean autoSave2 = false;
  private static int autoSaveIntervalSeconds = 300;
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
  private static Enums.PFMethod pfMethod = Enums.PFMethod.HIGH_LOW;
  private static Enums.ChartSymbol chartSymbol = Enums.ChartSymbol.SYMBOL;
  private static Font axisFont = null;
  private static Font labelFont = null;
  private static Color backgroundColor = null;
  private static Enums.Location locationText = Enums.Location.CENTER;
  private static float uiScale = 1.0F;
  private static Enums.BarScheme barScheme = Enums.BarScheme.NORMAL;
  private static BarData barData = BarData.MIDPOINT;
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
  private static Enums.ClickShortcut parseClickShortcut(String str) {
    if (CollectionUtil.isEmpty(str)) return null;
    try {
      var action = Enums.ClickShortcut.valueOf(str);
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
      // No save happens while Console.getInstance() returns null.
      if (Console.getInstance()==null) return;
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
   * Turns a comma-separated list of names into Enums.Action or Enums.Tool values. The argument
   * must not be null, since it is trimmed before the empty check. A blank string gives null. A
   * list in which no name matches gives an empty list, not null.
   */
  private static List<Object> parseActions(String actionStr) {
    actionStr = actionStr.trim();
    if (CollectionUtil.isEmpty(actionStr)) return null;
    List<Object> res = new ArrayList<>();
    List<String> list = CollectionUtil.split(actionStr, ',');
    for (var str : list) {
      // Enums.Action is tried before Enums.Tool, so a name known to both resolves to the action.
      // Names matching neither are silently dropped.
      Enum action = Enums.Action.find(str);
      if (action==null) action = Enums.Tool.find(str);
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

  /** A tool bar's items as resolveSymbols reads them back: a custom tool or a tool group by its id, not as its JSON. */
  private static List toolbarIds(List items) {
    if (items == null) return null;
    List ids = new ArrayList();
    for (Object o : items) ids.add(o instanceof action.ActionItem && o instanceof JsonPersistable ? ((action.ActionItem)o).getId() : o);
    return ids;
  }

  /** The columns of the given set named in the list, in its order; the whole set when none is named. */
  private static List resolveSymbols(List<String> ids, Column[] all) {
    List columns = new ArrayList<>();
    if (ids != null) for (String id : ids) for (Column c : all) if (c.hasId(id)) columns.add(c);
    return columns.isEmpty() ? new ArrayList<>(Arrays.asList(all)) : columns;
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
  public static TabLocation getPrimaryTabLocation() { return primaryTabLoc; }
  public static void setPrimaryTabLocation(TabLocation pos) {  primaryTabLoc = pos; }

  /** Get the location of the secondary tab pane for the application */
  public static TabLocation getSecondaryTabLocation() { return secondaryTabLoc; }
  public static void setSecondaryTabLocation(TabLocation pos) { secondaryTabLoc = pos; }

  public static int getTabSpacing() { return tabSpacing; }
  public static void setTabSpacing(int spacing) { tabSpacing = spacing; }

  public static boolean isCompactMode() { return compactMode; }
  public static void setCompactMode(boolean value) { compactMode = value; }

  public static boolean isShowTooltips() { return showTooltips; }
  public static void setShowTooltips(boolean value) { showTooltips = value; }

  /** Axis style. */
  public static Enums.AxisStyle getAxisStyle() { return axisStyle; }

  /** Axis style. */
  public static void setAxisStyle(Enums.AxisStyle value) { axisStyle = value; }

  public static Enums.WheelAction getWheelActionPrimary() { return wheelActionPrimary; }

  public static void setWheelActionPrimary(Enums.WheelAction action) { wheelActionPrimary = action; }

  public static boolean isScrollEnabled() { return scrollEnabled; }

  public static void setScrollEnabled(boolean action) { scrollEnabled = action; }

  public static boolean isZoomEnabled() { return zoomEnabled; }

  public static void setZoomEnabled(boolean zoomEnabled) { AppSettings.zoomEnabled = zoomEnabled; }

  public static boolean isSnapToGrid() { return snapToGrid; }

  public static void setSnapToGrid(boolean value) { snapToGrid = value; }

  public static Enums.WheelAction getWheelActionSecondary() { return wheelActionSecondary; }

  public static void setWheelActionSecondary(Enums.WheelAction action) { wheelActionSecondary = action; }

  public static Enums.MouseClick getPrimaryClickAction() { return primaryClickAction; }

  public static void setPrimaryClickAction(Enums.MouseClick action) { primaryClickAction = action; }

  public static Enums.MouseClick getDoubleClickAction() { return doubleClickAction; }

  public static void setDoubleClickAction(Enums.MouseClick action) { doubleClickAction = action; }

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
  public static Enums.OrderCombo getDefaultOrderCombo() { return defaultOrderCombo==null?Enums.OrderCombo.LIMIT:defaultOrderCombo; }
  public static void setDefaultOrderCombo(Enums.OrderCombo combo) { defaultOrderCombo=combo; }

  /**
   * A null field falls back to STOP, while the field starts as MARKET. Storing null therefore
   * changes the result from MARKET to STOP, not back to the initial value.
   */
  public static Enums.OrderCombo getAlternateOrderCombo() { return alternateOrderCombo==null?Enums.OrderCombo.STOP:alternateOrderCombo; }
  public static void setAlternateOrderCombo(Enums.OrderCombo combo) { alternateOrderCombo=combo; }

  public static Enums.OrderCombo getStopOrderCombo() { return stopOrderCombo; }
  public static void setStopOrderCombo(Enums.OrderCombo combo) { stopOrderCombo=combo; }

  /**
   * No fallback here: this returns null until a combo is set, so callers must handle null.
   */
  public static Enums.OrderCombo getCustomOrderCombo() { return customOrderCombo; }
  public static void setCustomOrderCombo(Enums.OrderCombo combo) { customOrderCombo=combo; }

  public static boolean isConfirmOrders() { return confirmOrders; }
  public static void setConfirmOrders(boolean value) { confirmOrders = value; }

  public static Enums.Align getPriceAxisAlign() { return priceAxisAlign; }
  public static void setPriceAxisAlign(Enums.Align align) { priceAxisAlign = align; }

  public static Enums.Align getVolumeAxisAlign() { return volumeAxisAlign; }
  public static void setVolumeAxisAlign(Enums.Align align) { volumeAxisAlign = align; }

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

  public static boolean isShowPnl() { return tradeHistoryPl; }
  public static void setShowPnl(boolean show) { tradeHistoryPl = show; }

  public static Enums.Align getDrawingAlign() { return drawingAlign; }
  public static void setDrawingAlign(Enums.Align value) { drawingAlign = value; }

  public static boolean isShowLabels() { return tradeHistoryLabels; }
  public static void setShowLabels(boolean show) { tradeHistoryLabels = show; }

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

  public static Enums.TradeHistoryDisplay getTradeHistoryDisplay() { return tradeHistoryDisplay; }
  public static void setTradeHistoryDisplay(Enums.TradeHistoryDisplay value) { tradeHistoryDisplay = value; }

  public static Enums.Size getChartSize() { return chartSize; }
  public static void setChartSize(Enums.Size value) { chartSize = value; }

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

	public static boolean isShowVolumeBars() {
		return showVolumeBars;
	}
  public static void setShowVolumeBars(boolean value) { showVolumeBars = value; }

  public static boolean isShowTimeAxis() { return showTimeAxis; }
  public static void setShowTimeAxis(boolean value) { showTimeAxis = value; }

  public static boolean isShowCrosshairs() { return showCrosshairs; }
  public static void setShowCrosshairs(boolean value) { showCrosshairs = value; }

  public static Enums.Size getMarkerSize() { return markerSize; }
  public static void setMarkerSize(Enums.Size value) { markerSize = value; }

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

	public static boolean isEnableAnimation() {
		return enableAnimation;
	}
  public static void setEnableAnimation(boolean value) { enableAnimation = value; }

  public static Color getBackgroundColor() { return backgroundColor; }
  public static void setBackgroundColor(Color value) { backgroundColor = value; }

  public static boolean isShowHoverInfo() { return hoverInfo; }
  public static void setShowHoverInfo(boolean value) { hoverInfo = value; }

  public static int getSplitterWidth() { return splitterWidth; }
  public static void setSplitterWidth(int value) { splitterWidth = value; }

  public static Enums.Location getTextLocation() { return locationText; }
  /**
   * Null is stored as CENTER, so getTextLocation never returns null.
   */
  public static void setTextLocation(Enums.Location loc) { 
    locationText = (loc==null)?Enums.Location.CENTER:loc; 
  }

  public static boolean isShowChartLabels() { return showChartLabels; }
  public static void setShowChartLabels(boolean value) { showChartLabels = value; }

  public static Enums.ChartSymbol getChartSymbolStyle() { return chartSymbol; }
  public static void setChartSymbolStyle(Enums.ChartSymbol value) { chartSymbol = value; }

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
	private static boolean showSessionBreaks = true;
	private static boolean showTimeZone = true;
	private static boolean showExtendedHours = true;
	private static boolean showPremarket = false;
	private static boolean showPostmarket = true;

	private static int axisWidth = 35;
	private static float barWidthRatio = 1;
	private static BarData barDataField = BarData.MIDPOINT;

	private static boolean showHeikin = true;
	private static boolean showRenko = false;
	private static boolean showKagi = false;
	private static boolean showLineBreak = true;
	private static boolean showLogScale = true;
	private static boolean showPercentScale = false;
	private static boolean showInvertedScale = true;
	private static boolean showGapBars = false;
	private static boolean showVolumeProfile = false;
	private static boolean showTimeMarkers = false;

	private static int maxLabelWidth = 90;
	private static int maxLabelHeight = 50;
	private static boolean showIndicators = true;
	private static boolean showDataWindow = false;
	private static boolean showOrderPanel = false;
	private static boolean showStrategyPanel = false;

	// Null here is a separate state from any width, and it is the starting value.
	/**
	 * Backs getTitleFontSize, isTitleFontSizeDefault and setTitleFontSize. Null means no explicit
	 * size, so the size is taken from the theme.
	 */
	private static Integer defaultLineWidth = null;
	private static boolean showToolbarLabels = false;

	private static boolean showPositions = true;
	private static boolean showSideBySide = true;
	private static int gridRows = 5;
	private static int gridColumns = 5;
	private static int gridSpacing = 6;
	/**
	 * Read and written through getZoomFactor and setZoomFactor.
	 */
	private static double opacity = .75;

	private static boolean showTakeProfit = true;
	private static boolean enableSnap = false;
	private static boolean enableHover = true;
	private static boolean enableSelection = false;
	private static boolean enableDrag = false;
	private static boolean altColorsFlag = true;
	private static boolean enableUndo = false;
	private static boolean enableRedo = true;
	private static boolean enableKeyboard = true;
	private static int tickBufferSize = 2000;

	/**
	 * Read and written through getReplayMaxBars and setReplayMaxBars.
	 */
	private static int maxEvents = 25000;
	/**
	 * Read and written through getReplayMinBars and setReplayMinBars.
	 */
	private static int eventTimeout = 15000;
	private static boolean enableReplay = false;
	private static Enums.ClickShortcut ctrlClickShortcut = Enums.ClickShortcut.PRICE_GUIDE;
	private static Enums.ClickShortcut ctrlAltClickShortcut = Enums.ClickShortcut.TIME_GUIDE;
	private static Enums.ClickShortcut shiftClickShortcut = Enums.ClickShortcut.TEXT;

	// Starts as null, so readers must handle it being unset.
	/**
	 * Null means follow the JVM default zone. getTimeZone resolves it on every call, so it picks
	 * up changes to the default, and isTimeZoneNull tells an explicit zone apart from the
	 * fallback.
	 */
	private static TimeZone chartTimeZone = null;

	private static int tradeColumns = 2;

	private static boolean sdkAutoLoad = true;
	private static boolean showSummary = true;
	private static Enums.Layout layout = Enums.Layout.HORIZONTAL;
	private static boolean showIcons = true;
	private static boolean elliottAnalyzeConfirmDelete = false;
	private static boolean elliottAnalyzeShowWaves = true;
	private static boolean elliottAnalyzeShowLabels = true;
	private static Enums.WaveLabelLocation waveLabelLocation = Enums.WaveLabelLocation.TOP_BOTTOM;
	private static boolean showAxisLabels = false;
	private static Color waveBorderColor = null;
	/**
	 * Null until setDashArray is called; getStroke passes it on as is.
	 */
	private static float[] waveDashPattern = null;
	private static float waveStrokeWidth = 1.0f;
	/**
	 * Cache for getStroke. Null means it must be rebuilt from waveStrokeWidth and waveDashPattern.
	 */
	private static Stroke waveStroke = null;
	private static float[] lineDashes = null;

	private static Enums.DataFormat dataFormat = Enums.DataFormat.CSV1;
	private static Enums.Speed animationSpeed = Enums.Speed.MEDIUM;

	private static Enums.WatermarkDisplay watermarkDisplay = Enums.WatermarkDisplay.ALL;
	private static Image watermarkImage = null;

	// A single mutable Insets object; changing its fields in place changes the setting for every
	// holder of the reference.
	/**
	 * All four insets start at zero, so charts get no extra margin unless the insets are changed.
	 */
	private static Insets chartInsets = new Insets(0, 0, 0, 0);
	private static Enums.EmailProtocol emailProtocol = null;

	// Created once when the class loads and never replaced here, so every reader shares one
	// instance.
	/**
	 * A single instance is created when the class loads and shared by every caller; it has no
	 * setter here.
	 */
	private static ReplaySettings replaySettings = new ReplaySettings();

	private static Enums.TIF defaultTif = null;

	/**
	 * The stored flag is returned only while holidays are permitted. The user's choice is kept
	 * when permission is off, so it comes back once permission returns.
	 */
	public static boolean isShowHolidays() {
		return FeatureFlags.allowsHolidays() && showHolidays;
	}

	public static void setShowHolidays(boolean flag) {
		showHolidays = flag;
	}

	/**
	 * Same gating as holidays: both the DOM permission and the stored flag must be true.
	 */
	public static boolean isDomVisible() {
		return FeatureFlags.allowsDom() && domVisible;
	}

	public static void setDomVisible(boolean flag) {
		domVisible = flag;
	}

	public static boolean isRevertTool() {
		return revertTool;
	}

	public static void setRevertTool(boolean flag) {
		revertTool = flag;
	}

	public static Enums.Tool getTool() {
		return defaultTool;
	}

	public static void setTool(Enums.Tool tool) {
		// Null falls back to DRAG_TOOL. Since the initial value is also non-null, getTool never
		// returns null.
		defaultTool = tool != null ? tool : Enums.Tool.DRAG_TOOL;
	}

	public static Enums.ChartShade getChartShade() {
		return chartShade;
	}

	/**
	 * Unlike the bar type setters, this stores null as given.
	 */
	public static void setChartShade(Enums.ChartShade shade) {
		chartShade = shade;
	}

	public static boolean isGroupStudies() {
		return groupStudies;
	}

	public static void setGroupStudies(boolean flag) {
		groupStudies = flag;
	}

	public static boolean isRangeOutline() {
		return rangeOutline;
	}

	public static void setRangeOutline(boolean flag) {
		rangeOutline = flag;
	}

	public static boolean isShowPercentScale() {
		return showPercentScale;
	}

	public static void setShowPercentScale(boolean flag) {
		showPercentScale = flag;
	}

	public static boolean isEnableSmoothing() {
		return enableSmoothing;
	}

	public static void setEnableSmoothing(boolean flag) {
		enableSmoothing = flag;
	}

	public static boolean isEnableZoom() {
		return enableZoom;
	}

	public static void setEnableZoom(boolean flag) {
		enableZoom = flag;
	}

	public static boolean isEnablePan() {
		return enablePan;
	}

	public static void setEnablePan(boolean flag) {
		enablePan = flag;
	}

	public static boolean isEnableRotate() {
		return enableRotate;
	}

	public static void setEnableRotate(boolean flag) {
		enableRotate = flag;
	}

	public static boolean isEnableSnap() {
		return enableSnap;
	}

	public static void setEnableSnap(boolean flag) {
		enableSnap = flag;
	}

	public static boolean isEnableHover() {
		return enableHover;
	}

	public static void setEnableHover(boolean flag) {
		enableHover = flag;
	}

	public static boolean isEnableSelection() {
		return enableSelection;
	}

	public static void setEnableSelection(boolean flag) {
		enableSelection = flag;
	}

	public static boolean isEnableDrag() {
		return enableDrag;
	}

	public static void setEnableDrag(boolean flag) {
		enableDrag = flag;
	}

	public static Enums.ClickShortcut getClickShortcutPrice() {
		return ctrlClickShortcut;
	}

	public static void setClickShortcutPrice(Enums.ClickShortcut shortcut) {
		ctrlClickShortcut = shortcut;
	}

	public static Enums.ClickShortcut getClickShortcutTime() {
		return ctrlAltClickShortcut;
	}

	public static void setClickShortcutTime(Enums.ClickShortcut shortcut) {
		ctrlAltClickShortcut = shortcut;
	}

	public static Enums.ClickShortcut getClickShortcutText() {
		return shiftClickShortcut;
	}

	public static void setClickShortcutText(Enums.ClickShortcut shortcut) {
		shiftClickShortcut = shortcut;
	}

	/**
	 * This never returns null; an unset zone falls back to TimeZone.getDefault().
	 */
	public static TimeZone getTimeZone() {
		return chartTimeZone == null ? TimeZone.getDefault() : chartTimeZone;
	}

	public static void setTimeZone(TimeZone tz) {
		chartTimeZone = tz;
	}

	public static boolean isTimeZoneNull() {
		return chartTimeZone == null;
	}

	public static int getReplayMaxBars() {
		return maxEvents;
	}

	public static void setReplayMaxBars(int m) {
		maxEvents = m;
	}

	public static int getReplayMinBars() {
		return eventTimeout;
	}

	public static void setReplayMinBars(int m) {
		eventTimeout = m;
	}

	public static boolean isEnableReplay() {
		return enableReplay;
	}

	public static void setEnableReplay(boolean flag) {
		enableReplay = flag;
	}

	public static boolean isSdkAutoLoad() {
		return sdkAutoLoad;
	}

	public static void setSdkAutoLoad(boolean flag) {
		sdkAutoLoad = flag;
	}

	public static boolean isShowHeikin() {
		return showHeikin;
	}

	public static void setShowHeikin(boolean flag) {
		showHeikin = flag;
	}

	public static boolean isShowRenko() {
		return showRenko;
	}

	public static void setShowRenko(boolean flag) {
		showRenko = flag;
	}

	public static boolean isShowKagi() {
		return showKagi;
	}

	public static void setShowKagi(boolean flag) {
		showKagi = flag;
	}

	public static boolean isShowLineBreak() {
		return showLineBreak;
	}

	public static void setShowLineBreak(boolean flag) {
		showLineBreak = flag;
	}

	public static boolean isShowAutoScale() {
		return showAutoScale;
	}

	public static void setShowAutoScale(boolean flag) {
		showAutoScale = flag;
	}

	public static boolean isShowLogScale() {
		return showLogScale;
	}

	public static void setShowLogScale(boolean flag) {
		showLogScale = flag;
	}

	public static boolean isShowInvertedScale() {
		return showInvertedScale;
	}

	public static void setShowInvertedScale(boolean flag) {
		showInvertedScale = flag;
	}

	public static boolean isShowGapBars() {
		return showGapBars;
	}

	public static void setShowGapBars(boolean flag) {
		showGapBars = flag;
	}

	public static boolean isShowVolumeProfile() {
		return showVolumeProfile;
	}

	public static void setShowVolumeProfile(boolean flag) {
		showVolumeProfile = flag;
	}

	public static boolean isShowTimeMarkers() {
		return showTimeMarkers;
	}

	public static void setShowTimeMarkers(boolean flag) {
		showTimeMarkers = flag;
	}

	/** The default bar width of a chart, in pixels, as the chart settings and the settings page use it. */
	public static int getBarWidth() {
		return barWidth;
	}

	public static void setBarWidth(int width) {
		barWidth = width;
	}

	/** The bar line width ratio of the legacy chart settings (barLineWidth). */
	public static void setBarWidth(float ratio) {
		barWidthRatio = ratio;
	}

	public static Enums.BarType getBarType() {
		return barType;
	}

	public static void setBarType(Enums.BarType type) {
		// Null is ignored and the previous type stays. Because the initial value is non-null,
		// barType never becomes null through this setter.
		if (type != null)
			barType = type;
	}

	/**
	 * This maps the chosen bar type to its price bar type, falling back to CANDLESTICK when no
	 * type is set.
	 */
	public static PriceBarType getPriceBarType() {
		if (barType == null)
			return PriceBarType.CANDLESTICK;
		return barType.getPriceBarType();
	}

	public static Enums.BarScheme getBarScheme() {
		// Without the BAR_SCHEMES feature, callers always see NORMAL. The stored scheme is left
		// untouched so it reappears when the feature is enabled.
		if (FeatureFlags.isEnabled(Enums.Feature.BAR_SCHEMES)) return barScheme;
		return Enums.BarScheme.NORMAL;
	}

	public static void setBarScheme(Enums.BarScheme scheme) {
		// Null is ignored and the previous scheme stays.
		if (scheme != null) barScheme = scheme;
	}

	public static BarData getBarData() {
		return barDataField;
	}

	public static void setBarData(BarData data) {
		// Null is ignored and the previous bar data field stays.
		if (data != null) barDataField = data;
	}

	// Instruments without intraday data always use daily bars
	public static int describeMWInstrument(MWInstrument inst) {
		if (inst == null || inst.hasIntradayData()) return barSize;
		return 24 * 60;
	}

	public static void setBarSize(int barSize) {
		// The parameter shadows the field, so the class name is needed to reach the static field.
		AppSettings.barSize = barSize;
	}

	public static int getMinBars() {
		return minBars;
	}

	public static void setMinBars(int m) {
		minBars = m;
	}

	public static int getMaxLabelWidth() {
		return maxLabelWidth;
	}

	public static void setMaxLabelWidth(int w) {
		maxLabelWidth = w;
	}

	public static int getMaxLabelHeight() {
		return maxLabelHeight;
	}

	public static void setMaxLabelHeight(int w) {
		maxLabelHeight = w;
	}

	public static int getGridSpacing() {
		return gridSpacing;
	}

	public static void setGridSpacing(int m) {
		gridSpacing = m;
	}

	public static double getZoomFactor() {
		return opacity;
	}

	public static void setZoomFactor(double p) {
		opacity = p;
	}

	public static int getGridRows() {
		return gridRows;
	}

	public static void setGridRows(int m) {
		gridRows = m;
	}

	public static int getGridColumns() {
		return gridColumns;
	}

	public static void setGridColumns(int m) {
		gridColumns = m;
	}

	public static boolean isDrawingsShown() {
		return showDrawings;
	}

	public static void setDrawingsShown(boolean flag) {
		showDrawings = flag;
	}

	public static boolean isIndicatorsShown() {
		return showIndicators;
	}

	public static void setIndicatorsShown(boolean flag) {
		showIndicators = flag;
	}

	public static boolean isDataWindowShown() {
		return showDataWindow;
	}

	public static void setDataWindowShown(boolean flag) {
		showDataWindow = flag;
	}

	public static boolean isOrderPanelShown() {
		return showOrderPanel;
	}

	public static void setOrderPanelShown(boolean flag) {
		showOrderPanel = flag;
	}

	public static boolean isToolbarLabelsShown() {
		return showToolbarLabels;
	}

	public static void setToolbarLabelsShown(boolean flag) {
		showToolbarLabels = flag;
	}

	public static boolean isStrategyPanelShown() {
		return showStrategyPanel;
	}

	public static void setStrategyPanelShown(boolean flag) {
		showStrategyPanel = flag;
	}

	// Without an explicit value the default depends on the current theme
	public static int getTitleFontSize() {
		if (defaultLineWidth == null) {
			if (ChartTheme.getTheme() == null) return 25;
			return ChartTheme.getTheme().isDark() ? 40 : 25;
		}
		return defaultLineWidth;
	}

	/**
	 * True until an explicit size different from the one in effect is stored.
	 */
	public static boolean isTitleFontSizeDefault() {
		return defaultLineWidth == null;
	}

	public static void setTitleFontSize(int size) {
		// Setting the size that is already in effect is a no-op, so choosing the theme default
		// keeps the field null and the size keeps following the theme. For example, with a dark
		// theme and no stored size, setTitleFontSize(40) stores nothing, and after a switch to a
		// light theme the getter returns 25.
		if (size == getTitleFontSize()) return;
		defaultLineWidth = size;
	}

	public static boolean isAltColorsFlag() {
		return altColorsFlag;
	}

	public static void setAltColorsFlag(boolean flag) {
		altColorsFlag = flag;
	}

	public static boolean isUndoEnabled() {
		return enableUndo;
	}

	public static void setUndoEnabled(boolean flag) {
		enableUndo = flag;
	}

	public static boolean isRedoEnabled() {
		return enableRedo;
	}

	public static void setRedoEnabled(boolean flag) {
		enableRedo = flag;
	}

	public static boolean isKeyboardEnabled() {
		return enableKeyboard;
	}

	public static void setKeyboardEnabled(boolean flag) {
		enableKeyboard = flag;
	}

	public static boolean isMouseWheelEnabled() {
		return enableMouseWheel;
	}

	public static void setMouseWheelEnabled(boolean flag) {
		enableMouseWheel = flag;
	}

	public static int getTickBufferSize() {
		return tickBufferSize;
	}

	public static void setTickBufferSize(int m) {
		tickBufferSize = m;
	}

	public static int getTradeColumns() {
		return tradeColumns;
	}

	public static void setTradeColumns(int m) {
		tradeColumns = m;
	}

	public static boolean isLineWidthFlag() {
		return elliottLineWidthFlag;
	}

	public static void setLineWidthFlag(boolean flag) {
		elliottLineWidthFlag = flag;
	}

	public static Enums.Layout getLayout() {
		return layout;
	}

	public static void setLayout(Enums.Layout orientation) {
		layout = orientation;
	}

	public static boolean isShowIcons() {
		return showIcons;
	}

	public static void setShowIcons(boolean flag) {
		showIcons = flag;
	}

	public static Enums.TemplateTitle getTemplateTitle() {
		return templateTitle;
	}

	public static void setTemplateTitle(Enums.TemplateTitle option) {
		templateTitle = option;
	}

	public static boolean isShowFooter() {
		return showFooter;
	}

	public static void setShowFooter(boolean flag) {
		showFooter = flag;
	}

	public static boolean isShowSummary() {
		return showSummary;
	}

	public static void setShowSummary(boolean flag) {
		showSummary = flag;
	}

	public static boolean isShowDetails() {
		return showDetails;
	}

	public static void setShowDetails(boolean flag) {
		showDetails = flag;
	}

	public static String getTemplateName() {
		return defaultTemplate;
	}

	public static void setTemplateName(String s) {
		defaultTemplate = s;
	}

	public static boolean isShowHidden() {
		return showHidden;
	}

	public static void setShowHidden(boolean flag) {
		showHidden = flag;
	}

	public static boolean isAnalyzeDecomposeAll() {
		return elliottAnalyzeDecomposeAll;
	}

	public static void setAnalyzeDecomposeAll(boolean b) {
		elliottAnalyzeDecomposeAll = b;
	}

	public static boolean isTemplateReady() {
		// This needs showHidden set, a non-empty template name and template permission. The cheap
		// local checks run first, so permission is only asked when they pass.
		if (!showHidden || CollectionUtil.isNullOrEmpty(getTemplateName())) return false;
		return FeatureFlags.isTemplatesEnabled();
	}

	public static boolean isAnalyzeShowWaves() {
		return elliottAnalyzeShowWaves;
	}

	public static void setAnalyzeShowWaves(boolean flag) {
		elliottAnalyzeShowWaves = flag;
	}

	public static boolean isAnalyzeShowLabels() {
		return elliottAnalyzeShowLabels;
	}

	public static void setAnalyzeShowLabels(boolean flag) {
		elliottAnalyzeShowLabels = flag;
	}

	public static boolean isAnalyzeConfirmDelete() {
		return elliottAnalyzeConfirmDelete;
	}

	public static void setAnalyzeConfirmDelete(boolean flag) {
		elliottAnalyzeConfirmDelete = flag;
	}

	public static boolean isShowAxisLabels() {
		return showAxisLabels;
	}

	public static void setShowAxisLabels(boolean flag) {
		showAxisLabels = flag;
	}

	public static float getStrokeWidth() {
		return waveStrokeWidth;
	}

	public static void setStrokeWidth(float width) {
		// Clearing the cached stroke makes the next getStroke pick up the new width.
		waveStrokeWidth = width;
		waveStroke = null;
	}

	public static float[] getDashArray() {
		return waveDashPattern;
	}

	public static void setDashArray(float[] dash) {
		// The array is kept as passed, not copied. Changing its contents later does not clear the
		// cached stroke, so only a new call to this setter forces a rebuild.
		waveDashPattern = dash;
		waveStroke = null;
	}

	/**
	 * The stroke is built lazily and cached. It is rebuilt on the first call after setStrokeWidth
	 * or setDashArray clears the cache, so both setters must keep resetting waveStroke.
	 */
	public static Stroke getStroke() {
		if (waveStroke == null)
			waveStroke = UIUtil.createDashedStroke(waveStrokeWidth, waveDashPattern);
		return waveStroke;
	}

	public static Color getLineColor() {
		return waveBorderColor;
	}

	// A color equal to the theme's line color is stored as null
	public static void setLineColor(Color color) {
		// A color rejected by isValidColor leaves the previous value in place, including a null
		// one.
		if (!isValidColor(color)) return;
		// Storing null instead of a color equal to the theme's makes the line follow later theme
		// changes rather than stay fixed.
		if (CollectionUtil.colorsEqual(color, ChartTheme.getTheme().LINE))
			waveBorderColor = null;
		else
			waveBorderColor = color;
	}

	public static boolean hasLineColor() {
		// The comparison is made again here because the theme can change after a color was stored.
		// A stored color that now matches the current theme's LINE counts as no override.
		return waveBorderColor != null && !CollectionUtil.colorsEqual(waveBorderColor, ChartTheme.getTheme().LINE);
	}

	public static Map getMap() {
		return layoutMap;
	}

	public static void setMap(Map map) {
		layoutMap = map;
	}

	public static Map getRatioSets() {
		return colorOverrides;
	}

	/**
	 * This returns null when no ratio set is stored under the key. Values in the map must be
	 * EWRatioSet instances, or the cast fails.
	 */
	public static EWRatioInfo findRatio(Object key, double value) {
		EWRatioSet ratioSet = (EWRatioSet) colorOverrides.get(key);
		if (ratioSet == null) return null;
		return ratioSet.findRatio(value);
	}

	public static boolean isStackLabels() {
		return elliottStackLabels;
	}

	public static void setStackLabels(boolean flag) {
		elliottStackLabels = flag;
	}

	public static boolean isShowInfoRatio() {
		return elliottShowInfoRatio;
	}

	public static void setShowInfoRatio(boolean flag) {
		elliottShowInfoRatio = flag;
	}

	public static boolean isEnableAlerts() {
		return enableAlerts;
	}

	public static void setEnableAlerts(boolean flag) {
		enableAlerts = flag;
	}

	public static boolean isAnalyzeUseDate() {
		return elliottAnalyzeUseDate;
	}

	public static void setAnalyzeUseDate(boolean flag) {
		elliottAnalyzeUseDate = flag;
	}

	public static boolean isVibrationEnabled() {
		return enableVibration;
	}

	public static void setVibrationEnabled(boolean flag) {
		enableVibration = flag;
	}

	public static boolean isAnalyzeAllData() {
		return elliottAnalyzeAllData;
	}

	public static void setAnalyzeAllData(boolean b) {
		elliottAnalyzeAllData = b;
	}

	public static boolean isShowInfoBars() {
		return elliottShowInfoBars;
	}
  public static void setShowAlerts(boolean showAlerts) { AppSettings.enableEmboss = showAlerts; }

	public static boolean isAltColors() {
		return elliottAltColors;
	}
  public static void setShowMinorTicks(boolean showMinorTicks) { AppSettings.elliottShowRatioColors = showMinorTicks; }

	public static Enums.WaveLabelLocation getWaveLabelLocation() {
		return waveLabelLocation;
	}

	public static void setWaveLabelLocation(Enums.WaveLabelLocation location) {
		waveLabelLocation = location;
	}

	public static boolean isShowCandleOutline() {
		return showCandleOutline;
	}
  public static void setShowGridLines(boolean showGridLines) { AppSettings.elliottShowFuturePoints = showGridLines; }

	public static boolean isShowPriceLine() {
		return showPriceLine;
	}
  public static void setShowSecondaryLine(boolean secondaryLineVisible) { AppSettings.elliottShowInfoPips = secondaryLineVisible; }
  public static void setShowHighlights(boolean showHighlights) { AppSettings.enableBlur = showHighlights; }

	public static boolean isShowNumbers() {
		return showNumbers;
	}
  public static void setShowCrosshairLabels(boolean showCrosshairLabels) { AppSettings.elliottShowTimeLabels = showCrosshairLabels; }

	public static int getTabCount() {
		return tabCount;
	}

	public static void setTabCount(int value) {
		tabCount = value;
	}

	public static boolean isShowSelectionHandles() {
		return showSelectionHandles;
	}
  public static void setShowBorders(boolean showBorders) { enableGradient = showBorders; }

	public static int getTableColumns() {
		return tableColumns;
	}

	public static void setTableColumns(int value) {
		tableColumns = value;
	}

  /** The columns a watch list shows before it has any of its own (defaultWLColumns). */
  public static List getDefaultColumns() { return defaultColumns; }

  public static int getMaxTableRows() { return maxOrderHistory;
  }

	public static void setMaxTableRows(int value) {
		maxTableRows = value;
	}

	public static int getMaxChartRows() {
		return maxChartRows;
	}

	public static void setMaxChartRows(int value) {
		maxChartRows = value;
	}

	public static int getPageSize() {
		return pageSize;
	}

	public static void setPageSize(int value) {
		pageSize = value;
	}

	public static boolean isRangeRight() {
		return elliottRangeRight;
	}

	public static void setSaveOnExit(boolean flag) {
		elliottRangeRight = flag;
	}

	public static boolean isShowRatioLines() {
		return elliottShowRatioLines;
	}
  public static void setShowRuler(boolean showFormulaBar) { enableClipboard = showFormulaBar; }

	public static boolean isShowRatioLabels() {
		return elliottShowRatioLabels;
	}
  public static void setShowStatusLine(boolean showStatusBar) { confirmExit2 = showStatusBar; }

	public static boolean isShowRatioRange() {
		return elliottShowRatioRange;
	}
  public static void setShowToolbarLabels(boolean showToolBarText) { autoBidAskInd = showToolBarText; }

	public static boolean isEnableStripes() {
		return enableStripes;
	}
  public static void setShowEconomicCalendar(boolean b) { showEconomicCalendar = b; }

	public static boolean isEnableCross() {
		return enableCross;
	}

	public static void setShowDrawings2(boolean flag) {
		enableCross = flag;
	}

	public static List getFavoriteList() {
		return favoriteList;
	}

	public static void setFavoriteList(List list) {
		favoriteList = list;
	}

	public static void resetFavoriteList() {
		// After this call both fields refer to the same list object, so changes made through one
		// are seen through the other.
		favoriteList = excludedList;
	}

	public static List getHiddenList() {
		return hiddenList;
	}

	public static void setHiddenList(List list) {
		hiddenList = list;
	}

	public static void resetHiddenList() {
		// After this call both fields refer to the same list object, so changes made through one
		// are seen through the other.
		hiddenList = ignoredList;
	}

	public static boolean isEnableHatch() {
		return enableHatch;
	}

	public static void setShowNewsHeadlines(boolean flag) {
		enableHatch = flag;
	}

	public static List getPendingStrategies() {
		return pendingStrategies;
	}

	public static void setPendingStrategies(List list) {
		pendingStrategies = list;
	}

	public static boolean isEnableDots() {
		return enableDots;
	}
  public static void setShowPriceAxis(boolean b) { showPriceAxis = b; }

	public static List getLoadedStudies() {
		return loadedStudies;
	}

	public static void setLoadedStudies(List list) {
		loadedStudies = list;
	}

	public static boolean isShowWatermark() {
		return enableOutline;
	}
  public static void setSnapToBars(boolean snapToBars) { showSessionBreaks = snapToBars; }

	public static List getAlertList() {
		return alertList;
	}

	public static void setAlertList(List list) {
		alertList = list;
	}
  public static final String CONNECTION = "connection";
  public static final String MID = "mid";
  public static final String TRIAL_EXPIRES = "trialExpires";
  public static final String TRIAL_EXPIRED = "trialExpired";
  private static File backupDir2;
  private static boolean showPriceAxis = true;
  private static boolean elliottShowInfoBars = true;

  private static boolean showCandleOutline = false;
  private static boolean showPriceLine = true;
  private static boolean showNumbers = false;
  private static int tabCount = 6;
  private static boolean showSelectionHandles = true;
  private static int tableColumns = 4;
  private static int maxTableRows = 500;
  private static int maxChartRows = 500;
  private static int pageSize = 1;
  private static boolean elliottRangeRight = false;

  private static boolean elliottShowRatioLines = false;
  private static boolean elliottShowRatioLabels = false;

  private static Font axisFont2 = null;
  private static int decimalPlaces = 5;
  private static Color axisColor = null;
  private static float lineWidth = 1.0f;
  private static Color gridColor = null;
  private static boolean elliottShowFuturePoints = true;
  private static Stroke gridStroke = null; // Lazy load
  private static Font gridFont = null;

  private static Color labelColor = null;
  private static float dashedLineWidth = 1.0f;
  // The only dash array here that starts non-null; the others default to null.
  private static float[] dashPattern = { 4.0f, 2.0f };
  private static Stroke accentStroke = null; // Lazy load
  private static boolean elliottShowInfoPips = true;
  private static boolean enableBlur = true;
  private static boolean elliottShowTimeLabels = true;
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
  // null means that the default items are used
  private static List customItems;
  private static List sharedItems;
  private static List favoriteStudies;
  private static List extraItems;
  private static List hiddenList;
  private static List includedList;
  private static List ignoredList;

  public static boolean isShowAlerts() { return enableEmboss; }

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
  public static boolean isShowCrosshairLabels() { return elliottShowTimeLabels; }
  public static boolean isShowBackground() { return elliottShowRatioSource; }
  public static void setShowBackground(boolean showBackground) { AppSettings.elliottShowRatioSource = showBackground; }
  public static boolean isShowBorders() { return enableGradient; }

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
  /**
   * Modification time of the watermark file at its last successful read; 0 forces the next load to
   * read the file.
   */
  private static long lastSaveTime = 0L;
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
  public static boolean isShowStatusLine() { return confirmExit2; }
  public static boolean isShowToolbarLabels() { return autoBidAskInd; }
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
  public static boolean isSnapToPrice() { return showTimeZone; }
  public static void setSnapToPrice(boolean snapToPrice) { showTimeZone = snapToPrice; }
  public static int getDataRefreshSeconds() { return rowHeight; }
  public static void setDataRefreshSeconds(int seconds) { rowHeight = seconds; }
  public static int getAlertRefreshSeconds() { return columnWidth; }
  public static void setAlertRefreshSeconds(int seconds) { columnWidth = seconds; }

  private static boolean showEconomicCalendar = true;
  private static boolean showMeasureTools = true;
  public static boolean isShowEconomicCalendar() { return showEconomicCalendar; }
  public static boolean isShowNewsHeadlines() { return showMeasureTools; }
  public static boolean isShowPriceAxis() { return showPriceAxis; }
  public static boolean isShowDrawings2() { return menuBar; }
  public static boolean isShowMarkers() { return toolBar; }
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
  private static File exportDownloadDir;
  private static File uploadDir;
  private static File fileDownloadDir;
  private static boolean defaultEnabled = true;
  private static boolean enableHardwareAccel;
  private static boolean enableVsync = true;
  private static boolean enableMultisample;
  private static float fontScale = .75f;
  private static File weWatermarkFile;
  private static boolean enableSplit = true;
  private static List quickSearchInstruments = new ArrayList();
  private static boolean enableReports;
  private static int smtpPort = 25;
  private static String accountId;
  private static String emailUser;
  private static String emailFrom;
  private static String emailSubject;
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
  // Shared single instance, created once when the class loads.
  private static StrategyPanelSettings strategyPanelSettings = new StrategyPanelSettings();
  private static List barSizes = new ArrayList();
  private static List defaultBarSizes = new ArrayList();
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

  public static void setShowLines(boolean show) { tradeHistoryLines = show;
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

  // The SMTP settings read from and saved to the configuration's "smtp" group
  public static String getSmtpHost() { return smtpServer;
  }

  public static void setSmtpHost(String host) { smtpServer = host;
  }

  public static EmailProtocol getEmailProtocol() { return smtpProtocol; }
  public static void setEmailProtocol(EmailProtocol protocol) { smtpProtocol = protocol; }

  public static int getSmtpPort() { return smtpPort; }
  public static void setSmtpPort(int port) { smtpPort = port; }

  public static String getEmailFrom() {return smtpFrom;}
  public static void setEmailFrom(String from) {smtpFrom = from; }

  public static String getEmailUser() { return smtpUsername; }
  public static void setEmailUser(String user) { smtpUsername = user; }
  public static String getEmailPassword() { return smtpPassword; }

  public static String getEmailRecipient() {return smtpTo;}
  public static void setEmailRecipient(String recipient) {smtpTo = recipient;}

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

  public static boolean getShowAxisLabels() { return domUsePips; }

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

  public static List<BarSize> getSupportedBarSizes(MWInstrument instrument) {
    List<BarSize> sizes = new ArrayList();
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

  // One registry for the whole application; each call to notifyConfigChanged reaches every
  // listener added here.
  private static BrokerRegistry listeners = new BrokerRegistry();
  private static File defaultDir;
  private static File templateDir;
  private static boolean buySellOutline = true, buySellVolume = true, buySellButtons = true, buySellLabels = true, buySellHover = true, buySellCompact = false;
  private static Object autoSaveTimer = null;
  private static int renkoBrickSize = 10, pfReversal = 3, kagiReversal = 3;
  private static boolean autoArchive = false;
  private static int undoLimit = 100, lineBreakCount = 3, minFontSize = 8, axisPadding = 5, barSpacing = 3, sessionMinutes = 1440;
  private static boolean daytradeWarnEnabled = false;
  // A Boolean rather than a boolean, so null is a third state separate from true and false.
  private static Boolean hardwareAccel = null;
  private static boolean stickyTool = true;
  private static boolean showCounter = false, pnfAutoScale = false, showLegend = true, showTitle = true, logScale = false,
      showCursorLabels = true, showBidAsk = false, extendedHours = false, sessionDividers = false;
  private static boolean showDescription = false;
  private static boolean showInfoPanel = true;
  private static boolean showBarOutline = true, hollowCandles = false, colorByVolume = false, showWicks = true, showMinorTicks = false, showMajorTicks = true, showBarCountdown = false, showPrePost = false;
  private static boolean showStudyValues = true, studyLabelsLeft = false, showStudyIcons = false, overlayStudies = false;
  private static boolean snapToBar = true;
  private static boolean showHandles = true, lockDrawings = false, selectOnCreate = true, autoRenameAccount = false, outsideOrders = false,
      showChartInfo = false, offsetOscillator = false, shiftQuotes = false, startWatchlist = false,
      showQuoteBoard = true, translateQuotes = false, linkedGroups = true;
  private static boolean bufferTicks = true;
  private static boolean trackEvents = true;
  private static boolean logEvents = false;
  private static boolean showAccountPanel = true, showOrdersPanel = true, showPositionsPanel = true, showTradesPanel = true;
  private static boolean autoLoadTemplate = false;
  private static boolean showTemplateToolbar = true;
  private static boolean showVolumeColor = false, fullScreen = false, showMenuBar = true, showNavigator = true;
  private static boolean showWaveLabels = true, waveLabelsBold = false, waveAutoDegree = false, showWaveChannels = false, showWaveProjections = false,
      showWaveTargets = true, showWaveRules = true, showWaveGuidelines = true;
  private static boolean waveLabelBackground = false, waveLabelBorder = true, waveLabelShadow = true, devMode = false;
  private static int visibleDegrees = 6;
  private static boolean waveBorder = false;
  private static boolean waveFill = true;
  private static boolean autoResizeColumns = false, showRowNumbers = false, stripedRows = false, showTableGrid = true;
  private static Font tableHeaderFont = null;
  private static boolean showDecimals = true;
  private static boolean showAxisLine = true;
  private static boolean showRatios = true, showRatioLabels = true, showRatioLines = true, fillRatioRegions = false, showGartleyLabels = true;
  private static boolean extendFibLines = false, reverseFib = false, showFibPrices = true, fibLabelsLeft = false, fibFill = false, showFibLabels = true;
  private static List fundingTemplates;
  private static List favoriteList;
  private static List watchlists;
  private static List alertList;
  private static List pendingStrategies;
  private static List loadedStudies;
  private static List savedLayouts = new ArrayList();
  private static boolean showBookmarks = true, showWatchlist = true, showAlerts = true, showInstruments = true;
  private static boolean showAccounts = true;
  private static boolean showTrades = true, showHiddenColumns = false;
  private static int fontSize = -1;
  private static List recentInstruments = new ArrayList<>();
  private static List quickPickItems;
  private static boolean animateCharts = true, addDefaultStudies = false, symbolToolbar = false, minimizeOrders = false, showSplash = true, restoreMaximized = false;
  private static long watermarkTimestamp = 0L;
  private static boolean showWatermark = true;
  private static boolean emailEnabled = false;
  private static String smtpHost;
  private static String emailReplyTo;
  private static boolean domAutoCenter = false;
  private static boolean domShowVolume = true;
  private static boolean domShowOrders = true;
  private static boolean domShowTrades = false;
  private static boolean domShowImbalance = false;
  private static boolean domCompact = false;
  private static boolean domSingleClick = false;
  private static boolean domConfirmCancel = true;
  private static boolean showOrderTime = false;
  private static boolean showOrderIds = false;
  private static boolean groupOrders = false;
  private static boolean timeSalesShowMillis = false;
  private static boolean largeTradesOnly = false;
  private static boolean timeSalesGrouping = false;
  private static boolean optionShowGreeks = true;
  private static boolean optionShowVolume = true;
  private static boolean optionShowOpenInterest = true;
  private static List accountOverrides = null;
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
  private static boolean showSecondaryGrid = true;
  private static boolean showAxisGrid = true;
  private static boolean showTimeGrid = true;
  private static boolean showPriceGrid = true;
  private static boolean showVolumeGrid = true;
  private static ObservableList entryExitStrategies = FXCollections.observableArrayList();
  private static boolean showTrendLines = false;
  private static boolean showFibLines = false;
  private static boolean showChannels = false;
  private static boolean showPatterns = false;
  private static boolean showTextNotes = false;
  private static List extensionFolders = new ArrayList<>();
  private static Map drawingCache = new HashMap<>();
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
      UserSettings.applyFontSizes();
    // Listeners run in turn on the calling thread. One that throws stops the rest from being told.
    for( ConfigListener l : (List<ConfigListener>) listeners.getListeners() )
      l.onConfigChanged( option );
  }

  public static boolean getShowNewsPanel() { return showNewsPanel; }
  // Sets the same field that getShowNewsPanel reads.
  public static void setShowNewsPanel2(boolean b) { showNewsPanel = b; }

  public static String getProfileName() { return profileName; }
  public static void setProfileName(String n) { profileName = n; }

  private static Map chartLinks = new HashMap();
  // Settings that the load, reset and accessor code above uses; their values come from
  // resetDefaults() and the stored configuration.
  private static BarData chartBarData, dataBars, exportBarData;
  private static Color ewRatioLineColor, gartleyLabelFontColor, gartleyLabelLineColor, gartleyRatio1Fill,
      gartleyRatio2Fill, gartleyRatio3Fill, gartleyRatioFontColor, gartleyRatioLineColor, gartleyRegionFill,
      guideLabelColor, guideLineColor, guideTextColor, optionCallColor, optionPutColor, ratioColor,
      symbolWatermarkColor;
  private static Date replayEnd, replayStart;
  private static Double optionStrike;
  private static Enums.DataFormat exportFormat;
  private static Enums.EmailProtocol smtpProtocol;
  private static Enums.Layout defaultLayout, studyLayout;
  private static Enums.LinkType defaultLinkType;
  private static Enums.Location symbolWatermarkLocation;
  private static Enums.TimeSalesColors timeSalesColors;
  private static File lastExportFile, watermarkFile;
  private static Font footerFont, gartleyLabelFont, gartleyRatioFont, headerFont, optionChainFont,
      symbolWatermarkDescFont, symbolWatermarkFont, tickerTapeFont, titleFont, tooltipFont, watermarkFont;
  private static Insets watermarkInsets;
  private static JSONObject loadedSettings;
  private static List barSizeSelectorActions = new ArrayList(), bottomToolbarActions = new ArrayList(),
      callColumns = new ArrayList(), customTools = new ArrayList(),
      defaultColumns = new ArrayList(), leftToolbarActions = new ArrayList(),
      optionCallColumns = new ArrayList(), optionColumns = new ArrayList(),
      optionPutColumns = new ArrayList(), priceIndicators = new ArrayList(), putColumns = new ArrayList(),
      recentEmails = new ArrayList(), recentStudies = new ArrayList(), rightToolbarActions = new ArrayList(),
      sdkDirectories = new ArrayList(), searchHistory = new ArrayList(),
      tickerInstruments = new ArrayList(), tickerTapeInstruments = new ArrayList(),
      toolGroups = new ArrayList(), top2ToolbarActions = new ArrayList(), topToolbarActions = new ArrayList();
  private static Long optionExpiry;
  private static Map degreeDescriptors = new HashMap();
  private static Speed scrollSpeed, tickerSpeed, tickerTapeSpeed;
  private static String emailTo, lastSearch, lastWorkspace, lookAndFeel, optionUnderlying, smtpFrom,
      smtpPassword, smtpServer, smtpTo, smtpUsername, themeName, watermarkText;
  private static Stroke selectionStroke;
  private static boolean autoScaleEnabled, backFillEnabled, backupDeleteExisting, backupScans, backupWindows,
      barSizeSelector, barSizeSelectorEnabled, birdsEyeLines, birdsEyeView, chartButtons, chartConfirmExit,
      clientMIT, compactShowMenubar, compactShowPages, compactShowStatusbar, compactShowTabs,
      compactShowToolbar, confirmOverwriteStudies, cqgTrial, crossHair, doubleClickProperties,
      elliottShowAlternates, elliottShowInfoRatio, elliottShowInfoTime, elliottShowLabels, enableAlerts,
      enableDelayedData, enableLiveData = true, enableVibration, ewAltColors, ewAnalyzeAllData,
      ewAnalyzeConfirmDeleteWaves, ewAnalyzeDecomposeAll, ewAnalyzeUseDate, ewFuturePoints, ewInfoBars,
      ewInfoPips, ewInfoRatio, ewLines, ewRangeRight, ewRatioColors, ewRatioLabels, ewRatioLines,
      ewRatioRange, ewRatioSource, ewStackLabels, ewTimeLabels, extendedData, gartleyAutoXABCD, gartleyLines,
      gartleyRangeLabel, gartleyRanges, gartleyRegions, hoverInfo, infoOnSelect, invertColors,
      linkMinRestore, linkTemplates, lockBarSize, middleLine, newsInBrowser, optionChainAllOptions,
      optionChainDesc, optionChainGrid, optionChainOrderPanel, optionChainOrderTicket, optionChainQuotePanel,
      optionShowAllOptions, optionShowGrid, optionShowOrderPanel, optionShowOrderTicket,
      optionShowQuotePanel, optionSortDescending, overlayVolume, overwriteStudies, plLadder, quickSearchAll,
      ratioToolShowRange, ratioToolShowSrcLine, ratioVerticalResize, restoreScans, restoreStrategyAnalyses,
      restoreWindows, semiLog, showBarNumbers, showBarStats, showBidAskLines, showChartLabels, showCountdown,
      showExitLabels, showGridBorders, showHighLowLines, showNewsMarkers, showOptionTheta, showOptionVega,
      showPnlLabels, showPriceBadge, showPriceLabels, showSpread, showTargetMarkers, showVolume, smtpEnabled,
      snapOpenClose, statusLinkExpanded, studyLabels, studySimpleTitle, studyUseAccountPosition,
      symbolWatermarkDefaultColor, symbolWatermarkDesc, symbolWatermarkSymbol, tickerShowChange,
      tickerShowChangePer, tickerTapeChange, tickerTapeChangePer, tickerTapeEnabled, timeSalesAggregate,
      timeSalesFilter, timeSalesGrid, timeSalesLocked, timeSalesShowGrid, useDefaultLinkType,
      useDefaultScanner, useDefaultScannerTemplate, useLegacyLayout, warnAlertClearHistory,
      warnAlertDeactivate, warnAlertOrder, warnClientAttach, warnClientOCO, watermarkEnabled,
      watermarkOutline;
  private static double displayBars;
  private static float barLineWidth, ewLineWidth, gartleyLabelWidth, gartleyRatioWidth, guideLineWidth,
      guideWidth, watermarkAlpha, watermarkOpacity;
  private static float[] ewLineDash, gartleyLabelDash, gartleyRatioDash, guideDash;
  private static int analyzeDecomposeLevels, analyzeMaxBars, analyzeMinBars, barWidth, bottomSpace,
      domDepth, domRowCount, ewAnalyzeDecomposeLevels, ewAnalyzeMaxBars, ewAnalyzeMinBars,
      ewMaxStackLevel, ewMinPixelsPerWave, exportVersion, fillAlpha, gartleyMinPixelsPerLine,
      hoverPopupDelay, logLevel, logMaxEntries, maxRecentSearches, maxRecentSymbols, maxScanResults,
      maxStackLevel, minPixelsPerLine, minPixelsPerWave, optionChainMaxRows, optionMaxRows, priceAxisSpacing,
      priceBarSpacing, sdkLogLevel, sdkLogMaxEntries, snapDistance, splitterWidth, studyMinHeight,
      studyPrefHeight, symbolWatermarkOpacity, timeAxisSpacing, timeSalesMinSize, toolTipDelay, topSpace;
  private static long lastCheckTime;

  //**************************************************************************
  // Accessors of the settings under the names the program calls
  //**************************************************************************

  private static Font commentFont = null;
  private static ReplaySettings defaultReplaySettings = null;
  private static String activeTemplateName = null;
  private static int barGap = 1;
  private static int barThickness = 1;
  private static int defaultLabelSpacing = 5;
  private static double defaultMax = Double.NaN;
  private static double defaultMin = Double.NaN;
  private static int defaultScale = 0;
  private static Enums.OrderExpiry domOrderExpiry = null;
  private static Enums.TIF domTif = Enums.TIF.DAY;
  private static Font infoLabelFont = null;
  private static File lastBackupDir = null;
  private static File lastWatchListDir = null;
  private static StrategyPanelSettings strategyPanelDefaults = null;
  private static boolean bar3DStyle = false;
  private static boolean compressedDefault = false;
  private static boolean dockLocked = false;
  private static boolean hedgingEnabled = false;
  private static boolean limitRatioLevels = false;
  private static boolean showBarValues = false;
  private static boolean buySellShowFirstRow = true;
  private static boolean buySellShowSecondRow = true;
  private static boolean buySellShowThirdRow = true;
  private static boolean snapWavePoints = true;
  private static boolean studyWrapperEnabled = true;
  private static boolean symbolWatermarkUseDefaultColor = true;
  private static boolean newsEnabled = true;
  private static String baseCurrency = "USD";
  private static Color chartLabel1Color = null;
  private static Color chartLabel2Color = null;
  private static int defaultDays = 0;
  private static int defaultMinutes = 0;
  private static int exportBarCount = 1000;
  private static int exportInterval = 1;
  private static float[] gartleyLabelLineDash = null;
  private static float gartleyLabelLineWidth = 1f;
  private static boolean linkTimeEnabled = false;
  private static float[] gartleyRatioLineDash = null;
  private static float gartleyRatioLineWidth = 1f;
  private static boolean showComment = true;
  private static boolean showDividends = false;
  private static boolean showDomPanel = false;
  private static boolean showSplits = false;
  private static boolean showTimeGroups = true;
  private static boolean showTradePanel = false;
  private static boolean useAltUpColors = false;
  private static boolean useBarColors = false;

  public static void setLastDirectory(File value) { lastDir = value; }
  public static File getLastDirectory() { return lastDir; }
  public static Enums.Tool getDefaultTool() { return defaultTool; }
  public static boolean isTickerTapeEnabled() { return tickerTapeEnabled; }
  public static boolean isToolBarEnabled() { return toolBar; }
  public static Enums.ChartSymbol getChartSymbol() { return chartSymbol; }
  public static Font getCommentFont() { return commentFont; }
  public static int getDefaultBarSize(MWInstrument instrument) { return barSize; }
  public static ReplaySettings getDefaultReplaySettings() { return replaySettings; }
  public static TimeZone getDefaultTimeZone() { return timeZone; }
  public static int getMaxTradeHistory() { return maxTradeHistory; }
  public static int getPriceAxisSpacing() { return priceAxisSpacing; }
  public static int getTimeAxisSpacing() { return timeAxisSpacing; }
  public static Enums.TimeSalesColors getTimeSalesColors() { return timeSalesColors; }
  public static List<ToolGroup> getToolGroups() { return toolGroups; }
  public static boolean isCalendarDays() { return calendarDays; }
  public static boolean isOverwriteStudies() { return overwriteStudies; }
  public static boolean isShowHover() { return tradeHistoryHover; }
  public static boolean isShowLines() { return tradeHistoryLines; }
  public static boolean isShowPips() { return tradeHistoryPips; }
  public static boolean isShowQuantity() { return tradeHistoryQuantity; }
  public static boolean isWatermarkEnabled() { return watermarkEnabled; }
  public static void setBackupDir(File value) { backupDir = value; }
  public static void setBottomSpace(int value) { bottomSpace = value; }
  public static void setCalendarDays(boolean value) { calendarDays = value; }
  public static void setDisplayBars(double value) { displayBars = value; }
  public static void setFillAlpha(int value) { fillAlpha = value; }
  public static void setFillArea(boolean value) { fillArea = value; }
  public static void setHoverPopupDelay(int value) { hoverPopupDelay = value; }
  public static void setHoverPopupEnabled(boolean value) { hoverPopupEnabled = value; }
  public static void setPriceAxisSpacing(int value) { priceAxisSpacing = value; }
  public static void setShowPips(boolean value) { tradeHistoryPips = value; }
  public static void setTimeAxisSpacing(int value) { timeAxisSpacing = value; }
  public static void setTopSpace(int value) { topSpace = value; }
  public static boolean confirmChartClose() { return confirmClosePage; }
  public static String getActiveTemplateName() { return activeTemplateName; }
  public static Enums.WheelAction getAltWheelAction() { return altWheelAction; }
  /** Where the axes draw their labels: the axis style. */
  public static Enums.AxisStyle getAxisLabelPosition() { return getAxisStyle(); }
  public static int getBarGap() { return barGap; }
  public static float getBarLineWidth() { return barLineWidth; }
  /** The default bar size in minutes for a new chart of the instrument. */
  public static int getBarSize(MWInstrument instrument) { return barSize; }
  public static int getBarThickness() { return barThickness; }
  public static void setBarThickness(Integer value) { setChartBarLineWidth(value); }
  public static List getBottomActions() { return bottomToolbarActions; }
  public static int getBottomSpace() { return bottomSpace; }
  public static List getBsSelectorActions() { return barSizeSelectorActions; }
  public static Enums.Align getButtonAlign() { return orderAlign; }
  public static List<ChartLabelDefinition> getChartLabels() { return chartLabels; }
  public static Enums.ClickShortcut getCtrlAltClickShortcut() { return ctrlAltClickShortcut; }
  public static Enums.ClickShortcut getCtrlClickShortcut() { return ctrlClickShortcut; }
  public static Enums.OrderCombo getCtrlOrderCombo() { return paCtrlModifier; }
  public static Enums.OrderCombo getCtrlShiftOrderCombo() { return paCtrlShiftModifier; }
  public static List<CustomTool> getCustomTools() { return customTools; }
  public static boolean getDefaultAttachImage() { return alertAttachImage; }
  public static int getDefaultBarCount() { return dataBarCount; }
  public static List getDefaultCustomTools() { return customTools; }
  public static boolean getDefaultDoubleClickOrder() { return domDoubleClickOrder; }
  public static String getDefaultEmail() { return emailTo; }
  public static Enums.DataFormat getDefaultFormat() { return dataFormat; }
  public static Color getDefaultLabelColor() { return labelColor; }
  public static int getDefaultLabelSpacing() { return defaultLabelSpacing; }
  public static double getDefaultMax() { return defaultMax; }
  public static double getDefaultMin() { return defaultMin; }
  public static boolean getDefaultPlaySound() { return alertPlaySound; }
  public static Color getDefaultRatioColor1() { return gartleyRatio1Fill; }
  public static Color getDefaultRatioColor2() { return gartleyRatio2Fill; }
  public static Color getDefaultRatioColor3() { return gartleyRatio3Fill; }
  public static Color getDefaultRegionColor() { return gartleyRegionFill; }
  public static int getDefaultRows() { return domRows; }
  public static int getDefaultScale() { return defaultScale; }
  public static boolean getDefaultSendEmail() { return alertSendEmail; }
  public static boolean getDefaultShowAlert() { return alertShowAlert; }
  public static boolean getDefaultShowEntryExit() { return domShowEntryExit; }
  public static boolean getDefaultShowGrid() { return domShowGrid; }
  public static boolean getDefaultShowOrderTicket() { return domShowOrderTicket; }
  public static Enums.TIF getDefaultTIF() { return defaultTif; }
  public static String getDefaultTemplate() { return defaultTemplate; }
  public static boolean getDefaultUsePips() { return domUsePips; }
  public static double getDisplayBars() { return displayBars; }
  public static Enums.OrderExpiry getDomOrderExpiry() { return domOrderExpiry; }
  public static int getDomRows() { return domRows; }
  public static Enums.TIF getDomTIF() { return domTif; }
  public static int getFillAlpha() { return fillAlpha; }
  public static boolean getFillArea() { return fillArea; }
  public static Enums.Align getFilledButtonAlign() { return filledAlign; }
  public static int getHoverPopupDelay() { return hoverPopupDelay; }
  public static File getImportDirectory() { return dataImportDir; }
  public static Font getInfoLabelFont() { return infoLabelFont; }
  public static File getLastBackupDir() { return lastBackupDir; }
  public static File getLastDataDirectory() { return dataExportDir; }
  public static File getLastWatchListDir() { return lastWatchListDir; }
  public static List getLeftActions() { return leftToolbarActions; }
  public static List getRightActions() { return rightToolbarActions; }
  public static int getMaxLinearBars() { return maxLinearBars; }
  public static int getMaxNonLinearBars() { return maxNonLinearBars; }
  public static int getMaxTickHistory() { return tickHistoryLimit; }
  public static Enums.MouseClick getMouseClickMode() { return createOrderClick; }
  public static Enums.OrderCombo getOrderCombo() { return defaultOrderCombo; }
  public static Enums.MouseClick getOrderDialogClick() { return submitOrderClick; }
  public static Enums.PFMethod getPFMethod() { return pfMethod; }
  public static int getPollInterval() { return fxcmPollInterval; }
  public static int getPreferredIntervalMinutes() { return barSize; }
  public static int getPriceBarSpacing() { return priceBarSpacing; }
  public static Enums.MouseClick getPrimaryMouseClick() { return createOrderClick; }
  public static Enums.MouseClick getSecondaryMouseClick() { return submitOrderClick; }
  public static Enums.ClickShortcut getShiftClickShortcut() { return shiftClickShortcut; }
  public static Enums.OrderCombo getShiftOrderCombo() { return paShiftModifier; }
  public static Enums.Size getSize() { return chartSize; }
  public static StrategyPanelSettings getStrategyPanelDefaults() { return strategyPanelDefaults; }
  public static int getStudyHeight() { return studyPrefHeight; }
  public static Enums.MouseClick getSubmitOrderClick() { return submitOrderClick; }
  public static TabLocation getTabLocation() { return tabLocation; }
  public static Font getTickerFont() { return tickerTapeFont == null ? AppFonts.subtitleFont14() : tickerTapeFont; }
  public static TimeZone getTimeFormat() { return timeZone; }
  public static List getTop2Actions() { return top2ToolbarActions; }
  public static List getTopActions() { return topToolbarActions; }
  public static int getTopSpace() { return topSpace; }
  public static float getWatermarkAlpha() { return watermarkAlpha; }
  public static Color getWatermarkColor() { return symbolWatermarkColor; }
  public static Font getWatermarkDescFont() { return symbolWatermarkDescFont; }
  public static Image getWatermarkImage() { return watermarkImage; }
  /** The opacity of a chart's symbol watermark, in percent. */
  public static int getWatermarkOpacity() { return symbolWatermarkOpacity; }
  public static Font getWatermarkSymbolFont() { return symbolWatermarkFont; }
  public static Enums.WheelAction getWheelAction() { return wheelAction; }
  public static boolean is3DStyle() { return bar3DStyle; }
  public static boolean isAggregateTimeSales() { return timeSalesAggregate; }
  public static boolean isAltWheelReversed() { return mouseInvertAlt; }
  public static boolean isAutoScale() { return autoScale; }
  public static boolean isAutoScaleDefault() { return autoScale; }
  public static boolean isBidAskEnabled() { return showBidAsk; }
  public static boolean isBottomEnabled() { return bottomToolbarEnabled; }
  public static boolean isBottomToolBarEnabled() { return bottomToolbarEnabled; }
  public static boolean isBsSelectorEnabled() { return barSizeSelectorEnabled; }
  public static boolean isBuyGreen() { return buySellGreenBoxes; }
  public static boolean isChartTradingEnabled() { return priceAxisTrading; }
  public static boolean isCompactDock() { return compactMode; }
  public static boolean isCompressedDefault() { return compressedDefault; }
  public static boolean isConfirmClose() { return confirmExit; }
  public static boolean isConfirmCloseEnabled() { return confirmClosePosition; }
  public static void setConfirmCloseEnabled(boolean value) { confirmClosePosition = value; }
  public static boolean isConfirmOverwrite() { return confirmOverwriteStudies; }
  public static boolean isConfirmationEnabled() { return confirmOrders; }
  public static boolean isDeleteExistingAnalyses() { return backupDeleteExisting; }
  public static boolean isDockLocked() { return dockLocked; }
  public static boolean isDomDoubleClick() { return domDoubleClickOrder; }
  public static boolean isDomOrderTicket() { return domShowOrderTicket; }
  public static boolean isDomShowEntryExit() { return domShowEntryExit; }
  public static boolean isDomShowGrid() { return domShowGrid; }
  public static boolean isDomShowQs() { return domShowQS; }
  public static boolean isDomShowTotals() { return domShowTotals; }
  public static boolean isDomUsePips() { return domUsePips; }
  public static boolean isDragTradingEnabled() { return priceAxisTrading; }
  public static boolean isExtendedData() { return extendedData; }
  public static boolean isGreenBuyLine() { return buySellGreenBoxes; }
  public static boolean isGreenPositive() { return buySellGreenBoxes; }
  public static boolean isHedgingEnabled() { return hedgingEnabled; }
  public static boolean isHoverPopupEnabled() { return hoverPopupEnabled; }
  public static boolean isIconifyLinkedWindows() { return linkMinRestore; }
  public static boolean isLeftEnabled() { return leftToolbarEnabled; }
  public static boolean isLeftToolBarEnabled() { return leftToolbarEnabled; }
  public static boolean isLimitRatioLevels() { return limitRatioLevels; }
  public static boolean isLinkTemplates() { return linkTemplates; }
  public static boolean isLinkTradesEnabled() { return isShowLines(); }
  public static boolean isLive() { return isEnableLiveData(); }
  public static boolean isLoadingAllowed() { return sdkAutoLoad; }
  public static boolean isLockScroll() { return lockScroll; }
  public static boolean isLockStudies() { return lockStudies; }
  public static boolean isLockTimeSales() { return timeSalesLocked; }
  public static boolean isMenuBarEnabled() { return menuBar; }
  public static boolean isNormalizeHRenko() { return normalizeHRenko; }
  public static boolean isOrderEntryEnabled() { return buySellTrading; }
  public static boolean isResolveTrendLines() { return resolveTrendLines; }
  public static boolean isRestorePreferences() { return restorePrefs; }
  public static boolean isRestoreScans() { return restoreScans; }
  public static boolean isRestoreStrategyAnalyses() { return restoreStrategyAnalyses; }
  public static boolean isRestoreWatchlists() { return restoreWatchLists; }
  public static boolean isRestoreWindows() { return restoreWindows; }
  public static boolean isRevertDefaultTool() { return revertTool; }
  public static boolean isRevertToDefaultTool() { return revertTool; }
  public static boolean isRightEnabled() { return rightToolbarEnabled; }
  public static boolean isRightToolBarEnabled() { return rightToolbarEnabled; }
  public static boolean isSemiLog() { return semiLog; }
  public static boolean isShowAlertOrderWarning() { return warnAlertOrder; }
  public static void setShowAlertOrderWarning(boolean value) { warnAlertOrder = value; }
  public static boolean isShowAnalysisName() { return showAnalysisName; }
  public static boolean isShowAvgPrice() { return isShowPrice(); }
  public static boolean isShowBarSize() { return showBarSize; }
  public static boolean isShowBarSizeSelector() { return showBarSizeSelector; }
  public static boolean isShowBarValues() { return showBarValues; }
  public static boolean isShowChange() { return tickerShowChange; }
  public static boolean isShowChangePercent() { return tickerShowChangePer; }
  public static boolean isShowChartButtons() { return chartButtons; }
  public static boolean isShowCrossHair() { return showCrossHair; }
  public static boolean isShowExchange() { return showExchange; }
  public static boolean isShowExtendedDataDefault() { return showExtendedData; }
  public static boolean isShowFirstRowEnabled() { return buySellShowFirstRow; }
  public static boolean isShowFuturePoints() { return elliottShowFuturePoints; }
  public static boolean isShowGartleyLines() { return gartleyLines; }
  public static boolean isShowHRenkoTails() { return showHRenkoTails; }
  public static boolean isShowIndicator() { return tradeHistoryIndicators; }
  public static void setShowIndicator(boolean value) { tradeHistoryIndicators = value; }
  public static boolean isShowIndicators() { return tradeHistoryIndicators; }
  public static boolean isShowLabelEnabled() { return showLabels2; }
  public static boolean isShowMajorTimes() { return showMajorTimes; }
  public static boolean isShowMenuBar() { return showMenuBar; }
  public static boolean isShowPL() { return tradeHistoryPl; }
  public static boolean isShowPLLadder() { return plLadder; }
  public static boolean isShowPrice() { return tradeHistoryPrice; }
  public static boolean isShowRangeOutline() { return showRangeOutline; }
  public static boolean isShowRenkoTails() { return showRenkoTails; }
  public static boolean isShowSecondRowEnabled() { return buySellShowSecondRow; }
  public static boolean isShowStudyLabels() { return showStudyLabels; }
  public static boolean isShowSymbol() { return showSymbol; }
  public static boolean isShowThirdRowEnabled() { return buySellShowThirdRow; }
  public static boolean isShowTimeSalesGrid() { return timeSalesGrid; }
  public static boolean isShowToolBar() { return toolBar; }
  public static boolean isShowWaveLines() { return elliottShowLines; }
  public static boolean isSidebarEnabled() { return showSidebar; }
  public static boolean isSnapToPoints() { return snapWavePoints; }
  public static boolean isSolidCrossHair() { return solidCrossHair; }
  public static boolean isStatusBarEnabled() { return statusBar; }
  public static boolean isStudyWrapperEnabled() { return studyWrapperEnabled; }
  public static boolean isTimeSalesAggregate() { return timeSalesAggregate; }
  public static boolean isTimeSalesShowGrid() { return timeSalesShowGrid; }
  public static boolean isToolBar2Enabled() { return top2ToolbarEnabled; }
  public static boolean isTop2Enabled() { return top2ToolbarEnabled; }
  public static boolean isTopEnabled() { return topToolbarEnabled; }
  public static boolean isUseDefaultScanner() { return useDefaultScanner; }
  public static boolean isUseDefaultTemplate() { return useDefaultTemplate; }
  public static boolean isApplyDefaultTemplate() { return isUseDefaultTemplate(); }
  /** Whether a new chart shows the crosshair. */
  public static boolean isShowCrosshair() { return crossHair; }
  /** Whether the crosshair is drawn on every chart of the instrument. */
  public static boolean isLinkCrosshairs() { return globalCrossHair; }
  /** Whether the crosshair is drawn as a solid band on the bar under the mouse. */
  public static boolean isSnapCrosshair() { return isSolidCrossHair(); }
  public static boolean isUseDefaultTimeZone() { return chartTimeZone == null; }
  public static boolean isUsePipsDefault() { return usePips; }
  public static boolean isWatermarkShowDesc() { return symbolWatermarkDesc; }
  public static boolean isWatermarkShowSymbol() { return symbolWatermarkSymbol; }
  public static boolean isWatermarkUseDefaultColor() { return symbolWatermarkUseDefaultColor; }
  public static boolean isWedgeAngle() { return wedgeUseAngle; }
  public static void setWedgeAngle(boolean value) { setWedgeUseAngle(value); }
  public static boolean isWheelReversed() { return mouseInvert; }
  public static boolean newsEnabled() { return newsEnabled; }
  /** Remembers the folder last used for a file, an export and a saved image. */
  public static void recordDirectory(File dir) { setLastDirectory(dir); }
  public static void recordExportDirectory(File dir) { setDefaultDataDirectory(dir); }
  public static void recordImageDirectory(File dir) { saveImageDir = dir; }
  public static void setActiveTemplateName(String value) { activeTemplateName = value; }
  public static void setAlertAlign(Enums.Align value) { alertAlign = value; }
  public static void setAlertButtons(boolean value) { alertButtons = value; }
  public static void setAlertLabels(boolean value) { alertLabels = value; }
  public static void setAlertLines(boolean value) { alertLines = value; }
  public static void setAnalyzeConfirmDeleteWaves(boolean value) { ewAnalyzeConfirmDeleteWaves = value; }
  public static void setAnalyzeDecomposeLevels(int value) { analyzeDecomposeLevels = value; }
  public static void setAnalyzeMaxBars(int value) { analyzeMaxBars = value; }
  public static void setAnalyzeMinBars(int value) { analyzeMinBars = value; }
  public static void setAutoBidAskInd(boolean value) { autoBidAskInd = value; }
  public static void setAutoSave(boolean value) { autoSave = value; }
  public static void setAutoSaveInterval(int value) { autoSaveInterval = value; }
  public static void setAutoScale(boolean value) { autoScale = value; }
  public static void setAutoScalePriceOnly(boolean value) { autoScalePriceOnly = value; }
  public static void setAutoSubmitChartOrders(boolean value) { autoSubmitChartOrders = value; }
  public static void setBATradingEnabled(boolean value) { buySellTrading = value; }
  public static void setBackupFramesIncluded(boolean value) { backupFrames = value; }
  public static void setBackupPreferencesIncluded(boolean value) { backupPrefs = value; }
  public static void setBackupScansIncluded(boolean value) { backupScans = value; }
  public static void setBackupWatchListsIncluded(boolean value) { backupWatchLists = value; }
  public static void setBaseCurrency(String value) { baseCurrency = value; }
  public static void setBottomToolbar(List actions) { bottomToolbarActions = actions; }
  public static void setBottomToolbarEnabled(boolean value) { bottomToolbarEnabled = value; }
  public static void setBuySellGreenBoxes(boolean value) { buySellGreenBoxes = value; }
  public static void setBuySellPrice(boolean value) { buySellPrice = value; }
  public static void setBuySellRoll(boolean value) { buySellRoll = value; }
  public static void setBuySellSize(Enums.Size value) { chartSize = value; }
  public static void setBuySellSpread(boolean value) { buySellSpread = value; }
  public static void setBuySellTrading(boolean value) { buySellTrading = value; }
  public static void setChartBarLineWidth(int value) { barThickness = value; }
  public static void setChartConfirmExit(boolean value) { chartConfirmExit = value; }
  public static void setChartLabel1Color(Color value) { chartLabel1Color = value; }
  public static void setChartLabel2Color(Color value) { chartLabel2Color = value; }
  public static void setChartSymbol(Enums.ChartSymbol value) { chartSymbol = value; }
  public static void setClock24(boolean value) { clock24 = value; }
  public static void setCompactShowMenubar(boolean value) { compactShowMenubar = value; }
  public static void setCompactShowPages(boolean value) { compactShowPages = value; }
  public static void setCompactShowStatusbar(boolean value) { compactShowStatusbar = value; }
  public static void setCompactShowTabs(boolean value) { compactShowTabs = value; }
  public static void setCompactShowToolbar(boolean value) { compactShowToolbar = value; }
  public static void setConfirmExit(boolean value) { confirmExit = value; }
  public static void setConfirmOverwrite(boolean value) { confirmOverwriteStudies = value; }
  public static void setCtrlAltClickShortcut(Enums.ClickShortcut value) { ctrlAltClickShortcut = value; }
  public static void setCtrlClickShortcut(Enums.ClickShortcut value) { ctrlClickShortcut = value; }
  public static void setDOMVisible(boolean value) { domVisible = value; }
  public static void setDefaultAlign(Enums.Align value) { alertAlign = value; }
  public static void setDefaultAttachImage(boolean value) { alertAttachImage = value; }
  public static void setDefaultDataExportDirectory(File value) { dataExportDir = value; }
  public static void setDefaultDays(int value) { defaultDays = value; }
  public static void setDefaultEmailAddress(String value) { emailTo = value; }
  public static void setDefaultMinutes(int value) { defaultMinutes = value; }
  public static void setDefaultPlaySound(boolean value) { alertPlaySound = value; }
  public static void setDefaultSendEmail(boolean value) { alertSendEmail = value; }
  public static void setDefaultShowAlert(boolean value) { alertShowAlert = value; }
  public static void setDefaultShowBtn(boolean value) { alertButtons = value; }
  public static void setDefaultShowLabel(boolean value) { alertLabels = value; }
  public static void setDefaultShowLine(boolean value) { alertLines = value; }
  public static void setDefaultSoundFile(File value) { alertSoundFile = value; }
  public static void setDefaultTemplate(String value) { defaultTemplate = value; }
  public static void setDefaultTool(Enums.Tool value) { defaultTool = value; }
  public static void setDefaultUsePresetSound(boolean value) { alertUsePresetSound = value; }
  public static void setDeleteExisting(boolean value) { backupDeleteExisting = value; }
  public static void setDeleteExistingAnalyses(boolean value) { backupDeleteExisting = value; }
  public static void setDisplayBirdsEye(boolean value) { birdsEyeView = value; }
  public static void setDockConfirmClosePage(boolean value) { confirmClosePage = value; }
  public static void setDockNodeSize(int value) { dividerSize = value; }
  public static void setDockStudies(boolean value) { groupStudies = value; }
  public static void setDockTabIcons(boolean value) { tabIcons = value; }
  public static void setDomDoubleClick(boolean value) { domDoubleClickOrder = value; }
  public static void setDomOrderExpiry(Enums.OrderExpiry value) { domOrderExpiry = value; }
  public static void setDomOrderTicket(boolean value) { domShowOrderTicket = value; }
  public static void setDomRows(int value) { domRows = value; }
  public static void setDomShowEntryExit(boolean value) { domShowEntryExit = value; }
  public static void setDomShowGrid(boolean value) { domShowGrid = value; }
  public static void setDomShowQs(boolean value) { domShowQS = value; }
  public static void setDomShowTotals(boolean value) { domShowTotals = value; }
  public static void setDomTIF(Enums.TIF value) { domTif = value; }
  public static void setDomUsePips(boolean value) { domUsePips = value; }
  public static void setDoubleCrossHair(boolean value) { doubleCrossHair = value; }
  public static void setDrawCandleOutline(boolean value) { drawCandleOutline = value; }
  public static void setElliottAltColors(boolean value) { elliottAltColors = value; }
  public static void setElliottAnalyzeAllData(boolean value) { elliottAnalyzeAllData = value; }
  public static void setElliottAnalyzeDecomposeAll(boolean value) { elliottAnalyzeDecomposeAll = value; }
  public static void setElliottAnalyzeUseDate(boolean value) { elliottAnalyzeUseDate = value; }
  public static void setElliottLineWidthFlag(boolean value) { elliottLineWidthFlag = value; }
  public static void setElliottRangeRight(boolean value) { elliottRangeRight = value; }
  public static void setElliottShowFuturePoints(boolean value) { elliottShowFuturePoints = value; }
  public static void setElliottShowInfoBars(boolean value) { elliottShowInfoBars = value; }
  public static void setElliottShowInfoPips(boolean value) { elliottShowInfoPips = value; }
  public static void setElliottShowInfoRatio(boolean value) { elliottShowInfoRatio = value; }
  public static void setElliottShowLines(boolean value) { elliottShowLines = value; }
  public static void setElliottShowRatioColors(boolean value) { elliottShowRatioColors = value; }
  public static void setElliottShowRatioLabels(boolean value) { elliottShowRatioLabels = value; }
  public static void setElliottShowRatioLines(boolean value) { elliottShowRatioLines = value; }
  public static void setElliottShowRatioRange(boolean value) { elliottShowRatioRange = value; }
  public static void setElliottShowRatioSource(boolean value) { elliottShowRatioSource = value; }
  public static void setElliottShowTimeLabels(boolean value) { elliottShowTimeLabels = value; }
  public static void setElliottStackLabels(boolean value) { elliottStackLabels = value; }
  public static void setEmailOnFilled(boolean value) { emailOnFilled = value; }
  public static void setEmailOnRejected(boolean value) { emailOnRejected = value; }
  public static void setEnableMouseWheel(boolean value) { enableMouseWheel = value; }
  public static void setExportBarCount(int value) { exportBarCount = value; }
  public static void setExportBarData(BarData value) { exportBarData = value; }
  public static void setExportFormat(Enums.DataFormat value) { exportFormat = value; }
  public static void setExportInterval(int value) { exportInterval = value; }
  public static void setFXCMPollInterval(int value) { fxcmPollInterval = value; }
  public static void setFilledAlign(Enums.Align value) { filledAlign = value; }
  public static void setFilledOrders(boolean value) { filledOrders = value; }
  public static boolean isFilledOrders() { return filledOrders; }
  public static void setGartleyShowLines(boolean value) { gartleyShowLines = value; }
  public static void setGlobalCrossHair(boolean value) { globalCrossHair = value; }
  public static void setGooglePollInterval(int value) { googlePollInterval = value; }
  public static void setGrid(boolean value) { grid = value; }
  public static void setGridDash(boolean value) { gridDash = value; }
  public static void setHRenkoInterval(int value) { hRenkoInterval = value; }
  public static void setHRenkoReverseInterval(int value) { hRenkoReverseInterval = value; }
  public static void setHRenkoTails(boolean value) { hRenkoTails = value; }
  public static void setImportExportDir(File value) { importExportDir = value; }
  public static void setIntervalPoints(boolean value) { intervalPoints = value; }
  public static void setLabelLineColor(Color value) { gartleyLabelLineColor = value; }
  public static void setLabelLineDash(float[] value) { gartleyLabelLineDash = value; }
  public static void setLabelLineWidth(float value) { gartleyLabelLineWidth = value; }
  public static void setLastBackupDir(File value) { lastBackupDir = value; }
  public static void setLastExportDirectory(File value) { dataExportDir = value; }
  public static void setLastImportDirectory(File value) { dataImportDir = value; }
  public static void setLastWatchListDir(File value) { lastWatchListDir = value; }
  public static void setLeftToolbar(List actions) { leftToolbarActions = actions; }
  public static void setLeftToolbarEnabled(boolean value) { leftToolbarEnabled = value; }
  public static void setLegendColor(Color value) { symbolWatermarkColor = value; }
  public static void setLegendDescFont(Font value) { symbolWatermarkDescFont = value; }
  public static void setLegendSymbolFont(Font value) { symbolWatermarkFont = value; }
  public static void setLinkOnMinRestore(boolean value) { linkMinRestore = value; }
  public static void setLinkStackedChartsFull(boolean value) { linkStackedCharts = value; }
  public static void setLinkTemplates(boolean value) { linkTemplates = value; }
  public static void setLinkTimeEnabled(boolean value) { linkTimeEnabled = value; }
  public static void setLockScroll(boolean value) { lockScroll = value; }
  public static void setLockStudies(boolean value) { lockStudies = value; }
  public static void setMajorTimes(boolean value) { majorTimes = value; }
  public static void setMaxLinearBars(int value) { maxLinearBars = value; }
  public static void setMaxNonLinearBars(int value) { maxNonLinearBars = value; }
  public static void setMaxStackLevel(int value) { maxStackLevel = value; }
  public static void setMaxTradeHistory(int value) { maxTradeHistory = value; }
  public static void setMinPixelsPerLine(int value) { minPixelsPerLine = value; }
  public static void setMinPixelsPerWave(int value) { minPixelsPerWave = value; }
  public static void setNewsEnabled(boolean value) { showNews = value; }
  public static void setNormalizeHRenko(boolean value) { normalizeHRenko = value; }
  public static void setOAuthBrowserLogin(boolean value) { oauthBrowserLogin = value; }
  public static void setOrderImpact(boolean value) { orderImpact = value; }
  public static void setOverlayVolume(boolean value) { overlayVolume = value; }
  public static void setOverwriteStudies(boolean value) { overwriteStudies = value; }
  public static void setPFColors(boolean value) { showPFColors = value; }
  public static void setPFInterval(int value) { pfInterval = value; }
  public static void setPFReverseInterval(int value) { pfReverseInterval = value; }
  public static void setPFSourceInterval(int value) { pfSourceInterval = value; }
  public static void setPriceBarSpacing(int value) { priceBarSpacing = value; }
  public static void setRangeAllowGaps(boolean value) { rangeAllowGaps = value; }
  public static void setRangeInterval(int value) { rangeInterval = value; }
  public static void setRatio1FillColor(Color value) { gartleyRatio1Fill = value; }
  public static void setRatio2FillColor(Color value) { gartleyRatio2Fill = value; }
  public static void setRatio3FillColor(Color value) { gartleyRatio3Fill = value; }
  public static void setRatioLineColor(Color value) { ewRatioLineColor = value; }
  public static void setRatioLineDash(float[] value) { gartleyRatioLineDash = value; }
  public static void setRatioLineWidth(float value) { gartleyRatioLineWidth = value; }
  public static void setRegionFillColor(Color value) { gartleyRegionFill = value; }
  public static void setRenkoInterval(int value) { renkoInterval = value; }
  public static void setRenkoTails(boolean value) { renkoTails = value; }
  public static void setRestoreFramesIncluded(boolean value) { restoreFrames = value; }
  public static void setRestorePreferences(boolean value) { restorePrefs = value; }
  public static void setRestorePreferencesIncluded(boolean value) { restorePrefs = value; }
  public static void setRestoreScans(boolean value) { restoreScans = value; }
  public static void setRestoreScansIncluded(boolean value) { restoreScans = value; }
  public static void setRestoreStrategyAnalyses(boolean value) { restoreStrategyAnalyses = value; }
  public static void setRestoreWatchListsIncluded(boolean value) { restoreWatchLists = value; }
  public static void setRestoreWatchlists(boolean value) { restoreWatchLists = value; }
  public static void setRestoreWindows(boolean value) { restoreWindows = value; }
  public static void setRevertDefaultTool(boolean value) { revertTool = value; }
  public static void setRightToolbar(List actions) { rightToolbarActions = actions; }
  public static void setRightToolbarEnabled(boolean value) { rightToolbarEnabled = value; }
  public static void setShiftClickShortcut(Enums.ClickShortcut value) { shiftClickShortcut = value; }
  public static void setShowAlertHistory(boolean value) { alertHistory = value; }
  public static void setShowAnalysisName(boolean value) { showAnalysisName = value; }
  public static void setShowBarSize(boolean value) { showBarSize = value; }
  public static void setShowBarSizeSelectorEnabled(boolean value) { barSizeSelectorEnabled = value; }
  public static void setShowBirdsEyeLines(boolean value) { showBirdsEyeLines = value; }
  public static void setShowBirdsEyeView(boolean value) { showBirdsEyeView = value; }
  public static void setShowChartButtons(boolean value) { chartButtons = value; }
  public static void setShowComment(boolean value) { showComment = value; }
  public static void setShowDividends(boolean value) { showDividends = value; }
  public static void setShowDomPanel(boolean value) { showDomPanel = value; }
  public static void setShowExchange(boolean value) { showExchange = value; }
  public static void setShowExtData(boolean value) { extendedData = value; }
  public static void setShowHover(boolean value) { tradeHistoryHover = value; }
  public static void setShowHovers(boolean value) { tradeHistoryHover = value; }
  public static void setShowIndicators(boolean value) { tradeHistoryIndicators = value; }
  public static void setShowInfo(boolean value) { showInfo = value; }
  public static void setShowInfoOnSelect(boolean value) { showInfoOnSelect = value; }
  public static void setShowMajorTimes(boolean value) { showMajorTimes = value; }
  public static void setShowMenubar(boolean value) { menuBar = value; }
  public static void setShowMiddleLine(boolean value) { showMiddleLine = value; }
  public static void setShowNewsInBrowser(boolean value) { newsInBrowser = value; }
  public static void setShowPlLadder(boolean value) { plLadder = value; }
  public static void setShowPrice(boolean value) { tradeHistoryPrice = value; }
  public static void setShowQuantity(boolean value) { tradeHistoryQuantity = value; }
  public static void setShowSplits(boolean value) { showSplits = value; }
  public static void setShowStudyLabels(boolean value) { showStudyLabels = value; }
  public static void setShowSymbol(boolean value) { showSymbol = value; }
  public static void setShowTimeGroups(boolean value) { showTimeGroups = value; }
  public static void setShowTradePanel(boolean value) { showTradePanel = value; }
  public static void setShowTradePrice(boolean value) { tradeHistoryPrice = value; }
  public static void setShowTrades(boolean value) { showTrades = value; }
  public static void setShowVolume(boolean value) { showVolume = value; }
  public static void setSnapToOpenClose(boolean value) { snapOpenClose = value; }
  public static void setSolidCrossHair(boolean value) { solidCrossHair = value; }
  public static void setSoundDir(File value) { soundDir = value; }
  public static void setStudyBarUpdates(boolean value) { studyBarUpdates = value; }
  public static void setStudyHeight(int value) { studyPrefHeight = value; }
  public static void setStudyLegendShowValues(boolean value) { studyLegendValues = value; }
  public static void setStudyPreferredHeight(int value) { studyPrefHeight = value; }
  public static void setStudyUseAccountPosition(boolean value) { studyUseAccountPosition = value; }
  public static void setTickHistoryLimit(int value) { tickHistoryLimit = value; }
  public static void setTickInterval(int value) { tickInterval = value; }
  public static void setTimeSalesAggregate(boolean value) { timeSalesAggregate = value; }
  public static void setTimeSalesColors(Enums.TimeSalesColors value) { timeSalesColors = value; }
  public static void setTimeSalesShowGrid(boolean value) { timeSalesShowGrid = value; }
  public static void setToolGroups(List value) { toolGroups = value; }
  public static void setToolShowRange(boolean value) { toolShowRange = value; }
  public static void setToolShowSrcLine(boolean value) { toolShowSrcLine = value; }
  public static void setTop2Toolbar(List actions) { top2ToolbarActions = actions; }
  public static void setTop2ToolbarEnabled(boolean value) { top2ToolbarEnabled = value; }
  public static void setTopToolbar(List actions) { topToolbarActions = actions; }
  public static void setTopToolbarEnabled(boolean value) { topToolbarEnabled = value; }
  public static void setTradeVisible(boolean value) { tradeVisible = value; }
  public static void setUseDefaultScanner(boolean value) { useDefaultScanner = value; }
  public static void setUseDefaultTemplate(boolean value) { useDefaultTemplate = value; }
  public static void setUseForwardContracts(boolean value) { useForwardContracts = value; }
  public static void setUsePips(boolean value) { usePips = value; }
  public static void setVerticalResize(boolean value) { verticalResize = value; }
  public static void setVolumeInterval(int value) { volumeInterval = value; }
  public static void setWatermarkAlpha(float value) { watermarkAlpha = value; }
  public static void setWatermarkEnabled(boolean value) { watermarkEnabled = value; }
  public static void setWedgeUseAngle(boolean value) { wedgeUseAngle = value; }
  public static boolean shouldAskOverwrite() { return confirmOverwriteStudies; }
  public static boolean shouldConfirmClearAlerts() { return warnAlertClearHistory; }
  public static void setConfirmClearAlerts(boolean value) { warnAlertClearHistory = value; }
  public static boolean shouldShowMenu() { return menuBar; }
  public static boolean showFilledOrderLines() { return filledLines; }
  public static boolean showOpenOrderLines() { return orderLines; }
  public static boolean useAltUpColors() { return useAltUpColors; }
  public static boolean useBarColors() { return useBarColors; }
  public static boolean useGreenBuyColors() { return buySellGreenBoxes; }
  public static boolean useGreenForBuy() { return buySellGreenBoxes; }
  public static boolean useLastPrice() { return showLastPrice; }

  //**************************************************************************
  // Chart preferences under the names the chart code uses
  //**************************************************************************

  private static Font chartLabelFont1, chartLabelFont2;
  public static void setTickerTapeFont(Font f) { tickerTapeFont = f; }
  public static void setChartLabelFont1(Font f) { chartLabelFont1 = f; }
  public static void setChartLabelFont2(Font f) { chartLabelFont2 = f; }
  public static void setOptionTableFont(Font f) { optionChainFont = f; }

  private static int crosshairWidth = 1;
  private static double preloadFactor = 1.0;
  private static Color defaultFillColor = new Color(100, 150, 255, 60);

  public static int getTopInset() { return topSpace; }
  public static int getBottomInset() { return bottomSpace; }
  public static int getCrosshairWidth() { return crosshairWidth; }
  public static int getDefaultBarMinutes(MWInstrument instrument) { return barSize; }
  public static int getDefaultBarWidth() { return barWidth; }
  public static int getDefaultStudyHeight() { return studyPrefHeight; }
  public static int getMinStudyHeight() { return studyMinHeight; }
  public static int getDividerSize() { return dividerSize; }
  /** How many bars beyond the visible ones are loaded, as a multiple of the visible count. */
  public static double getPreloadFactor() { return preloadFactor; }
  public static Color getDefaultFillColor() { return defaultFillColor; }
  /** The shortcuts of a click with Alt, with Shift, and with the command key. */
  public static Enums.ClickShortcut getAltShortcut() { return ctrlAltClickShortcut; }
  public static Enums.ClickShortcut getShiftShortcut() { return shiftClickShortcut; }
  public static Enums.ClickShortcut getClickShortcut() { return ctrlClickShortcut; }
  public static void reload() { load(); }
  public static boolean isExtraDataEnabled() { return ibGoogleExtData; }
  /** The name the program gives itself to the data feeds it logs in to. */
  public static String getClientAppName() { return getProductName(); }

  //**************************************************************************
  // Load and save under the names the callers use
  //**************************************************************************

  /** Loads the stored configuration (loadConfig). */
  public static void load() { loadConfig(); }
  /** Saves the configuration to the workspace (saveConfig). */
  public static void save() { saveConfig(); }
  public static void save(File file) { writeConfig(file); }
  /** Saves after a change to one group of settings, then tells the config listeners. */
  public static void saveOption(Enums.ConfigOption option) { saveConfig(); notifyConfigChanged(option); }
  public static void saveConfig(Enums.ConfigOption option) { saveOption(option); }
  public static void setConfigOption(Enums.ConfigOption option) { notifyConfigChanged(option); }
  public static void notifyChanged(Enums.ConfigOption option) { notifyConfigChanged(option); }
  public static void readConfigXml(Element root, boolean includeUI) { readConfig(root, includeUI); }
  public static void read(Element root, boolean includeUI) { readConfig(root, includeUI); }
  /** The whole configuration as JSON text: the pairs of getNVPs. */
  public String toConfigJson() { return toJson(); }
  public void loadJsonSettings(String json) { fromJSON(new JSONObject(json)); }

  //**************************************************************************
  // Windows and pages that follow the watch lists
  //**************************************************************************

  public static void register(WatchListObserver o) { WatchListDirectory.addListener(o); }
  public static void unregister(WatchListObserver o) { WatchListDirectory.removeListener(o); }
  public static void registerListener(ConfigListener l) { addConfigListener(l); }
  public static void addListener(WatchListObserver o) { register(o); }
  public static void removeListener(WatchListObserver o) { unregister(o); }
  public static void removeObserver(WatchListObserver o) { unregister(o); }

  //**************************************************************************
  // Recent items, directories and lookups
  //**************************************************************************

  private static final int MAX_RECENT = 10;

  /** Puts the item first in the list, once, and keeps the list at MAX_RECENT items. */
  private static void addRecent(List list, Object item)
  {
    if (item == null) return;
    list.remove(item);
    list.add(0, item);
    while (list.size() > MAX_RECENT) list.remove(list.size() - 1);
  }

  public static void addRecentEmailAddress(String address) { if (!CollectionUtil.isBlank(address)) addRecent(recentEmails, address); }
  public static void addRecentSoundFile(File file) { addRecent(recentFiles, file); }
  public static void addRecentStudy(StudyInfo info) { addRecent(info != null && info.isStrategy() ? recentStrategies : recentStudies, info); }
  public static void saveStudyInfo(StudyInfo info) { setLastStudy(info); }
  public static void recordStudyInfo(StudyInfo info) { addRecentStudy(info); }
  private static StudyInfo lastStudy;
  public static void setLastStudy(StudyInfo info) { lastStudy = info; }
  public static List<StudyInfo> getRecentStudies() { return recentStudies; }

  /** The price indicator with this name, or null. */
  public static IndicatorInfo findIndicator(String name)
  {
    for (IndicatorInfo ii : (List<IndicatorInfo>) indicatorCache)
      if (CollectionUtil.equal(ii.getName(), name)) return ii;
    return null;
  }

  /** The bar data a chart can be built from. */
  public static List<BarData> getBarDataTypes() { return Arrays.asList(BarData.values()); }

  /** The bar sizes offered in the selectors; those the instrument's data cannot build are left out. */
  public static List<BarSize> getBarSizes(MWInstrument instrument)
  {
    List<BarSize> list = new ArrayList<>();
    for (BarSize size : (List<BarSize>) barSelectors)
      if (instrument == null || size.isLinear() || ServiceHome.supportsTickData(instrument)) list.add(size);
    return list;
  }

  public static List<BarSize> getBarSizes() { return getBarSizes(null); }
  /** The default bar size in minutes for a new chart of the instrument. */
  public static int getBarSizeInterval(MWInstrument instrument) { return barSize; }
  public static int getDefaultBarInterval(MWInstrument instrument) { return getBarSizeInterval(instrument); }

  /** The export directory kept for the instrument, else the last one used. */
  public static File getExportDirectory(MWInstrument instrument)
  {
    File f = instrument == null ? null : (File) barCache.get(instrument);
    return f != null ? f : dataExportDir;
  }

  public static void setDataExportDirectory(MWInstrument instrument, File dir)
  {
    if (instrument != null) barCache.put(instrument, dir);
    dataExportDir = dir;
  }

  public static void setExportLocation(MWInstrument instrument, File dir) { setDataExportDirectory(instrument, dir); }

  /** The analysis import/export directory kept for the instrument, else the last one used. */
  public static File getAnalysisDirectory(MWInstrument instrument)
  {
    File f = instrument == null ? null : (File) importExportDirs.get(instrument);
    return f != null ? f : importExportDir;
  }

  public static void setAnalysisDirectory(MWInstrument instrument, File dir)
  {
    if (instrument != null) importExportDirs.put(instrument, dir);
    importExportDir = dir;
  }

  public static String getLabel(String key, Object[] args) { return Messages.get(key, args); }
  /** How templates title their charts; TemplateTitle tells whether the name is shown. */
  public static Enums.TemplateTitle getLabelSettings() { return templateTitle; }
  /** The link type of each chart link group. */
  public static Map getLinkTypes() { return chartLinks; }
  /** The folders studies are loaded from. */
  /** The folders studies are loaded from: the SDK directories of the settings and the extension folders, where imported studies are copied. */
  public static List getStudyDirs()
  {
    List dirs = new ArrayList(sdkDirectories);
    for (Object d : getExtensionDirs()) if (!dirs.contains(d)) dirs.add(d);
    return dirs;
  }
  /** The dock's tab menu and its compact (borderless) switch. */
  public static Enums.Action getDockActions() { return Enums.Action.NEW_TAB_ACTIONS; }
  public static Enums.Action getDockBorders() { return Enums.Action.COMPACT; }
  public static List getExcludedList() { return excludedList; }
  public static boolean isSmtpConfigured() { return !CollectionUtil.isBlank(smtpServer); }

  private static Enums.FontIconSize fontIconSize = Enums.FontIconSize.DEFAULT;
  public static Enums.FontIconSize getFontIconSize() { return fontIconSize; }
  public static void setFontIconSize(Enums.FontIconSize size) { fontIconSize = size; }

  //**************************************************************************
  // Licence, trial and the program's own settings. They are kept apart from the
  // configuration, in settings.dat in the working dir, written through SettingsCipher.
  //**************************************************************************

  private static String userName, licenseType, machineId, licenseId, licenseCypher;
  private static long trialExpiry, leaseExpiry;
  private static boolean expired, ready, cqgEnabled;
  private static Enums.Edition edition = Enums.Edition.NONE;
  private static List<Enums.Module> modules = new ArrayList<>();
  private static List<StudyNamespace> namespaces = new ArrayList<>();
  private static int entitlementCode, updateInterval = 7;
  private static Date lastUpdate;
  private static Locale fallbackLocale;
  private static ProxySettings proxySettings = new ProxySettings();

  public static String getUserName() { return userName; }
  public static String getLicenseType() { return licenseType; }
  public static boolean isTrial() { return CollectionUtil.equal(licenseType, "TRIAL"); }
  public static long getTrialExpiry() { return trialExpiry; }
  public static void setTrialExpiry(long t) { trialExpiry = t; }
  public static boolean isExpired() { return expired; }
  public static void setExpired(boolean b) { expired = b; }
  public static long getLeaseExpiry() { return leaseExpiry; }
  public static void setLeaseExpiry(long t) { leaseExpiry = t; }
  public static Enums.Edition getEdition() { return edition; }
  public static void setEdition(Enums.Edition e) { edition = e == null ? Enums.Edition.NONE : e; }
  public static List<Enums.Module> getModules() { return modules; }
  public static void setModules(List<Enums.Module> list) { modules = list == null ? new ArrayList<>() : new ArrayList<>(list); }
  public static List<StudyNamespace> getNamespaces() { return namespaces; }
  public static void setNamespaces(List<StudyNamespace> list) { namespaces = list == null ? new ArrayList<>() : new ArrayList<>(list); }
  /** Consecutive failed licence validations; a successful one sets it back to 0. */
  public static int getEntitlementCode() { return entitlementCode; }
  public static void setEntitlementCode(int code) { entitlementCode = code; }
  public static Date getLastUpdate() { return lastUpdate; }
  public static void setLastUpdate(Date d) { lastUpdate = d; }
  public static int getUpdateInterval() { return updateInterval; }
  public static boolean isCqgEnabled() { return cqgEnabled; }
  public static boolean isReady() { return ready; }
  public static void setReady(boolean b) { ready = b; }
  public static void setFallbackLocale(Locale l) { fallbackLocale = l; }
  public static Locale getFallbackLocale() { return fallbackLocale; }

  /** This machine's id: made once and kept in the settings. */
  public static String getMachineId()
  {
    if (machineId == null) machineId = UUID.randomUUID().toString();
    return machineId;
  }

  public static void setMachineId(String id) { machineId = id; }

  /** The licence data the licence server handed out, as stored; null when there is none. */
  public static String getId() { return licenseId; }
  public static String getIdCopy1() { return getId(); }
  public static String getIdCopy2() { return getId(); }
  public static String getIdCopy7() { return getId(); }
  public static String getCypher() { return licenseCypher; }
  public static String getCypherCopy1() { return getCypher(); }

  private static File getSettingsFile() { return new File(Workspace.getWorkingDir(), "settings.dat"); }

  public static void saveSettings()
  {
    List nvps = CollectionUtil.newList();
    AppSettings w = new AppSettings();
    nvps.add(w.nvp("userName", userName));
    nvps.add(w.nvp("licenseType", licenseType));
    nvps.add(w.nvp(MID_KEY, getMachineId()));
    nvps.add(w.nvp(TRIAL_EXPIRES_KEY, trialExpiry));
    nvps.add(w.nvp(TRIAL_EXPIRED_KEY, expired));
    nvps.add(w.nvp(LEASE_EXPIRES_KEY, leaseExpiry));
    nvps.add(w.nvp("edition", edition));
    nvps.add(w.nvp("modules", modules));
    nvps.add(w.nvp("entitlementCode", entitlementCode));
    nvps.add(w.nvp("lastUpdate", lastUpdate == null ? null : lastUpdate.getTime()));
    nvps.add(w.nvp("updateInterval", updateInterval));
    nvps.add(w.nvp("id", licenseId));
    nvps.add(w.nvp("cypher", licenseCypher));
    nvps.add(w.nvp("cqgEnabled", cqgEnabled));
    nvps.add(w.nvp("proxy", proxySettings));
    try { CollectionUtil.writeFile(getSettingsFile(), SettingsCipher.encrypt(JsonText.joinPairs(nvps))); }
    catch (Exception e) { e.printStackTrace(); }
  }

  /** Reads what saveSettings wrote; a missing or unreadable file leaves the defaults. */
  public static void loadSettings()
  {
    File f = getSettingsFile();
    if (!f.exists()) return;
    try {
      JSONObject o = new JSONObject(SettingsCipher.decode(CollectionUtil.readFile(f).trim()));
      userName = o.str("userName");
      licenseType = o.str("licenseType");
      machineId = o.str(MID_KEY);
      trialExpiry = o.getLong(TRIAL_EXPIRES_KEY, 0L);
      expired = o.is(TRIAL_EXPIRED_KEY, false);
      leaseExpiry = o.getLong(LEASE_EXPIRES_KEY, 0L);
      edition = o.has("edition") ? Enums.Edition.valueOf(o.str("edition")) : Enums.Edition.NONE;
      modules = new ArrayList<>();
      for (String m : (List<String>) o.getStringList("modules")) {
        Enums.Module mod = Enums.findConstant(Enums.Module.class, m);
        if (mod != null) modules.add(mod);
      }
      entitlementCode = o.getInt("entitlementCode", 0);
      lastUpdate = o.has("lastUpdate") ? new Date(o.getLong("lastUpdate", 0L)) : null;
      updateInterval = o.getInt("updateInterval", 7);
      licenseId = o.str("id");
      licenseCypher = o.str("cypher");
      cqgEnabled = o.is("cqgEnabled", false);
      proxySettings = new ProxySettings();
      if (o.has("proxy")) proxySettings.fromJSON(o.obj("proxy"));
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  public static ProxySettings getProxySettings() { return proxySettings; }

  /** Points Java's HTTP and SOCKS connections at the configured proxy, or clears it. */
  public static void configureProxy()
  {
    ProxySettings p = proxySettings;
    boolean socks = CollectionUtil.equal(p.getType(), "SOCKS");
    for (String k : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "socksProxyHost", "socksProxyPort" })
      System.clearProperty(k);
    if (!p.isEnabled() || CollectionUtil.isBlank(p.getUrl())) return;
    String port = String.valueOf(p.getPort());
    if (socks) { System.setProperty("socksProxyHost", p.getUrl()); System.setProperty("socksProxyPort", port); }
    else {
      System.setProperty("http.proxyHost", p.getUrl()); System.setProperty("http.proxyPort", port);
      System.setProperty("https.proxyHost", p.getUrl()); System.setProperty("https.proxyPort", port);
    }
  }

  /** The proxy the program's connections go through: type HTTP or SOCKS, host, port and login. */
  public static class ProxySettings implements JsonPersistable
  {
    private boolean enabled, auth;
    private String type = "HTTP", url, login, password;
    private int port = 8080;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean b) { enabled = b; }
    public String getType() { return type; }
    public void setType(String t) { type = t; }
    public String getUrl() { return url; }
    public void setUrl(String u) { url = u; }
    public int getPort() { return port; }
    public void setPort(int p) { port = p; }
    public String getLogin() { return login; }
    public void setLogin(String l) { login = l; }
    public String getPassword() { return password; }
    public void setPassword(String p) { password = p; }
    public boolean isAuth() { return auth; }
    public void setAuth(boolean b) { auth = b; }

    @Override
    public List getNVPs()
    {
      AppSettings w = new AppSettings();
      return CollectionUtil.newList(w.nvp("enabled", enabled), w.nvp("type", type), w.nvp("url", url), w.nvp("port", port),
          w.nvp("login", login), w.nvp("password", password), w.nvp("auth", auth));
    }

    @Override
    public void fromJSON(JSONObject o)
    {
      enabled = o.is("enabled", false); type = o.has("type") ? o.str("type") : "HTTP"; url = o.str("url");
      port = o.getInt("port", 8080); login = o.str("login"); password = o.str("password"); auth = o.is("auth", false);
    }
  }
}
