package com.melsanex.platform.common;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.TabLocation;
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
import app.config.ChartLabel;
import com.melsanex.platform.common.color.ColorPalette;
import app.selsarix.StudyFactory;
import com.melsanex.platform.common.style.FontSettings;
import app.columns.Column;
import app.columns.OptionColumns;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.CustomBarTheme;
import com.melsanex.platform.common.themes.CustomChartTheme;
import app.ui.fonts.UIUtil;
import com.melsanex.platform.common.xml.XmlUtil;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.DegreeDescriptor;
import com.melsanex.platform.databean.EntryExitStrategy;
import com.melsanex.platform.databean.IndicatorInfo;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import org.w3c.dom.Element;

// AppSettings class handles persistent application configuration and settings
// Wraps user preferences and workspace settings for the platform
public class AppSettings implements Config
{
  public static final String CONNECTION_KEY = "connection";

  public static final String MID_KEY = "mid";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";
  public static final String LEASE_EXPIRES_KEY = "leaseExpires";

  private static File saveAllImageDir;
  private static File dataImportDir;
  private static File importExportDir;
  private static File dataExportDir;
  private static File imageDir;
  private static List<File> recentFiles = new ArrayList<>();
  private static boolean mouseEnabled = true;
  private static boolean mouseInvert = false;
  private static boolean mouseInvertAlt = false;
  private static boolean showTabBarSize = true;
  private static boolean showTabWLCount = true;
  private static boolean showOrderImpact = true;
  private static boolean showOrderButtons = true;
  private static boolean showOrderLines = false;
  private static boolean showFilledOrderLines = true;
  private static boolean showFilledOrders = false;
  private static boolean emailOnFilled = false;
  private static boolean emailOnRejected = true;
  private static boolean orderSubmitEnabled = true;
  private static boolean showOrderTicket = true;
  private static Align alertAlign = Align.RIGHT;
  private static boolean alertShowLines = true;
  private static boolean alertShowButtons = true;
  private static boolean alertShowLabels = true;
  private static boolean alertShowAlert = true;
  private static boolean alertPlaySound = true;
  private static boolean alertUsePresetSound = true;
  private static File alertSoundFile = null;
  private static boolean alertSendEmail = false;
  private static boolean alertShowHistory = true;
  private static boolean alertAttachImage = true;
  private static int alertHistoryDays = 10;
  private static boolean confirmExit = true;
  private static boolean oauthBrowserLogin = false;
  private static boolean useForwardContracts = true;
  private static boolean intervalPoints = true;
  private static boolean showRenkoTails = true;
  private static boolean showHRenkoTails = true;
  private static boolean normalizeHRenko = true;
  private static boolean showPFColors = true;
  private static boolean rangeAllowGaps = false;
  private static boolean tradeShowPips = true;
  private static boolean tradeShowPnl = true;
  private static boolean tradeShowQuantity = true;
  private static boolean tradeShowPrice = true;
  private static boolean tradeShowHover = true;
  private static boolean tradeShowLabels = true;
  private static boolean tradeShowLines = true;
  private static boolean tradeShowIndicators = false;
  private static Object configLock = null;
  private static boolean buySellGreenBoxes = false;
  private static boolean buySellShowPrice = true;
  private static boolean buySellShowSpread = true;
  private static boolean buySellShowRoll = true;
  private static boolean linkStackedCharts = true;
  private static boolean calendarDays = false;
  private static boolean showGrid = false;
  private static boolean showMajorTimes = true;
  private static boolean tradeVisible = false;
  private static Boolean rangeUseBars = null;
  private static boolean restartTickBarsDaily = true;
  private static Tool defaultTool = Tool.DRAG_TOOL;
  private static boolean revertTool = true;
  private static ChartShade chartShade = ChartShade.NONE;
  private static boolean groupStudies = false;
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
  private static int barSize = 15;
  private static List<IndicatorInfo> indicatorCache = new ArrayList<>();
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
  private static List<ChartLabel> chartLabels = null;
  private static boolean templateAutoApply = true;
  private static boolean templateOverwriteStudies = true;
  private static boolean templateLink = true;
  private static boolean templateConfirmOverwrite = true;
  private static String defaultTemplate;
  private static boolean useDefaultTemplate = false;
  private static TemplateTitle templateTitle = TemplateTitle.NAME_ONLY;
  private static boolean showStudyTitle = true;
  private static boolean studyTitleSimple = true;
  private static boolean elliottStackLabels = false;
  private static boolean elliottAnalyzeDecomposeAll = false;
  private static boolean elliottAnalyzeAllData = true;
  private static boolean elliottAnalyzeUseDate = true;
  private static boolean topToolbarEnabled = false;
  private static boolean top2ToolbarEnabled = false;
  private static boolean bottomToolbarEnabled = false;
  private static boolean leftToolbarEnabled = true;
  private static boolean rightToolbarEnabled = true;
  private static boolean gartleyShowLines = true;
  private static boolean usePips = false;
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
            ChartLabel label = new ChartLabel(e);
            boolean add = true;
            // Labels are unique by type, and the first one read wins. With two enabled labels of
            // the same type, the second is logged as a duplicate and skipped.
            for (ChartLabel existing : chartLabels)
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
      EventListeners.getListeners().setDisabled(CollectionUtil.toBoolean(soundsElement.getAttribute("disableAll")));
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
          EventListeners.getListeners().setOrderCreatedSound(f);
        }
        else if (s.equals("ORDER_MODIFIED"))
        {
          EventListeners.getListeners().setOrderModifiedSound(f);
        }
        else if (s.equals("ORDER_REJECTED"))
        {
          EventListeners.getListeners().setOrderRejectedSound(f);
        }
        else if (s.equals("ORDER_CANCELLED"))
        {
          EventListeners.getListeners().setOrderCancelledSound(f);
        }
        else if (s.equals("ORDER_FILLED"))
        {
          EventListeners.getListeners().setOrderFilledSound(f);
        }
        else if (s.equals("ORDER_PARTIALLY_FILLED"))
        {
          EventListeners.getListeners().setOrderPartiallyFilledSound(f);
        }
        else if (s.equals("CONNECTED"))
        {
          EventListeners.getListeners().setConnectedSound(f);
        }
        else if (s.equals("DISCONNECTED"))
        {
          EventListeners.getListeners().setDisconnectedSound(f);
        }
        else if (s.equals("ALERT_ACTIVATED"))
        {
          EventListeners.getListeners().setAlertActivatedSound(f);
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
        ColorPalette.addRecentColor(UIUtil.convertColor(CollectionUtil.toColor(e)));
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

}
