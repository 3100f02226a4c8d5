package com.melsanex.platform.common;

import app.config.ChartLabel;
import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.IndicatorInfo;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums$BarSizeType;
import format.JsonText;
import format.XmlUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Document;
import ui.UiSettings;

/**
 * All settings are held in static fields, so instances only carry the Commandable and config
 * serialization methods and read or write the shared state.
 */
public class AppSettings implements Commandable
{
  public final static String CONNECTION_KEY = "connection";
  public final static String MID_KEY = "mid";
  public final static String TRIAL_EXPIRES_KEY = "trialExpires";
  public final static String TRIAL_EXPIRED_KEY = "trialExpired";
  public final static String LEASE_EXPIRES_KEY = "leaseExpires";

  private static File lastDir;
  private static File backupDir;
  private static boolean buySellTrading = true;
  private static boolean filledLines = true;
  private static boolean alertLabels = true;
  private static Enums$TradeHistoryDisplay tradeHistoryDisplay = Enums$TradeHistoryDisplay.ENTRY_EXIT;
  private static Enums$Size tradeHistorySize = Enums$Size.SMALL;
  private static boolean tradeHistoryPl = true;
  private static boolean showEntryLabels = false;
  private static boolean showTabBar = true;
  private static boolean enableMiniChart = true;
  private static boolean enableAnimation = true;
  private static boolean showTimeBadge = true;
  private static Enums$PFMethod pointFigureMethod = Enums$PFMethod.HIGH_LOW;
  private static boolean gridDash = true;
  private static boolean majorTimes = true;
  private static Enums$BarType barType = Enums$BarType.CANDLESTICK;
  private static boolean showAutoScale = true;
  private static List<IndicatorInfo> indicatorCache = new ArrayList<IndicatorInfo>();
  private static boolean enableSmoothing = true;
  private static boolean enableZoom = false;
  private static boolean enablePan = false;
  private static boolean enableRotate = false;
  private static boolean enableMouseWheel = true;
  private static List<ChartLabel> defaultItems;
  private static boolean showFooter = true;
  private static boolean showDetails = true;
  private static String defaultTemplate;
  private static boolean showHidden = false;
  private static boolean elliottLineWidthFlag = true;
  private static boolean elliottAnalyzeDecomposeAll = false;
  private static boolean snapToBars = false;
  private static boolean snapToPrice = false;
  private static List<Enums$Action> excludedList;
  private static Enums$OrderExpiry defaultExpiry = null;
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
    UiSettings.applyFontSizes();
  }

  private static void addOfaBarSize()
  {
    // No-op unless order flow is enabled.
    if (!FeatureFlags.isOrderFlowEnabled()) return;
    BarSize positivebarsize = BarSize.getBarSize(Enums$BarSizeType.OFA, 8, 3, com.melsanex.platform.common.AppSettings.isUseNativeDialogs());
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
      barType = Enums$BarType.OHLC;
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
      setChartSymbolStyle(Enums$ChartSymbol.TITLE);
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
      defaultItems.add(new ChartLabel(Enums$ChartLabel.BAR_COUNT_DOWN));
    }
    else if (FeatureFlags.usesPresetTemplates())
    {
      // Any exception stops the remaining steps of this block, leaving the settings applied before
      // it in place; it is only printed, and startup continues.
      try
      {
        setShowEntryLabels(true);
        setDefaultMinutes(1440);
        setClickShortcutPrice(Enums$ClickShortcut.HORIZONTAL_LINE);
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
        setTemplateTitle(Enums$TemplateTitle.NAME_AND_LABELS);
        setEnableSmoothing(true);
        setEnablePan(false);
        setEnableZoom(true);
        setSnapToPrice(false);
        setSnapToBars(false);
        setChartShade(Enums$ChartShade.VERTICAL);
        setShowTabBar(true);
        setEnableMiniChart(true);
        setEnableAnimation(false);
        setTextLocation(Enums$Location.BOTTOM_MIDDLE);
        // Takes quick search off the excluded action list.
        excludedList.remove(Enums$Action.TB_QUICK_SEARCH);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
