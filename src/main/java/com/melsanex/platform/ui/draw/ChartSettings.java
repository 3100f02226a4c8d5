/*
 * Holds one chart's display and data settings, most of them stored as overrides of
 * application-wide defaults. A nullable field, or the chartSymbol property, stays null while the
 * chart follows the application value; its getter then falls back to AppSettings, the global theme
 * or the OFA defaults, and its setter stores null whenever the given value equals the current
 * default. A second group lives in JavaFX properties that views bind to, registered by name so
 * getProperty can find them, and destroy() unbinds them. Settings arrive from XML (loadXml), from
 * JSON (fromJSON in full, applyJson in part) and leave through getNVPs. Each load checks the bar
 * data against the instrument's trade and quote data.
 */
package com.melsanex.platform.ui.draw;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.util.QueryPropertySupport;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.BarScheme;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.ChartShade;
import com.melsanex.platform.common.Enums.ChartSymbol;
import com.melsanex.platform.common.Enums.Location;
import com.melsanex.platform.common.Enums.PFMethod;
import com.melsanex.platform.common.Enums.PercentChangeBar;
import com.melsanex.platform.common.Enums.Size;
import com.melsanex.platform.common.Enums.TradeHistoryDisplay;
import com.melsanex.platform.common.Enums.WaveDegree;
import com.melsanex.platform.common.Enums.WaveVisibility;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.MWJsonUtil;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.OfaColorSettings;
import com.melsanex.platform.databean.ofa.OfaDefaults;
import com.melsanex.platform.databean.ofa.OfaSettings;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.ServiceHome;

import app.config.ChartDefinition;
import app.config.ChartLabelDefinition;
import com.melsanex.platform.databean.Tick2;
import app.ui.fonts.UIUtil;
import app.util.Destroyable;
import app.util.JsonPersistable;
import com.melsanex.platform.common.xml.XmlUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Per-chart settings object; the override fields let a chart follow later changes to the
 * application defaults until the user sets a different value for this chart.
 */
public class ChartSettings extends BaseSettings implements MWJsonUtil, Destroyable, JsonPersistable {
  /**
   * Set and read only through setLoaded and isLoaded; no load method in this class changes it.
   */
  private boolean loaded = false;

  /**
   * Null in any of these override fields means "use the AppSettings value"; the getters resolve it
   * and the setters write null back when the value matches the default.
   */
  private Boolean calendarDays = null;
  private Boolean watermarkEnabled = null;
  private Font symbolFont = null, descFont = null;
  private Boolean watermarkShowDesc = null, watermarkShowSymbol = null;
  private Location watermarkLocation = null;
  private Color watermarkColor = null;
  private Boolean useDefaultColor;
  private Integer watermarkOpacity = null;
  /**
   * Holds ChartLabelDefinition objects, as the casts in loadXml and getNVPs require; null or empty
   * makes getChartLabels return the application labels instead.
   */
  private List chartLabels = null;
  private ChartTheme chartTheme = null;
  private BarTheme barTheme = null;
  /**
   * The value is null while the chart follows AppSettings.getChartSymbol(); read it through
   * getChartSymbol, which resolves that null.
   */
  private ObjectProperty chartSymbol = new SimpleObjectProperty();
  private Boolean showFuturePoints = null;
  private Boolean showWaveLines = null;
  /**
   * Seeded from the application value once, then stored directly rather than as an override, so
   * later application changes do not reach an existing chart.
   */
  private BooleanProperty showRangeOutline = new SimpleBooleanProperty(AppSettings.isShowRangeOutline());
  private Boolean showRenkoTails = null;
  private Boolean showHRenkoTails = null;
  private Boolean normalizeHRenko = null;
  private PFMethod pfMethod = null;
  private Integer priceAxisSpacing = null;
  private Integer timeAxisSpacing = null;
  private Boolean showGartleyLines = null;

  /**
   * Starts at the application bar type; fromJSON falls back to the same value when no barType key
   * is present.
   */
  private ObjectProperty barType = new SimpleObjectProperty(AppSettings.getBarType());
  private ObjectProperty barInput = new SimpleObjectProperty(BarInput.CLOSE);
  private PercentChangeBar percentChangeBar;
  /**
   * Epoch-style long, 0 when unset; getNVPs writes it only together with percentChangeBar while
   * the bar type is PERCENT_CHANGE.
   */
  private long percentChangeTime = 0;
  private BarScheme barScheme;
  private ObjectProperty barData = new SimpleObjectProperty(BarData.MIDPOINT);
  private ChartShade shade = null;
  private BooleanProperty showAnalysis = new SimpleBooleanProperty(true);
  private BooleanProperty showCommentary = new SimpleBooleanProperty(true);
  private BooleanProperty showTrendLines = new SimpleBooleanProperty(true);
  private BooleanProperty semiLog = new SimpleBooleanProperty(AppSettings.isSemiLog());
  private BooleanProperty ofaMode = new SimpleBooleanProperty(false);
  private BooleanProperty showAlerts = new SimpleBooleanProperty(AppSettings.isShowAlerts());
  /**
   * Seeded from AppSettings.isShowAlerts(), the same source as showAlerts, and reset() restores it
   * from that source as well.
   */
  private BooleanProperty showAlertHistory = new SimpleBooleanProperty(AppSettings.isShowAlerts());
  private BooleanProperty extendedData = new SimpleBooleanProperty(AppSettings.isExtendedData());
  private BooleanProperty showGrid = new SimpleBooleanProperty(AppSettings.isShowGrid());
  private BooleanProperty showOrders = new SimpleBooleanProperty(true);
  private BooleanProperty showHistory = new SimpleBooleanProperty(false);
  private BooleanProperty showPositions = new SimpleBooleanProperty(false);

  /**
   * Nullable overrides of the application display flags; each getter uses AppSettings while its
   * field is null.
   */
  private Boolean showStudyLabels, showMajorTimes, showExchange, showBarSize, showSymbol, showAnalysisName, showPLLadder;
  /**
   * The cast of null selects the MWInstrument overload of getBarSizeInterval, so the initial bar
   * size is a linear one with the application interval for no particular instrument.
   */
  private ObjectProperty barSize = new SimpleObjectProperty(BarSize.getBarSize(BarSizeType.LINEAR, AppSettings.getBarSizeInterval((MWInstrument)null)));
  private IntegerProperty barWidth = new SimpleIntegerProperty(AppSettings.getBarWidth()); // Bar width
  /**
   * barLineWidth and barStroke are kept in step: the constructor, setBarLineWidth and reset all
   * rebuild the stroke whenever the width changes.
   */
  private float barLineWidth;
  private Stroke barStroke;

  /**
   * When an owner is set, the instrument field is null and getInstrument asks the owner, so the
   * settings follow the owner's current instrument.
   */
  private CompositeGraph owner;
  private MWInstrument instrument;
  private Boolean showBarValues;
  private Boolean resolveTrendLines;

  /**
   * These three defaults are also the values getNVPs passes for the wave entries and the values
   * fromJSON assigns when a wave key is missing.
   */
  private WaveVisibility waveVisibility = WaveVisibility.AUTO_HIDE;
  private WaveDegree hideBelow = WaveDegree.PICO;
  private WaveDegree hideAbove = WaveDegree.SUPER_MILLENNIUM;
  private TimeZone timeZone;
  private Integer minBars = null;
  /**
   * Maps the names registered in the constructor to their properties; getProperty answers name
   * lookups from it.
   */
  private QueryPropertySupport propertySupport = new QueryPropertySupport();

  /**
   * Null means the chart uses OfaDefaults; the getters return the defaults in that case, and
   * reset() sets both fields back to null.
   */
  private OfaSettings ofaSettings;
  private OfaColorSettings ofaColorSettings;

  /**
   * The instrument must not be null, because its extended-data flags are read directly further
   * down.
   */
  public ChartSettings(MWInstrument instrument) {
    this.instrument = instrument;
    // Bar data choice: an instrument with trade data gets PRICE. A quote-only instrument takes the
    // application bar data unless that is PRICE, in which case it keeps the field's initial
    // MIDPOINT. An instrument with neither also keeps MIDPOINT.
    if (ServiceHome.hasTradeData(instrument))
       setBarData(BarData.PRICE);
    else if (ServiceHome.hasQuoteData(instrument)) {
       if (AppSettings.getBarData() != BarData.PRICE) {
         setBarData(AppSettings.getBarData());
       }
    }
    // The stroke is built here because the width came from the application, not from a setter.
    barLineWidth = AppSettings.getBarLineWidth();
    barStroke = new BasicStroke(barLineWidth);
    // Extended data is on only when the instrument wants it shown and also supports it; if either
    // flag is false, the chart starts with regular hours only.
    extendedData.set(instrument.isShowExtendedData() && instrument.isExtendedDataSupported());

    // These names are the keys getProperty() looks up, so renaming one breaks callers that query
    // by the old name. Each property registered here is also unbound in destroy().
    propertySupport.register("showAnalysis", showAnalysisProperty());
    propertySupport.register("showTrendLines", showTrendLinesProperty());
    propertySupport.register("showCommentary", showCommentaryProperty());
    propertySupport.register("semiLog", semiLogProperty());
    propertySupport.register("showAlertHistory", showAlertHistoryProperty());
    propertySupport.register("showRangeOutline", rangeOutlineProperty());
    propertySupport.register("extendedData", extendedDataProperty());
    propertySupport.register("barSize", barSizeProperty());
    propertySupport.register("barData", barDataProperty());
    propertySupport.register("ofaMode", ofaModeProperty());
    propertySupport.register("showGrid", showGridProperty());
    propertySupport.register("barType", barTypeProperty());
    propertySupport.register("showOrders", showOrdersProperty());
    propertySupport.register("showHistory", showHistoryProperty());
    propertySupport.register("showPositions", showPositionsProperty());
    propertySupport.register("showAlerts", showAlertsProperty());
  }

  /**
   * Runs the instrument constructor with the owner's current instrument, so the initial bar data
   * and extended-data choice fit it. It then clears the field so that getInstrument always asks
   * the owner.
   */
  public ChartSettings(CompositeGraph owner) {
    this(owner.getInstrument8());
    this.owner = owner;
    this.instrument = null;
  }

  /**
   * Unbinds every property the constructor registered, so nothing bound to them keeps driving
   * them. It also drops the owner, after which getInstrument returns the instrument field, which
   * is null for settings built from an owner.
   */
  @Override
  public void destroy() {
    showAnalysis.unbind();
    showTrendLines.unbind();
    showCommentary.unbind();
    showRangeOutline.unbind();
    showGrid.unbind();
    semiLog.unbind();
    extendedData.unbind();
    showAlertHistory.unbind();
    ofaMode.unbind();
    barType.unbind();
    barSize.unbind();
    showOrders.unbind();
    showHistory.unbind();
    showPositions.unbind();
    barData.unbind();
    showAlerts.unbind();
    owner = null;
  }

  /**
   * Resolves the instrument live through the owner when there is one; otherwise it uses the
   * instrument given at construction.
   */
  public MWInstrument getInstrument() {
    return owner==null?instrument:owner.getInstrument8();
  }

  /**
   * Rotates CANDLESTICK → OHLC → LINE → CANDLESTICK. A type outside the list has index -1, so +1
   * gives 0 and it goes to CANDLESTICK. From LINE, the index 2+1=3 reaches the list size and wraps
   * to 0.
   */
  public void cycleBarType() {
    List list = CollectionUtil.toList(BarType.CANDLESTICK, BarType.OHLC, BarType.LINE);
    int index = list.indexOf(barType.get())+1;
    if (index < 0 || index >= list.size()) index = 0;
    barType.set(list.get(index));
  }

  /**
   * Applies each attribute only when it is present and not blank, so a missing one keeps the
   * current value; bar size and bar data are always set. Unknown enum names in attributes not
   * wrapped in a try throw IllegalArgumentException from valueOf. That ends the load, and the
   * later attributes are not applied.
   */
  public void loadXml(Element e, MWInstrument instr) {
    String temp = "";
    // A barSize child element is preferred; without one, the bar size is read from the attributes
    // of the element itself.
    Element barSizeElement = XmlUtil.getChild("barSize", e);
    if (barSizeElement != null)
      barSize.set(BarSizeUtil.fromXml(barSizeElement));
    else barSize.set(BarSizeUtil.fromXml(e));

    // Sanity check ... make sure barSize is valid
    if (!BarSizeUtil.isValid(this.getBarSize()))
      barSize.set(BarSize.getBarSize(BarSizeType.LINEAR, 15));

    // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad zone name becomes
    // GMT rather than failing.
    temp = e.getAttribute("timeZone");
    if (!CollectionUtil.isBlank(temp))
      timeZone = TimeZone.getTimeZone(temp);

    // Both themes are assigned directly, bypassing the setters, so a theme equal to the global one
    // is still stored as an override here. The chart theme must be read before the watermark
    // colour below, because setWatermarkColor compares against getChartTheme().
    temp = e.getAttribute("barTheme");
    if (!CollectionUtil.isBlank(temp))
      barTheme = BarTheme.getTheme(temp);
    temp = e.getAttribute("chartTheme");
    if (!CollectionUtil.isBlank(temp))
      chartTheme = ChartTheme.getTheme(temp);

    // percentChangeBar has no try, so an unknown name aborts the rest of loadXml.
    temp = e.getAttribute("percentChangeBar");
    if (!CollectionUtil.isBlank(temp))
      percentChangeBar = PercentChangeBar.valueOf(temp);
    temp = e.getAttribute("percentChangeTime");
    if (!CollectionUtil.isBlank(temp))
      percentChangeTime = CollectionUtil.parseLong(temp);

    // barInput, barType, waveVisibility, hideAbove and hideBelow also use an unguarded valueOf;
    // only barScheme, shade and the watermark location are caught.
    temp = e.getAttribute("barInput");
    if (!CollectionUtil.isBlank(temp))
      setBarInput(BarInput.valueOf(temp));

    // barWidth is applied only when the attribute is present, so a missing value keeps the
    // current width.
    temp = e.getAttribute("barWidth");
    if (!CollectionUtil.isBlank(temp))
      setBarWidth(CollectionUtil.parseInt(temp));

    temp = e.getAttribute("barLineWidth");
    if (!CollectionUtil.isBlank(temp))
      setBarLineWidth(CollectionUtil.parseFloat(temp));

    temp = e.getAttribute("barType");
    if (!CollectionUtil.isBlank(temp))
      setBarType(BarType.valueOf(temp));

    // An unknown scheme name is printed and skipped, leaving the previous scheme in place.
    temp = e.getAttribute("barScheme");
    if (!CollectionUtil.isBlank(temp)) {
      try {
        setBarScheme(BarScheme.valueOf(temp));
      } catch(Exception ex) {
        ex.printStackTrace();
      }
    }

    // The saved bar data is checked against this instrument. For example, saved PRICE on an
    // instrument without trade data becomes MIDPOINT, and saved BID without quote data becomes
    // PRICE. The check uses the instr parameter, not getInstrument().
    temp = e.getAttribute("barData");
    if (!CollectionUtil.isBlank(temp)) {
      BarData bd = BarData.valueOf(temp);
      if (bd == BarData.PRICE && !ServiceHome.hasTradeData(instr))
        bd = BarData.MIDPOINT;
      else if (CollectionUtil.isOneOf(bd, BarData.ASK, BarData.BID, BarData.MIDPOINT) && !ServiceHome.hasQuoteData(instr))
        bd = BarData.PRICE;
      setBarData(bd);
    } else {
      // With no barData attribute, the application default goes through the same trade/quote
      // check, so bar data is always set after loading.
      BarData bd = AppSettings.getBarData();
      if (bd == BarData.PRICE && !ServiceHome.hasTradeData(instr))
        bd = BarData.MIDPOINT;
      else if (CollectionUtil.isOneOf(bd, BarData.ASK, BarData.BID, BarData.MIDPOINT) && !ServiceHome.hasQuoteData(instr))
        bd = BarData.PRICE;
      setBarData(bd);
    }

    // These go through the override setters, so a value equal to the application default is stored
    // as null and keeps following that default.
    temp = e.getAttribute("calendarDays");
    if (!CollectionUtil.isBlank(temp))
      setCalendarDays(CollectionUtil.parseBoolean(temp));
    temp = e.getAttribute("minBars");
    if (!CollectionUtil.isBlank(temp))
      setMinBars(CollectionUtil.parseInt(temp));
    temp = e.getAttribute("showGrid");
    if (!CollectionUtil.isBlank(temp))
      setShowGrid(CollectionUtil.parseBoolean(temp));
    temp = e.getAttribute("resolveTrendLines");
    if (!CollectionUtil.isBlank(temp))
      setResolveTrendLines(CollectionUtil.parseBoolean(temp));
    temp = e.getAttribute("showMajorTimes");
    if (!CollectionUtil.isBlank(temp))
      setShowMajorTimes(CollectionUtil.parseBoolean(temp));
    temp = e.getAttribute("priceAxisSpacing");
    if (!CollectionUtil.isBlank(temp))
      setPriceAxisSpacing(CollectionUtil.parseInt(temp));
    temp = e.getAttribute("timeAxisSpacing");
    if (!CollectionUtil.isBlank(temp))
      setTimeAxisSpacing(CollectionUtil.parseInt(temp));
    // Shading precedence follows read order: shadeHorizontal, then shadeVertical, then shade. With
    // horizontal and vertical both true the result is VERTICAL, and a valid shade attribute
    // replaces either; a false flag leaves shade untouched.
    temp = e.getAttribute("shadeHorizontal");
    if (!CollectionUtil.isBlank(temp)) {
      if (CollectionUtil.parseBoolean(temp))
        shade = ChartShade.HORIZONTAL;
    }
    temp = e.getAttribute("shadeVertical");
    if (!CollectionUtil.isBlank(temp)) {
      if (CollectionUtil.parseBoolean(temp))
        shade = ChartShade.VERTICAL;
    }

    // An unknown shade name is printed and ignored, leaving whatever the two flags above set.
    temp = e.getAttribute("shade");
    if (!CollectionUtil.isBlank(temp)) {
      try {
        shade = ChartShade.valueOf(temp);
      } catch(Exception ex) {
        ex.printStackTrace();
      }
    }

    // The attribute is named logarithmic, but it drives the semiLog property.
    temp = e.getAttribute("logarithmic");
    if (!CollectionUtil.isBlank(temp))
      setSemiLog(CollectionUtil.parseBoolean(temp));
    // Read after barType, so showPriceBars="false" forces NO_BARS whatever type was loaded; "true"
    // leaves the loaded type alone.
    temp = e.getAttribute("showPriceBars");
    if (!CollectionUtil.isBlank(temp) && !CollectionUtil.parseBoolean(temp))
      setBarType(BarType.NO_BARS);
    temp = e.getAttribute("showPLLadder");
    if (!CollectionUtil.isBlank(temp))
      setShowPLLadder(CollectionUtil.parseBoolean(temp));
    temp = e.getAttribute("showExchange");
    if (!CollectionUtil.isBlank(temp))
      setShowExchange(CollectionUtil.parseBoolean(temp));

    // rth is the inverse of extended data: rth="true" turns extended data off.
    temp = e.getAttribute("rth");
    if (!CollectionUtil.isBlank(temp))
      this.setExtendedData(!CollectionUtil.parseBoolean(temp));

    temp = e.getAttribute("showStudyLabels");
    if (!CollectionUtil.isBlank(temp))
      setShowStudyLabels(CollectionUtil.parseBoolean(temp));

    temp = e.getAttribute("showFuturePoints");
    if (!CollectionUtil.isBlank(temp))
      setShowFuturePoints(CollectionUtil.parseBoolean(temp));
    temp = e.getAttribute("showWaveLines");
    if (!CollectionUtil.isBlank(temp))
      setShowWaveLines(CollectionUtil.parseBoolean(temp));
    temp = e.getAttribute("showGartleyLines");
    if (!CollectionUtil.isBlank(temp))
      setShowGartleyLines(CollectionUtil.parseBoolean(temp));
    temp = e.getAttribute("waveVisibility");
    if (!CollectionUtil.isBlank(temp))
      setWaveVisibility(WaveVisibility.valueOf(temp));
    temp = e.getAttribute("hideAbove");
    if (!CollectionUtil.isBlank(temp))
      setHideAbove(WaveDegree.valueOf(temp));
    temp = e.getAttribute("hideBelow");
    if (!CollectionUtil.isBlank(temp))
      setHideBelow(WaveDegree.valueOf(temp));

    temp = e.getAttribute("showRangeOutline");
    if (!CollectionUtil.isBlank(temp))
      setShowRangeOutline(CollectionUtil.parseBoolean(temp));
    temp = e.getAttribute("showRenkoTails");
    if (!CollectionUtil.isBlank(temp))
      setShowRenkoTails(CollectionUtil.parseBoolean(temp));
    temp = e.getAttribute("showHRenkoTails");
    if (!CollectionUtil.isBlank(temp))
      setShowHRenkoTails(CollectionUtil.parseBoolean(temp));
    temp = e.getAttribute("normalizeHRenko");
    if (!CollectionUtil.isBlank(temp))
      setNormalizeHRenko(CollectionUtil.parseBoolean(temp));

    // true maps to TITLE and false to SYMBOL; setChartSymbol then stores null if that equals the
    // application choice.
    temp = e.getAttribute("showChartTitle");
    if (!CollectionUtil.isBlank(temp))
      setChartSymbol(CollectionUtil.parseBoolean(temp)?ChartSymbol.TITLE:ChartSymbol.SYMBOL);

    temp = e.getAttribute("ofaMode");
    if (!CollectionUtil.isBlank(temp))
      setOfaMode(CollectionUtil.parseBoolean(temp));

    // A chart_labels element replaces the whole list. Only enabled labels are kept, and only the
    // first label of each type, so two enabled labels of one type leave just the first. A
    // chart_labels element with no enabled labels leaves an empty list, and getChartLabels then
    // falls back to the application labels.
    Element cls = XmlUtil.getChild("chart_labels", e);
    if (cls != null) {
      chartLabels = new ArrayList();
      List<Element> labels = (List<Element>)XmlUtil.getChildren("chart_label", cls);
      for(int i = 0; i < labels.size(); i++) {
        try {
          String enabledStr = labels.get(i).getAttribute("enabled");
          // A blank or false enabled attribute drops the label; a label that fails to build is
          // printed and skipped without stopping the loop.
          if (!CollectionUtil.isBlank(enabledStr) && CollectionUtil.parseBoolean(enabledStr)) {
            ChartLabelDefinition lbl = new ChartLabelDefinition(labels.get(i));
            boolean add = true;
            // Linear scan over the labels already kept; add becomes false as soon as one has the
            // same type.
            Iterator cli = chartLabels.iterator();
            while (cli.hasNext()) {
              ChartLabelDefinition cl2 = (ChartLabelDefinition)cli.next();
              if (cl2.getType() == lbl.getType()) add = false;
            }
            if (add) chartLabels.add(lbl);
          }
        } catch(Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    // Each watermark value goes through its setter, which stores null when the value equals the
    // application (or theme) default.
    Element we = XmlUtil.getChild("symbol_watermark", e);
    if (we != null) {
      // The enabled attribute is parsed even when blank; the blank guard used elsewhere is not
      // applied here.
      setWatermarkEnabled(CollectionUtil.parseBoolean(we.getAttribute("enabled")));
      temp = we.getAttribute("showDesc");
      if (!CollectionUtil.isBlank(temp))
        setShowDesc(CollectionUtil.parseBoolean(temp));
      temp = we.getAttribute("showSymbol");
      if (!CollectionUtil.isBlank(temp))
        setWatermarkShowSymbol(CollectionUtil.parseBoolean(temp));
      temp = we.getAttribute("useDefaultColor");
      if (!CollectionUtil.isBlank(temp))
        setUseDefaultColor(CollectionUtil.parseBoolean(temp));
      temp = we.getAttribute("opacity");
      if (!CollectionUtil.isBlank(temp))
        setWatermarkOpacity(CollectionUtil.parseInt(temp));

      // An unknown location name is silently ignored and the previous location is kept.
      temp = we.getAttribute("location");
      if (!CollectionUtil.isBlank(temp)) {
         try { setWatermarkLocation(Location.valueOf(temp)); } catch(Exception e1) {}
      }

      // Fonts come from child elements; a font equal to the application watermark font is stored
      // as null.
      setSymbolFont(UIUtil.readFont(XmlUtil.getChild("symbolFont", we)));
      setDescFont(UIUtil.readFont(XmlUtil.getChild("descFont", we)));
      // The colour is compared with the chart theme read earlier, so a colour that matches the
      // theme's watermark colour is not kept as an override.
      setWatermarkColor(CollectionUtil.readColor(XmlUtil.getChild("color", we)));
    }
  }

  /**
   * Builds the name-value pairs that persist these settings. Override fields are written raw, so
   * null marks "follows the default". The three-argument entries carry the same default fromJSON
   * assumes when the key is missing, for example barWidth 6, barLineWidth 1, barInput CLOSE,
   * barData PRICE and showRangeOutline true.
   */
  @Override
  public List getNVPs() {
      // Themes and the zone are written as their IDs, null when the chart uses the global value,
      // and fromJSON looks them up again by ID. Extended data is saved under the key ext, which
      // both fromJSON and applyJson read.
      List list = CollectionUtil.toList(
        nvp("barSize", getBarSize()),
        nvp("barType", barType.get()),
        nvp("barLineWidth", barLineWidth, 1f),
        nvp("barWidth", getBarWidth(), 6),
        nvp("barInput", barInput.get(), BarInput.CLOSE),
        nvp("barData", getBarData(), BarData.PRICE),
        nvp("barScheme", getEffectiveBarScheme(), BarScheme.NORMAL),
        nvp("calendarDays", calendarDays), nvp("minBars", minBars),
        nvp("showGrid", showGrid.get(), false), nvp("resolveTrendLines", resolveTrendLines),
        nvp("showMajorTimes", showMajorTimes),
        nvp("priceAxisSpacing", priceAxisSpacing),
        nvp("timeAxisSpacing", timeAxisSpacing), nvp("shade", shade),
        nvp("showPLLadder", showPLLadder),
        nvp("showExchange", showExchange),
        nvp("showSymbol", showSymbol), nvp("showBarSize", showBarSize),
        nvp("showAnalysisName", showAnalysisName),
        nvp("showRangeOutline", showRangeOutline.get(), true),
        nvp("showRenkoTails", showRenkoTails), nvp("showHRenkoTails", showHRenkoTails),
        nvp("normalizeHRenko", normalizeHRenko),
        nvp("pfMethod", pfMethod), nvp("showStudyLabels", showStudyLabels),
        nvp("semiLog", isSemiLog(), false),
        nvp("ext", isExtendedData()),
        nvp("chartSymbol", chartSymbol.get()),
        nvp("showFuturePoints", showFuturePoints),
        nvp("showWaveLines", showWaveLines),
        nvp("showGartleyLines", showGartleyLines),
        nvp("waveVisibility", getWaveVisibility(), WaveVisibility.AUTO_HIDE),
        nvp("hideAbove", getHideAbove(), WaveDegree.SUPER_MILLENNIUM),
        nvp("hideBelow", getHideBelow(), WaveDegree.PICO),
        rawNvp("chartTheme", chartTheme==null?null:chartTheme.getID()),
        rawNvp("barTheme", barTheme==null?null:barTheme.getID()),
        rawNvp("timeZone", timeZone==null?null:timeZone.getID())
        );
      // Percent-change details are written only for a PERCENT_CHANGE chart with a bar chosen;
      // fromJSON then resets them to null and 0 when the keys are absent.
      if (getBarType() == BarType.PERCENT_CHANGE && percentChangeBar != null)
        CollectionUtil.addAll(list, nvp("pcBar", percentChangeBar), rawNvp("pcTime", percentChangeTime));
      // The OFA entries are written from the raw fields, so they are null while the chart uses
      // OfaDefaults.
      list.add(nvp("ofaMode", isOfaMode(), false));
      list.add(nvp("ofaSettings", ofaSettings));
      list.add(nvp("ofaColorSettings", ofaColorSettings));

      // Each label is written through its toJSON; fromJSON and applyJson rebuild them with the
      // ChartLabelDefinition JSON constructor.
      if (!CollectionUtil.isEmpty(chartLabels)) {
        List labels = CollectionUtil.toList();
        for(Iterator i = chartLabels.iterator(); i.hasNext(); ) {
          ChartLabelDefinition cl = (ChartLabelDefinition)i.next();
          labels.add(cl.toJSON());
        }
        list.add(nvp("labels", labels));
      }

      // The watermark object is written only when at least one watermark override is set. Inside
      // it, enabled is the resolved value and the rest are raw overrides. The key spelled
      // useDefautColor is the one fromJSON reads, so the two must change together.
      if (watermarkEnabled != null || watermarkShowDesc != null || watermarkShowSymbol != null || useDefaultColor != null || watermarkOpacity != null
            || symbolFont != null || descFont != null || watermarkColor != null || watermarkLocation != null)
        list.add(rawNvp("watermark", toObject(nvp("enabled", isWatermarkEnabled(), true),
          nvp("showDesc", watermarkShowDesc),
          nvp("showSymbol", watermarkShowSymbol),
          nvp("useDefautColor", useDefaultColor),
          nvp("opacity", watermarkOpacity),
          nvp("location", watermarkLocation),
          nvp("symbolFont", symbolFont),
          nvp("descFont", descFont),
          nvp("color", watermarkColor))));

      return list;
  }

  /**
   * Merges a partial JSON: only the keys present are applied, and every other setting keeps its
   * value, unlike fromJSON. Themes are applied only when their ID resolves, and labels, when
   * present, replace the list.
   */
  public void applyJson(JSONObject jo, boolean barSize) {
    String temp = jo.str("chartTheme");
    if (!CollectionUtil.isBlank(temp) && ChartTheme.getTheme(temp) != null)
      setChartTheme(ChartTheme.getTheme(temp));
    temp = jo.str("barTheme");
    if (!CollectionUtil.isBlank(temp) && BarTheme.getTheme(temp) != null)
      setBarTheme(BarTheme.getTheme(temp));

    // The bar size is taken only when the caller allows it and the value is valid;
    // applyJSON(String) passes false, so the current bar size is kept.
    if (jo.has("barSize") && barSize) {
      BarSize bs = readBarSize(jo, "barSize");
      if (BarSizeUtil.isValid(bs))
        setBarSize(bs);
    }

    // An unknown barType name throws from valueOf; a known but unsupported type is ignored.
    if (jo.has("barType")) {
      BarType bt = BarType.valueOf(jo.str("barType"));
      if (bt.isSupported())
        barType.set(bt);
    }

    if (jo.has("ext"))
      setExtendedData(jo.is("ext"));

    if (jo.has("semiLog"))
      setSemiLog(jo.is("semiLog"));

    // Labels are taken without the enabled filter or the one-per-type check that loadXml applies.
    if (jo.has("labels")) {
      chartLabels = new ArrayList();
      for(JSONObject jl : (List<JSONObject>)jo.getObjList("labels")) {
        chartLabels.add(new ChartLabelDefinition(jl));
      }
    }
  }

  /**
   * Replaces the settings from a full saved object: nearly every field is assigned, using a
   * default or null when its key is missing. The exceptions keep their current value when their
   * key is absent: labels, watermark, both OFA objects, pfMethod, and the chart symbol when
   * neither title key is present. A null object changes nothing.
   */
  @Override
  public void fromJSON(JSONObject jo) {
    if (jo == null) return;

    // An invalid or missing bar size falls back to linear 15, the same fallback loadXml uses.
    setBarSize(readBarSize(jo, "barSize"));
    if (!BarSizeUtil.isValid(this.getBarSize()))
      setBarSize(BarSize.getBarSize(BarSizeType.LINEAR, 15));

    // Assigned directly without the setters' default check, so any theme or zone read here is kept
    // as an override.
    timeZone = jo.has("timeZone")?TimeZone.getTimeZone(jo.str("timeZone")):null;
    barTheme = jo.has("barTheme")?BarTheme.getTheme(jo.str("barTheme")):null;
    chartTheme = jo.has("chartTheme")?ChartTheme.getTheme(jo.str("chartTheme")):null;
    // Only barInput is upper-cased before valueOf, so "close" is accepted; the other enum keys
    // must match the constant names exactly.
    barInput.set(jo.has("barInput")?BarInput.valueOf(jo.str("barInput").toUpperCase()):BarInput.CLOSE);
    barType.set(jo.has("barType")?BarType.valueOf(jo.str("barType")):AppSettings.getBarType());
    barScheme = jo.has("barScheme")?BarScheme.valueOf(jo.str("barScheme")):BarScheme.NORMAL;
    percentChangeBar = jo.has("pcBar")?PercentChangeBar.valueOf(jo.str("pcBar")):null;
    // A missing pcTime becomes 0.
    percentChangeTime = jo.getLong("pcTime", 0);
    setBarWidth(jo.getInt("barWidth", 6));
    setBarLineWidth(jo.getFloat("barLineWidth", 1));

    // PRICE is the value getNVPs leaves out, so a missing barData is PRICE.
    BarData bd = jo.has("barData")?BarData.valueOf(jo.str("barData")):BarData.PRICE;
    // Bar data is checked against getInstrument(), which asks the owner when there is one and
    // otherwise uses the instrument field.
    MWInstrument instr = getInstrument();
    if (bd == BarData.PRICE && !ServiceHome.hasTradeData(instr))
      bd = BarData.MIDPOINT;
    else if (CollectionUtil.isOneOf(bd, BarData.ASK, BarData.BID, BarData.MIDPOINT) && !ServiceHome.hasQuoteData(instr))
      bd = BarData.PRICE;
    setBarData(bd);

    // These overrides are stored as read, without the setters' comparison to the application
    // default.
    calendarDays = jo.getBoolean("calendarDays");
    minBars = jo.getInteger("minBars");
    showGrid.set(jo.is("showGrid", false));
    resolveTrendLines = jo.getBoolean("resolveTrendLines");
    showMajorTimes = jo.getBoolean("showMajorTimes");
    priceAxisSpacing = jo.getInteger("priceAxisSpacing");
    timeAxisSpacing = jo.getInteger("timeAxisSpacing");
    shade = jo.has("shade")?ChartShade.valueOf(jo.str("shade")):null;

    semiLog.set(jo.is("semiLog", false));

    showPLLadder = jo.getBoolean("showPLLadder");
    showExchange = jo.getBoolean("showExchange");
    showSymbol = jo.getBoolean("showSymbol");
    showBarSize = jo.getBoolean("showBarSize");
    showAnalysisName = jo.getBoolean("showAnalysisName");
    showRangeOutline.set(jo.is("showRangeOutline", true));
    showRenkoTails = jo.getBoolean("showRenkoTails");
    showHRenkoTails = jo.getBoolean("showHRenkoTails");
    normalizeHRenko = jo.getBoolean("normalizeHRenko");

    // pfMethod is replaced only when the key is present and names a valid method; otherwise the
    // previous method stays.
    if (jo.has("pfMethod")) {
      try { pfMethod = PFMethod.valueOf(jo.str("pfMethod")); } catch(Exception e) {}
    }
    this.showStudyLabels = jo.getBoolean("showStudyLabels");
    // Extended data is always assigned, from the ext key that getNVPs writes.
    setExtendedData(jo.is("ext"));

    // The older showChartTitle key takes precedence over chartSymbol.
    if (jo.has("showChartTitle"))
      setChartSymbol(jo.is("showChartTitle")?ChartSymbol.TITLE:ChartSymbol.SYMBOL);
    else if (jo.has("chartSymbol"))
      setChartSymbol(ChartSymbol.valueOf(jo.str("chartSymbol")));

    showFuturePoints = jo.getBoolean("showFuturePoints");
    showWaveLines = jo.getBoolean("showWaveLines");
    showGartleyLines = jo.getBoolean("showGartleyLines");
    // Missing wave keys go back to the field defaults, the same values getNVPs passes as defaults.
    this.waveVisibility = jo.has("waveVisibility")?WaveVisibility.valueOf(jo.str("waveVisibility")):WaveVisibility.AUTO_HIDE;
    this.hideAbove = jo.has("hideAbove")?WaveDegree.valueOf(jo.str("hideAbove")):WaveDegree.SUPER_MILLENNIUM;
    this.hideBelow = jo.has("hideBelow")?WaveDegree.valueOf(jo.str("hideBelow")):WaveDegree.PICO;

    // A missing ofaMode key turns OFA mode off.
    setOfaMode(jo.is("ofaMode", false));

    // Labels are replaced only when present; a saved object without labels keeps the current list.
    if (jo.has("labels")) {
      chartLabels = new ArrayList();
      for(JSONObject jl : (List<JSONObject>)jo.getObjList("labels")) {
        chartLabels.add(new ChartLabelDefinition(jl));
      }
    }

    // Without a watermark key the watermark overrides stay as they were. Inside the object,
    // enabled goes through its setter with a default of true, while the other values are stored
    // directly.
    if (jo.has("watermark")) {
      JSONObject jo2 = jo.obj("watermark");
      setWatermarkEnabled(jo2.is("enabled", true));
      watermarkShowDesc = jo2.getBoolean("showDesc");
      watermarkShowSymbol = jo2.getBoolean("showSymbol");
      useDefaultColor = jo2.getBoolean("useDefautColor");
      watermarkOpacity = jo2.getInteger("opacity");
      symbolFont = jo2.getFont("symbolFont");
      descFont = jo2.getFont("descFont");
      watermarkColor = jo2.getColor("color");
      watermarkLocation = jo2.has("location")?Location.valueOf(jo2.str("location")):null;
    }

    // Each OFA object is rebuilt only when present; an absent key leaves the current object, or
    // null and so OfaDefaults.
    if (jo.has("ofaSettings"))
      ofaSettings = new OfaSettings(jo.obj("ofaSettings"));

    if (jo.has("ofaColorSettings"))
      ofaColorSettings = new OfaColorSettings(jo.obj("ofaColorSettings"));
  }

  /**
   * Returns the chart's own list only when it has entries. Otherwise it returns the application
   * labels, or a new empty list when those are null.
   */
  public List getChartLabels() {
    // The application has no labels until a saved configuration gives some.
    if (CollectionUtil.isEmpty(chartLabels))
      return AppSettings.getChartLabels() == null ? new ArrayList() : AppSettings.getChartLabels();
    return chartLabels;
  }

  /**
   * A list equal to the application labels is stored as null, so the chart keeps following later
   * changes to those labels.
   */
  public void setChartLabels(List labels) {
    if (CollectionUtil.listsEqual(labels, AppSettings.getChartLabels()))
      this.chartLabels = null;
    else this.chartLabels = labels;
  }

  public boolean isWatermarkEnabled() {
    return this.watermarkEnabled==null?AppSettings.isWatermarkEnabled():watermarkEnabled;
  }
  /**
   * Same override pattern as the other setters. For example, if the application has the watermark
   * on, setWatermarkEnabled(true) stores null and a later application change to off reaches this
   * chart; setWatermarkEnabled(false) stores false and keeps it off.
   */
  public void setWatermarkEnabled(boolean enabled) {
    this.watermarkEnabled = enabled==AppSettings.isWatermarkEnabled()?null:enabled;
  }

  public Font getSymbolFont() {
    return symbolFont==null?AppSettings.getWatermarkSymbolFont():symbolFont;
  }
  public void setSymbolFont(Font f) {
    this.symbolFont = CollectionUtil.isEqual(f, AppSettings.getWatermarkSymbolFont())?null:f;
  }

  public Font getDescFont() {
    return descFont==null?AppSettings.getWatermarkDescFont():descFont;
  }
  public void setDescFont(Font f) {
    this.descFont = CollectionUtil.isEqual(f, AppSettings.getWatermarkDescFont())?null:f;
  }

  public boolean isShowDesc() {
    return watermarkShowDesc==null?AppSettings.isWatermarkShowDesc():watermarkShowDesc;
  }
  public void setShowDesc(boolean showDesc) {
    if (showDesc == AppSettings.isWatermarkShowDesc())
      this.watermarkShowDesc = null;
    else this.watermarkShowDesc = showDesc;
  }

  public boolean isWatermarkShowSymbol() {
    return watermarkShowSymbol==null?AppSettings.isWatermarkShowSymbol():watermarkShowSymbol;
  }
  public void setWatermarkShowSymbol(boolean showSymbol) {
    if (showSymbol == AppSettings.isWatermarkShowSymbol())
      watermarkShowSymbol = null;
    else this.watermarkShowSymbol = showSymbol;
  }

  /**
   * The theme level goes through getChartTheme(), so with no chart theme set it uses the global
   * theme's watermark colour.
   */
  public Color getWatermarkColor() {
    if (this.watermarkColor != null)
      return this.watermarkColor;
    else if (AppSettings.getWatermarkColor() != null)
      return AppSettings.getWatermarkColor();
    return getChartTheme().CHART_WATERMARK;
  }
  /**
   * The application colour counts as a default and is stored as null; the theme's watermark colour
   * does too when no application colour is set. getWatermarkColor() checks the stored colour,
   * then the application colour, then the theme.
   */
  public void setWatermarkColor(Color c) {
    // The theme colour counts as a default only when the application has no colour; otherwise the
    // comparison with the application colour decides.
    if (AppSettings.getWatermarkColor() == null && CollectionUtil.isEqual(getChartTheme().CHART_WATERMARK, c))
      c = null;
    if (CollectionUtil.isEqual(AppSettings.getWatermarkColor(), c))
      c = null;
    this.watermarkColor = c;
  }

  public boolean isUseDefaultColor() {
    return useDefaultColor==null?AppSettings.isWatermarkUseDefaultColor():useDefaultColor;
  }
  public void setUseDefaultColor(boolean use) {
    if (use == AppSettings.isWatermarkUseDefaultColor())
      useDefaultColor = null;
    else this.useDefaultColor = use;
  }

  public int getWatermarkOpacity() {
    return watermarkOpacity==null?AppSettings.getWatermarkOpacity():watermarkOpacity;
  }
  public void setWatermarkOpacity(int opacity) {
    if (opacity == AppSettings.getWatermarkOpacity())
      watermarkOpacity = null;
    else watermarkOpacity = opacity;
  }

  public Location getWatermarkLocation() {
    return this.watermarkLocation==null?AppSettings.getWatermarkLocation():watermarkLocation;
  }
  public void setWatermarkLocation(Location l) {
    if (l == AppSettings.getWatermarkLocation())
      watermarkLocation = null;
    else watermarkLocation = l;
  }

  /**
   * A null property value means the chart follows the application symbol; the cast is needed
   * because the property is untyped.
   */
  public ChartSymbol getChartSymbol() {
    return chartSymbol.get()==null?AppSettings.getChartSymbol():(ChartSymbol)chartSymbol.get();
  }
  /**
   * Stores null when the symbol equals the application choice, so the property reads null and
   * views bound to it see null, not the resolved symbol.
   */
  public void setChartSymbol(ChartSymbol s) {
    chartSymbol.set(s==AppSettings.getChartSymbol()?null:s);
  }

  public boolean isShowFuturePoints() {
    return showFuturePoints==null?AppSettings.isShowFuturePoints():showFuturePoints;
  }
  public void setShowFuturePoints(boolean show) {
    showFuturePoints = show==AppSettings.isShowFuturePoints()?null:show;
  }

  public boolean isShowWaveLines() {
    return showWaveLines==null?AppSettings.isShowWaveLines():showWaveLines;
  }
  public void setShowWaveLines(boolean show) {
    showWaveLines = show==AppSettings.isShowWaveLines()?null:show;
  }

  public boolean isShowGartleyLines() {
    return showGartleyLines==null?AppSettings.isShowGartleyLines():showGartleyLines;
  }

  public void setShowGartleyLines(boolean show) {
    showGartleyLines = show==AppSettings.isShowGartleyLines()?null:show;
  }

  /**
   * A plain property with no fallback to AppSettings once constructed; getNVPs and fromJSON use
   * true as its default.
   */
  public boolean isShowRangeOutline() {
    return showRangeOutline.get();
  }
  public void setShowRangeOutline(boolean show) {
    showRangeOutline.set(show);
  }

  public BooleanProperty rangeOutlineProperty() {
    return showRangeOutline;
  }

  public boolean isShowRenkoTails() {
    return showRenkoTails==null?AppSettings.isShowRenkoTails():showRenkoTails;
  }
  public void setShowRenkoTails(boolean show) {
    showRenkoTails = show==AppSettings.isShowRenkoTails()?null:show;
  }
  public boolean isShowHRenkoTails() {
    return showHRenkoTails==null?AppSettings.isShowHRenkoTails():showHRenkoTails;
  }
  public void setShowHRenkoTails(boolean show) {
    showHRenkoTails = show==AppSettings.isShowHRenkoTails()?null:show;
  }
  public boolean isNormalizeHRenko() {
    return normalizeHRenko==null?AppSettings.isNormalizeHRenko():normalizeHRenko;
  }
  public void setNormalizeHRenko(boolean normalize) {
    normalizeHRenko = normalize==AppSettings.isNormalizeHRenko()?null:normalize;
  }

  /**
   * Enums are compared by identity, which matches equality for enum constants.
   */
  public PFMethod getPFMethod() {
    return pfMethod == null?AppSettings.getPFMethod():pfMethod;
  }
  public void setPFMethod(PFMethod pf) {
    pfMethod = pf == AppSettings.getPFMethod()?null:pf;
  }

  public boolean isCalendarDays() {
    return calendarDays==null?AppSettings.isCalendarDays():calendarDays;
  }
  public void setCalendarDays(boolean calendarDays) {
    this.calendarDays = calendarDays==AppSettings.isCalendarDays()?null:calendarDays;
  }

  public boolean isShowGrid() {
    return showGrid.get();
  }
  public void setShowGrid(boolean showGrid) {
    this.showGrid.set(showGrid);
  }

  public BooleanProperty showGridProperty() {
    return showGrid;
  }

  public boolean isShowMajorTimes() {
    return showMajorTimes==null?AppSettings.isShowMajorTimes():showMajorTimes;
  }
  public void setShowMajorTimes(boolean showMajorTimes) {
    this.showMajorTimes = showMajorTimes==AppSettings.isShowMajorTimes()?null:showMajorTimes;
  }

  public int getPriceAxisSpacing() {
    return priceAxisSpacing==null?AppSettings.getPriceAxisSpacing():priceAxisSpacing;
  }
  public void setPriceAxisSpacing(int spacing) {
    this.priceAxisSpacing = spacing==AppSettings.getPriceAxisSpacing()?null:spacing;
  }

  public int getTimeAxisSpacing() {
    return timeAxisSpacing==null?AppSettings.getTimeAxisSpacing():timeAxisSpacing;
  }
  public void setTimeAxisSpacing(int spacing) {
    this.timeAxisSpacing = spacing==AppSettings.getTimeAxisSpacing()?null:spacing;
  }

  /**
   * A shade equal to the application shade is stored as null; loadXml and fromJSON assign the
   * field directly instead.
   */
  public void setShade(ChartShade shade) {
    this.shade = shade==AppSettings.getChartShade()?null:shade;
  }
  public ChartShade getShade() {
    return shade==null?AppSettings.getChartShade():shade;
  }

  /**
   * ChartTheme.getTheme() with no argument supplies the global theme whenever the chart has none
   * of its own.
   */
  public ChartTheme getChartTheme() {
    return this.chartTheme==null?ChartTheme.getTheme():this.chartTheme;
  }
  /**
   * Themes are compared by reference, so only the same global theme object is stored as null.
   */
  public void setChartTheme(ChartTheme theme) {
    this.chartTheme = theme==ChartTheme.getTheme()?null:theme;
  }

  public BarTheme getBarTheme() {
    return this.barTheme==null?BarTheme.getTheme():this.barTheme;
  }
  public void setBarTheme(BarTheme theme) {
    this.barTheme = theme==BarTheme.getTheme()?null:theme;
  }

  public boolean isShowPLLadder() {
    return showPLLadder==null?AppSettings.isShowPLLadder():showPLLadder;
  }
  public void setShowPLLadder(boolean showPLLadder) {
    if (showPLLadder == AppSettings.isShowPLLadder())
      this.showPLLadder = null;
    else this.showPLLadder = showPLLadder;
  }
  
  public boolean isShowExchange() {
    return showExchange==null?AppSettings.isShowExchange():showExchange;
  }
  public void setShowExchange(boolean showExchange) {
    if (showExchange == AppSettings.isShowExchange())
      this.showExchange = null;
    else this.showExchange = showExchange;
  }
  public boolean isShowSymbol() {
    return showSymbol==null?AppSettings.isShowSymbol():showSymbol;
  }
  public void setShowSymbol(boolean showSymbol) {
    if (showSymbol == AppSettings.isShowSymbol())
      this.showSymbol = null;
    else this.showSymbol = showSymbol;
  }
  public boolean isShowBarSize() {
    return showBarSize==null?AppSettings.isShowBarSize():showBarSize;
  }
  public void setShowBarSize(boolean showBarSize) {
    if (showBarSize == AppSettings.isShowBarSize())
      this.showBarSize = null;
    else this.showBarSize = showBarSize;
  }
  public boolean isShowAnalysisName() {
    return showAnalysisName==null?AppSettings.isShowAnalysisName():showAnalysisName;
  }
  public void setShowAnalysisName(boolean showAnalysisName) {
    if (showAnalysisName == AppSettings.isShowAnalysisName())
      this.showAnalysisName = null;
    else this.showAnalysisName = showAnalysisName;
  }

  public boolean isShowCommentary() {
    return showCommentary.get();
  }
  public void setShowCommentary(boolean show) {
    showCommentary.set(show);
  }
  public BooleanProperty showCommentaryProperty() {
    return showCommentary;
  }

  public boolean isSemiLog() {
    return semiLog.get();
  }
  public void setSemiLog(boolean semiLog) {
    this.semiLog.set(semiLog);
  }
  public BooleanProperty semiLogProperty() {
    return this.semiLog;
  }

  public boolean isShowAnalysis() {
    return showAnalysis.get();
  }
  public void setShowAnalysis(boolean show) {
    showAnalysis.set(show);
  }

  public BooleanProperty showAnalysisProperty() {
    return showAnalysis;
  }

  public boolean isShowTrendLines() {
    return showTrendLines.get();
  }
  public void setShowTrendLines(boolean show) {
    showTrendLines.set(show);
  }
  public BooleanProperty showTrendLinesProperty() {
    return showTrendLines;
  }

  public boolean isShowOrders() {
    return showOrders.get();
  }

  public BooleanProperty showOrdersProperty() {
    return showOrders;
  }

  public boolean isShowHistory() {
    return showHistory.get();
  }

  public BooleanProperty showHistoryProperty() {
    return showHistory;
  }

  public boolean isShowPositions() {
    return showPositions.get();
  }
  public BooleanProperty showPositionsProperty() {
    return showPositions;
  }

  /**
   * With bar schemes turned off, NORMAL is returned whatever is stored, and getNVPs then writes
   * NORMAL. With them on, a null scheme falls back to the application scheme.
   */
  public BarScheme getEffectiveBarScheme() {
    if (FeatureFlags.isBarSchemesEnabled())
      return barScheme==null?AppSettings.getBarScheme():barScheme;
    return BarScheme.NORMAL;
  }
  public void setBarScheme(BarScheme barScheme) {
    this.barScheme = barScheme;
  }

  /**
   * Both lookups return null when the settings have no owner, for example after destroy().
   */
  public ChartDefinition getStudyDefinition() {
    CompositeGraph chart = getOwner();
    return chart==null?null:chart.getAnalysis();
  }

  public Graph getGraph(String id) {
    CompositeGraph chart = getOwner();
    return chart==null?null:chart.getGraphById(id);
  }

  public BarType getBarType() {
    return (BarType)barType.get();
  }
  public void setBarType(BarType type) {
    barType.set(type);
  }
  public ObjectProperty barTypeProperty() {
    return barType;
  }

  public PercentChangeBar getPercentChangeBar() {
    return percentChangeBar;
  }
  public void setPercentChangeBar(PercentChangeBar pcb) {
    percentChangeBar = pcb;
  }
  public long getPercentChangeTime() {
    return percentChangeTime;
  }
  public void setPercentChangeTime(long time) {
    percentChangeTime = time;
  }

  public BarData getBarData() {
    return (BarData)barData.get();
  }
  public void setBarData(BarData data) {
    barData.set(data);
  }
  public ObjectProperty barDataProperty() {
    return barData;
  }

  public void setBarWidth(int width) { barWidth.set(width); }
  public int getBarWidth() { return barWidth.get(); }
  public IntegerProperty barWidthProperty() { return barWidth; }

  /**
   * Rebuilds the stroke, so getBarStroke always matches the width.
   */
  public void setBarLineWidth(float width) {
    barLineWidth = width;
    barStroke = new BasicStroke(width);
  }

  public float getBarLineWidth() {
    return barLineWidth;
  }

  public Stroke getBarStroke() {
    return barStroke;
  }

  public BarSize getBarSize() {
    return (BarSize)barSize.get();
  }
  public void setBarSize(BarSize barSize) {
    this.barSize.set(barSize);
  }
  public ObjectProperty barSizeProperty() {
    return barSize;
  }

  public TimeZone getTimeZone() {
    return timeZone == null?AppSettings.getTimeZone():timeZone;
  }
  /**
   * The zone is compared by reference, so an equal zone held in a different TimeZone instance is
   * still stored as an override.
   */
  public void setTimeZone(TimeZone tz) {
    timeZone = tz == AppSettings.getTimeZone()?null:tz;
  }
  /**
   * True while the chart follows the application zone, including after reset().
   */
  public boolean isDefaultTimeZone() {
    return this.timeZone == null;
  }

  public boolean isShowBarValues() {
    return showBarValues==null?AppSettings.isShowBarValues():showBarValues;
  }
  /**
   * The comparison unboxes the argument, so a null argument throws NullPointerException.
   */
  public void setShowBarValues(Boolean showBarValues) {
    this.showBarValues = AppSettings.isShowBarValues()==showBarValues?null:showBarValues;
  }

  /**
   * tradeHistoryDisplay and size are override fields that getNVPs does not write, fromJSON does
   * not read and reset() does not clear.
   */
  public TradeHistoryDisplay getTradeHistoryDisplay() {
    return this.tradeHistoryDisplay==null?AppSettings.getTradeHistoryDisplay():tradeHistoryDisplay;
  }
  public void setTradeHistoryDisplay(TradeHistoryDisplay display) {
    tradeHistoryDisplay = display==AppSettings.getTradeHistoryDisplay()?null:display;
  }
  private TradeHistoryDisplay tradeHistoryDisplay;

  public Size getSize() {
    return this.size==null?AppSettings.getSize():size;
  }
  public void setSize(Size s) {
    size = s==AppSettings.getSize()?null:s;
  }
  private Size size;

  public boolean isShowStudyLabels() {
    return showStudyLabels==null?AppSettings.isShowStudyLabels():showStudyLabels.booleanValue();
  }
  public void setShowStudyLabels(boolean slab) {
    this.showStudyLabels = slab==AppSettings.isShowStudyLabels()?null:slab;
  }

  public boolean isShowAlertHistory() {
    return showAlertHistory.get();
  }
  public void setShowAlertHistory(boolean s) {
    showAlertHistory.set(s);
  }
  public BooleanProperty showAlertHistoryProperty() {
    return showAlertHistory;
  }

  public boolean isShowAlerts() {
    return showAlerts.get();
  }
  public void setShowAlerts(boolean alert) {
    showAlerts.set(alert);
  }
  public BooleanProperty showAlertsProperty() {
    return showAlerts;
  }

  public WaveVisibility getWaveVisibility() {
    return waveVisibility;
  }
  public void setWaveVisibility(WaveVisibility visibility) {
    waveVisibility = visibility;
  }

  public WaveDegree getHideBelow() {
    return hideBelow;
  }
  public void setHideBelow(WaveDegree degree) {
    hideBelow = degree;
  }
  public WaveDegree getHideAbove() {
    return hideAbove;
  }
  public void setHideAbove(WaveDegree degree) {
    hideAbove = degree;
  }
  /**
   * Works only in HIDE_BELOW mode with a threshold set; otherwise it returns false. It returns
   * true only when it lowered the threshold to the given degree.
   */
  public boolean updateHideBelow(WaveDegree degree) {
    // If the given wave degree is lower than the current hide below setting,
    // lower the setting so that labels of this degree are displayed
    if (degree == null || getWaveVisibility() != WaveVisibility.HIDE_BELOW || getHideBelow() == null) return false;
    if (degree.isLower(getHideBelow())) {
      setHideBelow(degree);
      return true;
    }
    return false;
  }

  /**
   * The bars-back aliases near the end of the class read and write this same override.
   */
  public int getMinBars() {
    return minBars==null?AppSettings.getMinBars():minBars;
  }
  public void setMinBars(int minBars) {
    this.minBars = minBars==AppSettings.getMinBars()?null:minBars;
  }

  public boolean isExtendedData() {
    return extendedData.get();
  }
  public void setExtendedData(boolean extData) {
    extendedData.set(extData);
  }
  public BooleanProperty extendedDataProperty() {
    return extendedData;
  }

  public CompositeGraph getOwner() {
    return owner;
  }

  /** The start time of the chart's latest bar (0 while it has none). */
  public long getStartTime() {
    List bars = getOwner() == null ? null : getOwner().getBars();
    // The bars are taken to be in time order; the time of the last bar in the list is returned.
    return bars == null || bars.isEmpty() ? 0 : ((com.melsanex.platform.databean.Bar)bars.get(bars.size() - 1)).getTime();
  }

  /**
   * While the owner's data player is active, returns its last tick's time. If the player is
   * inactive, has no tick or there is no owner, returns the service's current time.
   */
  public long getLastBarTime() {
    SeriesPlayer sp = getOwner()==null?null:getOwner().getDataModel();
    if (sp != null && sp.isActive()) {
      Tick2 t = sp.getLastTick();
      if (t != null)
        return t.getTime();
    }
    return ServiceHome.getCurrentTime();
  }

  public boolean isResolveTrendLines() {
    return resolveTrendLines==null?AppSettings.isResolveTrendLines():resolveTrendLines;
  }

  /**
   * As with setShowBarValues, the Boolean argument is unboxed in the comparison and must not be
   * null.
   */
  public void setResolveTrendLines(Boolean resolveTrendLines) {
    this.resolveTrendLines = AppSettings.isResolveTrendLines()==resolveTrendLines?null:resolveTrendLines;
  }

  public BarInput getBarInput() {
    return (BarInput)barInput.get();
  }
  public void setBarInput(BarInput barInput) {
    this.barInput.set(barInput);
  }

  public boolean isOfaMode() {
    return ofaMode.get();
  }
  public void setOfaMode(boolean ofaMode) {
    this.ofaMode.set(ofaMode);
  }
  public BooleanProperty ofaModeProperty() {
    return this.ofaMode;
  }

  /**
   * Returns the shared OFA defaults while the chart has no settings of its own.
   */
  public OfaSettings getOfaSettings() {
    return ofaSettings==null?OfaDefaults.getSettings():ofaSettings;
  }

  public void setOfaSettings(OfaSettings ofaSettings) {
    this.ofaSettings = ofaSettings;
  }

  public OfaColorSettings getOfaColorSettings() {
    return ofaColorSettings == null?OfaDefaults.getColorSettings():ofaColorSettings;
  }

  public void setOfaColorSettings(OfaColorSettings ofaColorSettings) {
    this.ofaColorSettings = ofaColorSettings;
  }

  /**
   * Delegates to the superclass clone; any exception yields null, so callers must check the
   * result.
   */
  public ChartSettings copySettings() {
    try {
      return (ChartSettings)super.clone();
    } catch(Exception e) {
      return null;
    }
  }

  /**
   * Clears the override fields so they follow AppSettings again, and sets several properties back
   * to their application values. barSize, barWidth, barInput, extendedData, the show/hide
   * properties not listed, the percent-change fields and the wave settings keep their current
   * values.
   */
  public void reset() {
    timeZone = null;
    barTheme = null;
    chartTheme = null;
    showFuturePoints = null;
    chartSymbol.set(null);
    showWaveLines = null;
    showRenkoTails = null;
    showHRenkoTails = null;
    normalizeHRenko = null;
    pfMethod = null;
    showGartleyLines = null;
    showExchange = null;
    resolveTrendLines = null;
    showMajorTimes = null;
    shade = null;
    priceAxisSpacing = null;
    timeAxisSpacing = null;
    chartLabels = null;

    watermarkEnabled = null;
    symbolFont = null; watermarkColor = null;
    descFont = null; watermarkOpacity = null;
    watermarkLocation = null; useDefaultColor = null;
    watermarkShowDesc = null; watermarkShowSymbol = null;
    calendarDays = null;
    minBars = null;

    // Property values are set rather than unbound, so views bound to them get the new values.
    ofaMode.set(false);
    showRangeOutline.set(AppSettings.isShowRangeOutline());
    showAlertHistory.set(AppSettings.isShowAlerts());
    showGrid.set(AppSettings.isShowGrid());
    barType.set(AppSettings.getBarType());
    semiLog.set(AppSettings.isSemiLog());
    barLineWidth = AppSettings.getBarLineWidth();
    barStroke = new BasicStroke(barLineWidth);
    // The scheme gets the application value itself, not null, so it stays fixed if the application
    // scheme later changes.
    barScheme = AppSettings.getBarScheme();
    // The instrument comes from getInstrument(), which asks the owner when there is one. Only a
    // quote-data instrument has its bar data reset, and PRICE is turned into MIDPOINT for it.
    if (ServiceHome.hasQuoteData(getInstrument())) {
      BarData bd = AppSettings.getBarData();
      if (bd == BarData.PRICE)
        bd = BarData.MIDPOINT;
      setBarData(bd);
    }
    ofaSettings = null;
    ofaColorSettings = null;
  }

  /**
   * Looks up only the names registered in the constructor; what another name returns depends on
   * QueryPropertySupport.
   */
  public Property getProperty(String ticker) {
    return propertySupport.getProperty(ticker);
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  /**
   * Goes through copySettings, so a failed clone returns null instead of throwing.
   */
  @Override
  public Object clone() {
    return copySettings();
  }

  // ---------- What the chart and its graphs ask under other names ---------- //

  private boolean compact = false, printing = false, syncToStudies = false;
  /**
   * A set value takes precedence over the instrument's trading hours in getSessionInfo.
   */
  private Object sessionInfo;
  /**
   * Starts false and is never persisted or reset by this class.
   */
  private final BooleanProperty wideBars = new SimpleBooleanProperty(false);
  /** Change counters: a settings page sets a new value so the chart redoes that part. */
  private final ObjectProperty axisOption = new SimpleObjectProperty(), studyOption = new SimpleObjectProperty(),
      displayOption = new SimpleObjectProperty(), repaintOption = new SimpleObjectProperty(),
      layoutOption = new SimpleObjectProperty(), timeLayout = new SimpleObjectProperty(),
      sessionLayout = new SimpleObjectProperty(), contextOption = new SimpleObjectProperty(),
      contextDisplay = new SimpleObjectProperty(), contextLayout = new SimpleObjectProperty(),
      contextStyle = new SimpleObjectProperty();

  public ObjectProperty axisOptionProperty() { return axisOption; }
  public ObjectProperty studyOptionProperty() { return studyOption; }
  public ObjectProperty displayOptionProperty() { return displayOption; }
  public ObjectProperty repaintOptionProperty() { return repaintOption; }
  public ObjectProperty layoutOptionProperty() { return layoutOption; }
  public ObjectProperty timeLayoutProperty() { return timeLayout; }
  public ObjectProperty sessionLayoutProperty() { return sessionLayout; }
  public ObjectProperty contextOptionProperty() { return contextOption; }
  public ObjectProperty contextDisplayProperty() { return contextDisplay; }
  public ObjectProperty contextLayoutProperty() { return contextLayout; }
  public ObjectProperty contextStyleProperty() { return contextStyle; }
  public BooleanProperty wideBarsProperty() { return wideBars; }
  /**
   * Returns the same extendedData property, so binding to either name affects both.
   */
  public BooleanProperty extendedHoursProperty() { return extendedDataProperty(); }

  /** Compact charts show the bars and studies only, without the user's drawings. */
  public boolean isCompact() { return compact; }
  public void setCompact(boolean b) { compact = b; }
  /** Set while the chart is painted into an image. */
  public boolean isPrinting() { return printing; }
  public void setPrinting(boolean b) { printing = b; }
  /** Whether the chart loads far enough back for the components synchronized to studies. */
  public boolean isSyncToStudies() { return syncToStudies; }
  public void setSyncToStudies(boolean b) { syncToStudies = b; }

  public boolean isExtendedHours() { return isExtendedData(); }
  /**
   * Bars back is the minBars override under another name, with the same null-for-default storage.
   */
  public int getBarsBack() { return getMinBars(); }
  public void setBarsBack(int n) { setMinBars(n); }

  public ChartTheme getTheme() { return getChartTheme(); }
  public ChartShade getChartShade() { return getShade(); }
  public List getLabels() { return getChartLabels(); }

  /** Sets the labels; settings given as plain ChartLabelSettings are kept as ChartLabels. */
  public void setLabels(List labels)
  {
    // A null argument becomes an empty list. Objects that are neither definitions nor settings are
    // kept as they are. setChartLabels may then store null when the result equals the application
    // labels.
    List l = new ArrayList();
    if (labels != null)
      for (Object o : labels)
        l.add(o instanceof ChartLabelDefinition || !(o instanceof app.config.ChartLabelSetting) ? o : new ChartLabelDefinition((app.config.ChartLabelSetting)o));
    setChartLabels(l);
  }
  public void nextBarType() { cycleBarType(); }
  /**
   * The JVM default locale, not a per-chart setting.
   */
  public java.util.Locale getLocale() { return java.util.Locale.getDefault(); }
  /** The zone the chart's times of day (a replay start) are read in. */
  public TimeZone getTimeOfDay() { return getTimeZone(); }

  // show flags of the figure kinds: overlays are the analysis, lines the trend lines, text the commentary
  public boolean isShowOverlays() { return isShowAnalysis(); }
  public void setShowOverlays(boolean b) { setShowAnalysis(b); }
  public boolean isShowLines() { return isShowTrendLines(); }
  public void setShowLines(boolean b) { setShowTrendLines(b); }
  public boolean isShowText() { return isShowCommentary(); }
  public void setShowText(boolean b) { setShowCommentary(b); }
  /** A grid across the time axis too, when the grid is shown. */
  public boolean isShowTimeGrid() { return isShowGrid(); }
  /** Lines at the major times (days, sessions) when there is no grid. */
  public boolean isShowTimeLines() { return isShowMajorTimes(); }
  public boolean isPLLadder() { return isShowPLLadder(); }
  public boolean isPercentChange() { return getBarType() == BarType.PERCENT_CHANGE; }
  public boolean isShowDescription() { return isShowDesc(); }
  /** The order display's filled orders (the settings' filledOrders): a filled order's line stays. */
  public boolean isShowFilledOrders() { return AppSettings.isFilledOrders(); }
  public boolean isShowFixedValues() { return isShowBarValues(); }

  /** What the chart loads: bar size and prices, and regular hours only unless extended hours are on. */
  public com.melsanex.platform.databean.DataSettings getDataSettings()
  {
    // The data request uses the current bar size and bar data.
    com.melsanex.platform.databean.DataSettings ds = new com.melsanex.platform.databean.DataSettings(getBarSize(), getBarData(), null, 0, 0);
    // RTH is the inverse of extended hours: with extended hours on, the request is not limited to
    // regular hours.
    ds.setRTHData(!isExtendedHours());
    return ds;
  }

  /** The trading sessions the chart's bars follow (the instrument's hours unless set). */
  public Object getSessionInfo()
  {
    // A set session object takes precedence; otherwise the instrument's trading hours, or null
    // when there is no instrument.
    if (sessionInfo != null) return sessionInfo;
    MWInstrument i = getInstrument();
    return i == null ? null : i.getTradingHours();
  }
  public void setSessionInfo(Object o) { sessionInfo = o; }

  public void applyJSON(String json)
  {
    // A blank string changes nothing; otherwise it merges through applyJson with the bar size left
    // out.
    if (CollectionUtil.isBlank(json)) return;
    applyJson(new JSONObject(json), false);
  }

  public void loadFromXML(Element e, MWInstrument instr) { loadXml(e, instr); }
}
