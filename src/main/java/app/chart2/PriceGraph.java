/*
 * Draws the main price pane of a chart: bars or line paths, the title, the watermark, quote
 * indicator lines, label figures and study labels. It also keeps order lines and trade-history
 * markers in step with order, position and trade directory events. Most event handlers follow one
 * pattern: change the figures, call setVerticalRange(0), and if it reports a change call
 * recalculateLayout(), then redraw(). setVerticalRange measures the visible bars between
 * startIndex and endIndex and widens the result for overlays and transparent feature figures. Once
 * bars exist it locks the range, so later calls only shift it. Order lines and trade figures are
 * tracked in two maps keyed by order id and trade key, each guarded by its own lock. The cancel,
 * fill and modify callbacks are re-posted to the JavaFX thread when they arrive on another thread.
 */
package app.chart2;

import app.chart.Chart;

import app.config.ChartConfig;
import app.config.ChartLabelDefinition;

import app.selsarix.FigureBase;
import app.selsarix.InstrumentOverlay;
import app.selsarix.StudyWrapper;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.platform.common.AppFonts;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.Layout;
import com.melsanex.platform.common.Enums.Location;
import com.melsanex.platform.common.Enums.Scaling;
import com.melsanex.platform.common.Enums.WatermarkDisplay;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.IndicatorInfo;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.databean.ofa.OfaBar;
import com.melsanex.platform.databean.ofa.OfaLinearBar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawingCanvas;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.FeatureComponent;
import com.melsanex.platform.ui.draw.component.graph.AlertFigure;
import com.melsanex.platform.ui.draw.component.graph.BarFigure;
import com.melsanex.platform.ui.draw.component.graph.ChartLabelFigure;
import com.melsanex.platform.ui.draw.component.graph.JumpButton;
import com.melsanex.platform.ui.draw.component.graph.OfaBarFigure;
import com.melsanex.platform.ui.draw.component.graph.OfaLinearBarFigure;
import com.melsanex.platform.ui.draw.component.graph.OrderLine;
import com.melsanex.platform.ui.draw.component.graph.PriceBar;
import com.melsanex.platform.ui.draw.component.graph.PriceScale;
import com.melsanex.platform.ui.draw.component.graph.ScalePanel;
import com.melsanex.platform.ui.draw.component.graph.TemplateFigure;
import com.melsanex.platform.ui.draw.component.graph.TradeHistoryFigure;
import com.melsanex.platform.ui.draw.component.graph.TradeLinkFigure;
import com.melsanex.platform.ui.draw.component.graph.ValueAxis;

import app.license.ChartFonts;

import app.ui.fonts.UIUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;

import com.melsanex.platform.ui.draw.Support.BrokerRegistry;

import com.melsanex.platform.service.OrderListener;
import app.listeners.PositionListener;

/**
 * Defines a component that draws a standard candlestick or bar price chart along with positions, history and order information.
 */
public class PriceGraph extends Graph implements OrderListener, PositionListener, TradeChart {
  /**
   * Re-entry guard for onStudiesChanged. While it is true, a nested call returns at once, so the
   * three value collections are not rebuilt halfway through a rebuild.
   */
  private boolean updating = false;
  private boolean labelHovered = false;
  private boolean valueHovered = false;
  /**
   * Hit area around the symbol part of the title, set by updateTitle. It is null when the symbol
   * is hidden, and selectAtPoint and drawTitle then ignore it.
   */
  private Rectangle labelBounds;
  /**
   * Hit area around the bar-size text at the right end of the title. It is null when the bar size
   * is hidden.
   */
  private Rectangle valueBounds;
  /**
   * Added to the top figures only while the last visible bar comes before the last loaded bar (see
   * updateJumpButton).
   */
  private JumpButton jumpButton;
  /**
   * Measured once in the constructor from the product name in the body font. drawTitle uses the
   * pair only for its clip test before painting that name.
   */
  private int labelWidth, labelHeight;
  /**
   * Pasted onto the graph only while the P/L ladder setting is on; layoutPanels2 removes it
   * otherwise.
   */
  private ScalePanel scalePanel;
  /**
   * Chart label figures created from the settings' label definitions in rebuildIndicators and
   * positioned corner by corner in layoutIndicators.
   */
  private BrokerRegistry indicatorGraphs = new BrokerRegistry();
  /**
   * A null value means isCompressed follows the application default. A non-null value is an
   * explicit choice that differs from that default.
   */
  private Boolean rangeOverride = null;
  /**
   * Holds one TemplateFigure per chart template. It is rebuilt by updateStudies2 and laid out
   * above the study labels.
   */
  private BrokerRegistry templateGraphs = new BrokerRegistry();
  /**
   * True at construction and after resetScale. The next setVerticalRange then first fits the main
   * panel to the bar range before measuring the figures, and clears the flag.
   */
  private boolean needsRangeFit = true;

  /**
   * The starting mode follows the application's auto-scale default: AUTO_SCALE when that is on,
   * otherwise PRICE_RANGE.
   */
  private Scaling scaling = AppSettings.isAutoScaleDefault() ? Scaling.AUTO_SCALE : Scaling.PRICE_RANGE;
  private Double scaleValue;
  private Integer rangeUnits;
  private boolean fixedRange = false;
  /**
   * The lock is set by setVerticalRange whenever it finds bars and cleared when there are none.
   * While it is set and auto scale is off, setVerticalRange(0) returns false without touching the
   * range, and a non-zero shift moves the range without resizing it.
   */
  private boolean verticalRangeLocked = false;         // once vertical range has been set then lock it
  /**
   * Number of ticks spanned by a fixed PRICE_RANGE scale; null means no fixed span (see
   * applyPriceRangeScale).
   */
  private Double rangeTicks;

  /**
   * Attached to the settings' showOrders property. It rebuilds the order lines and refits the
   * range, because lines that are shown or hidden can widen or narrow it.
   */
  private ChangeListener showOrdersListener = (obs, oldV, newV) -> {
    reloadOrders();
    if (setVerticalRange(0)) recalculateLayout();
    redraw();
  };

  /**
   * One listener shared by the showPositions and showHistory properties, since both decide which
   * trade figures reloadTrades creates.
   */
  private ChangeListener refreshListener = (obs, oldV, newV) -> {
    reloadTrades();
    if (setVerticalRange(0)) recalculateLayout();
    redraw();
  };


  /**
   * The main panel must exist before anything else here, because addTickerIndicators and the range
   * setters work through mainPanel. The graph registers for order events at once. Trade and
   * position listeners are added later by reloadTrades, and only when those markers are shown.
   */
  public PriceGraph(ChartConfig config) {
    super(config);

    setMainPanel(new PriceScale(config.getScaleConfig()));  // the price scale is the main pane
    // Placeholder range used until the first setVerticalRange fits real bars.
    mainPanel.setRangeMin(AppSettings.getDefaultMin());
    mainPanel.setRangeMax(AppSettings.getDefaultMax());

    scalePanel = new ScalePanel(this);
    setFont(ChartFonts.getChartTitleFont());

    addTickerIndicators();
    // Paired with the removeListener call in destroy.
    OrderDirectory.addListener(this);

    // The product-name size is fixed for the graph's lifetime, so it is measured here and not on
    // each paint.
    FontMetrics fm = UIUtil.getFontMetrics(AppFonts.bodyFont12());
    labelWidth = fm.stringWidth(AppSettings.getProductName());
    labelHeight = fm.getMaxDescent() + fm.getMaxAscent();

    jumpButton = new JumpButton(this);

    // Orders and trades are filtered by account id (see isOrderIrrelevant and isTradeIrrelevant).
    // A different account therefore needs both lists reloaded. A destroyed graph, or one with no
    // instrument, skips this.
    accountProperty.addListener((obs, oldV, newV) -> {
      if (!isDestroyed() && getInstrument() != null) {
        reloadOrders();
        reloadTrades();
      }
    });
  }

  @Override
  public String getId() {
    return "priceGraph";
  }

  /**
   * Sets the drawing component's canvas.
   *
   * @param c
   */
  @Override
  protected void setCanvas(DrawingCanvas c) {
    super.setCanvas(c);
    // Keeps the canvas at least 100 pixels tall.
    c.setMinHeight(100);
  }

  /**
   * Refresh quote indicators
   */
  public void updateQuoteIndicators() {
    // Does nothing without an instrument, or unless bid/ask display is enabled and the instrument
    // has historical bid/ask data.
    MWInstrument instrument = getInstrument();
    if (instrument == null) return;

    if (!AppSettings.isBidAskEnabled() || !instrument.hasHistoricalBidAskData()) {
      return;
    }

    // The bar data choice decides which bid/ask lines stay. BID keeps only the bid line and ASK
    // keeps only the ask line. MIDPOINT removes both and re-adds each that is enabled. Other bar
    // data leaves them as they are.
    if (getSettings().getBarData() == BarData.BID) {
      removePanelIndicator("askPrice");
      IndicatorInfo bidInfo = AppSettings.getIndicatorInfo("BID_INDICATOR");
      if (bidInfo != null && bidInfo.isEnabled())
        addIndicatorKeyWithInfo("bidPrice", bidInfo);
    }
    else if (getSettings().getBarData() == BarData.ASK) {
      removePanelIndicator("bidPrice");
      IndicatorInfo askInfo = AppSettings.getIndicatorInfo("ASK_INDICATOR");
      if (askInfo != null && askInfo.isEnabled())
        addIndicatorKeyWithInfo("askPrice", askInfo);
    }
    else if (getSettings().getBarData() == BarData.MIDPOINT) {
      removePanelIndicator("bidPrice");
      removePanelIndicator("askPrice");
      IndicatorInfo askInfo = AppSettings.getIndicatorInfo("ASK_INDICATOR");
      if (askInfo != null && askInfo.isEnabled())
        addIndicatorKeyWithInfo("askPrice", askInfo);
      IndicatorInfo bidInfo = AppSettings.getIndicatorInfo("BID_INDICATOR");
      if (bidInfo != null && bidInfo.isEnabled())
        addIndicatorKeyWithInfo("bidPrice", bidInfo);
    }
    // The last price line is added only when the service reports a last price for the instrument
    // and the LAST indicator is enabled.
    mainPanel.setIndicatorGroup("lastPrice");
    IndicatorInfo lastInfo = AppSettings.getIndicatorInfo("LAST_INDICATOR");
    if (lastInfo != null && lastInfo.isEnabled() && ServiceHome.hasLastPrice(instrument)) {
      addIndicatorKeyWithInfo("lastPrice", lastInfo);
    }
    mainPanel.setIndicatorGroup("midpoint");
    IndicatorInfo midInfo = AppSettings.getIndicatorInfo("MIDPOINT_INDICATOR");
    if (midInfo != null && midInfo.isEnabled())
      addIndicatorKeyWithInfo("midpoint", midInfo);

    // Each ticker price is pushed only when the instrument accepts it as valid, so an invalid
    // quote leaves that indicator's price unchanged here.
    Ticker ticker = getTicker();
    if (mainPanel != null && ticker != null) {
      if (instrument.isValueValid(ticker.getAskPrice())) mainPanel.setIndicatorPrice("askPrice", ticker.getAskPrice());
      if (instrument.isValueValid(ticker.getBidPrice())) mainPanel.setIndicatorPrice("bidPrice", ticker.getBidPrice());
      if (instrument.isValueValid(ticker.getLastPrice())) mainPanel.setIndicatorPrice("lastPrice", ticker.getLastPrice());
      if (instrument.isValueValid(ticker.getMidpoint())) mainPanel.setIndicatorPrice("midpoint", ticker.getMidpoint());
    }
  }

  /**
   * Notifies the panel that the studies being used have changed so that its indicator list can be updated.
   */
  @Override
  public void onStudiesChanged() {
    // Rebuilds three collections together. overlays holds values that alerts can watch.
    // indicatorFigures holds bar inputs, study outputs and overlay inputs offered to studies.
    // valueSources looks values up by key. Because the three depend on one another, they are
    // cleared and refilled in this order within one guarded pass.
    if (updating) return;
    try {
      updating = true;
      // Setup the available figures to allow alerts on
      overlays.clear();
      // Each alert input the instrument supports becomes a PriceValue in overlays only. These do
      // not go into indicatorFigures.
      for (AlertInput input : AlertInput.values()) {
        if (input.isSupported(getInstrument())) {
          PriceValue value = new PriceValue(input);
          overlays.add(value);
        }
      }

      indicatorFigures.clear();
      // Collects only the supported OPEN, HIGH, LOW and CLOSE inputs. These four are later offered
      // for each instrument overlay, while MIDPOINT, TP, WAP and WP are offered for the main
      // instrument only.
      List<BarInput> tmpInputs = new ArrayList<>();
      // Push our bar inputs onto the indicator figures list
      if (ServiceHome.supportsBarInput(getInstrument(), BarInput.OPEN)) {
        indicatorFigures.add(BarInput.OPEN);
        tmpInputs.add(BarInput.OPEN);
      }
      if (ServiceHome.supportsBarInput(getInstrument(), BarInput.HIGH)) {
        indicatorFigures.add(BarInput.HIGH);
        tmpInputs.add(BarInput.HIGH);
      }
      if (ServiceHome.supportsBarInput(getInstrument(), BarInput.LOW)) {
        indicatorFigures.add(BarInput.LOW);
        tmpInputs.add(BarInput.LOW);
      }
      if (ServiceHome.supportsBarInput(getInstrument(), BarInput.CLOSE)) {
        indicatorFigures.add(BarInput.CLOSE);
        tmpInputs.add(BarInput.CLOSE);
      }
      if (ServiceHome.supportsBarInput(getInstrument(), BarInput.MIDPOINT))
        indicatorFigures.add(BarInput.MIDPOINT);
      if (ServiceHome.supportsBarInput(getInstrument(), BarInput.TP))
        indicatorFigures.add(BarInput.TP);
      if (ServiceHome.supportsBarInput(getInstrument(), BarInput.WAP))
        indicatorFigures.add(BarInput.WAP);
      if (ServiceHome.supportsBarInput(getInstrument(), BarInput.WP))
        indicatorFigures.add(BarInput.WP);

      // Push our graph values onto the indicator figures list
      for (FigureBase fig : (List<FigureBase>) barFigures.getAll()) {
        // Only active, attached study wrappers with a runtime descriptor and at least one exported
        // value contribute. Each exported value goes into both overlays and indicatorFigures.
        if (!fig.isActiveFor(getSettings())) continue;
        if (!(fig instanceof StudyWrapper)) continue;
        StudyWrapper sw = (StudyWrapper) fig;

        if (sw.isDetached()) continue;
        if (sw.getRuntimeDescriptor() == null) continue;

        List<ValueDescriptor> values = sw.getRuntimeDescriptor().getExportedValues();
        if (CollectionUtil.isEmpty(values)) continue;

        for (ValueDescriptor vd : values) {
          PriceValue value = new PriceValue(sw.getValueId(), vd);
          value.setGraph(this);
          overlays.add(value);
          indicatorFigures.add(value);
        }
      }

      // Handle overlays
      for (InstrumentOverlay io : (List<InstrumentOverlay>) getStudyFigures()) {
        for (BarInput input : tmpInputs) {
          PriceValue pv = new PriceValue(input, io.getSettings().getKey());
          pv.setGraph(this);
          overlays.add(pv);
          indicatorFigures.add(pv);
        }
      }

      // Indicator figures are entered first and overlays second. A later put with an equal key
      // replaces the earlier entry, so for study values (which are in both lists) the overlay
      // instance is the one kept. The alternate key is added only for values that have a
      // descriptor.
      valueSources.clear();
      for (Object o : indicatorFigures.getAll()) {
        if (!(o instanceof PriceValue)) continue;
        PriceValue pv = (PriceValue) o;
        valueSources.put(pv.getKey(), pv);
        if (pv.getDescriptor() != null)
          valueSources.put(pv.getAlternateKey(), pv);
      }
      for (PriceValue po : (List<PriceValue>) overlays.getAll()) {
        valueSources.put(po.getKey(), po);
        if (po.getDescriptor() != null)
          valueSources.put(po.getAlternateKey(), po);
      }
    }
    finally {
      // Cleared in finally, so an exception during the rebuild does not leave the guard set and
      // block every later call.
      updating = false;
    }
  }

  /**
   * Loads the values for the supplied object at the supplied index and builds an IndicatorMap to be shown when the cursor is over a
   * bar.
   *
   * @param map   The map containing the indicator label to value relationships.
   * @param index The index of the bar.
   */
  @Override
  public void loadIndicatorMap(Map map, int index) {
    // An index outside the bar list leaves bar null. The map then gets only the study figures'
    // values from the loop at the end.
    MWInstrument inst = getInstrument();
    List<com.melsanex.platform.databean.Bar> bars = getBarModels();
    com.melsanex.platform.databean.Bar bar = null;
    if (!CollectionUtil.isEmpty(bars) && index >= 0 && index < bars.size()) {
      bar = bars.get(index);
    }

    if (bar != null) {
      // Time
      BarSize bs = bar.getBarSize();
      // Whole-day, non-intraday bar sizes show a date, other sizes a time. For example, a
      // 2880-minute non-intraday bar gives 2880 % 1440 == 0 and is shown as a date, while a
      // 90-minute bar is shown as a time.
      if (!bs.isIntraday() && (bs.getIntervalMinutes() % (24 * 60) == 0)) {
        map.put(getLabel("LBL_TIME"), BarSizeUtil.formatDate(bar.getTime(), getInstrument(), getSettings().getTimeZone()));
      }
      else {
        map.put(getLabel("LBL_TIME"), BarSizeUtil.formatTime(bar.getTime(), getSettings().getTimeZone()));
      }

      ChartSettings settings = getSettings();
      BarData data = settings.getBarData();
      BarType type = settings.getBarType();

      float high = bar.getHigh(data, type);
      float low = bar.getLow(data, type);

      // Fixed overrides replace high and low only when the matching display flag is on. A zero
      // override counts as unset, so the computed value is kept.
      if ((bar.isHighFixed() && settings.isShowBarValues()) || (bar.isLowFixed() && settings.isShowFixedValues())) {
        if (bar.getHighOverride() != 0) {
          high = bar.getHighOverride();
        }
        if (bar.getLowOverride() != 0) {
          low = bar.getLowOverride();
        }
      }

      float open = bar.getOpen(data, type);
      float close = bar.getClose(data, type);

      // For a flipped percent-change bar with a fixed low, open is rebuilt as one reversal step
      // away from close. With point size 0.01 and reverse interval 3, dp is 0.03, so close 10.50
      // above open gives open 10.47. High and low are then widened to include that open.
      if (bar.isLowFixed() && settings.isPercentChange() && bar.isFlipped()) {
        float dp = inst.round((float) inst.getPointSize() * bar.getBarSize().getReverseInterval());
        open = close > open ? inst.round(close - dp) : inst.round(close + dp);
        if (open < low) low = open;
        if (open > high) high = open;
      }

      map.put(getLabel("LBL_HIGH"), inst.formatValue(high));
      map.put(getLabel("LBL_LOW"), inst.formatValue(low));
      map.put(getLabel("LBL_OPEN"), inst.formatValue(open));
      map.put(getLabel("LBL_CLOSE"), inst.formatValue(close));
      // Volume appears only for non-index instruments whose service reports volume, and only when
      // the bar's volume is above zero.
      if (!inst.isIndex()) {
        if (ServiceHome.hasVolume(inst) && bar.getVolume() > 0) {
          map.put(getLabel("LBL_VOLUME"), BarSizeUtil.formatVolume(bar.getVolume()));
        }
      }

      // Range
      float range = inst.round(high - low);
      if (range != 0) {
        if (inst.getType() == InstrumentType.CASH)
          map.put(getLabel("LBL_RANGE"), CollectionUtil.formatDouble(range / inst.getPointSize(), 1));
        else
          map.put(getLabel("LBL_RANGE"), inst.formatValue(range));
      }
    }

    // Each study figure active for the current settings adds its own value for the same index
    // after the price values.
    for (FigureBase fig : (List<FigureBase>) barFigures.getAll()) {
      if (!fig.isActiveFor(getSettings())) continue;
      fig.fillValues(map, index);
    }
  }

  /**
   * Called when a property of an object in the system changes. For example, when the minimum tick changes, the chart needs to be
   * notified so it can redraw the interface.
   *
   * @param ev The event that occurred.
   */
  @Override
  public void propertyChange(PropertyChangeEvent ev) {
    // A destroyed graph ignores events. A change to minTick or displayMask alters how prices are
    // formatted and spaced, so each panel is refreshed: price scales first get the instrument
    // again, then every scale is recomputed and bounded, and the chart lays itself out again. Any
    // other property goes to the parent class.
    if (destroyed)
      return;

    if (ev.getPropertyName() == "minTick" || ev.getPropertyName() == "displayMask") {
      for (ValueAxis vs : getAllPanels()) {
        if (vs instanceof PriceScale) ((PriceScale) vs).setInstrument(getInstrument());
        vs.refreshScale();
        vs.updateBounds();
      }
      getChart().refreshLayout();
    }
    else {
      super.propertyChange(ev);
    }
  }

  /**
   * Removes the labels, listeners and proxies held by this graph.
   */
  @Override
  public void destroy() {
    // Calling it twice does nothing. Each deletion loop is wrapped so that a failing figure does
    // not stop the rest of the teardown, and both registries are cleared in any case. Then the
    // listeners on the three directories and on the settings properties are removed, so events
    // stop reaching the graph.
    if (destroyed)
      return;

    try {
      // Clear the indicators
      List<ChartLabelFigure> ilabels = indicatorGraphs.getAll();
      for (ChartLabelFigure ilabel : ilabels)
        deleteFigure(ilabel);
    }
    catch (Exception e) {}
    indicatorGraphs.clear();

    try {
      List<TemplateFigure> tlabels = templateGraphs.getAll();
      for (TemplateFigure tlabel : tlabels)
        deleteFigure(tlabel);
    }
    catch (Exception e) {}
    templateGraphs.clear();

    OrderDirectory.removeListener(this);
    TradeHistoryDirectory.removeListener(this);
    PositionDirectory.removeListener(this);

    clearOrderProxies();
    clearTradeGraphs();
    ChartSettings settings = getSettings();
    if (settings != null) {
      settings.showOrdersProperty().removeListener(showOrdersListener);
      settings.showPositionsProperty().removeListener(refreshListener);
      settings.showHistoryProperty().removeListener(refreshListener);
    }
    super.destroy();
  }

  @Override
  public void onAttached() {
    // Skips destroyed graphs, sizes under 10 pixels in either direction, and repeat calls with the
    // same size. Otherwise it gives the time axis the width left after the side panels and records
    // the size before laying out.
    if (destroyed)
      return;

    if (getWidth() < 10 || getHeight() < 10)
      return;
    // Exit if the bounds havent changed
    if (lastSize != null && getWidth() == lastSize.width && getHeight() == lastSize.height)
      return;

    timeAxis.setAvailableWidth(getAvailablePanelSpace(getWidth()));
    lastSize = getSize();
    recalculateLayout();
  }

  @Override
  public void clearReplayState() {
    // Replay figures are gone after the parent clears its state, so trades and orders are reloaded
    // from the directories. Layout and redraw happen only when the refit changed the range.
    super.clearReplayState();
    reloadTrades();
    reloadOrders();
    if (setVerticalRange(0)) {
      recalculateLayout();
      redraw();
    }
  }

  @Override
  public void reset() {
    // Same reload-and-refit sequence as clearReplayState, run after the parent reset.
    super.reset();
    reloadTrades();
    reloadOrders();
    if (setVerticalRange(0)) {
      recalculateLayout();
      redraw();
    }
  }

  /**
   * Called when figures are removed.
   *
   * @param ll
   */
  @Override
  public void onFiguresRemoved(List ll) {
    // A layout pass is needed when an instrument overlay was removed (its axis is shared with
    // other graphs) or when auto scale may shrink the range. It is skipped when
    // containsAllFigures(ll) reports true. In that case every other graph in the composite chart
    // is not laid out either.
    if (isDestroyed())
      return;
    super.onFiguresRemoved(ll);
    boolean indChange = false;
    for (Figure figure : (List<Figure>) ll) {
      if (figure instanceof InstrumentOverlay)
        indChange = true;
    }

    if (indChange || isAutoScale()) {
      if (!containsAllFigures(ll)) {
        if (isAutoScale()) setVerticalRange(0);
        recalculateLayout();

        CompositeGraph chart = getChart();
        if (chart != null) {
          for (Graph g : (List<Graph>) chart.getGraphs()) {
            if (g != this) g.recalculateLayout();
          }
        }

        redraw();
      }
    }
    // Removed order lines also leave the proxy map, so later order callbacks do not find a line
    // that is no longer on the graph.
    if (!CollectionUtil.isEmpty(ll)) {
      for (Figure f : (List<Figure>) ll) {
        if (f instanceof OrderLine) {
          MWOrder o = ((OrderLine) f).getOrder();
          if (o != null) {
            removeOrderProxy(o.getOrderId());
          }
        }
      }
    }
  }

  /**
   * Notifies that the bounds of the supplied figures have been updated.
   *
   * @param ll
   */
  @Override
  public void onFiguresUpdated(List ll, boolean testIntersect) {
    // Entries in ll are resolved through getFigureById. Only an updated instrument overlay
    // triggers the layout of this graph and of the other graphs in the chart.
    if (isDestroyed())
      return;
    super.onFiguresUpdated(ll, testIntersect);
    if (isAutoScale()) updateAutoScaleRange();

    boolean indChange = false;
    for (Object o : ll) {
      Figure fig = getFigureById(o);
      if (fig instanceof InstrumentOverlay)
        indChange = true;
    }

    if (indChange) {
      recalculateLayout();

      CompositeGraph chart = getChart();
      if (chart != null) {
        for (Graph g : (List<Graph>) chart.getGraphs()) {
          if (g != this) g.recalculateLayout();
        }
      }

      redraw();
    }
  }

  /**
   * Called when a figure is added.
   *
   * @param figure
   */
  @Override
  protected void onFigureAdded(Figure figure) {
    // Figures placed in front do not trigger the auto-scale update; other figures do.
    if (isDestroyed())
      return;
    super.onFigureAdded(figure);
    if (isAutoScale() && !isFrontFigure(figure))
      updateAutoScaleRange();
  }

  /**
   * Scrolls the graph up or down.
   *
   * @param count The number of steps to scroll by (10 pixels each).
   */
  public void scrollVertical(int count) {
    // Each step adds 10 to both ends of the panel range. An end is applied only while it stays
    // above -0.4 times the pixel height. For example, with a pixel height of 500 the limit is
    // -200, so a min of -190 scrolled by -2 would become -210 and is kept as it was, while max
    // still moves.
    double min = mainPanel.getRangeMin() + (10 * count);
    double max = mainPanel.getRangeMax() + (10 * count);
    double ph = mainPanel.getPixelHeight();
    if (min > (-0.4 * ph)) setMinValue(min);
    if (max > (-0.4 * ph)) setMaxValue(max);
    setVerticalRange(0);
    recalculateLayout();
  }

  /**
   * Shifts the bounds min value by a specific number of pixels.
   *
   * @param count The number of pixels to shift by.
   */
  public void shiftMin(int count) {
    // Moves only the lower bound, then refits and lays out. Under a locked range,
    // setVerticalRange(0) returns without changes, so the shifted bound stays.
    setMinValue(mainPanel.getRangeMin() + count);
    setVerticalRange(0);
    recalculateLayout();
  }

  /**
   * Shifts the bounds max value by a specific number of pixels.
   *
   * @param count The number of pixels to shift by.
   */
  public void shiftMax(int count) {
    // Counterpart of shiftMin for the upper bound.
    setMaxValue(mainPanel.getRangeMax() + count);
    setVerticalRange(0);
    recalculateLayout();
  }

  /**
   * Based on the values retrieved from the datafeed, this method will add/remove indicator value labels to the price graph.
   */
  private void addTickerIndicators() {
    // Each of the eight quote indicators follows the same steps: select its group, add the
    // indicator if its info is enabled, and seed it from the ticker when one exists. The close
    // indicator is seeded from the previous close, not the current price.
    Ticker ticker = getTicker();

    mainPanel.setIndicatorGroup("high");
    IndicatorInfo highInfo = AppSettings.getIndicatorInfo("HIGH_INDICATOR");
    if (highInfo != null && highInfo.isEnabled()) {
      addIndicatorKeyWithInfo("high", highInfo);
      if (ticker != null) mainPanel.getIndicator("high").setValue(ticker.getHigh());
    }

    mainPanel.setIndicatorGroup("low");
    IndicatorInfo lowInfo = AppSettings.getIndicatorInfo("LOW_INDICATOR");
    if (lowInfo != null && lowInfo.isEnabled()) {
      addIndicatorKeyWithInfo("low", lowInfo);
      if (ticker != null) mainPanel.getIndicator("low").setValue(ticker.getLow());
    }

    mainPanel.setIndicatorGroup("open");
    IndicatorInfo openInfo = AppSettings.getIndicatorInfo("OPEN_INDICATOR");
    if (openInfo != null && openInfo.isEnabled()) {
      addIndicatorKeyWithInfo("open", openInfo);
      if (ticker != null) mainPanel.getIndicator("open").setValue(ticker.getOpen());
    }

    mainPanel.setIndicatorGroup("close");
    IndicatorInfo closeInfo = AppSettings.getIndicatorInfo("CLOSE_INDICATOR");
    if (closeInfo != null && closeInfo.isEnabled()) {
      addIndicatorKeyWithInfo("close", closeInfo);
      if (ticker != null) mainPanel.getIndicator("close").setValue(ticker.getPreviousClose());
    }

    mainPanel.setIndicatorGroup("askPrice");
    IndicatorInfo askInfo = AppSettings.getIndicatorInfo("ASK_INDICATOR");
    if (askInfo != null && askInfo.isEnabled()) {
      addIndicatorKeyWithInfo("askPrice", askInfo);
      if (ticker != null) mainPanel.getIndicator("askPrice").setValue(ticker.getAskPrice());
    }

    mainPanel.setIndicatorGroup("bidPrice");
    IndicatorInfo bidInfo = AppSettings.getIndicatorInfo("BID_INDICATOR");
    if (bidInfo != null && bidInfo.isEnabled()) {
      addIndicatorKeyWithInfo("bidPrice", bidInfo);
      if (ticker != null) mainPanel.getIndicator("bidPrice").setValue(ticker.getBidPrice());
    }

    mainPanel.setIndicatorGroup("lastPrice");
    IndicatorInfo lastInfo = AppSettings.getIndicatorInfo("LAST_INDICATOR");
    if (lastInfo != null && lastInfo.isEnabled()) {
      addIndicatorKeyWithInfo("lastPrice", lastInfo);
      if (ticker != null) mainPanel.getIndicator("lastPrice").setValue(ticker.getLastPrice());
    }

    mainPanel.setIndicatorGroup("midpoint");
    IndicatorInfo midInfo = AppSettings.getIndicatorInfo("MIDPOINT_INDICATOR");
    if (midInfo != null && midInfo.isEnabled()) {
      addIndicatorKeyWithInfo("midpoint", midInfo);
      if (ticker != null) mainPanel.getIndicator("midpoint").setValue(ticker.getMidpoint());
    }
  }

  @Override
  public void onConfigChanged(ConfigOption co) {
    // Only INDICATORS and CHART are handled; other options return without reaching the parent. For
    // CHART the font is set first so updateTitle measures with it, and the title is rebuilt before
    // the labels, because layoutIndicators starts top-left labels after the title. Order markers
    // are restored only while orders are shown.
    if (co == ConfigOption.INDICATORS) {
      addTickerIndicators();
      super.onConfigChanged(co);
      redraw();
    }
    else if (co == ConfigOption.CHART) {
      setFont(ChartFonts.getChartTitleFont());
      super.onConfigChanged(co);
      updateTitle();
      addTickerIndicators();
      rebuildIndicators();
      if (getSettings().isShowOrders()) restoreOrderMarkers();
      redraw();
    }
  }

  /**
   * Sets the chart settings for this graph and registers the listeners on them.
   *
   * @param settings The settings to use for this instance.
   */
  @Override
  public void setSettings(ChartSettings settings) {
    // Passing the current settings does nothing. Listeners leave the old settings before the
    // parent switches, so the old properties stop triggering reloads. With null settings no
    // listeners are attached and nothing is reloaded.
    if (settings == getSettings()) return;
    ChartSettings oldSettings = getSettings();
    if (oldSettings != null) {
      oldSettings.showOrdersProperty().removeListener(showOrdersListener);
      oldSettings.showPositionsProperty().removeListener(refreshListener);
      oldSettings.showHistoryProperty().removeListener(refreshListener);
    }
    super.setSettings(settings);
    if (settings == null) return;
    if (settings.isPLLadder()) pasteFigure(scalePanel);
    rebuildIndicators();
    settings.showOrdersProperty().addListener(showOrdersListener);
    settings.showPositionsProperty().addListener(refreshListener);
    settings.showHistoryProperty().addListener(refreshListener);
    reloadOrders();
    reloadTrades();
  }

  /**
   * Shows or hides the scale panel depending on the P/L ladder setting.
   */
  @Override
  public void layoutPanels2() {
    // The scale panel is shown or removed to match the current P/L ladder setting.
    if (getSettings().isPLLadder())
      pasteFigure(scalePanel);
    else removeFromLists(scalePanel);
  }

  public double getMaxValue() {
    return mainPanel.getRangeMax();
  }

  /**
   * The new maximum also goes to the price axis of each active instrument overlay, so overlays
   * share the main panel's bounds.
   */
  public void setMaxValue(double maxValue) {
    mainPanel.setRangeMax(maxValue);
    List<InstrumentOverlay> figures = studyFigures.getAll();
    for (InstrumentOverlay fig : figures) {
      if (!fig.isActiveFor(getSettings())) continue;
      fig.getPriceComponent().setRangeMax(maxValue);
    }
  }

  public double getMinValue() {
    return mainPanel.getRangeMin();
  }

  /**
   * Counterpart of setMaxValue for the lower bound.
   */
  public void setMinValue(double minValue) {
    mainPanel.setRangeMin(minValue);
    List<InstrumentOverlay> figures = studyFigures.getAll();
    for (InstrumentOverlay fig : figures) {
      if (!fig.isActiveFor(getSettings())) continue;
      fig.getPriceComponent().setRangeMin(minValue);
    }
  }

  /**
   * This is called to set the ticker data for this instrument.
   *
   * @param ticker The ticker that was set.
   */
  @Override
  protected void onTickerChanged(Ticker ticker) {
    // A null ticker is ignored. The price scale takes the new instrument before the studies are
    // rebuilt, so the offered inputs match it. Only alerts marked global are pasted as alert
    // figures here.
    if (ticker == null) return;
    super.onTickerChanged(ticker);

    MWInstrument instrument = ticker.getInstrument();
    ((PriceScale) mainPanel).setInstrument(instrument);
    // The bar inputs offered to studies and alerts are the new instrument's
    onStudiesChanged();

    // Load the associated global alerts
    List<Alert> alerts = AlertDirectory.getByInstrument(instrument);
    for (Alert alert : alerts) {
      if (!alert.isGlobal()) continue;
      pasteFigure(new AlertFigure(this, alert));
    }
  }

  /**
   * Indicates whether or not the label has been highlighted.
   *
   * @return Returns true if the label is highlighted, otherwise false.
   */
  public boolean isLabelHighlighted() {
    // A hover counts only while the title actually has a symbol area.
    return labelHovered && labelBounds != null;
  }

  /**
   * Returns the label bounding rectangle.
   *
   * @return a rectangle object.
   */
  public Rectangle getLabelBounds() {
    return labelBounds;
  }

  /**
   * Indicates whether or not the value has been highlighted.
   *
   * @return Returns true if the value is highlighted, otherwise false.
   */
  public boolean isValueHighlighted() {
    return valueHovered && valueBounds != null;
  }

  /**
   * Returns the bounding rectangle for the value label.
   *
   * @return a rectangle object.
   */
  public Rectangle getValueBounds() {
    return valueBounds;
  }

  /**
   * Clears all label highlights.
   */
  public void clearHighlights() {
    // The price label and the horizontal rule are removed on every call. A redraw happens only
    // when one of the two highlights was on.
    clearPriceLabel();
    removeHorizontalRule("horizontalRule");
    if (!labelHovered && !valueHovered) return;
    valueHovered = false;
    labelHovered = false;
    redraw();
  }

  /**
   * Updates the label highlights for the supplied point and then selects at that point.
   *
   * @param p      The point to test.
   * @param toggle True if the figures selection state should be toggled if possible, otherwise false if it should be selected.
   */
  @Override
  public void selectAtPoint(Point p, boolean toggle) {
    // A toggle click clears both hovers. The old bounds are kept so that each repaint covers the
    // area where a highlight was drawn, and an area is repainted only when its hover state
    // changed.
    boolean oldLabelHov = labelHovered;
    boolean oldValueHov = valueHovered;
    Rectangle olb = labelBounds;
    if (!toggle && labelBounds != null && labelBounds.contains(p))
      labelHovered = true;
    else labelHovered = false;

    Rectangle ovb = valueBounds;
    if (!toggle && valueBounds != null && valueBounds.contains(p))
      valueHovered = true;
    else valueHovered = false;

    super.selectAtPoint(p, toggle);

    if (oldLabelHov != labelHovered) repaint(olb);
    if (oldValueHov != valueHovered) repaint(ovb);
  }

  /**
   * Updates the graph title and the bounding rectangles of its labels.
   */
  @Override
  public void updateTitle() {
    // Builds the title as left plus right. left is the symbol, title or description, with an
    // exchange suffix, the bar input in parentheses for bar types that need one, and the analysis
    // name for a non-primary analysis. right is the bar size, joined by " - ". For example, symbol
    // ABC on exchange X with the bar size shown gives "ABC:X - " followed by the bar size text.
    ChartSettings settings = getSettings();
    if (settings == null) return;
    String oldTitle = title;
    Rectangle oldBounds = getTitleBounds();

    MWInstrument inst = getInstrument();
    String label = "";
    String left = "";
    if (inst != null && settings.isShowSymbol()) {
      switch (settings.getChartSymbol()) {
        case SYMBOL:
          label = inst.getSymbolDisplay();
          break;
        case TITLE:
          label = inst.getTitle();
          break;
        case DESC:
          label = inst.getDescription();
          break;
        default:
          label = inst.getSymbolDisplay();
          break;
      }

      // The exchange is added when the settings ask for it, or when more than one instrument
      // shares the symbol and the exchange is not blank.
      boolean disambiguate = settings.isShowExchange();
      if (!disambiguate && MWInstrument.hasMultiple(inst.getSymbol()))
        disambiguate = true;
      if (disambiguate && !CollectionUtil.isBlank(inst.getExchange())) label += (":" + inst.getExchange());

      left += label;
      if (settings.getBarType().requiresInput()) {
        left += " (" + settings.getBarInput() + ")";
      }
    }

    if (settings.isShowAnalysisName()) {
      Analysis analysis = getDataModel().getBundle().getAnalysis();
      if (!analysis.isPrimary() && !CollectionUtil.isBlank(analysis.getName()))
        left += " (" + analysis.getName() + ")";
    }

    String right = "";
    // The separator is added only after non-empty left text. When the bar size is hidden, right
    // stays empty and valueBounds becomes null.
    if (settings.isShowBarSize()) {
      if (!CollectionUtil.isBlank(left)) left += " - ";
      right = "" + getBarSize();
    }
    title = left + right;

    // Without chart bounds the title text is updated, but the hit areas and repaint wait for a
    // later call.
    if (chartBounds == null) return;
    FontMetrics fm = UIUtil.getFontMetrics(getFont());
    Rectangle bounds = getTitleBounds();
    if (bounds != null) {
      // The symbol area is the label's width plus 8, starting 3 pixels left of the title. The
      // bar-size area is aligned to the title's right edge: with a title ending at x 300 and right
      // text 40 wide, rx is 260 and the area spans 257 to 305.
      labelBounds = settings.isShowSymbol() ? new Rectangle(bounds.x - 3, bounds.y - 2, fm.stringWidth(label) + 8, bounds.height + 8)
          : null;

      int rl = fm.stringWidth(right);
      int rx = (int) bounds.getMaxX() - rl;
      valueBounds = settings.isShowBarSize() ? new Rectangle(rx - 3, bounds.y - 2, rl + 8, bounds.height + 8) : null;
    }

    // Top-left labels are placed after the title, so a changed title moves them. The repaint
    // covers the union of the old and new bounds so that a shorter title leaves no old text
    // behind.
    if (!CollectionUtil.isEqual(oldTitle, title)) {
      layoutIndicators();

      // Repaint the title area
      repaint(CollectionUtil.union(oldBounds, getTitleBounds()));
    }
  }

  /**
   * Paints the title text and the product name on the graph.
   *
   * @param gg The graphics2D object to use for this paint operation.
   */
  @Override
  protected void drawTitle(Graphics2D gg) {
    // Highlight fills are painted before the text so the text stays on top. The title baseline is
    // the bottom of its bounds.
    ChartSettings settings = getSettings();
    if (settings == null) return;

    Rectangle2D clip = gg.getClipBounds();
    if (!CollectionUtil.isBlank(title)) {
      Rectangle bounds = getTitleBounds();
      if (clip != null && !clip.intersects(bounds)) return;

      gg.setFont(getFont());
      if (labelHovered && labelBounds != null) {
        gg.setColor(settings.getChartTheme().HIGHLIGHT);
        gg.fill(labelBounds);
      }
      if (valueHovered && valueBounds != null) {
        gg.setColor(settings.getChartTheme().HIGHLIGHT);
        gg.fill(valueBounds);
      }
      gg.setColor(settings.getChartTheme().GRAPH_LABEL);
      gg.drawString(title, bounds.x, bounds.y + bounds.height);
    }

    // Paint the product name
    int cx = (int) chartBounds.getX() + 4;
    int cy = (int) chartBounds.getMaxY() - 5;
    Rectangle bounds = new Rectangle(cx, cy - labelHeight, labelWidth, labelHeight);

    if (clip != null && !clip.intersects(bounds)) return;

    gg.setFont(AppFonts.bodyFont12());
    gg.setColor(settings.getChartTheme().GRAPH_LABEL);
    gg.drawString(AppSettings.getProductName(), cx, cy);
  }

  @Override
  protected int getContentTop() {
    // Content starts 4 pixels below the chart top, plus the title's ascent and 5 more when a title
    // exists. With the chart top at 0 and an ascent of 12, this gives 21.
    int cy = chartBounds.y + 4;
    if (!CollectionUtil.isBlank(title))
      cy += UIUtil.getFontMetrics(getFont()).getAscent() + 5;
    return cy;
  }

  @Override
  protected Image getBackgroundImage() {
    // The chart's logo is converted from a JavaFX image to an AWT image on each call; null when
    // there is no logo.
    Chart chart = getDataBundle();
    if (chart != null && chart.getLogo() != null)
      return javafx.embed.swing.SwingFXUtils.fromFXImage(chart.getLogo(), null);
    return null;
  }

  @Override
  protected Rectangle getBackgroundBounds() {
    Image img = getBackgroundImage();
    if (img == null) return null;

    // The logo is drawn at its own size, 5 pixels inside the top left of the plot area.
    return new Rectangle(timeAxis.getStartX() + 5, chartBounds.y + 5, img.getWidth(null), img.getHeight(null));
  }

  /**
   * This creates the individual bar components based on the current chart settings. Line and bid/ask charts build paths instead.
   *
   * @return The list of bar components for this chart, or null if paths are used.
   */
  @Override
  protected List createBarComponents() {
    // Returns null when there is no bar area yet, or when line and bid/ask modes build paths
    // instead. The four paths are cleared first so paths from an earlier mode are not painted over
    // bars.
    if (barArea == null) return null;
    lineFillPath = null;
    linePath = null;
    bidPath = null;
    askPath = null;

    ChartSettings settings = getSettings();
    BarSize size = settings.getBarSize();
    if (settings.getBarType().isLine() || size.isBidAsk()) {
      buildLinePaths();
      return null;
    }

    // Without a time mapping, x is the spacing times the offset from the first visible bar. With
    // spacing 8, start x 50 and startIndex 100, bar 103 is drawn at 74.
    int bw = (int)Math.round(timeAxis.getBarSpacing());
    int xs = timeAxis.getStartX();

    List comps = new ArrayList();
    List<com.melsanex.platform.databean.Bar> bars = this.bars;
    int min = startIndex;
    int max = endIndex;
    if (!CollectionUtil.isEmpty(bars)) {
      // The first bar's class decides between order-flow figures and plain price bars for the
      // whole list.
      boolean isOfa = size.isOFA() && (bars.get(0) instanceof OfaBar);
      boolean isOfaLinear = size.isOFALinear() && (bars.get(0) instanceof OfaLinearBar);
      if (min < 0) min = 0;
      if (max >= bars.size()) max = bars.size() - 1;
      for (int i = min; i <= max && i < bars.size(); i++) {
        com.melsanex.platform.databean.Bar bar = bars.get(i);
        int x = timeAxis.hasTimeMapping() ? (int) timeAxis.getX(bar.getTime()) : (i - min) * bw + xs;
        if (isOfa) comps.add(new OfaBarFigure(this, (OfaBar) bar, x, getInstrument()));
        else if (isOfaLinear) comps.add(new OfaLinearBarFigure(this, (OfaLinearBar) bar, x, getInstrument()));
        else comps.add(new PriceBar(this, bar, x, getInstrument()));
      }
    }
    return comps;
  }

  /**
   * Updates the gradient bounds and recreates the paths used for painting line charts.
   */
  private void buildLinePaths() {
    // Line mode draws one polyline plus a closed fill under it. Bid/ask mode draws two polylines,
    // bidPath through each bar's bid low and askPath through its bid high. Every path is reset
    // first, so an empty bar list leaves no path at all.
    if (barArea == null) return;
    int bw = (int)Math.round(timeAxis.getBarSpacing());
    int xs = timeAxis.getStartX();

    ChartSettings settings = getSettings();
    BarData data = settings.getBarData();
    BarType type = settings.getBarType();
    BarInput input = settings.getBarInput();
    lineFillPath = null;
    linePath = null;
    askPath = null;
    bidPath = null;
    List<com.melsanex.platform.databean.Bar> bars = this.bars;
    int min = startIndex;
    int max = endIndex;
    if (CollectionUtil.isEmpty(bars)) return;

    if (settings.getBarSize().isBidAsk()) {
      for (int i = min; i <= max; i++) {
        com.melsanex.platform.databean.Bar bar = bars.get(i);
        if (bar == null) {
          CollectionUtil.warnNull();
          continue;
        }

        int x = timeAxis.hasTimeMapping() ? (int) timeAxis.getX(bar.getTime()) : (i - min) * bw + xs;

        // The first bar starts both bid/ask paths and each later bar extends them, so both paths
        // have the same number of points.
        if (bidPath == null) {
          bidPath = new Path2D.Double();
          bidPath.moveTo(x, getYForPrice(bars.get(i).getBidLow()));
          askPath = new Path2D.Double();
          askPath.moveTo(x, getYForPrice(bars.get(i).getBidHigh()));
        }
        else {
          bidPath.lineTo(x, getYForPrice(bars.get(i).getBidLow()));
          askPath.lineTo(x, getYForPrice(bars.get(i).getBidHigh()));
        }
      }
    }
    else {
      Path2D lineP = null;
      Path2D lineFill = new Path2D.Double();
      Rectangle2D r = getChartBounds();
      lineFill.moveTo(r.getMinX(), r.getMaxY());

      int x = 0;
      // One bar beyond each edge of the window (clamped to the list) is included so the line runs
      // off the visible edges instead of stopping short. With spacing 8 and start x 50, the extra
      // bar before the window lands at x 42.
      int first = min - 1;
      if (first < 0) first = 0;
      int last = max + 1;
      if (last >= bars.size()) last = bars.size() - 1;
      int top = (int) r.getMaxY();
      for (int i = first; i <= last; i++) {
        com.melsanex.platform.databean.Bar bar = bars.get(i);
        if (bar == null) continue;
        x = timeAxis.hasTimeMapping() ? (int) timeAxis.getX(bar.getTime()) : (i - min) * bw + xs;

        // The fill starts at the bottom left of the chart, follows the line, and drops back to the
        // bottom at the last x before closing. top tracks the smallest y, which is the highest
        // point, for the gradient.
        double y = getYForPrice(bar.getValue(input, data, type));
        lineFill.lineTo(x, y);
        if (y < top) top = (int) y;
        if (lineP == null) {
          lineP = new Path2D.Double();
          lineP.moveTo(x, y);
        }
        else {
          lineP.lineTo(x, y);
        }
      }
      lineFill.lineTo(x, r.getMaxY());
      lineFill.closePath();
      gradientTop = top;
      lineFillPath = lineFill;
      linePath = lineP;
      gradientBottom = (int) r.getMaxY();
    }
  }

  /**
   * Updates the painted components for a bar that was pushed or updated.
   *
   * @param bar The bar that was pushed.
   */
  @Override
  public void onBarUpdated(com.melsanex.platform.databean.Bar bar) {
    // Line and bid/ask modes rebuild their paths in full. Bar modes recalculate only the last
    // component, and only when it holds this same bar instance; other bars wait for the next full
    // rebuild.
    if (!isReady() || bars == null) return;
    ChartSettings settings = getSettings();
    if (settings.getBarType().isLine() || settings.getBarSize().isBidAsk()) {
      buildLinePaths();
    }
    else {
      // Test for empty components
      if (barComponents == null || barComponents.size() == 0) return;
      BarFigure tc = (BarFigure) barComponents.get(barComponents.size() - 1);
      // Recalculate the last component if it holds our bar
      if (tc.getBar() == bar)
        tc.recalculate();
    }
  }

  /**
   * Applies auto scale mode to the graph for it's currently visible data.
   *
   * @return true if the scale was applied, otherwise false.
   */
  public boolean updateAutoScale() {
    // Returns false when auto scale is on or there are no bars. Otherwise the current span is kept
    // and moved so that its top is the highest high in the window: a span of 10 with a highest
    // high of 105 gives 95 to 105. top starts at 0, so a window of highs all below zero puts the
    // top at 0.
    List<com.melsanex.platform.databean.Bar> bars = this.bars;
    int min = startIndex;
    int max = endIndex;
    if (isAutoScale() || CollectionUtil.isEmpty(bars)) return false;

    float top = 0f;
    BarData data = getSettings().getBarData();
    BarType type = getSettings().getBarType();
    for (int i = min; i <= max; i++) {
      double bh = bars.get(i).getHigh(data, type);
      if (bh > top) top = (float) bh;
    }
    double range = mainPanel.getMax() - mainPanel.getMin();
    mainPanel.setBoundsChecked(top - range, top);
    return true;
  }

  /**
   * Sets the vertical range of the graph.
   *
   * @param sx The number of pixels to shift by when the range is locked.
   * @return True if the range changed.
   */
  @Override
  public boolean setVerticalRange(int sx) {
    // The range is chosen in one of three ways. Under the lock, it only shifts by sx pixels. With
    // no bars, it uses a default span. Otherwise it is measured from the visible bars and widened
    // for other figures. Returns true only when the main panel's bounds changed, which is what
    // callers test before laying out again.
    if (isDestroyed()) return false;
    MWInstrument instrument = getInstrument();
    if (instrument == null) return false;
    // A locked range only moves. The shift is sx times the panel scale, rounded to a tick: with
    // scale 0.05 and sx 4 the shift is 0.2, so a min of 99.8 becomes 100.0 and the span is kept.
    if (!isAutoScale() && verticalRangeLocked) {
      if (sx == 0) return false;
      List<InstrumentOverlay> studies = getStudyFigures();
      if (!CollectionUtil.isEmpty(studies)) {
        // Before the shift, each overlay's last value is recorded as the main-panel value at the
        // same pixel. After the shift, each overlay axis moves so its last value lands on the
        // pixel of that recorded value, which keeps the overlay aligned with the main prices.
        // Inverted overlays move the other way.
        Map<Object, Double> centerMap = new HashMap();
        for (InstrumentOverlay so : studies) {
          Float v = so.getLastValue();
          if (v == null) continue;
          centerMap.put(so.getSettings().getKey(), mainPanel.toValue(so.getPriceComponent().toPixel(v)));
        }
        double pr = mainPanel.getMax() - mainPanel.getMin();
        double df = mainPanel.roundToTick(sx * mainPanel.getScale());
        double min = mainPanel.roundToTick(mainPanel.getMin() + df);
        mainPanel.setBoundsChecked(min, min + pr);
        for (InstrumentOverlay so : studies) {
          ValueAxis pv = so.getPriceComponent();
          Double nv = centerMap.get(so.getSettings().getKey());
          double opr = pv.getMax() - pv.getMin();
          double odf = sx * pv.getScale();
          Float ov = so.getLastValue();
          if (nv != null && ov != null) {
            odf = (mainPanel.toPixel(nv) - pv.toPixel(ov)) * pv.getScale();
          }
          if (so.getSettings().isInverted()) odf *= -1;
          min = pv.getMin() + odf;
          pv.setBoundsChecked(min, min + opr);
        }
        if (!CollectionUtil.isEmpty(this.bars)) verticalRangeLocked = true;
        return df != 0;
      }
      else {
        // Without overlays, only the main panel moves, and a shift that rounds to zero ticks
        // returns false.
        double pr = mainPanel.getMax() - mainPanel.getMin();
        double df = mainPanel.roundToTick(sx * mainPanel.getScale());
        if (df == 0) return false;
        double min = mainPanel.roundToTick(mainPanel.getMin() + df);
        mainPanel.setBoundsChecked(min, min + pr);
        if (!CollectionUtil.isEmpty(this.bars)) verticalRangeLocked = true;
        return df != 0;
      }
    }

    List<com.melsanex.platform.databean.Bar> bars = this.bars;
    // With no bars the range is 0 to 100 ticks and the lock is released. A tick size of 0.25 gives
    // 0 to 25.
    if (CollectionUtil.isEmpty(bars)) {
      double base = 100;
      double range = instrument.round(getTicker().getTickSize() * base);// set min values
      verticalRangeLocked = false;
      return mainPanel.setBoundsChecked(0, range);
    }
    else verticalRangeLocked = true;

    ChartSettings settings = getSettings();
    BarData data = settings.getBarData();
    BarType type = settings.getBarType();
    // If the window starts past the data, it is moved to end on the last bar and keeps its length
    // (50 if the length was negative). With 200 bars and a window of 250 to 280, the length is 30
    // and the window becomes 169 to 199.
    if (startIndex >= bars.size()) {
      CollectionUtil.log.warning("PriceGraph:setVerticalRange() data start > data size: " + startIndex + " size: " + bars.size());
      int len = endIndex - startIndex;
      if (len < 0) len = 50;
      endIndex = bars.size() - 1;
      startIndex = endIndex - len;
    }
    if (startIndex < 0) startIndex = 0;
    com.melsanex.platform.databean.Bar sb = bars.get(startIndex);
    double maxV = sb.getHigh(data, type);
    double minV = sb.getLow(data, type);
    double maxE = 0, minE = 0;
    boolean percentChange = (type == BarType.PERCENT_CHANGE);
    // Bid/ask bars are measured by their bid high and bid low instead of the bar data.
    if (settings.getBarSize().isBidAsk()) {
      maxV = sb.getBidHigh();
      minV = sb.getBidLow();
      for (int i = startIndex; i <= endIndex && endIndex < bars.size(); i++) {
        com.melsanex.platform.databean.Bar bar = bars.get(i);
        if (bar.getBidHigh() > maxV) maxV = bar.getBidHigh();
        if (bar.getBidLow() < minV) minV = bar.getBidLow();
      }
    }
    else if (getSettings().getBarType().requiresInput()) {
      BarInput input = getSettings().getBarInput();
      maxV = minV = sb.getValue(input, data, type);

      for (int i = startIndex; i <= endIndex && endIndex < bars.size(); i++) {
        com.melsanex.platform.databean.Bar bar = bars.get(i);
        float v = bar.getValue(input, data, type);
        float l = bar.getLow(data, type);
        if (v > maxV) maxV = v;
        if (percentChange) {
          if (v < minV) minV = v;
        }
        else {
          if (l < minV) minV = l;
        }
      }
    }
    else {
      // Plain bars take high and low. A new low within the last three bars that would stretch the
      // range to more than three times its current span is logged and skipped once the instrument
      // is ready. For example, max 110, min 100 and a late low of 60 give (110-60)/(110-100) = 5,
      // so 60 is ignored.
      for (int i = startIndex; i <= endIndex && endIndex < bars.size(); i++) {
        com.melsanex.platform.databean.Bar bar = bars.get(i);
        float h = bar.getHigh(data, type);
        float l = bar.getLow(data, type);
        if (h > maxV) maxV = h;
        if (l < minV) {
          if (endIndex - i < 3 && (maxV - l) / (maxV - minV) > 3 && ServiceHome.isInstrumentReady(instrument)) // ignore possible bad bars
            CollectionUtil.log.warning("Bad Bar? " + instrument.getSymbol() + " " + bar);
          else minV = l;
        }
      }
    }
    // maxB and minB keep the bars-only range; later widening is measured against them.
    double maxB = maxV;
    double minB = minV;

    // Expand the range to fit other items
    if (getWidth() > 0 && !getSettings().isSemiLog()) {
      if (percentChange) {
        // Handle other study figures
        List<InstrumentOverlay> figures = studyFigures.getAll();
        for (InstrumentOverlay so : figures) {
          if (!so.isActiveFor(getSettings())) continue;
          double max = so.getMaxValue();
          double min = so.getMinValue();
          if (max > maxV) maxV = max;
          if (min < minV) minV = min;
        }
      }
      else if (!isCompressed()) {
        List<Figure> figures = getAllFigures();
        if (!CollectionUtil.isEmpty(figures)) {
          figures = new ArrayList<>(figures);  // Work on a copy of the figure list
          // After resetScale the panel is first set to the bar range, so that figures measured
          // below work from current bounds.
          if (needsRangeFit) {
            mainPanel.setBoundsChecked(minV, maxV);
            updateLastPoint();
          }
          double range = maxB - minB;
          // Figures may widen each side by at most three times the bar range, which is at least 10
          // minimum ticks. With bars from 100 to 110, a figure maximum of 135 is taken (below 140)
          // but 150 is not. A figure reporting 0 for both values is skipped.
          if (range < mainPanel.getMinTick() * 10) range = mainPanel.getMinTick() * 10;
          for (Figure fig : figures) {
            if (fig == null || !fig.isVisibleNow() || fig.isDetached()) continue;
            if (!(fig instanceof FeatureComponent)) continue;
            FeatureComponent fc = (FeatureComponent) fig;
            if (!fc.isTransparent() || isFigureMissing(fig)) continue;

            try {
              int order = fc.getDrawingOrder();
              int layer = fc.getLayer();
              if (order > maxE) maxE = order;
              if (layer > minE) minE = layer;

              double max = fc.getMaxValue();
              double min = fc.getMinValue();
              if (max == 0 && min == 0) continue;

              if (max > maxV && max < maxB + range * 3) maxV = max;
              if (min < minV && min > minB - range * 3) minV = min;
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    }

    // The largest drawing order and layer of those figures are treated as pixel margins above and
    // below the bars, converted to price through the value per pixel. With a bar range of 10 over
    // 500 pixels, one pixel is 0.02, so a margin of 20 gives a max of at least 110.4.
    if (maxE > 0 || minE > 0) {
      double vpp = (maxB - minB) / mainPanel.getPixelHeight();
      if (maxE > 0) {
        double newE = maxB + maxE * vpp;
        if (newE > maxV) maxV = newE;
      }
      if (minE > 0) {
        double newE = minB - minE * vpp;
        if (newE < minV) minV = newE;
      }
    }

    // Setup the initial ranges based on this
    if (!percentChange) {

      // Outside percent change, the span is at least three ticks, split evenly around the data.
      // With tick 0.25 and a span of 0.5, each side grows by 0.125 to reach 0.75. Both ends are
      // then rounded to the instrument.
      double diff = instrument.round(maxV - minV);
      if (diff < instrument.round(getTicker().getTickSize() * 3)) {
        CollectionUtil.log.warning("PriceGraph::setVerticalRange() min range not set: " + minV + " max: " + maxV + " symbol: " + getInstrument().getSymbol() + " width: " + getWidth());
        double d = Math.abs(instrument.round(getTicker().getTickSize() * 3) - diff) / 2.0;
        maxV += d;
        minV -= d;
      }

      minV = instrument.round(minV);
      maxV = instrument.round(maxV);
    }

    // The fit request is cleared even when the bounds turn out unchanged.
    needsRangeFit = false;
    if (!mainPanel.setBoundsChecked(minV, maxV)) return false;
    updateLastPoint();

    return true;
  }

  /**
   * Lays out the study labels along the top of the graph.
   */
  @Override
  protected void layoutStudyLabels() {
    // Nothing is laid out when there is nothing to show or study labels are hidden. Template names
    // come first, one row each, then study labels either stacked (vertical layout) or side by side
    // with 2 pixels between them.
    ChartSettings settings = getSettings();
    if (settings == null || destroyed) return;

    boolean show = !barFigures.isEmpty() || (AppSettings.getLabelSettings().isShowName() && !templateGraphs.isEmpty());
    if (!show || !settings.isShowStudyLabels()) return;

    // isPercentChart returns true here, so this depends only on the bar type. Under percent
    // change, only instrument overlays get a label position.
    boolean isPC = isPercentChart() && getSettings().getBarType() == BarType.PERCENT_CHANGE;

    int x = timeAxis.getStartX() + 6;
    int sy = getContentTop();
    int height = UIUtil.getFontMetrics(ChartFonts.getLegendFont()).getAscent() + 6;
    int y = sy;

    if (AppSettings.getLabelSettings().isShowName()) {
      List<TemplateFigure> figures = templateGraphs.getAll();
      for (TemplateFigure fig : figures) {
        fig.setOffset(x, y);
        fig.layout();
        y += height;
      }
    }

    List<FigureBase> figures = barFigures.getAll();
    for (FigureBase fig : figures) {
      if (!fig.isActiveFor(getSettings()) || fig.isDetached()) continue;
      // When labels are switched off, figures with data are parked at -1,-1 instead of keeping an
      // old position.
      if (!AppSettings.getLabelSettings().isShowLabels() && fig.hasData()) {
        fig.setPosition(-1, -1);
        continue;
      }
      if (!fig.isVisible() || (isPC && !(fig instanceof InstrumentOverlay))) continue;
      // Strategies are left out of the label row.
      if (fig instanceof StudyWrapper && ((StudyWrapper) fig).getStudyInfo().isStrategy()) continue;  // Don't show strategies in studies section
      if (!fig.isActiveFor(settings)) continue;
      fig.setPosition(x, y);
      if (AppSettings.getLayout() == Layout.VERTICAL) y += height;
      else x += fig.getWidth() + 2;
    }
  }

  public void updateStudies2(List<ChartTemplate> templates) {
    // Nothing changes when both lists are empty or templates is null. If the sizes match and every
    // template is already shown (compared by identity), the figures are kept. Otherwise all
    // template figures are rebuilt in the given order.
    if (CollectionUtil.isEmpty(templates) && templateGraphs.isEmpty()) return;
    if (templates == null) return;
    if (templates.size() == templateGraphs.size()) {
      boolean found = true;
      for (ChartTemplate t : templates) {
        boolean found2 = false;
        for (TemplateFigure tf : (List<TemplateFigure>) templateGraphs.getAll()) {
          if (tf.getTemplate() == t) {
            found2 = true;
            break;
          }
        }
        if (!found2) {
          found = false;
          break;
        }
      }
      if (found) return;
    }
    // Clear the template labels
    List<TemplateFigure> tlabels = templateGraphs.getAll();
    for (TemplateFigure tlabel : tlabels)
      deleteFigure(tlabel);
    templateGraphs.clear();

    for (ChartTemplate t : templates) {
      TemplateFigure tf = new TemplateFigure(this, t);
      templateGraphs.add(tf);
      pasteFigure(tf);
    }
  }

  /**
   * Calls the inherited method and then updates the order lines.
   *
   * @param bar The bar to use for the update.
   */
  @Override
  public void updateStudies(com.melsanex.platform.databean.Bar bar) {
    // After the parent updates the studies for the new bar, each order line is laid out and
    // refreshed so it follows the latest bar.
    super.updateStudies(bar);
    try {
      for (OrderLine rule : (List<OrderLine>) getOrderProxies()) {
        rule.beginUpdate();
        rule.layout();
        rule.refresh();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  protected void drawAfterFigures(Graphics2D gg) {

    // Nothing is painted without settings and an instrument. The watermark image is drawn when
    // enabled and its display mode is ALL, or IMAGE once the settings are loaded.
    ChartSettings settings = getSettings();
    MWInstrument inst = getInstrument();
    if (settings == null || inst == null) return;

    // Render the watermark
    if (AppSettings.isWatermarkEnabled() && AppSettings.getWatermarkImage() != null
        && (AppSettings.getWatermarkDisplay() == WatermarkDisplay.ALL ||
        (settings.isLoaded() && AppSettings.getWatermarkDisplay() == WatermarkDisplay.IMAGE))) {
      Image image = AppSettings.getWatermarkImage();
      if (image != null) {
        Insets margin = AppSettings.getWatermarkInsets();
        int w = image.getWidth(null);
        int h = image.getHeight(null);

        Rectangle bounds = getChartBounds();
        Point drawAt = new Point(1, 1);
        // The image is placed by location inside the margins. TOP_MIDDLE on a chart 800 wide with
        // a 200-wide image puts x at 300.
        switch (AppSettings.getWatermarkLocation()) {
          case TOP_LEFT:
            drawAt.x = margin.left + 2;
            drawAt.y = margin.top + 1;
            break;
          case TOP_MIDDLE:
            drawAt.x = (bounds.width / 2) - (w / 2);
            drawAt.y = margin.top + 1;
            break;
          case TOP_RIGHT:
            drawAt.x = bounds.width - w - 1 - margin.right;
            drawAt.y = margin.top + 1;
            break;
          case BOTTOM_LEFT:
            drawAt.x = margin.left + 2;
            drawAt.y = bounds.height - h - 1 - margin.bottom;
            break;
          case BOTTOM_MIDDLE:
            drawAt.x = (bounds.width / 2) - (w / 2);
            drawAt.y = bounds.height - h - 1 - margin.bottom;
            break;
          case BOTTOM_RIGHT:
            drawAt.x = bounds.width - w - 1 - margin.right;
            drawAt.y = bounds.height - h - 1 - margin.bottom;
            break;
          case CENTER:
            drawAt.x = (bounds.width / 2) - (w / 2);
            drawAt.y = (bounds.height / 2) - (h / 2);
            break;
        }

        // The previous composite is restored after the translucent draw, so later painting is not
        // faded.
        Composite cmp = gg.getComposite();
        gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, AppSettings.getWatermarkAlpha()));
        gg.drawImage(image, drawAt.x, drawAt.y, null);
        if (cmp != null) gg.setComposite(cmp);
      }
    }

    // The text watermark shows the symbol and the description. The description is hidden when it
    // is blank or equal to the symbol.
    if (!settings.isShowDescription()) return;

    String desc = inst.getDescription();
    String left = inst.getSymbolDisplay();

    // Check which labels should be shown
    boolean showLeft = settings.isWatermarkShowSymbol() && !CollectionUtil.isBlank(left);
    boolean showDesc = settings.isShowDesc() && !CollectionUtil.isBlank(desc) && !CollectionUtil.isEqual(desc, left);

    FontMetrics fm = gg.getFontMetrics(settings.getSymbolFont());
    int lsw = fm.stringWidth(left);
    int lsh = fm.getHeight();

    int dw = 0;
    int dh = 0;
    if (showDesc) {
      fm = gg.getFontMetrics(settings.getDescFont());
      dw = fm.stringWidth(desc);
      dh = fm.getHeight();
    }

    // th is the height of the text block: the symbol line plus the description line and a 5-pixel
    // gap when there is one.
    int th = lsh;
    if (dh > 0) th += dh + 5;


    Rectangle bounds = getChartBounds();
    // The opacity percentage becomes an alpha value from 0 to 255. For example, 40 gives 102.
    int a = (int) (settings.getWatermarkOpacity() / 100.0 * 255.0);
    Color c = settings.getWatermarkColor();
    if (settings.isUseDefaultColor())
      c = getTheme().CHART_WATERMARK;
    gg.setColor(UIUtil.withAlphaScaled(c, a));

    // These defaults center the block in the chart bounds and are used when no case below matches.
    int lsx = bounds.x + (bounds.width - lsw) / 2;
    int dx = bounds.x + (bounds.width - dw) / 2;
    int lsy = bounds.y + (bounds.height - th) / 2 + lsh - 5;
    int dy = lsy + (dh + 5);

    switch (settings.getWatermarkLocation()) {
      case TOP_LEFT:
        lsx = 5;
        dx = 5;
        lsy = lsh + 10;
        // At the top, the description sits under the symbol when the symbol is shown, and
        // otherwise takes its place.
        dy = showLeft ? lsy + dh + 5 : dh + 10;
        break;
      case TOP_MIDDLE:
        lsx = bounds.x + (bounds.width - lsw) / 2;
        dx = bounds.x + (bounds.width - dw) / 2;
        lsy = lsh - 5;
        dy = showLeft ? lsy + dh + 5 : dh - 5;
        break;
      case TOP_RIGHT:
        lsx = bounds.x + bounds.width - lsw - 5;
        dx = bounds.x + bounds.width - dw - 5;
        lsy = lsh;
        dy = showLeft ? lsy + dh + 5 : dh + 5;
        break;
      case BOTTOM_LEFT:
        lsx = 5;
        dx = 5;
        dy = bounds.y + bounds.height - 5;
        // At the bottom, the description sits on the bottom line and the symbol is raised above it
        // only when a description is shown.
        lsy = showDesc ? dy - dh - 5 : dy;
        break;
      case BOTTOM_MIDDLE:
        lsx = bounds.x + (bounds.width - lsw) / 2;
        dx = bounds.x + (bounds.width - dw) / 2;
        dy = bounds.y + bounds.height - 5;
        lsy = showDesc ? dy - dh - 5 : dy;
        break;
      case BOTTOM_RIGHT:
        lsx = bounds.x + bounds.width - lsw - 5;
        dx = bounds.x + bounds.width - dw - 5;
        dy = bounds.y + bounds.height - 5;
        lsy = showDesc ? dy - dh - 5 : dy;
        break;
      case CENTER:
        lsx = bounds.x + (bounds.width - lsw) / 2;
        dx = bounds.x + (bounds.width - dw) / 2;
        lsy = bounds.y + (bounds.height - th) / 2 + lsh - 5;
        dy = showLeft ? lsy + dh + 5 : (bounds.y + bounds.height - dh) / 2 + dh - 5;
        break;
    }

    if (showLeft) {
      gg.setFont(settings.getSymbolFont());
      gg.drawString(left, lsx, lsy);
    }
    if (showDesc) {
      gg.setFont(settings.getDescFont());
      gg.drawString(desc, dx, dy);
    }
  }

  /**
   * Updates the values of the indicator labels when the bars change.
   */
  @Override
  public void onBarsChanged() {
    // Each chart label recomputes its value from the new bars.
    List<ChartLabelFigure> ilabels = indicatorGraphs.getAll();
    for (ChartLabelFigure ilabel : ilabels)
      ilabel.updateValue();
  }

  @Override
  public boolean isPriceGraph() { return true; }

  /**
   * Builds the indicators and sets their initial labels.
   */
  public void rebuildIndicators() {
    // Clear the indicators
    List<ChartLabelFigure> ilabels = indicatorGraphs.getAll();
    // Old labels are deleted before new ones are made from the definitions. Definitions the
    // instrument does not support are skipped, and a label that fails to build is left out without
    // stopping the rest.
    for (ChartLabelFigure ilabel : ilabels)
      deleteFigure(ilabel);
    indicatorGraphs.clear();

    List<ChartLabelDefinition> labels = getSettings().getChartLabels();
    for (ChartLabelDefinition l : labels) {
      if (!l.getSupport().isSupported(getInstrument()))
        continue;
      try {
        ChartLabelFigure cl = new ChartLabelFigure(this, l);
        indicatorGraphs.add(cl);
        pasteFigure(cl);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    layoutIndicators();
  }

  /**
   * Lays out the indicator labels based on their positions.
   */
  public void layoutIndicators() {
    // Labels are placed per corner. Top left continues after the title, or from the time axis
    // start when there is no title. Bottom left starts at the chart's left edge. Button-style
    // labels get 3 extra pixels. Labels without a definition are dropped from the registry in the
    // first pass.
    if (timeAxis == null || chartBounds == null || indicatorGraphs.isEmpty()) return;

    int sx = timeAxis.getStartX() + 2;
    int sy = chartBounds.y + 2;

    if (!CollectionUtil.isBlank(title))
      sx = (int) getTitleBounds().getMaxX() + 10;

    List<ChartLabelFigure> ilabels = indicatorGraphs.getAll();

    for (ChartLabelFigure ilabel : ilabels) {
      if (ilabel.getDefinition() == null) {
        indicatorGraphs.remove(ilabel);
        continue;
      }
      if (ilabel.getDefinition().getLocation() != Location.TOP_LEFT) continue;
      ilabel.setOffset(sx, sy);
      if (ilabel.isButton2()) sx += 3;
      sx += ilabel.getBounds().width;
    }

    // Layout the bottom left
    sx = chartBounds.x + 2;
    // Bottom-left labels share a baseline 18 pixels above the chart bottom, offset by each label
    // font's ascent.
    sy = (int) chartBounds.getMaxY() - 18;

    ilabels = indicatorGraphs.getAll();
    for (ChartLabelFigure ilabel : ilabels) {
      if (ilabel.getDefinition().getLocation() != Location.BOTTOM_LEFT) continue;
      ilabel.setOffset(sx, sy - UIUtil.getFontMetrics(ilabel.getDefinition().getFont()).getMaxAscent());
      if (ilabel.isButton2()) sx += 3;
      sx += ilabel.getBounds().width;
    }

    // get reverse list for layout.
    List<ChartLabelFigure> list = new ArrayList<>(indicatorGraphs.getAll());
    Collections.reverse(list);

    sy = chartBounds.y + 2;
    sx = (int) chartBounds.getMaxX() - 2;

    for (ChartLabelFigure ilabel : list) {
      if (ilabel.getDefinition().getLocation() != Location.TOP_RIGHT) continue;
      if (ilabel.isButton2()) sx -= 3;
      sx -= ilabel.getBounds().width;
      ilabel.setOffset(sx, sy);
    }

    sy = (int) chartBounds.getMaxY() - 7;
    sx = (int) chartBounds.getMaxX() - 2;

    for (ChartLabelFigure ilabel : list) {
      if (ilabel.getDefinition().getLocation() != Location.BOTTOM_RIGHT) continue;
      if (ilabel.isButton2()) sx -= 3;
      sx -= ilabel.getBounds().width;
      ilabel.setOffset(sx, sy - UIUtil.getFontMetrics(ilabel.getDefinition().getFont()).getMaxAscent());
    }

    for (ChartLabelFigure ilabel : (List<ChartLabelFigure>) indicatorGraphs.getAll()) {
      ilabel.refresh();
    }
  }

  /**
   * Always returns true for the price graph.
   *
   * @return true
   */
  @Override
  public boolean isPercentChart() {
    // Percent-change handling in layoutStudyLabels depends on this answer.
    return true;
  }

  /**
   * Reloads the user's working orders and orders for the instrument.
   */
  public void reloadOrders() {
    // All order lines and proxies are dropped and rebuilt from the directory. Lines are made only
    // for relevant orders that are not cancelled or rejected, and filled orders only when they are
    // set to be shown. When orders are hidden, only the removal runs.
    ChartSettings settings = getSettings();
    if (settings == null) return;

    if (settings.isShowOrders()) {
      deleteFiguresOfType(OrderLine.class);
      clearOrderProxies();
      List<MWOrder> orders = OrderDirectory.getAllOrders();
      for (MWOrder order : orders) {
        // The directory keeps ended orders: a cancelled or rejected one has no line.
        if (isOrderIrrelevant(order) || order.isCancelled() || order.isRejected()) continue;
        if (settings.isShowFilledOrders()) addOrderGraph(order);
        else {
          if (!order.isFilled()) addOrderGraph(order);
        }

        // Child orders are refreshed after their parent. refreshOrder refits only for children
        // that already have a line.
        if (order.hasChildren()) {
          List<String> childIds = order.getChildren();
          for (String id : childIds) {
            MWOrder child = OrderDirectory.findOrder(id);
            refreshOrder(child);
          }
        }
      }
    }
    else {
      deleteFiguresOfType(OrderLine.class);
      clearOrderProxies();
    }
  }

  /**
   * Removes the markers of filled orders and, if filled orders are shown, adds markers for them again.
   */
  public void restoreOrderMarkers() {
    // Filled-order lines are deleted and, when filled orders are shown, re-created for each
    // relevant filled order without a proxy. The range is refit only when something changed.
    ChartSettings settings = getSettings();
    if (settings == null || !settings.isShowOrders()) return;
    boolean update = false;

    // Remove the filled orders
    List<Figure> figures = getTopFigures();
    for (Figure fig : figures) {
      if (!(fig instanceof OrderLine)) continue;
      OrderLine or = (OrderLine) fig;
      if (or.isDetached()) continue;
      if (or.getOrder().isFilled()) {
        update = true;
        deleteFigure(or);
        if (!or.isDetached()) removeOrderProxy(or.getOrder().getOrderId());
      }
    }
    // Add the filled orders
    if (getSettings().isShowFilledOrders()) {
      List<MWOrder> orders = OrderDirectory.getAllOrders();
      for (MWOrder order : orders) {
        if (isOrderIrrelevant(order)) continue;
        if (!order.isFilled()) continue;
        if (hasOrderProxy(order.getOrderId())) continue;
        OrderLine proxy = new OrderLine(this, order);
        putOrderProxy(order.getOrderId(), proxy);
        pasteFigure(proxy);
        update = true;
      }
    }
    if (update) {
      if (setVerticalRange(0)) recalculateLayout();
      redraw();
    }
  }

  /**
   * Indicates whether or not auto scale is on.
   *
   * @return Returns true if auto scale is on, otherwise false.
   */
  public boolean isAutoScale() {
    // Only AUTO_SCALE counts; the other scaling modes are all manual.
    return scaling == Scaling.AUTO_SCALE;
  }

  /**
   * Turns auto scale on and off.
   */
  public void setAutoScale(boolean autoScale) {
    // Turning auto scale off switches to PRICE_RANGE only from AUTO_SCALE, so any other mode
    // already chosen is kept.
    if (autoScale) scaling = Scaling.AUTO_SCALE;
    else if (isAutoScale()) scaling = Scaling.PRICE_RANGE;
  }

  /**
   * The Plot Scaling.
   */
  public Scaling getScaling() {
    return scaling;
  }

  public void setScaling(Scaling scaling) {
    // SQUARE is accepted only while its feature flag is on; otherwise the default mode is used
    // instead.
    if (scaling == Scaling.SQUARE && !FeatureFlags.isSquareScalingEnabled())
      scaling = AppSettings.isAutoScaleDefault() ? Scaling.AUTO_SCALE : Scaling.PRICE_RANGE;
    this.scaling = scaling;
  }

  /**
   * The value of the fixed value scaling.
   */
  public Double getScaleValue() {
    return scaleValue;
  }

  public void setScaleValue(Double scaleValue) {
    this.scaleValue = scaleValue;
  }

  /**
   * The value of the "Range by x units" value.
   */
  public Integer getRangeUnits() {
    return rangeUnits;
  }

  public void setRangeUnits(Integer rangeUnits) {
    this.rangeUnits = rangeUnits;
  }

  /**
   * The value of the "Custom Range" value.
   */
  public Double getRangeTicks() {
    return rangeTicks;
  }

  public void setRangeTicks(Double rangeTicks) {
    this.rangeTicks = rangeTicks;
  }

  /**
   * Locks the plot scale.
   */
  public void setFixedRange(boolean v) {
    fixedRange = v;
  }

  /** Fixes the scale where it is now, with the number of ticks kept around it (0 for none). */
  public void setFixedRange(int ticks) {
    // Zero or negative ticks store null. setFixedRange(20) stores 20.0 and turns the fixed range
    // on.
    setRangeTicks(ticks <= 0 ? null : (double)ticks);
    setFixedRange(true);
  }

  public boolean isFixedRange() {
    return fixedRange;
  }

  public boolean isCompressed() {
    // Falls back to the application default whenever no override is set.
    return rangeOverride == null ? AppSettings.isCompressedDefault() : rangeOverride;
  }

  public boolean hasOverride() {
    return rangeOverride != null;
  }

  public void setCompressed(boolean b) {
    // If the user sets the value back to the default, null out our override
    if (b == AppSettings.isCompressedDefault())
      rangeOverride = null;
    else rangeOverride = b;
  }

  /**
   * Reloads the position history from the active data source.
   */
  private void reloadTrades() {
    // Listeners are removed first so re-adding them below does not register the graph twice.
    // Existing trade and link figures are cleared. When neither history nor positions are shown,
    // the method ends with the listeners detached.
    ChartSettings settings = getSettings();
    if (settings == null) return;

    TradeHistoryDirectory.removeListener(this);
    PositionDirectory.removeListener(this);

    deleteFiguresOfType(TradeHistoryFigure.class);
    clearTradeGraphs();
    removeFiguresOfType(TradeLinkFigure.class);

    if (!settings.isShowHistory() && !settings.isShowPositions()) return;

    TradeHistoryDirectory.addListener(this);
    PositionDirectory.addListener(this);
    List<TradeHistory> trades = TradeHistoryDirectory.getByInstrument(getInstrument());
    for (TradeHistory trade : trades)
      addTrade(trade);

    // Order and alert figures are added again after the trades.
    updateTradeMarkers();
  }

  /**
   * Selects the order lines of the supplied order.
   *
   * @param mwOrder The order to check.
   */
  public void selectOrderProxies(MWOrder mwOrder) {
    // Matches by identity of the order object and selects without toggling.
    List<OrderLine> list = getOrderProxies();
    for (OrderLine rule : list) {
      if (rule.getOrder() == mwOrder)
        select(rule, false);
    }
  }

  /**
   * Adds the order and alert figures to the chart when they are enabled.
   */
  public void updateTradeMarkers() {
    // Figures are added only for the parts the settings show. A failure is printed and ends the
    // pass.
    ChartSettings settings = getSettings();
    if (settings == null) return;
    try {
      if (settings.isShowOrders()) {
        for (OrderLine proxy : (List<OrderLine>) getOrderProxies()) {
          addFigure(proxy);
        }
      }

      if (settings.isShowAlerts()) {
        for (AlertFigure af : (List<AlertFigure>) getAlertFigures()) {
          addFigure(af);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the trade figures being tracked by this graph.
   *
   * @return The trade figures being tracked by this graph.
   */
  public List getTradeGraphs() {
    // Returns a copy, so callers can iterate while trades are added or removed.
    return copyTradeGraphs();
  }

  /**
   * Adds a figure for the supplied trade.
   *
   * @param trade The trade that was executed.
   */
  @Override
  public void addTrade(TradeHistory trade) {
    // Skipped when no settings, irrelevant, already tracked under its key, or when positions are
    // shown and the trade is no longer open.
    ChartSettings settings = getSettings();
    if (settings == null || isTradeIrrelevant(trade)) return;
    if (hasTradeGraph(trade.getKey())) return;

    if (settings.isShowPositions() && !trade.isOpen()) return;

    try {
      TradeHistoryFigure thf = new TradeHistoryFigure(this, trade);
      putTradeGraph(trade.getKey(), thf);
      pasteFigure(thf);
      updateTradeMarkers();
      thf.layout();
      thf.refresh();

      // Add the link figure
      if (ServiceHome.isAccountLive(thf.getOrder().getAccount()) && AppSettings.isLinkTradesEnabled() && !trade.isEntry() && !settings.isShowPositions()) {
        if (trade.getLinkedTrade() != null) {
          TradeLinkFigure tlf = new TradeLinkFigure(this, trade.getLinkedTrade(), trade);
          pasteFigure(tlf);
          moveToBack(tlf);  // Put our link figure behind the trade figures
          updateVisibleFigures();  // a graph figure is not added to the painted list by onFigureAdded
          tlf.layout();
          tlf.refresh();
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void addTradeHistories(List tradeHistories) {
    // A null or empty list does nothing; each trade goes through addTrade's filters.
    if (CollectionUtil.isEmpty(tradeHistories)) return;
    for (TradeHistory trade : (List<TradeHistory>) tradeHistories)
      addTrade(trade);
  }

  /**
   * Removes the position graphs from the chart.
   */
  @Override
  public void clearTrades() {
    // Nothing happens when no trade figures exist. Otherwise every trade figure and link figure
    // goes, and the range is refit without them.
    if (!hasTradeGraphs()) return;

    for (TradeHistoryFigure fig : (List<TradeHistoryFigure>) copyTradeGraphs())
      deleteFigure(fig);

    clearTradeGraphs();
    removeFiguresOfType(TradeLinkFigure.class);

    setVerticalRange(0);
    recalculateLayout();
    redraw();
  }

  @Override
  public void removeAccountTrades(Account account) {
    // Link figures are collected first so that links touching a removed trade figure can be
    // deleted with it. A trade figure with no trade is deleted without counting as a change. The
    // range is refit only when a trade of the account was removed.
    if (!hasTradeGraphs()) return;
    List<TradeLinkFigure> tradeLinkFigures = new ArrayList<>();
    List<Figure> figures = getTopFigures();
    for (Figure f : figures) {
      if (f instanceof TradeLinkFigure) {
        tradeLinkFigures.add((TradeLinkFigure) f);
      }
    }
    boolean update = false;
    for (TradeHistoryFigure tgraph : (List<TradeHistoryFigure>) copyTradeGraphs()) {
      TradeHistory trade = tgraph.getOrder();
      if (trade == null) {
        deleteFigure(tgraph);
        continue;
      }
      if (!CollectionUtil.isEqual(account.getAccountID(), trade.getAccountId()))
        continue;
      for (TradeLinkFigure linkFigure : tradeLinkFigures) {
        if (linkFigure.getTradeFigure() != tgraph && linkFigure.getLinkedFigure() != tgraph) continue;
        deleteFigure(linkFigure);
      }

      removeTradeGraph(trade.getKey());
      deleteFigure(tgraph);
      update = true;
    }
    if (!update) return;

    setVerticalRange(0);
    recalculateLayout();
    redraw();
  }


  @Override
  public void removeUserTrades(String userId) {
    // Same removal as removeAccountTrades, matched by user id.
    if (!hasTradeGraphs()) return;
    List<TradeLinkFigure> tradeLinkFigures = new ArrayList<>();
    List<Figure> figures = getTopFigures();
    for (Figure f : figures) {
      if (f instanceof TradeLinkFigure) {
        tradeLinkFigures.add((TradeLinkFigure) f);
      }
    }
    boolean update = false;
    for (TradeHistoryFigure tgraph : (List<TradeHistoryFigure>) copyTradeGraphs()) {
      TradeHistory trade = tgraph.getOrder();
      if (trade == null) {
        deleteFigure(tgraph);
        continue;
      }
      if (!CollectionUtil.isEqual(userId, trade.getUserId())) continue;
      for (TradeLinkFigure linkFigure : tradeLinkFigures) {
        if (linkFigure.getTradeFigure() != tgraph && linkFigure.getLinkedFigure() != tgraph) continue;
        deleteFigure(linkFigure);
      }
      removeTradeGraph(trade.getKey());
      deleteFigure(tgraph);
      update = true;
    }
    if (!update) return;

    setVerticalRange(0);
    recalculateLayout();
    redraw();
  }

  /**
   * Returns the instrument associated with the service type of the account.
   *
   * @return The account instrument.
   */
  public MWInstrument getAccountInstrument() {
    // Null unless both an account and an instrument are set. The instrument is then resolved for
    // the account's service type.
    Account account = getAccount();
    MWInstrument instrument = getInstrument();
    if (account == null || instrument == null) return null;

    return instrument.getInstrument(account.getServiceType());
  }

  /**
   * Called when a position closes.
   *
   * @param position The position that closed.
   */
  @Override
  public void onPositionClosed(Position position) {
    // Entry markers are refreshed for any relevant position. Only in positions-only mode are the
    // position's trade figures removed, and layout happens only if the range changed.
    ChartSettings settings = getSettings();
    if (settings == null || isPositionIrrelevant(position)) return;

    refreshEntryMarkers();

    // Remove the trades
    if (settings.isShowPositions() && !settings.isShowHistory()) {
      List<TradeHistory> trades = TradeHistoryDirectory.getByPosition(position.getId());
      for (TradeHistory trade : trades) {
        TradeHistoryFigure tgraph = removeTradeGraph(trade.getKey());
        if (tgraph != null) deleteFigure(tgraph);
      }
      if (setVerticalRange(0)) {
        recalculateLayout();
        redraw();
      }
    }
  }

  /**
   * Called when a position opens.
   *
   * @param position The position that opened.
   */
  @Override
  public void onPositionOpened(Position position) {
    // In positions mode the instrument's trades are added (addTrade skips duplicates and closed
    // trades), then entry markers are refreshed in every case.
    ChartSettings settings = getSettings();
    if (settings == null || isPositionIrrelevant(position)) return;
    if (settings.isShowPositions()) {
      List<TradeHistory> trades = TradeHistoryDirectory.getByInstrument(getInstrument());
      for (TradeHistory trade : trades)
        addTrade(trade);
      updateTradeMarkers();
      if (setVerticalRange(0)) {
        recalculateLayout();
        redraw();
      }
    }
    refreshEntryMarkers();
  }

  /**
   * Called when a position is updated.
   *
   * @param position The position that was updated.
   */
  @Override
  public void onPositionUpdated(Position position) {
    // A closed position is handled as a close; any other update only refreshes entry markers.
    if (isPositionIrrelevant(position)) return;
    if (position.isClosed()) onPositionClosed(position);
    else refreshEntryMarkers();
  }

  @Override
  public void resetTradeMarkers() {
    // Runs only when history is hidden. It removes all trade figures, refits and reports a
    // selection change.
    ChartSettings settings = getSettings();
    if (settings != null && !settings.isShowHistory()) {
      deleteFiguresOfType(TradeHistoryFigure.class);
      clearTradeGraphs();

      setVerticalRange(0);
      recalculateLayout();
      redraw();
      notifySelectionChanged();
    }
  }

  private void refreshEntryMarkers() {
    // Only figures whose trade is an entry are refreshed.
    List<TradeHistoryFigure> tfl = copyTradeGraphs();
    for (TradeHistoryFigure fig : tfl) {
      if (fig.getOrder() == null || !fig.getOrder().isEntry()) continue;
      fig.refreshEntry();
    }
  }

  /**
   * Removes all order proxies from this graph.
   */
  @Override
  public void removeAllOrders() {
    // Does nothing when there are no proxies. Otherwise it deletes every order line, refits and
    // reports a selection change.
    if (!hasOrderProxies()) return;
    deleteFiguresOfType(OrderLine.class);
    clearOrderProxies();

    setVerticalRange(0);
    recalculateLayout();
    redraw();
    notifySelectionChanged();
  }

  public void discardOrderChanges() {
    // Each line's order drops its unsent edits; lines without an order are skipped.
    if (!hasOrderProxies()) return;
    for (OrderLine proxy : (List<OrderLine>) getOrderProxies()) {
      MWOrder order = proxy.getOrder();
      if (order == null) continue;
      order.discardChanges();
    }
  }

  /**
   * Performs a quick sanity check on the order.
   *
   * @param order The order to check.
   * @return True if the order should not be displayed on this chart instance.
   */
  private boolean isOrderIrrelevant(MWOrder order) {
    // An order is irrelevant when it is null, the graph is destroyed or lacks an instrument or
    // settings, the instrument is unrelated, or the account id differs from the graph's.
    MWInstrument instrument = getInstrument();
    if (order == null || destroyed || instrument == null) return true;
    if (getSettings() == null) return true;

    if (!MWInstrument.isRelated(instrument, order.getInstrument())) return true;
    return !CollectionUtil.isEqual(getAccountId(), order.getAccountID());
  }

  /**
   * Same tests as for orders, and a trade without an account is also irrelevant.
   */
  private boolean isTradeIrrelevant(TradeHistory trade) {
    MWInstrument instrument = getInstrument();
    if (trade == null || destroyed || instrument == null || trade.getAccount() == null) return true;
    if (getSettings() == null) return true;

    if (!MWInstrument.isRelated(instrument, trade.getInstrument())) return true;
    return !CollectionUtil.isEqual(getAccountId(), trade.getAccountId());
  }

  private boolean isPositionIrrelevant(Position position) {
    MWInstrument instrument = getInstrument();
    if (position == null || destroyed || instrument == null) return true;
    if (getSettings() == null) return true;

    if (!MWInstrument.isRelated(instrument, position.getInstrument())) return true;
    return !CollectionUtil.isEqual(getAccountId(), position.getAccountId());
  }

  /**
   * Called when an order is canceled.  Removes the markers from the chart.
   *
   * @param order The order that was canceled.
   */
  @Override
  public void orderCancelled(MWOrder order) {
    // The order's line and the chart are laid out on the FX thread, where they are painted, as at a fill
    if (!Platform.isFxApplicationThread()) { Platform.runLater(() -> orderCancelled(order)); return; }
    // Replay orders are ignored unless the graph is replaying. The line is drawn once in its final
    // state, and taken out of the proxy map at once so later callbacks do not reach it. The figure
    // itself is deleted a second later, followed by a refit.
    ChartSettings settings = getSettings();
    if (settings == null || !settings.isShowOrders() || isOrderIrrelevant(order)) return;

    if (order.isReplay() && !isReplaying()) return;

    OrderLine proxy = findOrderGraph(order.getOrderId());
    if (proxy == null) {
      CollectionUtil.log.warning("PriceGraph::orderCancelled() proxy not found! " + order.getOrderId());
      return;
    }

    // Update the proxy for the cancelled order(s)
    proxy.beginUpdate();
    proxy.updatePrices();
    proxy.layout();
    redraw();

    removeOrderProxy(order.getOrderId());
    UIUtil.runLaterDelayed(() -> {
      deleteFigure(proxy);
      setVerticalRange(0);
      recalculateLayout();
      redraw();
    }, 1000);
  }

  /**
   * Called when an order is rejected.  Removes the markers from the chart.
   *
   * @param order The order that was rejected.
   */
  @Override
  public void orderRejected(MWOrder order) {
    ChartSettings settings = getSettings();
    // A rejection is shown the same way as a cancellation.
    if (settings != null && settings.isShowOrders() && !isOrderIrrelevant(order)) orderCancelled(order);
  }

  /**
   * Adds a working order to the graph.
   *
   * @param order The order to add to the graph.
   */
  private OrderLine addOrderGraph(MWOrder order) {
    // Returns null when no line is made: orders hidden, irrelevant, already shown, or filled (the
    // fill path handles those). A new line is stacked after its parent and before its children so
    // bracket orders keep their drawing order.
    ChartSettings settings = getSettings();
    if (settings == null || !settings.isShowOrders() || isOrderIrrelevant(order)) return null;
    if (hasOrderProxy(order.getOrderId())) return null;
    if (order.isFilled()) {
      orderFilled(order);
      return null;
    }

    OrderLine proxy = new OrderLine(this, order);
    putOrderProxy(order.getOrderId(), proxy);
    pasteFigure(proxy);

    if (!order.isParentEmpty()) {
      OrderLine parent = findOrderProxy(order.getParentId());
      if (parent != null) placeAfter(proxy, parent);
    }
    List<String> children = order.getChildren();
    for (String id : children) {
      OrderLine child = findOrderProxy(id);
      if (child != null) placeBefore(proxy, child);
    }
    return proxy;
  }

  /**
   * Adds or updates the orders for this chart.
   *
   * @param order The order that was created or updated.
   */
  @Override
  public void orderCreated(MWOrder order) {
    // After adding, a refit lays out every line; if the range did not change, only the new line is
    // laid out. New orders are selected.
    OrderLine proxy = addOrderGraph(order);
    if (proxy == null) return;

    if (setVerticalRange(0))
      recalculateLayout();
    else proxy.layout();

    if (order.isNew()) select(proxy, false);
    redraw();
  }

  /**
   * Looks in the proxy map first, then scans the top figures for a line whose order id or original
   * order id matches.
   */
  private OrderLine findOrderGraph(String orderId) {
    OrderLine proxy = findOrderProxy(orderId);
    if (proxy != null) return proxy;
    if (CollectionUtil.isBlank(orderId)) return null;
    List<Figure> figs = getTopFigures();
    for (Figure fig : figs) {
      if (fig == null) continue;
      if (!(fig instanceof OrderLine)) continue;
      proxy = (OrderLine) fig;
      MWOrder order = proxy.getOrder();
      if (order == null) continue;
      if (CollectionUtil.isEqual(order.getOrderId(), orderId))
        return proxy;
      if (!CollectionUtil.isBlank(order.getOrigOrderId()) && CollectionUtil.isEqual(order.getOrigOrderId(), orderId)) {
        return proxy;
      }
    }
    return null;
  }

  /**
   * This is called when an order is filled.
   *
   * @param order The order that was filled.
   */
  @Override
  public void orderFilled(MWOrder order) {
    // The order's line and the chart's drawings are laid out on the FX thread, where they are painted
    if (!Platform.isFxApplicationThread()) { Platform.runLater(() -> orderFilled(order)); return; }
    // A filled order without a line gets one so the fill is visible. When filled orders are
    // hidden, it leaves the map at once and the figure is deleted after 1.5 seconds; otherwise it
    // stays.
    ChartSettings settings = getSettings();
    if (settings == null || !settings.isShowOrders() || isOrderIrrelevant(order)) return;
    boolean showFilled = getSettings().isShowFilledOrders();
    OrderLine proxy = findOrderGraph(order.getOrderId());
    if (proxy == null) {
      proxy = new OrderLine(this, order);
      putOrderProxy(order.getOrderId(), proxy);
      pasteFigure(proxy);
    }
    if (!showFilled) removeOrderProxy(order.getOrderId());
    proxy.beginUpdate();
    proxy.updatePrices();
    proxy.layout();
    redraw();

    OrderLine finalProxy = proxy;
    if (!showFilled) {
      UIUtil.runLaterDelayed(() -> {
        deleteFigure(finalProxy);
        setVerticalRange(0);
        recalculateLayout();
        redraw();
      }, 1500);
    }
  }

  /**
   * This is called when an order is modified.
   *
   * @param order The order that was modified.
   */
  @Override
  public void orderModified(MWOrder order) {
    // An active order without a line is handled as a new order. A line that exists takes the new
    // prices and its related orders are refreshed; then either the range is refit or only that
    // line is laid out.
    if (!Platform.isFxApplicationThread()) { Platform.runLater(() -> orderModified(order)); return; }
    ChartSettings settings = getSettings();
    if (settings == null || !settings.isShowOrders() || isOrderIrrelevant(order)) return;
    OrderLine proxy = findOrderGraph(order.getOrderId());
    // A working order without a line (none was made when it was created) gets one now.
    if (proxy == null) {
      if (order.isActive()) orderCreated(order);
      return;
    }
    proxy.beginUpdate();
    proxy.updatePrices();
    proxy.refreshRelatedOrders();
    proxy.endUpdate();
    if (setVerticalRange(0)) {
      recalculateLayout();
      redraw();
    }
    else {
      proxy.layout();
      redraw();
    }
  }

  @Override
  public void refreshOrder(MWOrder order) {
    // Refits only when orders are shown and the order already has a line.
    ChartSettings settings = getSettings();
    if (settings == null || !settings.isShowOrders()) return;
    if (order == null) {
      return;
    }
    OrderLine proxy = findOrderProxy(order.getOrderId());
    if (proxy == null) {
      return;
    }
    setVerticalRange(0);
    recalculateLayout();
    redraw();
  }

  @Override
  public void orderIdChanged(String oldOrderId, String newOrderId) {
    // Moves the line to the new id so later lookups by the new id find it.
    ChartSettings settings = getSettings();
    if (settings == null || !settings.isShowOrders()) return;

    OrderLine proxy = removeOrderProxy(oldOrderId);
    if (proxy != null)
      putOrderProxy(newOrderId, proxy);
  }

  /**
   * Removes the order graph from the graph.
   *
   * @param order The order to be removed.
   */
  @Override
  public void orderRemoved(MWOrder order) {
    // The line is taken from the map, or found among the figures if the map lacks it, and then
    // deleted.
    ChartSettings settings = getSettings();
    if (settings == null || !settings.isShowOrders() || isOrderIrrelevant(order)) return;
    OrderLine proxy = removeOrderProxy(order.getOrderId());
    if (proxy == null) proxy = findOrderGraph(order.getOrderId());
    if (proxy == null) {
      return;
    }
    proxy.beginUpdate();
    deleteFigure(proxy);
    if (setVerticalRange(0)) {
      recalculateLayout();
      redraw();
    }
  }

  /**
   * Looks in the map first, then among proxies for a matching original order id. Unlike
   * findOrderGraph, it does not scan the figures.
   */
  public OrderLine findOrderProxy(String id) {
    OrderLine op = getOrderProxy(id);
    if (op != null) return op;
    List<OrderLine> proxies = getOrderProxies();
    for (OrderLine proxy : proxies) {
      if (proxy == null) continue;
      MWOrder order = proxy.getOrder();
      if (order == null) continue;
      if (!CollectionUtil.isBlank(order.getOrigOrderId()) && CollectionUtil.isEqual(id, order.getOrigOrderId()))
        return proxy;
    }
    return null;
  }

  /**
   * Returns the name of this graph.
   *
   * @return The name of this graph.
   */
  @Override
  public String getGraphName() {
    return getLabel("LBL_PRICE_GRAPH");
  }

  /**
   * Gets the graphs name based on it's current instrument.
   *
   * @return The name of this graph based on it's current instrument.
   */
  @Override
  public String toString() {
    return getGraphName() + ": " + getInstrument();
  }

  /**
   * Lays out the panels, the jump button and the indicator labels.
   */
  @Override
  protected void layoutPanels() {
    // The jump button sits 10 pixels from the right edge and 20 from the bottom of the chart
    // bounds.
    super.layoutPanels();
    if (chartBounds == null) return;

    if (jumpButton != null) {
      Rectangle2D bounds = jumpButton.getButtonBounds();
      jumpButton.setOffset((int) (chartBounds.getMaxX() - bounds.getWidth() - 10), (int) (chartBounds.getMaxY() - bounds.getHeight() - 20));
    }
    layoutIndicators();
  }

  /**
   * Indicates whether or not this graph can be scrolled when auto-scroll is enabled.
   *
   * @return true if the graph can be auto scrolled, otherwise false.
   */
  @Override
  public boolean isScrollable() {
    // Auto scale allows scrolling. Otherwise square scaling and a fixed range block it.
    if (isAutoScale()) return true;
    return getScaling() != Scaling.SQUARE && !isFixedRange();
  }

  /**
   * Centers the plot over the last bar while keeping previous scale values..
   */
  public void centerOnBar() {
    // Applies only to a graph that is not scrollable. The current span is centered on the last
    // bar's close and then kept inside the visible highs and lows. With a span of 10, a close of
    // 104 and a visible high of 107, the top would be 109, so the range becomes 97 to 107.
    if (isScrollable()) return;
    ValueAxis panel = getMainPanel();
    MWInstrument instrument = getInstrument();
    double closePos = panel.getMax();
    double openPos = panel.getMin();
    com.melsanex.platform.databean.Bar b = getEndBarModel();
    if (b == null) return;

    // Figure out where we are currently. We want to center around this value
    BarData data = getSettings().getBarData();
    BarType type = getSettings().getBarType();
    double scaleA = instrument.round((double) b.getClose(data, type));

    double r = closePos - openPos;

    List<com.melsanex.platform.databean.Bar> bars = this.bars;
    int min = startIndex;
    int max = endIndex;
    if (CollectionUtil.isEmpty(bars)) return;
    double maxV = Float.MIN_VALUE;
    double minV = Float.MAX_VALUE;
    for (int i = min; i <= max; i++) {
      if (i < 0 || i >= bars.size()) continue;
      com.melsanex.platform.databean.Bar bar = bars.get(i);
      double h = instrument.round((double) bar.getHigh(data, type));
      double l = instrument.round((double) bar.getLow(data, type));
      if (h > maxV) maxV = h;
      if (l < minV) minV = l;
    }

    if (scaleA + (r / 2.0f) > maxV) {
      closePos = maxV;
      openPos = closePos - r;
    }
    else if (scaleA - (r / 2.0f) < minV) {
      openPos = minV;
      closePos = openPos + r;
    }
    else {
      closePos = instrument.round(scaleA + (r / 2.0f));
      openPos = instrument.round(scaleA - (r / 2.0f));
    }

    panel.setBounds(openPos, closePos);
    super.updateLastPoint();
  }

  /**
   * Applies the correct scale based on the settings
   */
  public boolean applyPriceRangeScale() {
    // PRICE_RANGE uses the fixed tick count times the tick size: 40 ticks of 0.25 give 10. Other
    // manual modes use scale value divided by units and bar width, times the chart height and tick
    // size: 10, 5 units and bar width 4 give 0.5 per pixel, and 400 pixels at tick 0.01 give 2.0.
    // Cash instruments use the point size as the tick.
    if (isAutoScale()) return false;

    Double range = rangeTicks;
    if (getScaling() == Scaling.PRICE_RANGE && (!isFixedRange() || range == null)) return false;

    ValueAxis panel = getMainPanel();
    MWInstrument instrument = getInstrument();
    Rectangle b = getChartBounds();
    if (instrument == null || panel == null || b == null) return false;

    double tickSize = getTicker().getTickSize();
    if (instrument.isCash()) tickSize = instrument.getPointSize();

    double crange = instrument.round(panel.getMax() - panel.getMin());
    if (getScaling() == Scaling.PRICE_RANGE) {
      range = range * tickSize;
      range = (double)instrument.round(range);
    }
    else {
      Double scaleValue = this.scaleValue;
      Integer rangeUnits = this.rangeUnits;
      ChartSettings settings = getSettings();
      if (scaleValue == null || rangeUnits == null || settings == null) return false;

      double upp = (double) scaleValue / (double) rangeUnits;
      double ppp = upp / settings.getBarWidth();

      range = (double)instrument.round((double) b.height * ppp * tickSize);
    }
    // A zero or unchanged span counts as applied. A new span is centered on the current middle of
    // the panel.
    if (range == 0) return true;
    if (range == crange) return true;

    double c = (panel.getMax() + panel.getMin()) / 2.0;
    panel.setBounds(c - range / 2.0, c + range / 2.0);

    super.updateLastPoint();
    return true;
  }

  @Override
  public void setBars(List bars, int index, int endBar) {
    super.setBars(bars, index, endBar);
    // The jump button's visibility follows the new end bar.
    updateJumpButton(endBar);
  }

  private void updateJumpButton(int endBar) {
    // Shown when the end bar is before the last bar: with 500 bars and end bar 480, it is shown.
    if (!CollectionUtil.isEmpty(bars) && endBar < bars.size() - 1) {
      if (!getTopFigures().contains(jumpButton))
        pasteFigure(jumpButton);
    }
    else removeFromLists(jumpButton);
  }

  @Override
  public void setBarRange(int index, int barsSize) {
    super.setBarRange(index, barsSize);
    // The jump button's visibility is updated after the range change.
    updateJumpButton(barsSize);
  }

  /**
   * Every accessor below locks on the map it uses, and the list getters return copies, so loops
   * over lines or trades run outside the lock.
   */
  private Map orderProxies = new HashMap(1);
  private Map tradeGraphs = new HashMap(1);

  private OrderLine removeOrderProxy(String orderId) {
    synchronized (orderProxies) {
      return (OrderLine) orderProxies.remove(orderId);
    }
  }

  private boolean hasOrderProxy(String orderId) {
    synchronized (orderProxies) {
      return orderProxies.containsKey(orderId);
    }
  }

  private OrderLine getOrderProxy(String orderId) {
    synchronized (orderProxies) {
      return (OrderLine) orderProxies.get(orderId);
    }
  }

  private void putOrderProxy(String orderId, OrderLine proxy) {
    synchronized (orderProxies) {
      orderProxies.put(orderId, proxy);
    }
  }

  private List getOrderProxies() {
    synchronized (orderProxies) {
      return new ArrayList(orderProxies.values());
    }
  }

  private void clearOrderProxies() {
    synchronized (orderProxies) {
      orderProxies.clear();
    }
  }

  private boolean hasOrderProxies() {
    synchronized (orderProxies) {
      return !CollectionUtil.isEmptyMap(orderProxies);
    }
  }

  private TradeHistoryFigure removeTradeGraph(String tradeKey) {
    synchronized (tradeGraphs) {
      return (TradeHistoryFigure) tradeGraphs.remove(tradeKey);
    }
  }

  private boolean hasTradeGraph(String tradeKey) {
    synchronized (tradeGraphs) {
      return tradeGraphs.containsKey(tradeKey);
    }
  }

  private void putTradeGraph(String tradeKey, TradeHistoryFigure graph) {
    synchronized (tradeGraphs) {
      tradeGraphs.put(tradeKey, graph);
    }
  }

  private List copyTradeGraphs() {
    synchronized (tradeGraphs) {
      return new ArrayList(tradeGraphs.values());
    }
  }

  private void clearTradeGraphs() {
    synchronized (tradeGraphs) {
      tradeGraphs.clear();
    }
  }

  private boolean hasTradeGraphs() {
    synchronized (tradeGraphs) {
      return !CollectionUtil.isEmptyMap(tradeGraphs);
    }
  }

  // ---------- What the chart, its window and tools ask of the price graph ---------- //

  private Boolean autoScalePrice = null;
  /**
   * Scale settings kept for the chart's scale dialog; setVerticalRange does not read them.
   */
  private Double range = null, squarePrice = null;
  private Integer squareBars = null;
  private boolean lockRange = false, dataLocked = false, locked = false;

  /** Whether auto scale fits the prices only (not the studies and drawings); unset until chosen. */
  public boolean hasAutoScalePrice() { return autoScalePrice != null; }
  /**
   * False until a choice has been made.
   */
  public boolean isAutoScalePrice() { return autoScalePrice != null && autoScalePrice; }
  public void setAutoScalePrice(boolean b) { autoScalePrice = b; }

  /** The price span of a price range scale, and whether it stays when the bar size changes. */
  public Double getRange() { return range; }
  public void setRange(Double r) { range = r; }
  public boolean isLockRange() { return lockRange; }
  public void setLockRange(boolean b) { lockRange = b; }
  /** Whether the scale is kept when the bars change (a locked or fixed range). */
  public boolean isKeepScale() { return lockRange || isFixedRange(); }

  /** Square scaling: the price per square of so many bars. */
  public Double getSquarePrice() { return squarePrice; }
  public void setSquarePrice(Double d) { squarePrice = d; }
  public Integer getSquareBars() { return squareBars; }
  public void setSquareBars(Integer n) { squareBars = n; }

  public void setTopInset(int px) { mainPanel.setTopInset(px); }
  public void setBottomInset(int px) { mainPanel.setBottomInset(px); }

  /** Applies a price range scale when that is the scaling; true when it set the range. */
  public boolean updateAutoRange()
  {
    // Applies only in PRICE_RANGE mode with a range set; the work is done by applyPriceRangeScale.
    if (getScaling() != Scaling.PRICE_RANGE || range == null) return false;
    return applyPriceRangeScale();
  }

  public boolean updateAutoScaleRange() { return updateAutoScale(); }

  /** Drops the current scale, so the next layout fits the prices again. */
  public void resetScale()
  {
    // With needsRangeFit set, the next setVerticalRange fits the bars before measuring the
    // figures.
    mainPanel.reset();
    needsRangeFit = true;
  }

  /**
   * True while a fit is pending or the parent reports a rescale is needed.
   */
  public boolean needsRedraw() { return needsRangeFit || needsRescale(); }

  /** The chart's quote and order state changed: labels, indicator lines and orders are shown again. */
  public void refreshView()
  {
    // Labels are rebuilt before the indicator lines are updated.
    rebuildIndicators();
    updateIndicatorLines();
    redraw();
  }

  /** The indicator settings changed: the quote lines are set up again. */
  public void updateIndicators()
  {
    // Quote indicators are added before updateQuoteIndicators adjusts bid and ask, and before the
    // lines are drawn again.
    addTickerIndicators();
    updateQuoteIndicators();
    updateIndicatorLines();
    repaint();
  }

  public void updateLabels() { rebuildIndicators(); layoutIndicators(); repaint(); }

  /**
   * A null list is treated as empty, which makes updateStudies2 remove any template figures.
   */
  public void setChartTemplates(List templates) { updateStudies2(templates == null ? new ArrayList() : templates); }

  /** Widens (steps above 0) or narrows the price range shown. */
  public void adjustVerticalRange(int steps) { scrollVertical(steps); }

  public com.melsanex.platform.ui.draw.DataPoint getDataPoint(double x, double y)
  {
    // Coordinates are rounded to pixels: (10.6, 3.2) becomes (11, 3).
    return getDataPointAt(new Point((int)Math.round(x), (int)Math.round(y)));
  }

  /** Escape: order changes not yet sent are dropped, and the temporary marks go. */
  public void cancelActions()
  {
    // Unsent order edits are discarded before the transient marks are cleared.
    discardOrderChanges();
    clearTransients();
    repaint();
  }

  /** Removes the marks that only last while the pointer is on the graph. */
  public void clearTransients()
  {
    clearPriceLabel();
    clearHover();
  }

  public void removeOrderProxies(MWOrder order)
  {
    // Matches lines by identity of the order. Each match leaves the map and the graph.
    if (order == null) return;
    for (OrderLine proxy : (List<OrderLine>)getOrderProxies())
      if (proxy.getOrder() == order) {
        removeOrderProxy(order.getOrderId());
        deleteFigure(proxy);
      }
  }

  /** An order line changed its order (price dragged): the lines are laid out again. */
  public void notifyOrderChanged() { UIUtil.runOnFxThread(() -> { recalculateLayout(); repaint(); }); }

  /** While the bars are locked, the data editor tools do nothing. */
  public boolean isDataLocked() { return dataLocked; }
  public void setDataLocked(boolean b) { dataLocked = b; }
  /** While locked, the order lines cannot be dragged. */
  public boolean isLocked() { return locked; }
  public void setLocked(boolean b) { locked = b; }

  public CompositeGraph getCompositeGraph() { return getChart(); }

  /**
   * Plot wrappers tracked so each one is pasted once and refreshed by refreshIndicators.
   */
  private final List<app.selsarix.PlotWrapper> plotWrappers = new ArrayList<>();

  /** A study's price plot drawn on this graph. */
  public void addPlotWrapper(app.selsarix.PlotWrapper pw)
  {
    // Null and repeated wrappers are ignored. A new one is pasted first, then its indicators and
    // plot are laid out.
    if (pw == null || plotWrappers.contains(pw)) return;
    plotWrappers.add(pw);
    pasteFigure(pw);
    pw.updateIndicators();
    pw.layoutPlot();
  }

  public void removePlotWrapper(app.selsarix.PlotWrapper pw)
  {
    // Only a wrapper that was present is removed and repainted.
    if (pw == null || !plotWrappers.remove(pw)) return;
    removeFigure(pw);
    repaint();
  }

  /** The studies' latest values go on the value axis again. */
  public void refreshIndicators()
  {
    // Each plot wrapper updates its indicators before the study and line indicators are refreshed.
    for (app.selsarix.PlotWrapper pw : plotWrappers) pw.updateIndicators();
    updateAllStudyIndicators();
    updateIndicatorLines();
  }
  /**
   * The instrument argument is ignored; the graph's own settings are returned.
   */
  public ChartSettings getSettings(MWInstrument instrument) { return getSettings(); }
  public void enableBase() { enableBaseAndTitle(); }

  @Override
  public boolean checkRange(int barsAdded)
  {
    // Only auto scale reacts to added bars, by reporting whether a rescale is needed.
    if (!isAutoScale()) return false;
    return needsRescale();
  }
}
