/*
 * Abstract base of a chart graph that keeps a bar list with an inclusive visible index range, its
 * value panes (main, crosshair and side panels), a time axis and several registries of figures,
 * and paints all of it onto a canvas. setSettings binds the graph's ticker, account and chart
 * properties to the owning CompositeGraph; a ticker change runs attachTicker, which subscribes the
 * graph to the ticker's and instrument's property events that propertyChange turns into indicator
 * lines and alert values. setBars or setData hand bars to every active study, and
 * recalculateLayout runs prepareGraphs, updateLayout and layoutGraphs before indicator lines and
 * figure layouts are refreshed. Painting goes paint, paintContent, drawGraph, drawFigures and
 * drawBars, each layer drawn over the previous one. Most methods read getSettings3() without a
 * null check, so settings must be set, and initComponents must have made the main pane, before
 * layout or painting.
 */
package com.melsanex.platform.ui.draw;

import com.melsanex.platform.databean.AlertListener;
import com.melsanex.platform.databean.DataBean;
import app.config.DataModel;
import app.chart2.CrossHairRenderer;
import chart.TimeLineRenderer;
import app.chart2.PriceGraph;
import app.chart2.ValueSource;
import config.GraphModel;
import app.config.OverlaySettings;
import app.config.StudyConfig;
import app.chart.Chart;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.Tick2;
import prefs.UIPrefs;
import app.selsarix.FigureBase;
import app.selsarix.InstrumentOverlay;
import app.selsarix.StudyWrapper;
import app.selsarix.StudyWrapper2;
import studies.InstrumentStudy;
import tools.ChartPoint;
import app.trendline.TrendLine;
import app.ui.fonts.UIUtil;
import com.melsanex.platform.ui.draw.Support.BrokerRegistry;
import util.ValueChangeSupport;
import app.wave.WaveFigure;
import app.wave.WaveHelper;
import app.window.DialogHelper;
import app.window.DecoratedStage;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.common.WatchListObserver;
import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.ChartShade;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.Layout;
import com.melsanex.platform.common.Enums.PercentChangeBar;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.AlertHistory;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.Plot;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.ui.draw.component.AnalysisComponent;
import com.melsanex.platform.ui.draw.component.DrawComponent;
import com.melsanex.platform.ui.draw.component.FeatureComponent;
import com.melsanex.platform.ui.draw.component.FigureOrderComparator;
import com.melsanex.platform.ui.draw.component.PriorityComparator;
import com.melsanex.platform.ui.draw.component.graph.AlertFigure;
import com.melsanex.platform.ui.draw.component.graph.AlertHistoryFigure;
import com.melsanex.platform.ui.draw.component.graph.BarFigure;
import com.melsanex.platform.ui.draw.component.graph.ChartLabel;
import com.melsanex.platform.ui.draw.component.graph.GraphPane;
import com.melsanex.platform.ui.draw.component.graph.HorizontalRule;
import com.melsanex.platform.ui.draw.component.graph.InstrumentAware;
import com.melsanex.platform.ui.draw.component.graph.PercentChangeFigure;
import com.melsanex.platform.ui.draw.component.graph.RuleBase;
import com.melsanex.platform.ui.draw.component.graph.SelectionArea;
import com.melsanex.platform.ui.draw.component.graph.TradeHistoryFigure;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;

/**
 * The base class for all graphs
 */
public abstract class Graph extends DrawableArea implements DialogHelper, WatchListObserver, com.melsanex.platform.common.ConfigListener, PropertyChangeListener, AlertListener, FigureContainer
{
  /**
   * Indicator key under which the crosshair's value is shown on every pane and on the time axis;
   * crosshairListener, updateCrosshair and setCrosshairPanel add or remove it.
   */
  public static final String CROSSHAIR = "crosshair";
  /** The kinds of graph a chart holds, as descriptors name them. */
  public static final com.melsanex.platform.common.Enums.Graph PRICE = com.melsanex.platform.common.Enums.Graph.PRICE;
  public static final com.melsanex.platform.common.Enums.Graph STUDY = com.melsanex.platform.common.Enums.Graph.STUDY;

  /**
   * Set through setSettings, which also moves barSizeListener onto its bar size property; nearly
   * every method reads it through getSettings3(), many without guarding null.
   */
  private ChartSettings settings;

  /**
   * HorizontalRule markers added by addRule; getHorizontalRule searches them before
   * horizontalRules, and drawGraph draws them before the chart-level markers.
   */
  private BrokerRegistry markers = new BrokerRegistry();
  /**
   * Keys are the properties whose price line is drawn across the plot; the value is the cached
   * line, null until updateIndicatorLines or propertyChange computes it. destroy sets the map to
   * null, which is why its readers check for null.
   */
  private Map<String, Line2D> indicatorLines = new HashMap<String, Line2D>(1);
  /**
   * Per-key line colour and stroke used by drawGraph when no application-wide indicator info
   * applies to the key.
   */
  private Map<String, IndicatorInfo> indicatorInfos = new HashMap<String, IndicatorInfo>(1);
  /**
   * Rules by key, for example the "horizontalRule" that setHorizontalRule makes at a pointer's y;
   * destroy nulls it, which getHorizontalRule and hasGuides guard against.
   */
  private Map<String, RuleBase> horizontalRules = new HashMap<String, RuleBase>(1);

  /**
   * One BarFigure per shown bar, rebuilt by layoutGraphs and setData; getBarComponentAt maps
   * component index i to bar index startIndex + i.
   */
  protected List<BarFigure> barComponents = new ArrayList<BarFigure>(1);

  /**
   * drawBars uses linePath (with lineFillPath between gradientTop and gradientBottom) first, then
   * the bid and ask paths when both exist, and otherwise the bar components.
   */
  protected Path2D linePath = null;
  protected Path2D lineFillPath = null;
  protected int gradientTop = 0;
  protected int gradientBottom = 0;
  protected Path2D bidPath = null;
  protected Path2D askPath = null;

  /**
   * Every study and every instrument overlay; onFigureAdded puts overlays here as well as in
   * studyFigures, so loops over this registry meet overlays too.
   */
  protected BrokerRegistry barFigures = new BrokerRegistry();
  /**
   * Instrument overlays only; drawFigures draws them right after the bars.
   */
  protected BrokerRegistry studyFigures = new BrokerRegistry();
  protected BrokerRegistry indicatorFigures = new BrokerRegistry();
  protected BrokerRegistry overlays = new BrokerRegistry();

  /**
   * Value sources by key, in the order added; study values use "valueKey:valueId" and instrument
   * values "TYPE(SYMBOL)", as the fire methods build them. One source may sit under two keys,
   * which getValueSources removes.
   */
  protected Map<String, ValueSource> valueSources = new java.util.LinkedHashMap<String, ValueSource>(1);

  /**
   * Listeners by value key; propertyChange fires ticker prices under AlertInput names,
   * fireStudyValueChanged fires study values, and onTick refires last, bid and ask during replay.
   */
  protected ValueChangeSupport changeSupport = new ValueChangeSupport(this);
  /**
   * Components outside the figure lists that receive update, append and removeBar after the
   * studies have.
   */
  private BrokerRegistry extraComponents = new BrokerRegistry();

  /**
   * The full bar list; startIndex and endIndex bound the shown bars inclusively and are clamped to
   * the list by setBars and setVisibleRange.
   */
  protected List bars;
  protected int startIndex;
  protected int endIndex;

  /**
   * getPanelForBars prefers crosshairPanel when one is set; prepareGraphs gives both panes the
   * same rectangle, so they overlap exactly.
   */
  protected GraphPane mainPanel;
  protected GraphPane crosshairPanel;
  protected BrokerRegistry subPanels = new BrokerRegistry();
  protected TimeAxis timeAxis;
  /**
   * Both come from prepareGraphs; isReady is true only once both exist, and drawGraph returns
   * before painting without chartBounds.
   */
  protected Rectangle chartBounds = null;
  protected Rectangle barArea = null;
  protected String title;

  /**
   * Feature components for bar updates; nodeFigures holds just the wave figures among them.
   */
  private BrokerRegistry chartFigures = new BrokerRegistry();
  private BrokerRegistry nodeFigures = new BrokerRegistry();
  /**
   * The figures currently visible, rebuilt by updateVisibleFigures; it is the list drawn,
   * hit-tested and laid out.
   */
  private BrokerRegistry allFigures = new BrokerRegistry();

  /**
   * The visible list from before the last updateVisibleFigures; onFiguresUpdated compares against
   * it to decide on a relayout, and resizeLayout lays out from scratch only figures that are new
   * since then.
   */
  private List lastFigures = null;
  /**
   * End of the time axis at the main pane's current y, refreshed by updateLastPoint after any
   * change to pane size, offset or range.
   */
  private Point2D lastPoint = null;

  private Font font = null;

  /**
   * Horizontal and vertical crosshair lines; drawCrosshairs gives both the plot rectangle before
   * drawing them.
   */
  private CrossHairRenderer priceLine;
  private TimeLineRenderer timeLine;
  private SelectionArea selectionArea = null;

  /**
   * Size at the last layout done by onAttached, so an unchanged size skips the relayout.
   */
  protected Dimension lastSize = null;
  /**
   * Price of the label drawn at the right edge of the plot, filled in buy or sell colour by
   * priceLabelBuy; null hides it.
   */
  private Double priceLabel = null;
  private boolean priceLabelBuy = false;

  /**
   * The ticker listener detaches the graph from the previous ticker and its instrument and
   * attaches the new one; tickerProperty is bound to the chart's ticker in setSettings, so it runs
   * whenever the chart changes instrument.
   */
  public Graph(GraphModel config)
  {
    super(config);
    this.priceLine = new CrossHairRenderer(this);
    this.timeLine = new TimeLineRenderer(this);
    AlertDirectory.addListener(this);
    tickerProperty.addListener((ChangeListener<Ticker>)(arg0, arg1, arg2) -> {
      if (arg1 != null)
      {
        arg1.removePropertyChangeListener(this);
        arg1.getInstrument().removePropertyChangeListener(this);
      }
      attachTicker(arg2);
    });
    AppSettings.register(this);
    UIPrefs.init();
  }

  @Override
  public boolean isDark()
  {
    // The global theme's darkness stands when there are no settings or no chart theme in them.
    boolean dark = ChartTheme.dark();
    ChartSettings cs = getSettings3();
    if (cs == null) return dark;
    if (cs.getChartTheme() == null) return dark;
    return cs.getChartTheme().isDark();
  }

  public boolean isReplaying()
  {
    // A destroyed graph never counts as replaying; otherwise the chart's series player decides.
    if (destroyed) return false;
    SeriesPlayer ds = getBarSeries();
    return ds != null && ds.isPlaying();
  }

  public boolean isEditable() { return true; }

  public void loadParameters(Map parms, int max) {}

  public void addValueListener(String key, PropertyChangeListener l)
  {
    // Null listeners and blank keys are ignored, as is a call after changeSupport is gone.
    if (l == null || changeSupport == null) return;
    if (CollectionUtil.isBlank(key)) return;
    changeSupport.addListener(key, l);
  }

  public void removeValueListener(String key, PropertyChangeListener l)
  {
    if (l == null || changeSupport == null) return;
    if (CollectionUtil.isBlank(key)) return;
    changeSupport.removeListener(key, l);
  }

  public List getIndicatorFigures() { return indicatorFigures.list(); }
  public List getOverlays() { return overlays.list(); }

  public GraphPane getValuePanel(String key)
  {
    return getPaneForSource(getValueSource(key));
  }

  /**
   * Collects the main pane, the panes of active bar figures and the panes of all overlays; since
   * overlays also sit in barFigures, a pane can appear more than once.
   */
  protected List<GraphPane> getAllPanels()
  {
    List<GraphPane> res = new ArrayList<>();
    res.add(mainPanel);
    for(FigureBase sw : (List<FigureBase>) barFigures.list())
    {
      if (!sw.isActiveFor(getSettings3())) continue;
      if (sw.getPane() == null) continue;
      res.add(sw.getPane());
    }
    for(InstrumentOverlay e : (List<InstrumentOverlay>) getStudyFigures())
    {
      GraphPane p = e.getPane();
      if (p != null) res.add(p);
    }
    return res;
  }

  /**
   * Resolution order: no source means the main pane; a study source uses its study's panel, then
   * its pane; an instrument source uses the pane of the overlay on that same instrument object;
   * anything unresolved falls back to the main pane.
   */
  public GraphPane getPaneForSource(ValueSource vs)
  {
    if (vs == null) return getMainPanel();
    StudyWrapper2 sw = vs.getStudyWrapper(this);
    if (sw != null)
    {
      if (sw.getPanel() != null) return sw.getPanel();
      if (sw.getPane() != null) return sw.getPane();
    }
    else if (vs.getInstrument() != null)
    {
      for (InstrumentOverlay overlay : (List<InstrumentOverlay>) getStudyFigures())
      {
        if (overlay.getSettings().getInstrument() == vs.getInstrument())
        {
          GraphPane panel = overlay.getPane();
          if (panel != null) return panel;
        }
      }
    }
    return getMainPanel();
  }

  public boolean isValueEnabled(String key)
  {
    ValueSource s = valueSources.get(key);
    if (s == null) return false;
    return s.isEnabled();
  }

  public ValueSource getValueSource(String key)
  {
    return valueSources.get(key);
  }

  public ValueSource findValueSource(String name)
  {
    if (CollectionUtil.isBlank(name)) return null;
    for(ValueSource s : valueSources.values())
    {
      if (s == null) continue;
      if (CollectionUtil.equals(s.getName(), name)) return s;
    }
    return null;
  }

  public Object getValue(String key)
  {
    ValueSource s = valueSources.get(key);
    if (s == null) return null;

    return s.getValue(this);
  }

  public Object getCurrentValue(String key)
  {
    ValueSource s = valueSources.get(key);
    if (s == null) return null;
    return s.getCurrent(this);
  }

  /**
   * Reads the second-to-last bar: with 10 bars it asks the source for index 8; fewer than two bars
   * give null.
   */
  public Object getPreviousValue(String key)
  {
    ValueSource s = valueSources.get(key);
    if (s == null) return null;
    if (CollectionUtil.isEmpty(bars)) return null;
    if (bars.size() <= 1) return null;
    return s.getValueAt(this, bars.size()-2);
  }

  public Object getValueAt(String key, int idx)
  {
    ValueSource s = valueSources.get(key);
    if (s == null) return null;
    return s.getValueAt(this, idx);
  }

  /**
   * Scans back from the last bar down to index 1 for the first non-null value; with 5 bars and
   * values only at 0 to 2 it returns 2. With no source, or no value found, the last index is
   * returned.
   */
  public int getLastIndexWithValue(String key)
  {
    ValueSource s = valueSources.get(key);
    if (s == null) return bars.size()-1;
    for(int idx=bars.size()-1; idx>0; idx--)
    {
      Object val = s.getValueAt(this, idx);
      if (val != null) return idx;
    }
    return bars.size()-1;
  }

  public void fireStudyValueChanged(StudyWrapper study, ValueDescriptor vd, Object oldVal, Object val)
  {
    // The key built here is the same "valueKey:valueId" form collectDependencies and
    // onFiguresDeleted use, so only a registered source fires.
    String varName = vd.getKeyAsString();
    String key = varName + ":" + study.getValueId();
    ValueSource s = valueSources.get(key);
    if (s == null) return;
    changeSupport.fire(key, oldVal, val);
  }

  public void fireInstrumentValue(InstrumentOverlay overlay)
  {
    MWInstrument inst = overlay.getSettings().getInstrument();
    // The key is the overlay type's name followed by the symbol in parentheses; the new value is
    // read from the source rather than passed in.
    String key = overlay.getSettings().getType().name() + "(" + inst.getSymbol() + ")";
    ValueSource s = valueSources.get(key);
    if (s == null) return;
    changeSupport.fire(key, null, s.getValue(this));
  }

  @Override
  public void addFigure(Figure figure)
  {
    // Non-global alerts are registered with the directory here; global ones reach the graph
    // through onAlertAdded instead.
    super.addFigure(figure);
    if (figure instanceof AlertFigure)
    {
      Alert a = ((AlertFigure)figure).getAlert();
      if (!a.isGlobal()) AlertDirectory.register(a);
    }
  }

  @Override
  public void removeFigure(Figure figure)
  {
    super.removeFigure(figure);
  }

  /** A drawing the user adds is an edit of the analysis, which undo takes back. */
  @Override
  public void addNewFigure(Figure f)
  {
    // Whether the figure was already among the main figures is taken before the super call, so
    // only a figure that this call actually adds records an undo edit; a null figure counts as
    // known.
    boolean known = f == null || getMainFigures().contains(f);
    super.addNewFigure(f);
    if (!known && getMainFigures().contains(f)) addFigureEdit(Collections.singletonList(f.getModel()), true);
  }

  /** So are the drawings the user deletes: undo puts them back. */
  @Override
  public void deleteFigures(List figs)
  {
    List beans = new ArrayList();
    // Beans are gathered before super.deleteFigures, because once deleted the model no longer
    // contains them and the undo edit would be empty.
    if (figs != null) for (Object o : figs) if (getModel().contains(((Figure)o).getModel())) beans.add(((Figure)o).getModel());
    // an alert's line is none of the drawings: deleting it cancels its alert, which takes the line off (as CANCEL_ALERTS does)
    if (figs != null) for (Object o : figs) if (o instanceof AlertFigure) AlertDirectory.remove(((AlertFigure)o).getAlert());
    super.deleteFigures(figs);
    addFigureEdit(beans, false);
  }

  /** A drag of drawings is recorded too, one change a drawing: undo puts them back. */
  @Override
  public void updateFigures(List figs)
  {
    List<edits.ComponentEdit> l = new ArrayList<>();
    // An edit is made only for figures being dragged that have a config; edits are built before
    // the update and added to undo support only after it.
    for (Object o : figs) if (((Figure)o).isMoving() && ((Figure)o).getConfig() != null) l.add(new edits.ComponentEdit(((Figure)o).getConfig(), getUndoSupport()));
    super.updateFigures(figs);
    if (getUndoSupport() != null) for (edits.ComponentEdit e : l) getUndoSupport().addEdit(e);
  }

  /** Not while the chart loads its analysis (its updates deferred). */
  private void addFigureEdit(List beans, boolean added)
  {
    CompositeGraph c = getChart();
    // Nothing is recorded for an empty list, without a chart or undo support, or while the chart
    // defers updates.
    if (!beans.isEmpty() && c != null && !c.isDeferUpdates() && getUndoSupport() != null)
      getUndoSupport().addEdit(new edits.FigureEdit(getModel(), beans, added));
  }

  public void onStudiesChanged() {}

  public void showOverlays()
  {
    // Returns when overlays are already shown; otherwise turns them on and has the chart refresh
    // every graph.
    if (getSettings3().isShowOverlays()) return;
    getSettings3().setShowOverlays(true);
    getChart().refreshGraphs();
  }

  public void showLines()
  {
    // Lines need overlays shown too, so both flags are set; the refresh happens only when one of
    // them was off.
    if (getSettings3().isShowOverlays() && getSettings3().isShowLines()) return;
    getSettings3().setShowOverlays(true);
    getSettings3().setShowLines(true);
    getChart().refreshGraphs();
  }

  public void showText()
  {
    if (getSettings3().isShowOverlays() && getSettings3().isShowText()) return;
    getSettings3().setShowOverlays(true);
    getSettings3().setShowText(true);
    getChart().refreshGraphs();
  }

  /** Called when chart settings change */
  @Override
  public void onConfigChanged(ConfigOption option)
  {
    if (isClosed()) return;
    // Only CHART option changes matter; each pane and the time axis reapply the configuration
    // before the subclass hook and the alert history reload.
    if (!CollectionUtil.isOneOf(option, ConfigOption.CHART)) return;
    getMainPanel().applyConfig();
    if (crosshairPanel != null)
      crosshairPanel.applyConfig();
    for(GraphPane pane : (List<GraphPane>) subPanels.list())
      pane.applyConfig();
    if (getTimeAxis() != null)
      getTimeAxis().applyConfig();
    onSettingsChanged();
    refreshAlertHistory();
  }

  public void onSettingsChanged() {}

  @Override
  public void destroy()
  {
    if (destroyed) return;
    // The instrument list and the chart are read before super.destroy, since afterwards the figure
    // registries and chart link are no longer usable.
    MWInstrument inst = getInstrument3();
    if (inst != null) inst.removePropertyChangeListener(this);
    List insts = getInstruments();
    CompositeGraph chart = getChart();
    AppSettings.unregister(this);
    if (settings != null)
      settings.barSizeProperty().removeListener(barSizeListener);
    super.destroy();
    Ticker ticker = getTicker();
    if (ticker != null)
    {
      ticker.removePropertyChangeListener(this);
      // The chart's own ticker is shared by its graphs, so only a ticker this graph holds apart
      // from the chart is destroyed here.
      if (chart != null && ticker != chart.getTicker())
      {
        ticker.destroy();
      }
    }
    if (!CollectionUtil.isEmpty(insts))
    {
      for(Iterator it = insts.iterator(); it.hasNext();)
      {
        inst = (MWInstrument)it.next();
        if (inst == null) continue;
        if (inst != null)
        {
          inst.removePropertyChangeListener(this);
          LiveTicker t = LiveTicker.get(inst);
          if (t != null)
            t.removePropertyChangeListener(this);
        }
      }
    }
    if (mainPanel != null)
    {
      mainPanel.dispose();
      mainPanel = null;
    }
    if (crosshairPanel != null)
    {
      crosshairPanel.dispose();
      crosshairPanel = null;
    }
    if (chart != null)
      chart.crosshairProperty().removeListener(crosshairListener);

    // Maps set to null here make the null guards elsewhere (indicator lines, horizontal rules)
    // return early after destruction.
    if (barComponents != null)
    {
      for(BarFigure bi : barComponents)
        bi.destroy();
      barComponents = null;
    }
    bars = null;
    chartFigures.clear();
    nodeFigures.clear();
    indicatorLines = null;
    indicatorInfos = null;
    studyFigures.clear();
    barFigures.clear();
    overlays.clear();
    indicatorFigures.clear();
    horizontalRules = null;
    markers.clear();
    AlertDirectory.removeListener(this);
    accountProperty.unbind();
    tickerProperty.unbind();
    allFigures.clear();
    lastFigures = null;
  }

  protected List<AlertFigure> getAlertFigures()
  {
    List<AlertFigure> res = new ArrayList<AlertFigure>();
    // Alert figures live among the top figures only; a destroyed graph reports none.
    if (destroyed) return res;
    for(Figure e : (List<Figure>) getTopFigures())
    {
      if (e instanceof AlertFigure)
        res.add(((AlertFigure)e));
    }
    return res;
  }

  @Override
  public void onAlertAdded(Alert alert)
  {
    // Only the price graph shows alerts added through the directory, and only global ones for its
    // instrument, once each; replay alerts appear only while replaying.
    if (destroyed) return;
    if (alert.getInstrument() != getInstrument3()) return;
    if (isPriceGraph())
    {
      if (!alert.isGlobal()) return;
      for(AlertFigure af : getAlertFigures())
      {
        if (af.getAlert() == alert) return;
      }
      if (alert.isReplay() && !isReplaying()) return;

      AlertFigure af = new AlertFigure(this, alert);
      addFigure(af);
      // A range change from the new line forces a full relayout; otherwise only the new figure is
      // laid out.
      if (checkRange(0))
        recalculateLayout();
      else
        af.layoutFigures();
      repaint();
    }
  }

  @Override
  public void onAlertRemoved(Alert alert)
  {
    if (destroyed) return;
    if (alert.getInstrument() != getInstrument3()) return;

    // Every figure of the alert is removed; relayout and repaint happen only if one was found.
    boolean refresh = false;
    List<AlertFigure> figs = getAlertFigures();
    for(AlertFigure af : figs)
    {
      if (af.getAlert() == alert)
      {
        removeFigure(af);
        refresh = true;
      }
    }
    if (refresh)
    {
      if (checkRange(0))
        recalculateLayout();
      repaint();
    }
  }

  @Override
  public void onAlertChanged(Alert alert)
  {
    if (destroyed) return;
    if (alert.getInstrument() != getInstrument3()) return;
    // Only the first figure of the alert is refreshed, after which the method returns.
    for(AlertFigure af : getAlertFigures())
    {
      if (af.getAlert() == alert)
      {
        af.refreshAlert();
        if (checkRange(0))
          recalculateLayout();
        repaint();
        return;
      }
    }
  }

  /** Signal or alert */
  @Override
  public void onAlertHistoryAdded(Alert alert, AlertHistory history)
  {
    if (isClosed()) return;
    // Signals are skipped; global history shows only on the price graph, other history only on the
    // graph whose id it carries, and replay history only while replaying and only on the graph
    // that made it.
    if (history == null || history.isSignal()) return;

    ChartSettings cs = getSettings3();
    // getSettings3() is read without a null check here; refreshAlertHistory, which guards it, is
    // the usual caller.
    if (!cs.isShowAlertHistory()) return;

    if (getInstrument3() != history.getInstrument()) return;
    if (history.isGlobal() && !(isPriceGraph())) return;
    if (!history.isGlobal() && !CollectionUtil.equals(history.getGraphId(), getGraphId())) return;
    if (history.isReplay() != isReplaying()) return;
    if (history.isReplay() && history.getGraph() != this) return;

    AlertHistoryFigure af = new AlertHistoryFigure(this, history);
    addFigure(af);
    af.layoutFigures();
    af.refresh();
  }

  public void clearHistoryFigures()
  {
    removeFigures(AlertHistoryFigure.class);
  }

  @Override
  public void onHistoryChanged(AlertHistory history)
  {
    refreshAlertHistory();
  }

  public void refreshAlertHistory()
  {
    ChartSettings cs = getSettings3();
    if (isClosed() || cs == null) return;
    // Old history figures are always cleared first, so turning the option off removes them; each
    // entry is then re-added through the same filters with a null alert.
    removeFigures(AlertHistoryFigure.class);
    if (!cs.isShowAlertHistory()) return;
    List<AlertHistory> list = AlertDirectory.getHistory(getInstrument3());
    for (AlertHistory ah : list)
      onAlertHistoryAdded(null, ah);
  }

  @Override
  public void onAttached()
  {
    // Skips a zero-sized or unchanged graph; onPointerMoved also calls this, so a size change is
    // noticed on the next pointer move.
    if (destroyed || (getWidth() == 0 || getHeight() == 0)) return;
    if (lastSize != null && (getWidth() == lastSize.width && getHeight() == lastSize.height)) return;
    lastSize = getSize();
    recalculateLayout();
  }

  public GraphModel getDataModel() { return (GraphModel)super.getModel(); }

  public String getGraphId()
  {
    // Null when there is no model or the model has no id.
    return model == null || model.getId() == null ? null : model.getId().toString();
  }

  public String getTooltipText(Point pp)
  {
    if (destroyed || mainPanel == null) return null;
    return mainPanel.getTooltipText(pp);
  }

  public String getTooltipTextFor(Point pp, String... keys)
  {
    if (destroyed || mainPanel == null) return null;
    return mainPanel.getTooltipTextFor(pp, keys);
  }

  public boolean isScrollable() { return true; }

  public boolean isOnPanel(Point pp)
  {
    if (destroyed || mainPanel == null) return false;
    if (mainPanel.contains(pp)) return true;
    if (crosshairPanel != null && crosshairPanel.contains(pp)) return true;
    for(GraphPane pane : (List<GraphPane>) subPanels.list())
    {
      if (pane.contains(pp)) return true;
    }
    return false;
  }

  /**
   * The crosshair pane is tested before the main pane because prepareGraphs gives both the same
   * bounds.
   */
  public GraphPane getPanelAt(Point pp)
  {
    if (crosshairPanel != null && crosshairPanel.contains(pp)) return crosshairPanel;
    if (mainPanel.contains(pp)) return mainPanel;
    for(GraphPane pane : (List<GraphPane>) subPanels.list())
    {
      if (pane.contains(pp)) return pane;
    }
    return null;
  }

  public boolean isMainPanelPoint(Point2D pp)
  {
    if (mainPanel == null) return false;
    return mainPanel.containsPoint(pp);
  }

  public boolean isMainPanelBound(Point2D pp)
  {
    if (mainPanel == null) return false;
    return mainPanel.isOnAxis(pp);
  }

  public boolean isOnTimeAxis(Point2D pp)
  {
    // Only the price graph has a time axis area to hit, and only after a layout has produced
    // barArea.
    if (!isPriceGraph() || timeAxis == null || destroyed || barArea == null) return false;
    Rectangle r = timeAxis.getAxisBounds(barArea);
    if (r != null)
    {
      if (r.contains(pp)) return true;
    }
    return false;
  }

  /**
   * The largest bar offset any active study or overlay needs; 0 when none. Overlays appear in both
   * lists, which leaves the maximum unchanged.
   */
  public int getMaxBarOffset()
  {
    int max = 0;
    for(FigureBase fb : (List<FigureBase>) barFigures.list())
    {
      if (!fb.isActiveFor(getSettings3())) continue;
      int cur = fb.getBarOffset();
      if (cur > max) max = cur;
    }
    for(FigureBase fb : (List<FigureBase>) studyFigures.list())
    {
      if (!fb.isActiveFor(getSettings3())) continue;
      int cur = fb.getBarOffset();
      if (cur > max) max = cur;
    }
    return max;
  }

  public Long getMinTimestamp()
  {
    // Earliest start time any active bar figure or visible figure asks for, or null when none
    // gives one.
    Long min = null;
    for(FigureBase fb : (List<FigureBase>) barFigures.list())
    {
      if (!fb.isActiveFor(getSettings3())) continue;
      Long tcur = fb.getMinTime();
      if (tcur != null && (min == null || tcur < min))
        min = tcur;
    }
    for(Figure fig : (List<Figure>) getAllFigures())
    {
      if (!fig.isActiveFor(getSettings3())) continue;
      Long tcur = fig.getMinTime();
      if (tcur != null && (min == null || tcur < min))
        min = tcur;
    }
    return min;
  }

  public List<MWInstrument> getInstruments()
  {
    // Overlay instruments come first, without a duplicate check; instruments of bar figures are
    // then appended only if not yet listed.
    List<MWInstrument> list = new ArrayList<MWInstrument>();
    for(InstrumentOverlay e : (List<InstrumentOverlay>) studyFigures.list())
    {
      if (!e.isActiveFor(getSettings3())) continue;
      if (e.getSettings() == null) continue;
      list.add(e.getSettings().getInstrument());
    }

    for(FigureBase e : (List<FigureBase>) barFigures.list())
    {
      if (!e.isActiveFor(getSettings3())) continue;
      List<MWInstrument> insts = e.getInstruments();
      for(MWInstrument inst : insts)
      {
        if (!list.contains(inst))
          list.add(inst);
      }
    }
    return list;
  }

  public SortedSet<Integer> getBarIntervals()
  {
    // Distinct intervals in minutes of all active multi-timeframe studies, sorted; studies on 60
    // and 240 and another on 60 give {60, 240}.
    SortedSet<Integer> res = new TreeSet<>();
    for(FigureBase e : (List<FigureBase>) barFigures.list())
    {
      if (!e.isActiveFor(getSettings3())) continue;
      if (e instanceof StudyWrapper2)
      {
        StudyWrapper2 sw = (StudyWrapper2)e;
        if (!sw.isMultiTimeframe()) continue;
        List<BarSize> sizes = sw.getBarSizes();
        if (CollectionUtil.isEmpty(sizes)) continue;
        for (BarSize bs : sizes)
          res.add(bs.getIntervalMinutes());
      }
    }
    return res;
  }

  public int getMaxOffsetForInterval(int minutes)
  {
    // For two multi-timeframe studies using 60 minutes with offsets 20 and 50, asking for 60 gives
    // 50; no match gives 0.
    int max = 0;
    for(FigureBase e : (List<FigureBase>) barFigures.list())
    {
      if (!e.isActiveFor(getSettings3())) continue;
      if (e instanceof StudyWrapper2)
      {
        StudyWrapper2 sw = (StudyWrapper2)e;
        if (!sw.isMultiTimeframe()) continue;
        List<BarSize> sizes = sw.getBarSizes();
        if (CollectionUtil.isEmpty(sizes)) continue;
        for (BarSize bs : sizes)
        {
          if (bs.getIntervalMinutes() == minutes)
          {
            int off = sw.getBarOffset();
            if (off > max) max = off;
          }
        }
      }
    }
    return max;
  }

  @Override
  public void propertyChange(PropertyChangeEvent arg0)
  {
    // After destruction the graph unsubscribes from whichever ticker or instrument still sends
    // events, so they stop arriving.
    if (destroyed)
    {
      if (arg0.getSource() instanceof Ticker)
        ((Ticker)arg0.getSource()).removePropertyChangeListener(this);
      else if (arg0.getSource() instanceof MWInstrument)
        ((MWInstrument)arg0.getSource()).removePropertyChangeListener(this);
      return;
    }
    String prop = arg0.getPropertyName();
    // Properties that never move an indicator line or alert value are dropped before any work.
    if (CollectionUtil.isOneOf(prop, "tickOverride", "exchange", "balanceSheetDate", "lastTimestamp", "halted", "expiryDate", "currency", "dealable", "description", "EPSDate", "EPSDilutedDate", "histogram"))
      return;

    if (prop == "title")
    {
      onTitleChanged();
      return;
    }
    // A tick size change alters value formatting and rounding, so every pane gets the instrument
    // again, drops its cache and recalculates before the full relayout.
    if (prop == "minTick")
    {
      for(GraphPane pane : getAllPanels())
      {
        if (pane instanceof InstrumentAware)
          ((InstrumentAware)pane).setInstrument(getInstrument3());
        pane.clearCache();
        pane.recalc();
      }
      recalculateLayout();
      repaint();
      return;
    }

    Object val = arg0.getNewValue();
    // The remaining properties must be numeric; a value that is not a Number is logged and
    // ignored.
    if (val == null) return;
    double dval = 0;
    try
    {
      dval = ((Number)val).doubleValue();
    }
    catch(Exception ex)
    {
      CollectionUtil.log.warning("Graph::propertyChange() error converting property to number: " + prop + " " + val);
      return;
    }

    ChartSettings settings = getSettings3();
    if (settings == null) return;
    // On a percent change chart the value becomes a fraction of the bar input of the instrument
    // that sent it: a price of 55 against an input value of 50 gives 55 / 50 - 1 = 0.1.
    if (settings.getBarType() == BarType.PERCENT_CHANGE)
    {
      BarInput inp = settings.getBarInput();
      MWInstrument inst = getInstrument3();
      if (arg0.getSource() instanceof Ticker) inst = ((Ticker)arg0.getSource()).getInstrument();
      else if (arg0.getSource() instanceof MWInstrument) inst = (MWInstrument)arg0.getSource();
      Bar b = getBarSeries().getBar(inst);
      if (b != null)
      {
        dval = (dval / b.getInputValue(inp, getSettings3().getBarData(), null)-1);
      }
    }
    GraphPane panel = getPanelForIndicator(prop);
    boolean fire = false;
    // A monitored key gets a new line at the value's y on its own pane (or the main price scale),
    // spanning from the time axis start to the right margin; a moved line needs a full repaint.
    if (indicatorLines != null && indicatorLines.containsKey(prop))
    {
      double y;
      if (panel == null) y = getYForPrice(dval);
      else y = panel.toY(dval);
      Line2D dblLine = new Line2D.Double(timeAxis.getStartX(), y, getWidth()-getPanelForBars().getRightMargin(), y);
      indicatorLines.put(prop, dblLine);
      fire = true;
    }

    // Ticker property names map to alert input names, so alerts listening on those keys see every
    // value, including ones whose repaint is throttled below.
    switch (prop)
    {
      case "askPrice":
        changeSupport.fire(AlertInput.ASK_PRICE.name(), null, dval); break;
      case "bidPrice":
        changeSupport.fire(AlertInput.BID_PRICE.name(), null, dval); break;
      case "lastPrice":
        changeSupport.fire(AlertInput.LAST_PRICE.name(), null, dval); break;
      case "close":
        changeSupport.fire(AlertInput.DAY_CLOSE.name(), null, dval); break;
      case "open":
        changeSupport.fire(AlertInput.DAY_OPEN.name(), null, dval); break;
      case "high":
        changeSupport.fire(AlertInput.DAY_HIGH.name(), null, dval); break;
      case "low":
        changeSupport.fire(AlertInput.DAY_LOW.name(), null, dval); break;
      case "highCalendarYear":
        changeSupport.fire(AlertInput.HIGH_YEAR.name(), null, dval); break;
      case "lowCalendarYear":
        changeSupport.fire(AlertInput.LOW_YEAR.name(), null, dval); break;
      case "high52Week":
        changeSupport.fire(AlertInput.HIGH_52_WEEK.name(), null, dval); break;
      case "low52Week":
        changeSupport.fire(AlertInput.LOW_52_WEEK.name(), null, dval); break;
      case "high26Week":
        changeSupport.fire(AlertInput.HIGH_26_WEEK.name(), null, dval); break;
      case "low26Week":
        changeSupport.fire(AlertInput.LOW_26_WEEK.name(), null, dval); break;
      case "high13Week":
        changeSupport.fire(AlertInput.HIGH_13_WEEK.name(), null, dval); break;
      case "low13Week":
        changeSupport.fire(AlertInput.LOW_13_WEEK.name(), null, dval); break;
    }

    boolean refresh = false;
    // The pane holding the key as an indicator takes the value; when it reports true only that
    // pane's area needs repainting.
    if (panel != null && panel.setIndicatorValue(prop, dval))
    {
      refresh = true;
    }

    // We limit updates to once every 200ms per property
    Ticker t = (arg0.getSource() instanceof Ticker) ? ((Ticker)arg0.getSource()) : null;
    long lastUpdate = CollectionUtil.toLong(lastUpdates.get(prop));
    long cur = t == null ? System.currentTimeMillis() : t.getLastUpdate(prop);
    // Times are cut to 200 ms buckets: 1234 ms becomes 1200. If 1200 is already stored, 1200 >
    // 1000 holds and the repaint is skipped, so a property repaints at most once per bucket; the
    // ticker's own update time is used when it sent the event.
    cur = (cur/200)*200L;  // Per 200 milliseconds
    if (lastUpdate > cur-200L) return;
    lastUpdates.put(prop, cur);

    if (fire)
      repaint();
    else if (refresh)
      repaintArea(panel.getShape());
  }

  /** Define the set of property keys the graph is monitoring */
  public void addIndicatorKey(String key)
  {
    // The line stays null until updateIndicatorLines computes it, so a new key draws nothing until
    // then.
    if (key != null) key = key.intern();
    indicatorLines.put(key, null);
  }

  public void addIndicator(String key, IndicatorInfo info)
  {
    if (key != null) key = key.intern();
    indicatorLines.put(key, null);
  }

  public void setIndicatorInfo(String key, IndicatorInfo info)
  {
    indicatorInfos.put(key, info);
  }

  public IndicatorInfo getIndicatorInfo(String key)
  {
    return indicatorInfos.get(key);
  }

  public List getIndicatorKeys()
  {
    return indicatorLines == null ? Collections.EMPTY_LIST : new ArrayList<String>(indicatorLines.keySet());
  }

  public void clearPriceLabel()
  {
    if (priceLabel == null) return;
    priceLabel = null;
    repaint();
  }

  public void showPriceLabel(int y, boolean buy)
  {
    // The y is turned into a price now, so the label follows the scale if it changes later.
    priceLabel = getPriceForY(y);
    priceLabelBuy = buy;

    // Without a crosshair the default horizontal rule marks the y; with one, setHorizontalRule
    // would ignore that key anyway, so only a repaint is asked.
    if (!isCrosshairShown())
      setHorizontalRule("horizontalRule", y);
    else
      repaint();
  }

  private Rectangle getPriceLabelBounds(Double price)
  {
    if (price != null && getChartBounds() != null)
    {
      String priceString = mainPanel.formatValue(price);
      FontMetrics fm = UIUtil.getFontMetrics(UIPrefs.getVerticalAxisFont());
      // The box is the text width plus 6 by the ascent plus 2, right-aligned to the plot and
      // centred on the price: 40 px of text with ascent 10 gives a 46 by 12 box whose top is 6 px
      // above the price's y.
      int width = fm.stringWidth(priceString) + 6;
      int height = fm.getAscent() + 2;
      int x = getChartBounds().x + getChartBounds().width - width;
      int y = (int)getYForPrice(price) - height / 2;
      return new Rectangle(x, y, width, height);
    }
    return null;
  }

  public void setHorizontalRule(String key, int y)
  {
    // The crosshair already marks the pointer's price, so the default rule is not kept while it
    // shows.
    if (isCrosshairShown() && CollectionUtil.equals(key, "horizontalRule")) return;
    Map<String, RuleBase> map = horizontalRules;
    if (map == null) return;
    RuleBase rule = map.get(key);
    double price = getPriceForY(y);
    if (rule == null)
    {
      // A new rule is dashed 3 px on, 3 px off in the crosshair colour; an existing rule repaints
      // only when its price changes.
      rule = new HorizontalRule(key, getSettings3().getChartTheme().CROSS_HAIR, 1, new float[] { 3, 3 });
      rule.setValue(Double.valueOf(price));
      map.put(key, rule);

      repaint();
      return;
    }
    if (CollectionUtil.equals(Double.valueOf(price), rule.getValue())) return;
    rule.setValue(Double.valueOf(price));

    repaint();
  }

  public void removeIndicatorKey(String key)
  {
    if (indicatorLines == null) return;
    indicatorLines.remove(key);
  }

  public void clearIndicatorKeys()
  {
    if (indicatorLines == null) return;
    indicatorLines.clear();
  }

  public boolean hasIndicatorKey(String key)
  {
    if (indicatorLines == null) return false;
    return indicatorLines.containsKey(key);
  }

  protected void addPanelIndicator(String key, Paint outline, Paint fill, Paint bg)
  {
    mainPanel.addIndicator(key, -1d, outline, fill, bg, null);
  }

  protected void addPanelIndicatorInfo(String key, com.melsanex.platform.databean.IndicatorInfo info)
  {
    mainPanel.addIndicatorInfo(key, -1d, info);
  }

  protected void removePanelIndicator(String key)
  {
    mainPanel.removeIndicator(key);
  }

  public void addRule(HorizontalRule rule)
  {
    // Every rule joins the markers, but only visible ones get a value and a line on the main pane.
    markers.add(rule);
    if (rule.isVisible())
    {
      mainPanel.setRuleValue(rule.getKey(), rule.getValue().doubleValue());
      mainPanel.addRuleLine(rule.getKey(), rule.getLineColor(), rule.getTextColor(this), rule.getFillColor(this));
    }
  }

  public void redrawMarkers()
  {
    List<HorizontalRule> rules = markers.list();
    for(HorizontalRule rule : rules)
      redrawMarker(rule);
  }

  public void redrawMarker(HorizontalRule rule)
  {
    // Only rules still among the markers are put back on the pane.
    boolean vis = markers.contains(rule);
    if (!vis) return;
    mainPanel.addRuleLine(rule.getKey(), rule.getLineColor(), rule.getTextColor(this), rule.getFillColor(this));
  }

  public boolean hasMarkers()
  {
    // The price graph also counts the chart-level markers it draws.
    if (isPriceGraph() && !CollectionUtil.isEmpty(getChart().getMarkers()))
      return true;
    return !markers.isEmpty();
  }

  public List<HorizontalRule> getMarkers()
  {
    return markers.list();
  }

  public boolean hasHorizontalRule(String key)
  {
    RuleBase rule = getHorizontalRule(key);
    return rule != null;
  }

  public void setHorizontalRuleValue(String key, double value)
  {
    RuleBase rule = getHorizontalRule(key);
    if (rule == null) return;
    mainPanel.setIndicatorValue(key, value);
    rule.setValue(Double.valueOf(value));
  }

  public RuleBase getHorizontalRule(String key)
  {
    // Markers are searched before the rules map, so a marker and a rule under one key resolve to
    // the marker; after destroy nothing is found.
    if (key == null || horizontalRules == null) return null;
    List<HorizontalRule> marks = markers.list();
    for(RuleBase mark : marks)
    {
      if (CollectionUtil.equals(mark.getKey(), key))
        return mark;
    }
    return horizontalRules.get(key);
  }

  public void removeDefaultHorizontalRule()
  {
    removeHorizontalRule("horizontalRule");
  }

  public void removeHorizontalRule(String key)
  {
    RuleBase rule = getHorizontalRule(key);
    // Removing a rule also drops it from the markers and its indicator from the main pane.
    if (rule == null || horizontalRules == null) return;
    if (rule instanceof HorizontalRule)
      markers.remove((HorizontalRule)rule);
    horizontalRules.remove(key);
    mainPanel.removeIndicator(key);
  }

  public void removeHorizontalRules(String... keys)
  {
    Map<String, RuleBase> map = horizontalRules;
    if (map == null) return;
    // Only keys present in the rules map are removed; keys held only by markers stay.
    for(String key : keys)
    {
      if (map.containsKey(key))
        removeHorizontalRule(key);
    }
  }

  public void clearMarkers()
  {
    List<HorizontalRule> rules = markers.list();
    for(HorizontalRule rule : rules)
      mainPanel.removeIndicator(rule.getKey());
    markers.clear();
  }

  /** The chart's drawings (back figures), then its studies and other components (top figures). */
  public List getAnalysisComponents()
  {
    List<AnalysisComponent> list = new ArrayList<AnalysisComponent>();
    List<Figure> figures = new ArrayList<Figure>(getMainFigures());
    figures.addAll(this.getTopFigures());
    for(Figure figure : figures)
    {
      if (figure instanceof AnalysisComponent)
        list.add((AnalysisComponent)figure);
    }
    return list;
  }

  public void addChartComponent(ChartComponent cc)
  {
    extraComponents.add(cc);
  }

  public void removeChartComponent(ChartComponent cc)
  {
    extraComponents.remove(cc);
  }

  public void updateStudies(final Bar b)
  {
    // Each active study updates and pushes its indicator values, one exception printed per study
    // so the rest still update; then non-study feature components, then extra components.
    for(FigureBase fb : (List<FigureBase>) barFigures.list())
    {
      if (!fb.isActiveFor(getSettings3())) continue;
      if (!fb.isStudy()) continue;
      StudyWrapper study = (StudyWrapper)fb;
      try
      {
        study.update(b);
        updateStudyIndicators(study);
      }
      catch(Exception ex) { ex.printStackTrace(); }
    }
    for(FeatureComponent fc : (List<FeatureComponent>) chartFigures.list())
    {
      if (fc == null) continue;
      // Studies were already updated in the loop above, so they are skipped here.
      if ((Object)fc instanceof StudyWrapper) continue;
      if (!fc.isActiveFor(getSettings3())) continue;
      try
      {
        fc.update(b);
      }
      catch(Exception ex) { ex.printStackTrace(); }
    }
    List<ChartComponent> comps = extraComponents.list();
    for(ChartComponent cc : comps)
      cc.update(b);
  }

  public void updateStudiesPartial(Tick2 bi)
  {
    for(FigureBase fb : (List<FigureBase>) barFigures.list())
    {
      if (!fb.isActiveFor(getSettings3())) continue;
      // Partial ticks go only to active studies that work in real time.
      if (!fb.isStudy() || !fb.isRealtime()) continue;
      StudyWrapper study = (StudyWrapper)fb;
      study.updatePartial(bi);
    }
  }

  public void updateStudiesAppend(final Bar b, boolean isLast)
  {
    for(FigureBase fb : (List<FigureBase>) barFigures.list())
    {
      if (!fb.isActiveFor(getSettings3())) continue;
      if (!fb.isStudy() || !fb.isRealtime()) continue;
      StudyWrapper study = (StudyWrapper)fb;
      // isLast is true when onBarClose calls this and false from onBarOpen.
      study.append(b, isLast);
      updateStudyIndicators(study);
    }

    List<ChartComponent> comps = extraComponents.list();
    for(ChartComponent cc : comps)
      cc.append(b);
  }

  public void updateStudiesRemove(final Bar b)
  {
    for(FigureBase fb : (List<FigureBase>) barFigures.list())
    {
      if (!fb.isActiveFor(getSettings3())) continue;
      if (!fb.isStudy()) continue;
      StudyWrapper study = (StudyWrapper)fb;
      // A removed bar leaves studies first, then other feature components, then extra components,
      // the same order as updates.
      study.removeBar(b);
      updateStudyIndicators(study);
    }
    for(FeatureComponent fc : (List<FeatureComponent>) chartFigures.list())
    {
      if (fc == null) continue;
      if ((Object)fc instanceof StudyWrapper) continue;
      if (!fc.isActiveFor(getSettings3())) continue;
      fc.removeBar(b);
    }
    List<ChartComponent> comps = extraComponents.list();
    for(ChartComponent cc : comps)
      cc.removeBar(b);
  }

  public void drawGraph(Graphics2D gfx)
  {
    ChartSettings settings = getSettings3();
    if (settings == null) return;
    ChartTheme theme = settings.getChartTheme();
    CompositeGraph chart = this.getChart();
    if (theme == null || chart == null) return;
    if (isClosed()) return;
    if (chartBounds == null) return;

    Rectangle clip = gfx.getClipBounds();
    // A null clip means the whole graph is painted; the graph bounds then stand in for the clip in
    // the tests below.
    boolean fullRedraw = clip == null;
    if (fullRedraw) clip = getBounds();

    GraphPane bp = getPanelForBars();
    if (bp == null) return;
    // Compact charts paint no background; a gradient theme gets the translucent striping instead
    // of the solid one.
    if (!settings.isCompact())
    {
      if (!theme.isGradient())
      {
        this.setBackground((Paint)theme.BACKGROUND);
        paintBackground(gfx);
      }
      else if (theme.isGradient())
        drawGradientBackground(gfx);
    }
    // Percent change charts get a dashed line at 0 % and, when changes are measured from a chosen
    // bar, a vertical line at that bar's time.
    if (isPriceGraph() && settings.getBarType() == BarType.PERCENT_CHANGE)
    {
      gfx.setColor(theme.LINE);
      gfx.setStroke(Strokes.DASH_LINE_1);
      Rectangle cr = getChartBounds();
      int line = (int)Math.round(getYForPrice(0));
      gfx.drawLine(cr.x, line, cr.x+cr.width, line);

      if (getBarSeries().getPercentChangeBar() == PercentChangeBar.SPECIFIC_BAR)
      {
        line = (int)getXForTime(getBarSeries().getSpecificBarTime());
        gfx.drawLine(line, cr.y, line, cr.y+cr.height);
      }
    }
    // Figures and bars are drawn only when the clip touches the plot area.
    if (fullRedraw || clip.intersects(chartBounds))
      drawFigures(gfx);
    if (isPriceGraph())
    {
      int rightMargin = bp.getRightMargin();
      int bottomY = bp.getBottomY();
      int margin = bp.getRightMargin()+10;
      // For the price graph, the strip below the plot is cleared on the right (margin plus 10 px)
      // and under the side panels before the time axis background, then small tick corners are
      // drawn in the style of the axis label position.
      int onAxis = getHeight()-chartBounds.height;
      int allSubPanels = 0;

      for(GraphPane subPanel : (List<GraphPane>) subPanels.list())
      {
        allSubPanels+=subPanel.getPanelWidth();
      }
      gfx.setPaint(theme.BACKGROUND);
      gfx.fillRect(getWidth()-margin, chartBounds.height, margin, onAxis);
      if (allSubPanels > 0)
        gfx.fillRect(0, chartBounds.height, allSubPanels, onAxis);
      int startX = getWidth()-rightMargin+6;
      int startX2 = getWidth()-rightMargin;

      timeAxis.drawBackground(gfx, barArea);

      gfx.setStroke(Strokes.SOLID_LINE);

      switch (AppSettings.getAxisLabelPosition())
      {
        case INSIDE:
          gfx.setPaint(theme.AXIS_LINE);
          gfx.drawLine(startX, bottomY, startX, bottomY + 5);
          gfx.drawLine(startX2 - 1, bottomY + 5, startX, bottomY + 5);

          if (allSubPanels > 0)
          {
            gfx.drawLine(allSubPanels - 6, bottomY, allSubPanels - 6, bottomY + 5);
            gfx.drawLine(allSubPanels - 6, bottomY + 5, allSubPanels + 1, bottomY + 5);
          }
          gfx.setPaint(theme.AXIS_LINE2);
          gfx.drawLine(startX2, bottomY, startX2, bottomY);
          break;
        case OUTSIDE:
          gfx.setPaint(theme.AXIS_LINE2);
          gfx.drawLine(startX, bottomY, startX, bottomY + 5);
          gfx.drawLine(startX2 - 1, bottomY + 5, startX, bottomY + 5);

          if (allSubPanels > 0)
          {
            gfx.drawLine(allSubPanels - 6, bottomY, allSubPanels - 6, bottomY + 5);
            gfx.drawLine(allSubPanels - 6, bottomY + 5, allSubPanels + 1, bottomY + 5);
          }
          gfx.setPaint(theme.AXIS_LINE);
          gfx.drawLine(startX2, bottomY, startX2, bottomY);
          break;
        case SIMPLE:
          gfx.setPaint(theme.AXIS_LINE);
          gfx.drawLine(startX2, bottomY, startX2, bottomY);
          break;
      }
    }
    for(GraphPane pane : (List<GraphPane>) subPanels.list())
      pane.drawGrid(gfx);
    // A gap of 3 px is used only with no side panels and a time axis starting more than 5 px in;
    // otherwise 1 px.
    final int GAP = 3;
    if (subPanels.isEmpty() && timeAxis.getStartX() > 5)
    {
      bp.setGap(GAP);
      bp.drawGrid(gfx);
    }
    else
    {
      bp.setGap(1);
      bp.drawGrid(gfx);
    }
    gfx.setColor(theme.CROSS_HAIR);
    if (indicatorLines != null)
    {
      for (String key : indicatorLines.keySet())
      {
        Line2D line = indicatorLines.get(key);
        if (line == null) continue;
        // A line's colour is chosen in order: application indicator info for the standard price
        // keys when it has a colour and its line is shown; else this graph's indicator info; else
        // the theme's colour for the key, or the crosshair colour.
        Color color = (Color)theme.IND_LINES.get(key);
        if (color == null) color = theme.CROSS_HAIR;
        gfx.setStroke(Strokes.DASH_LINE_1);
        com.melsanex.platform.databean.IndicatorInfo info = null;
        if (CollectionUtil.equals(key, "askPrice"))
          info = AppSettings.getIndicatorInfo("ASK_INDICATOR");
        else if (CollectionUtil.equals(key, "bidPrice"))
          info = AppSettings.getIndicatorInfo("BID_INDICATOR");
        else if (CollectionUtil.equals(key, "lastPrice"))
          info = AppSettings.getIndicatorInfo("LAST_INDICATOR");
        else if (CollectionUtil.equals(key, "midpoint"))
          info = AppSettings.getIndicatorInfo("MIDPOINT_INDICATOR");
        else if (CollectionUtil.equals(key, "high"))
          info = AppSettings.getIndicatorInfo("HIGH_INDICATOR");
        else if (CollectionUtil.equals(key, "low"))
          info = AppSettings.getIndicatorInfo("LOW_INDICATOR");
        else if (CollectionUtil.equals(key, "open"))
          info = AppSettings.getIndicatorInfo("OPEN_INDICATOR");
        else if (CollectionUtil.equals(key, "close"))
          info = AppSettings.getIndicatorInfo("CLOSE_INDICATOR");
        if (info != null && info.getLineColor() != null && info.isShowLine())
        {
          gfx.setStroke(info.getStroke());
          gfx.setColor(info.getLineColor());
        }
        else
        {
          IndicatorInfo info1 = indicatorInfos.get(key);
          if (info1 != null)
          {
            gfx.setColor(info1.getLineColor());
            gfx.setStroke(info1.getLineStroke());
          }
          else
            gfx.setColor(color);
        }
        gfx.draw(line);
      }
    }
    // Graph markers are drawn before the chart's markers, so chart markers sit on top.
    for (RuleBase rule : (List<RuleBase>) markers.list())
      rule.draw(gfx, this);

    for (RuleBase rule : (List<RuleBase>) chart.getMarkers()) // Draw chart level markers
      rule.draw(gfx, this);

    // Compact charts drop the crosshair value from the bar pane and draw its labels without a clip
    // test; they get no selection, crosshair, rules or price label.
    if (settings.isCompact())
    {
      bp.removeIndicator(CROSSHAIR);

      bp.drawLabels(gfx);
    }
    else
    {
      if (bp.intersects(clip))
        bp.drawLabels(gfx);
      if (isPriceGraph() && clip.intersects(barArea))
        timeAxis.drawLabels(gfx, barArea);
      for(GraphPane pane : (List<GraphPane>) subPanels.list())
      {
        if (pane.intersects(clip))
          pane.drawLabels(gfx);
      }
      if (selectionBox != null)
        selectionBox.setColor(theme.SELECT_AREA);
      drawAfterFigures(gfx);
      drawSelection(gfx);
      drawCrosshairs(gfx);

      if (horizontalRules != null)
      {
        for (RuleBase rule : horizontalRules.values())
        {
          if (rule == null) continue;
          rule.draw(gfx, this);
        }
      }
      // The price label is drawn last in the non-compact path, over the rules and crosshair.
      if (priceLabel != null)
      {
        Rectangle r = getPriceLabelBounds(priceLabel);
        if (r != null)
        {
          gfx.setStroke(Strokes.SOLID_LINE);
          if (priceLabelBuy)
            gfx.setColor(Colors.getBuy());
          else
            gfx.setColor(Colors.getSell());
          gfx.fillRoundRect(r.x-1, r.y, r.width, r.height, 5, 5);
          gfx.setColor(Color.DARK_GRAY);
          gfx.drawRoundRect(r.x-1, r.y, r.width, r.height, 5, 5);
          gfx.setColor(Color.WHITE);
          gfx.setFont(UIPrefs.getVerticalAxisFont());
          gfx.drawString(mainPanel.formatValue(priceLabel.doubleValue()), r.x+2, r.y+r.height-2);
        }
      }
    }
    // Each active study's own pane draws its labels; overlays are skipped.
    for (FigureBase fb : (List<FigureBase>) barFigures.list())
    {
      if (!fb.isActiveFor(getSettings3())) continue;
      GraphPane pane = fb.getPane();
      if (pane == null) continue;
      if (fb instanceof InstrumentOverlay) continue;
      if (pane.intersects(clip) || fullRedraw)
        pane.drawLabels(gfx);
    }
  }

  @Override
  protected void paintContent(Graphics2D gfx)
  {
    // A graph whose size changed on its own (a graph added beside it, a divider moved) is laid out again first
    if (!destroyed && (getWidth() != laidOutWidth || getHeight() != laidOutHeight) && getWidth() > 10 && getHeight() > 10) {
      laidOutWidth = getWidth();
      laidOutHeight = getHeight();
      updateScale();
      recalculateLayout();
    }
    // A laid-out size is recorded before the relayout, so it runs once per size; painting itself
    // waits until the graph is ready, showing and not suspended.
    if (destroyed || UIPrefs.isPaintingSuspended() || !isReady() || !isShowing()) return;
    drawGraph(gfx);
  }

  protected void layoutStudyLabels()
  {
    if (barFigures.isEmpty()) return;
    if (!getSettings3().isShowStudyLabels()) return;
    // Labels start just inside the plot's top left and stack downward in vertical layout or run
    // sideways otherwise; with a legend ascent of 12, each vertical label sits 18 px below the
    // previous.
    final boolean percentChange = isPriceGraph() && getSettings3().getBarType() == BarType.PERCENT_CHANGE;
    final int XPAD = 6, YPAD = 6;

    int x = timeAxis.getStartX()+XPAD;
    int y = getContentTop();
    for (FigureBase fb : (List<FigureBase>) barFigures.list())
    {
      if (!fb.isActiveFor(getSettings3())) continue;
      if (!fb.showsLabel()) continue;
      // A percent change chart labels overlays only, and strategies never get a label.
      if (percentChange && !(fb instanceof InstrumentOverlay)) continue;
      if (fb instanceof StudyWrapper2 && ((StudyWrapper2) fb).getStudyInfo().isStrategy()) continue;
      if (!fb.isActiveFor(getSettings3())) continue;

      fb.placeAt(x, y);
      if (AppSettings.getLayout() == Layout.VERTICAL)
        y += YPAD + UIUtil.getFontMetrics(UIPrefs.getLegendFont()).getAscent();
      else
        x += fb.getLabelWidth()+2;
    }
  }

  protected void drawExtras(Graphics2D g) {}

  /**
   * Paint order: grid or time lines, label placement, figures behind the bars, bars, overlays,
   * extras, front figures, decorations, bar labels, foregrounds, title, background image, overlay
   * hook; each layer covers the earlier ones.
   */
  private void drawFigures(Graphics2D g)
  {
    Rectangle dateBounds = chartBounds;
    TimeAxis ah = timeAxis;
    ChartSettings settings = getSettings3();
    GraphPane mp = getPanelForBars();
    if (destroyed || dateBounds == null || ah == null || settings == null || mp == null) return;

    boolean percentChange = isPriceGraph() && settings.getBarType() == BarType.PERCENT_CHANGE;

    if (settings.isShowTimeGrid())
    {
      ah.drawGrid(g, dateBounds);
      mp.drawAxis(g, ah.getStartX(), getWidth()-mp.getRightMargin());
    }
    else if (settings.isShowTimeLines())
    {
      ah.drawLines(g, dateBounds);
    }
    layoutStudyLabels();

    List<Figure> figures = filterFigures(getAllFigures());

    if (!CollectionUtil.isEmpty(figures))
    {
      // Compact charts keep figures that are not annotations, plus trade history, studies and
      // labels; otherwise the list is copied so drawing works on its own list.
      if (settings.isCompact())
      {
        List<Figure> visible = new ArrayList<>();
        for(int i=0; i<figures.size(); i++)
        {
          Figure fig = figures.get(i);
          if (!isAnnotation(fig) || fig instanceof TradeHistoryFigure || fig instanceof FigureBase || fig instanceof ChartLabel)
            visible.add(fig);
        }
        figures = visible;
      }
      else
      {
        figures = new ArrayList<Figure>(figures);
      }
    }

    // Percent change charts draw no figures behind the bars.
    if (!percentChange && !CollectionUtil.isEmpty(figures))
    {
      for (Figure figure : figures)
      {
        if (figure == null || figure.isDeleted() || !figure.isBehindBars()) continue;
        try
        {
          figure.draw(g);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }

    // The last active, visible overlay found; only whether one exists matters, since it dims the
    // bars to the unselected price colour.
    InstrumentOverlay openOverlay = null;
    for (InstrumentOverlay overlay : (List<InstrumentOverlay>) studyFigures.list())
    {
      if (!overlay.isActiveFor(settings)) continue;
      if (!overlay.isActive() || overlay.getSettings().isHidden()) continue;
      openOverlay = overlay;
    }

    try
    {
      if (openOverlay != null)
        drawBars(g, settings.getChartTheme().PRICE_UNSELECTED);
      else
        drawBars(g, null);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    for (InstrumentOverlay overlay : (List<InstrumentOverlay>) studyFigures.list())
    {
      if (!overlay.isActiveFor(settings)) continue;
      overlay.draw(g);
    }

    drawExtras(g);
    if (!CollectionUtil.isEmpty(figures))
    {
      drawFiguresOf(g, figures);
      if (!settings.isCompact())
      {
        for (Figure figure : figures)
        {
          if (figure == null || figure.isDeleted()) continue;
          try
          {
            figure.drawDecorations(g);
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }

        if (!CollectionUtil.isEmpty(barComponents) && settings.getBarType() != BarType.NO_BARS)
        {
          for (BarFigure bc : barComponents)
            bc.drawLabels(g);
        }
        for (Figure figure : figures)
        {
          if (figure == null || figure.isDeleted()) continue;
          try
          {
            figure.drawForeground(g);
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
    }
    else if (!percentChange)
    {
      if (!CollectionUtil.isEmpty(barComponents) && settings.getBarType() != BarType.NO_BARS)
      {
        for (BarFigure bc : barComponents)
          bc.drawLabels(g);
      }
    }
    if (destroyed) return;
    drawTitle(g);
    Image bg = getBackgroundImage();
    if (bg != null)
    {
      Rectangle r = getBackgroundBounds();
      if (g.getClipBounds() == null || g.getClipBounds().intersects(r))
        g.drawImage(bg, r.x, r.y, null);
    }
    drawOverlays(g);
  }

  protected void drawTitle(Graphics2D g)
  {
    if (CollectionUtil.isBlank(title)) return;

    Rectangle2D clip = g.getClipBounds();
    Rectangle r = getTitleBounds();
    if (clip == null || clip.intersects(r))
    {
      g.setFont(getFont());
      g.setColor(getSettings3().getChartTheme().GRAPH_LABEL);
      // The text baseline is the bottom of the title bounds.
      g.drawString(title, r.x, r.y+r.height);
    }
  }

  protected void drawFiguresOf(Graphics2D g, List<Figure> figures)
  {
    for (Figure figure : figures)
    {
      // Overlays are skipped because drawFigures has drawn them right after the bars.
      if (figure == null || figure.isBehindBars())
        continue;
      if (!(figure instanceof InstrumentOverlay))
      {
        try
        {
          figure.draw(g);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }

  protected int getContentTop()
  {
    // With chartBounds.y 0 and a title font ascent of 12, content starts at 4 + 12 + 5 = 21;
    // without a title at 4.
    int y = chartBounds.y + 4;
    if (!CollectionUtil.isBlank(title))
      y += UIUtil.getFontMetrics(getFont()).getAscent()+5;
    return y;
  }

  protected Image getBackgroundImage() { return null; }
  protected Rectangle getBackgroundBounds() { return null; }

  private void drawCrosshairs(Graphics2D g)
  {
    if (!isCrosshairShown() || isClosed()) return;
    GraphPane bp = getPanelForBars();
    CrossHairRenderer hl = priceLine;
    TimeLineRenderer vl = timeLine;
    TimeAxis ah = timeAxis;
    Rectangle dateBounds = chartBounds;
    if (bp == null || hl == null || vl == null || ah == null || dateBounds == null) return;

    int x = ah.getStartX();
    int y = dateBounds.y;
    int w = getWidth() - bp.getRightMargin() - x;
    int h = dateBounds.height;
    // Both renderers share the plot rectangle; each line is drawn only when its position is
    // strictly inside it.
    hl.setBounds(x, y, w, h);
    vl.setBounds(x, y, w, h);

    int yPos = hl.getPosition();
    int xPos = vl.getPosition();
    if (yPos > dateBounds.getY() && yPos < dateBounds.getMaxY())
      hl.draw(g);
    if (xPos > ah.getStartX() && xPos < dateBounds.getMaxX()) vl.draw(g);
  }

  private void drawSelection(Graphics2D g)
  {
    if (selectionArea != null)
      selectionArea.draw(g);
  }

  public void updateSelection(Rectangle2D rect)
  {
    // startSelection must have run first, since it creates the selection area this uses.
    selectionArea.update(rect);
  }

  public Rectangle2D getSelectionBounds()
  {
    if (selectionArea == null) return null;
    return selectionArea.getBounds();
  }

  public void clearSelection()
  {
    selectionArea = null;
  }

  public void startSelection(int x1, int x2, int y1, int y2)
  {
    selectionArea = new SelectionArea(this);
    selectionArea.init(x1, x2, y1, y2);
  }

  public void updateCrosshair(int x, int offset, int y, boolean force)
  {
    if (!isCrosshairShown() || priceLine == null || timeLine == null || isClosed()) return;
    GraphPane bp = getPanelForBars();
    if (bp == null) return;
    // Nothing happens when both positions are unchanged unless force is set.
    if (priceLine.getPosition() == y && timeLine.getPosition() == x && !force) return;
    if (priceLine.getPosition() != y || force)
    {
      // The crosshair indicator is added to panes that lack it, so panes added after the crosshair
      // was turned on still show its value.
      if (!bp.hasIndicator(CROSSHAIR))
      {
        ChartTheme theme = getTheme();
        bp.addIndicator(CROSSHAIR, 0, theme.IND_FOREGROUND, theme.IND_OUTLINE, theme.IND_BACKGROUND, null);
      }
      // Each pane turns the same y into a value on its own scale.
      bp.setIndicatorValue(CROSSHAIR, bp.toValue(y));
      for(GraphPane pane : (List<GraphPane>) subPanels.list())
      {
        if (!pane.hasIndicator(CROSSHAIR))
        {
          ChartTheme theme = getTheme();
          pane.addIndicator(CROSSHAIR, 0, theme.IND_FOREGROUND, theme.IND_OUTLINE, theme.IND_BACKGROUND, null);
        }
        pane.setIndicatorValue(CROSSHAIR, pane.toValue(y));
      }
      priceLine.setPosition(y);
    }
    if (timeLine.getPosition() != x || force)
      timeLine.setPosition(x, offset);

    repaint();
  }

  public void moveCrosshair(int y)
  {
    if (!isCrosshairShown() || isClosed()) return;
    GraphPane bp = getPanelForBars();
    if (bp == null) return;
    // Updates only the pane values; the lines and repaint are left to updateCrosshair.
    bp.setIndicatorValue(CROSSHAIR, bp.toValue(y));
    for(GraphPane pane : (List<GraphPane>) subPanels.list())
    {
      pane.setIndicatorValue(CROSSHAIR, pane.toValue(y));
    }
  }

  public List getBarComponentsIn(Rectangle r)
  {
    // The left edge becomes an axis index, then an index into the components; a rectangle starting
    // before the first shown bar gives null.
    int idx = getTimeAxis().getIndex(r.x);
    idx = idx - startIndex;
    if (idx < 0) return null;

    List bl = new ArrayList();
    if (CollectionUtil.isEmpty(barComponents)) return bl;

    // Checks width / barWidth + 1 components past the first: 25 px wide with 10 px bars checks idx
    // to idx + 3, skipping indexes past the end.
    int numBars = r.width / timeAxis.getBarWidth() + 1;
    for(int i=idx; i<=idx+numBars; i++)
    {
      if (i >= barComponents.size()) continue;
      // returns true if bar is in range
      if (barComponents.get(i).intersects(r))
        bl.add(barComponents.get(i));
    }
    return bl;
  }

  public int getBarsEndX()
  {
    // With no bars the bars end where the time axis starts.
    if (CollectionUtil.isEmpty(barComponents))
    {
      if (chartBounds == null) return 0;
      return timeAxis.getStartX();
    }
    return (int)barComponents.get(barComponents.size()-1).getBounds().getMaxX();
  }

  public List getBarModels()
  {
    return bars;
  }

  public Bar getBarAt(int x)
  {
    List<Bar> bars = this.bars;
    int start = startIndex;
    int end = endIndex;

    if (CollectionUtil.isEmpty(bars)) return null;
    // On a time-based axis only shown bars are searched for one containing the time; otherwise all
    // bars are searched, and the first containing the time or starting after it is returned when
    // the time is inside the series' span.
    if (getTimeAxis().isTimeBased())
    {
      long time = getTimeAxis().getTime((double) x);
      for(int i=start; i<=end; i++)
      {
        Bar b = bars.get(i);
        if (b.containsTime(time)) return b;
      }
      return null;
    }
    else
    {
      long time = getTimeForX(x);
      if (time < bars.get(0).getStartTime()) return null;
      if (time > bars.get(bars.size()-1).getEndTime()) return null;
      for(Bar b : bars)
      {
        if (b.containsTime(time) || b.getStartTime() >= time)
          return b;
      }
      return null;
    }
  }

  public BarFigure getBarComponentAt(int x)
  {
    if (CollectionUtil.isEmpty(barComponents)) return null;
    int idx = timeAxis.getIndex(x);
    idx = idx - startIndex;
    // Component index is axis index minus startIndex; outside the components gives null.
    if (idx < 0 || idx >= barComponents.size()) return null;
    return barComponents.get(idx);
  }

  public BarFigure getBarComponentAtTime(long begin)
  {
    if (CollectionUtil.isEmpty(barComponents)) return null;
    int idx = findBarIndex(begin);
    if (idx < 0) return null;
    return (BarFigure)barComponents.get(idx);
  }

  public Bar getBarModelAtTime(long begin)
  {
    if (CollectionUtil.isEmpty(bars)) return null;
    for(Object ob : bars)
    {
      Bar b = (Bar)ob;
      // Start inclusive, end exclusive, so a time on a boundary belongs to the later bar.
      if (b.getStartTime() <= begin && b.getEndTime() > begin)
        return b;
    }
    return null;
  }

  public List getBarModelsInRange(long start, long end)
  {
    List<Bar> list = new ArrayList<Bar>();
    if (CollectionUtil.isEmpty(bars)) return list;
    for(Bar b : (List<Bar>) bars)
    {
      // Bars are chosen by start time, with both range ends inclusive.
      if (b.getStartTime() < start) continue;
      if (b.getStartTime() > end) continue;
      list.add(b);
    }
    return list;
  }

  public List getBarComponentList()
  {
    if (CollectionUtil.isEmpty(barComponents)) return new ArrayList<>();
    return new ArrayList<>(barComponents);
  }

  public List getBarComponentsInRange(long start, long end)
  {
    List list = new ArrayList();
    final List<BarFigure> bars = this.barComponents;
    if (CollectionUtil.isEmpty(bars)) return list;

    // Each end is located in a component; if only one lies within the span the other side opens to
    // the first or last component, and if neither does the result is empty.
    int startIdx = findBarIndex(start);
    int endIdx = findBarIndex(end);
    if (startIdx < 0 && endIdx < 0) return list;
    if (startIdx < 0) startIdx = 0;
    if (endIdx < 0) endIdx = bars.size()-1;
    if (endIdx >= bars.size()) endIdx = bars.size()-1;

    for(int i=startIdx; i<=endIdx; i++)
    {
      BarFigure bi = (BarFigure)bars.get(i);
      if (bi != null)
        list.add(bi);
    }
    return list;
  }

  public Bar getLastBarModel()
  {
    if (CollectionUtil.isEmpty(bars)) return null;
    return (Bar)bars.get(bars.size()-1);
  }

  public int getBarsCount()
  {
    // Returns the index of the last bar (the count minus one), or 0 when there are none.
    return CollectionUtil.isEmpty(bars) ? 0 : bars.size()-1;
  }

  public Bar getBarAtPrevious()
  {
    List<Bar> bars = this.bars;
    if (CollectionUtil.isEmpty(bars)) return null;
    // The bar at endIndex, clamped into the list.
    int idx = this.endIndex;
    if (idx < 0) idx = 0;
    if (idx >= bars.size()) idx = bars.size()-1;
    return bars.get(idx);
  }

  public Bar getInstrumentBar(MWInstrument instrument)
  {
    if (CollectionUtil.isEmpty(bars)) return null;
    Bar last = (Bar)bars.get(bars.size()-1);
    if (last == null) return null;
    // The given instrument's bar at the start time of this graph's last bar.
    return getBarSeries().getBarAt(instrument, last.getStartTime());
  }

  public long getLastBarEnd()
  {
    if (CollectionUtil.isEmpty(bars)) return 0;
    return ((Bar)bars.get(bars.size()-1)).getEndTime();
  }

  public long getPreviousBarEnd()
  {
    // 0 with fewer than two bars.
    if ((CollectionUtil.isEmpty(bars)) || (bars.size() == 1)) {
      return 0L;
    }
    return ((Bar)bars.get(bars.size() - 2)).getEndTime();
  }

  private int findBarIndex(long time)
  {
    if (CollectionUtil.isEmpty(barComponents)) return -1;
    Bar startBar = ((BarFigure)barComponents.get(0)).getBar();
    Bar endBar = ((BarFigure)barComponents.get(barComponents.size()-1)).getBar();
    // The first and last components are tested directly; a time outside their span gives -1;
    // anything else is found by binary search, which assumes components ordered by time.
    if (startBar.containsTime(time)) return 0;
    if (endBar.containsTime(time)) return barComponents.size()-1;
    if (time < startBar.getStartTime()) return -1;
    if (time > endBar.getEndTime()) return -1;
    return binarySearchBar(time, 0, barComponents.size()-1);
  }

  private int binarySearchBar(long time, int first, int last)
  {
    if (CollectionUtil.isEmpty(barComponents)) return -1;
    if (last >= barComponents.size()) last = barComponents.size()-1;
    Bar firstBar = ((BarFigure)barComponents.get(first)).getBar();
    Bar lastBar = ((BarFigure)barComponents.get(last)).getBar();

    // When a bar contains the time and the next bar starts exactly at it, the next bar's index is
    // returned.
    if (firstBar.containsTime(time))
    {
      if (((BarFigure)barComponents.get(first+1)).getBar().getStartTime() == time) return first+1;
      return first;
    }
    if (lastBar.containsTime(time)) return last;

    // With two neighbouring indexes left and neither containing the time, the earlier one is
    // returned.
    if (last-first == 1) return first;
    int mid = (last-first)/2 + first;
    if (mid >= barComponents.size()) mid = barComponents.size()-1;
    Bar bar = ((BarFigure)barComponents.get(mid)).getBar();
    if (bar.containsTime(time))
    {
      if (barComponents.size() > mid+1 && ((BarFigure)barComponents.get(mid+1)).getBar().getStartTime() == time) return mid+1;
      return mid;
    }
    // Halves the range towards the time; mid stays in both halves, so the search ends on two
    // neighbours.
    if (time < bar.getStartTime()) return binarySearchBar(time, first, mid);
    return binarySearchBar(time, mid, last);
  }

  public Rectangle getTitleBounds()
  {
    if (CollectionUtil.isBlank(title)) return null;
    if (chartBounds == null) return null;
    // Title starts 5 px right of the time axis start, 25 px when a background image sits there.
    int offx = 5;
    if (getBackgroundImage() != null)
      offx = offx+20;

    FontMetrics fm = UIUtil.getFontMetrics(getFont());
    return new Rectangle(timeAxis.getStartX()+offx, chartBounds.y+5, fm.stringWidth(title), fm.getAscent());
  }

  protected void drawBars(Graphics2D gfx, Color color)
  {
    ChartSettings settings = getSettings3();
    if (settings == null) return;
    if (settings.getBarType() == BarType.NO_BARS) return;

    Stroke barStroke = getSettings3().getBarStroke();
    if (barStroke != null)
      gfx.setStroke(barStroke);
    else
      gfx.setStroke(Strokes.SOLID_LINE);

    // With a line path, LINE_FILL fills under it at alpha scaled by 60, and LINE_GRADIENT fades
    // from alpha 200 at gradientTop to 0 at gradientBottom; the line is then drawn over the fill.
    if (linePath != null)
    {
      Path2D line = linePath;
      Path2D fill = lineFillPath;
      if (color == null) color = getSettings3().getChartTheme().PRICE_LINE;
      if (getSettings3().getBarType() == BarType.LINE_FILL)
      {
        gfx.setColor(UIUtil.withAlphaScaled(color, 60));
        gfx.fill(fill);
      }
      else if (getSettings3().getBarType() == BarType.LINE_GRADIENT)
      {
        LinearGradientPaint p = new LinearGradientPaint(0, gradientTop, 0, gradientBottom, new float[] {0f, 1f}, new Color[] {UIUtil.withAlphaScaled(color, 200), UIUtil.withAlphaScaled(color, 0)});
        gfx.setPaint(p);
        gfx.fill(fill);
      }
      gfx.setColor(color);
      gfx.draw(line);
    }
    else if (bidPath != null && askPath != null)
    {
      gfx.setColor(getSettings3().getChartTheme().BID_LINE);
      gfx.draw(bidPath);
      gfx.setColor(getSettings3().getChartTheme().ASK_LINE);
      gfx.draw(askPath);
    }
    else
    {
      // Every bar gets the given colour and a fill at alpha 125 of it on each paint, or null for
      // both when no dimming colour is passed.
      if (CollectionUtil.isEmpty(barComponents)) return;
      Color p = color;
      Color bg = null;
      if (p != null)
      {
        bg = UIUtil.withAlphaScaled(color, 125);
      }
      for(BarFigure bar : barComponents)
      {
        bar.setColor(p);
        bar.setFillColor(bg);
        bar.draw(gfx);
      }
    }
  }

  protected void drawOverlays(Graphics2D gfx)
  {
  }

  protected void attachTicker(Ticker ticker)
  {
    if (ticker == null) return;
    MWInstrument inst = ticker.getInstrument();
    // The old ticker was detached by the constructor's listener; this one subscribes to the new
    // ticker and its instrument.
    ticker.addPropertyChangeListener(this);
    inst.addPropertyChangeListener(this);
    onTitleChanged();
    onTickerChanged(ticker);

    List<AlertFigure> alerts = getAlertFigures();
    // Global alert lines of another instrument are removed, then the history is rebuilt for the
    // new one.
    for(AlertFigure af : alerts)
    {
      Alert a = af.getAlert();
      if (a.isGlobal() && a.getInstrument() != inst)
        removeFigure(af);
    }
    refreshAlertHistory();
  }

  public MWInstrument getInstrument3()
  {
    Ticker tick = getTicker();
    return tick == null ? null : tick.getInstrument();
  }
  public Ticker getTicker() { return (Ticker)tickerProperty.get(); }
  public ReadOnlyObjectProperty getTickerProperty() { return tickerProperty; }
  public GraphPane getMainPanel() { return mainPanel; }
  public TimeAxis getTimeAxis() { return timeAxis; }
  public ChartPoint getChartPoint(Point2D pp)
  {
    if (pp == null) return null;
    // Pairs the pixel with the time and price under it.
    return new ChartPoint(pp.getX(), pp.getY(), getTimeForX(pp.getX()), getPriceForY(pp.getY()));
  }
  public Point2D getPointAt(long time, double val)
  {
    // Null before layout or after close.
    if (!isReady() || isClosed()) return null;
    double x = timeAxis.getX(time);
    double y = mainPanel.toY(val);
    return new Point2D.Double(x, y);
  }
  public Anchor toDataPoint(Point2D pp)
  {
    if (pp == null) return null;
    return toDataPointXY(pp.getX(), pp.getY());
  }
  public Anchor toDataPointXY(double x, double y)
  {
    // Before a layout the raw coordinates are wrapped as time and value; after it, x and y are
    // converted through the axis and main pane.
    if (!isReady()) return new Anchor((long)x, y);
    if (timeAxis == null || mainPanel == null) return null;
    return new Anchor(timeAxis.getTime(x), mainPanel.toValue(y));
  }
  public Anchor toDataPointFromPoint(Point2D pp)
  {
    if (pp == null) return null;
    return toDataPointXY(pp.getX(), pp.getY());
  }
  public Anchor toDataPointRaw(double x, double y)
  {
    // Unlike toDataPointXY, gives null before a layout.
    if (!isReady()) return null;
    if (timeAxis == null || mainPanel == null) return null;
    return new Anchor(timeAxis.getTime(x), mainPanel.toValue(y));
  }
  public double getXForTime(long time)
  {
    // 0 before the first layout.
    if (timeAxis == null || barArea == null) return 0;
    return timeAxis.getX(time);
  }
  /** The price rounded to the instrument's tick. */
  public double roundPrice(double price) { return getInstrument() == null ? price : getInstrument().round(price); }

  /** A value of the graph's main scale as text. */
  public String formatValue(double value) { return formatPrice(value); }

  public String formatPrice(double price)
  {
    GraphPane mp = this.mainPanel;
    // Without a main pane the price is shown as plain Java text.
    if (mp == null) return price+"";
    return mp.formatValue(price);
  }
  public double getYForPrice(double price)
  {
    GraphPane mp = this.mainPanel;
    if (mp == null) return 0;
    return mp.toY(price);
  }
  public String formatYValue(double y)
  {
    if (mainPanel== null) return "";
    double val = mainPanel.toValue(y);
    return mainPanel.formatValue(val);
  }
  public double getPriceForY(double y)
  {
    if (mainPanel == null) return 0;
    // The pixel is turned into a value, then through toPrice into a price.
    return mainPanel.toPrice(mainPanel.toValue(y));
  }
  /** The value at the pixel y (callers pass a pointer's y). */
  public double getYPosition(double value)
  {
    if (mainPanel == null) return 0;
    return mainPanel.toValue(value);
  }
  public long getTimeForX(double x)
  {
    if (timeAxis == null) return 0;
    return timeAxis.getTime(x);
  }
  /** The value rounded to the tick (callers pass a bar's value, not a pixel). */
  public double getPriceForPixel(double pixel)
  {
    // Expects a value, not a pixel, despite the parameter name; goes straight to the pane's
    // toPrice.
    return mainPanel.toPrice(pixel);
  }
  public double getScaledY(double y)
  {
    return mainPanel.scaleValue(y);
  }

  public void onTitleChanged() { updateTitle(); }

  /** The title (the instrument and bar size shown at the top) changed. */
  public void updateTitle() {}

  /** The chart's ticker was set (a new instrument, or replay); panes and labels follow it. */
  protected void onTickerChanged(Ticker ticker)
  {
    // Every pane takes the new ticker's instrument, or none.
    for (GraphPane pane : getAllPanels()) pane.setInstrument(ticker == null ? null : ticker.getInstrument());
  }

  /** The state left from a replay (its alerts and history) is dropped. */
  public void clearReplayState()
  {
    AlertDirectory.clearReplayHistory(this);
    refreshAlertHistory();
  }

  /** Starts the graph over: studies and value sources forget what they computed. */
  public void reset()
  {
    // Sources first, then the studies' computed state.
    for (ValueSource vs : valueSources.values()) if (vs != null) vs.reset();
    resetStudies();
  }

  /** Places the side panels and the parts of the graph that sit on them. */
  protected void layoutPanels() { prepareGraphs(); }
  public void layoutPanels2() { layoutPanels(); }

  /** Fits the vertical range to what is shown from pixel sx on; true when it changed. */
  public boolean setVerticalRange(int sx) { return false; }

  /** The bars shown changed: the last shown is barsSize (as PriceGraph's jump button takes it). */
  public void setBarRange(int index, int barsSize)
  {
    if (CollectionUtil.isEmpty(bars)) return;
    // Keeps the shown span and ends it at barsSize, clamped to the last bar: start 100 and end 150
    // with barsSize 300 and 200 bars gives end 199 and start 149.
    int span = Math.max(0, endIndex - startIndex);
    int end = Math.min(Math.max(0, barsSize), bars.size() - 1);
    setVisibleRange(Math.max(0, end - span), end);
  }

  public void setTimeAxis(TimeAxis ah)
  {
    this.timeAxis = ah;
  }

  public int getMainPanelHeight()
  {
    if (getPanelForBars() == null) return 0;
    return getPanelForBars().getPanelHeight();
  }

  public int getTotalPanelHeight()
  {
    int total = 0;
    // Side panels' heights are summed; without side panels it is the bar pane's height.
    if (subPanels.isEmpty() && getPanelForBars() != null)
      return getPanelForBars().getPanelHeight();

    for(GraphPane pane : (List<GraphPane>) subPanels.list())
      total += pane.getPanelHeight();
    return total;
  }

  public Point2D getLastPoint()
  {
    return lastPoint;
  }

  public int getRightMargin()
  {
    if (getPanelForBars() == null) return 0;
    return getPanelForBars().getRightMargin();
  }

  public Rectangle getChartBounds() { return chartBounds; }

  public abstract String getGraphName();

  @Override
  public List findHoveredFigures(Point2D pp)
  {
    // Hovered and selectable figures pass the same visibility filter as drawn ones.
    List figs = super.findHoveredFigures(pp);
    return filterFigures(figs);
  }

  @Override
  public List findSelectableAt(Point2D pp, boolean extended)
  {
    List tmp = super.findSelectableAt(pp, extended);
    return filterFigures(tmp);
  }

  public List getNodeFigures()
  {
    return nodeFigures.list();
  }

  public WaveFigure getNodeFigure(Object id)
  {
    if (id == null) return null;
    // Only a wave figure is returned for the id.
    Figure fig = getFigureById(id);
    if (fig == null) return null;
    if (fig instanceof WaveFigure) return (WaveFigure)fig;
    return null;
  }

  public void selectAtPoint(Point p, boolean hover)
  {
    Drawable fig = findFigureAt(p);
    // An overlay under the pointer gets the pointer position before hover changes.
    if (fig instanceof InstrumentOverlay)
      ((InstrumentOverlay)fig).onPointerMoved(p);
    // With nothing under the pointer and nothing hovered, listeners hear of no figure unless this
    // is a hover-only call.
    if (fig == null && CollectionUtil.isEmpty(hoveredFigures))
    {
      if (!hover)
      {
        for(FigureListener l : (List<FigureListener>) listeners.list())
          l.figureHovered(this, null, p);
      }
      return;
    }
    Rectangle2D total = null;
    // Figures leaving hover add their old and new bounds to the dirty area.
    for(Object ox : hoveredFigures)
    {
      Drawable d = (Drawable)ox;
      if (d.isDeleted()) continue;
      Rectangle2D r = (Rectangle2D)d.getBounds().clone();
      if (d.exitHover(p))
      {
        if (total == null)
          total = (Rectangle2D)d.getBounds().clone();
        else
          Rectangle2D.union(total, d.getBounds(), total);
        Rectangle2D.union(total, r, total);
      }
    }
    // Outside hover-only calls the new figure enters hover and listeners are told; in hover-only
    // calls it still becomes the hovered figure without entering hover.
    if (!hover)
    {
      if (fig != null)
      {
        Rectangle2D r2 = (Rectangle2D)fig.getBounds().clone();
        if (fig.enterHover(p))
        {
          if (total == null)
            total = (Rectangle2D)fig.getBounds().clone();
          else
            Rectangle2D.union(total, fig.getBounds(), total);
          Rectangle2D.union(total, r2, total);
        }
        for(FigureListener l : (List<FigureListener>) listeners.list())
          l.figureHovered(this, fig, p);
      }
      else
      {
        for(FigureListener l : (List<FigureListener>) listeners.list())
          l.figureHovered(this, null, p);
      }
    }
    // Only the figure under the pointer remains hovered; the repaint happens only when some figure
    // changed its hover state.
    hoveredFigures = fig == null ? Collections.emptyList() : CollectionUtil.asList(new Drawable[] { fig });
    if (total != null)
      repaint();
  }

  @Override
  public void loadFromModel()
  {
    List<DataBean> configItems = new ArrayList<DataBean>(model.getItems());

    try
    {
      // Items are sorted by priority; a failing sort keeps the model order.
      Collections.sort(configItems, new PriorityComparator(true));
    }
    catch(Exception ex) {}

    List<StudyConfig> settableStuds = new ArrayList<StudyConfig>();
    for(DataBean dataBean : configItems)
    {
      try
      {
        // Overlay settings load only while the feature flag is on.
        if (dataBean instanceof OverlaySettings && !FeatureFlags.isEnabled()) continue;
        if (dataBean instanceof StudyConfig)
        {
          StudyConfig conf = (StudyConfig)dataBean;
          for(StudyConfig item : settableStuds)
          {
            // A study duplicating one already seen is logged and its bean removed from the model.
            if (item.isDuplicateOf(conf))
            {
              CollectionUtil.log.warning("Graph::loadFromModel() duplicate study found: " + item.getName() + " " + getInstrument3().getSymbol() + " removing...");
              model.remove(dataBean);
            }
          }
          settableStuds.add(conf);
        }
        Figure figure = dataBean.createFigure(this);
        // A bean that makes no figure, or whose creation throws, is removed from the model so it
        // is not saved again.
        if (figure == null)
        {
          CollectionUtil.log.warning("Graph::loadFromModel() created figure is null! " + dataBean.getDescription());
          model.remove(dataBean);
          continue;
        }

        insertFigure(figure);
        onFigureAdded(figure);
        figure.onCreated();
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
        model.remove(dataBean);
        continue;
      }
    }
    // Wave figures load after all others and in their own order.
    List<WaveFigure> waves = new ArrayList<WaveFigure>();
    List<Figure> figures = getFigures();
    for(Figure figure : figures)
    {
      if (figure instanceof WaveFigure)
      {
        waves.add((WaveFigure)figure);
        continue;
      }
      try
      {
        figure.onLoad();
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
    try
    {
      // Higher degrees first, undefined degrees last; equal degrees compare as 0.
      Collections.sort(waves, (w1, w2) -> {
          if (w1 == w2) return 0;
          if (w1.getDegree() == w2.getDegree()) return 0;
          if (w1.getDegree() == null) return 1;
          if (w2.getDegree() == null) return -1;
          if (w1.getDegree().isHigher(w2.getDegree())) return -1;
          return 1;
      });
    }
    catch (Exception ex) {}
    for (WaveFigure n : waves)
    {
      try
      {
        n.onLoad();
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }

  protected List filterFigures(List figs)
  {
    // Empty lists and graphs without settings pass unchanged.
    if (CollectionUtil.isEmpty(figs)) return figs;
    ChartSettings cs = getSettings3();
    if (cs == null) return figs;

    final boolean overlays = getSettings3().isShowOverlays();
    final boolean lines = getSettings3().isShowLines();
    final boolean text = getSettings3().isShowText();
    final boolean percentChange = isPriceGraph() && cs.getBarType() == BarType.PERCENT_CHANGE;

    // With everything shown and no percent change the same list is returned, not a copy.
    if (overlays && lines && text && !percentChange) return figs;

    List tmp = new ArrayList();
    Iterator it = figs.iterator();
    while(it.hasNext())
    {
      Figure fig = (Figure)it.next();
      if (fig == null || fig.isDeleted()) continue;
      // Percent change charts keep only labels, overlays and percent change figures.
      if (percentChange)
      {
        if (!(fig instanceof ChartLabel) && !(fig instanceof InstrumentOverlay) && !(fig instanceof PercentChangeFigure)) continue;
        tmp.add(fig);
        continue;
      }
      if (fig instanceof FeatureComponent)
      {
        FeatureComponent fc = (FeatureComponent)fig;
        // Feature components are dropped by the overlay, line or text option they belong to; other
        // figures always stay.
        if (!overlays && fc.isOverlayFigure()) continue;
        if (!lines && fc.isLineFigure()) continue;
        if (!text && fc.isTextFigure()) continue;
        tmp.add(fig);
      }
      else
        tmp.add(fig);
    }
    return tmp;
  }

  @Override
  public void onFiguresRemoved(List list)
  {
    if (CollectionUtil.isEmpty(list)) return;
    // A figure taken off the area leaves the list of all figures at once, as a deleted one does
    allFigures.removeAll(list);
    // The previous visible list loses them too, so the next comparison doesn't see them as still
    // present.
    if (lastFigures != null) lastFigures.removeAll(list);
    List<Figure> rem = new ArrayList<Figure>(list);
    boolean children = false;
    boolean dependents = false;
    for(Figure f : rem)
    {
      // A wave counts as having children to ask about when any child is not being removed with it.
      if (f.isDeleted()) continue;
      if (f instanceof WaveFigure)
      {
        Collection<WaveFigure> nodes = ((WaveFigure)f).getChildren();
        for(Object node : nodes)
        {
          if (!rem.contains(node))
          {
            children = true;
            break;
          }
        }
      }
    }
    for(Figure f : rem)
    {
      if (f.isDeleted()) continue;
      if (f instanceof StudyWrapper)
      {
        StudyWrapper study = (StudyWrapper)f;
        ChartTemplate holder = study.getTemplateHolder().getTemplate();
        List<StudyWrapper> depends = getDependentStudies(study);
        for(StudyWrapper depend : depends)
        {
          if (rem.contains(depend)) continue;
          if (holder == null || holder != depend.getTemplateHolder().getTemplate())
          {
            dependents = true;
            break;
          }
        }
      }
      else if (f instanceof InstrumentOverlay)
      {
        InstrumentOverlay overlay = (InstrumentOverlay)f;
        List<StudyWrapper> depends = getStudiesUsingInstrument(overlay);
        for(StudyWrapper depend : depends)
        {
          if (rem.contains(depend)) continue;
          dependents = true;
          break;
        }
      }
    }
    // Declining child removal keeps the children and removes only the chosen waves.
    if (children)
      children = ((DialogHelper)getChart()).getWindow().confirmSynchronously("TITLE_REMOVE_CHILD_WAVES", "MSG_REMOVE_CHILD_WAVES");
    if (dependents)
    {
      // Declining dependent removal returns before the model changes.
      if (!((DialogHelper)getChart()).getWindow().confirmSynchronously("TITLE_REMOVE_DEPENDENT_STUDIES", "MSG_REMOVE_DEPENDENT_STUDIES"))
        return;
    }
    try
    {
      if (children)
      {
        // Children are added once each, after their parent.
        List cp = new ArrayList();
        for(Figure f : rem)
        {
          if (!cp.contains(f)) cp.add(f);
          if (f instanceof WaveFigure)
          {
            Collection<WaveFigure> nodes = ((WaveFigure)f).getChildren();
            for(WaveFigure node : nodes)
            {
              if (!cp.contains(node)) cp.add(node);
            }
          }
        }
        rem = cp;
      }

      // Check if we have any dependent studies we need to remove
      for(Figure f : new ArrayList<Figure>(rem)) // Use a copy to prevent a concurrent modification exception
      {
        if (f instanceof StudyWrapper)
        {
          StudyWrapper study = (StudyWrapper)f;
          List<StudyWrapper> depends = getDependentStudies(study);
          for(StudyWrapper depend : depends)
          {
            // Dependents join the removal list even where they shared the template and so were not
            // asked about.
            if (!rem.contains(depend))
              rem.add(depend);
          }
        }
        else if (f instanceof InstrumentOverlay)
        {
          InstrumentOverlay overlay = (InstrumentOverlay)f;
          List<StudyWrapper> depends = getStudiesUsingInstrument(overlay);
          for(StudyWrapper depend : depends)
          {
            if (!rem.contains(depend))
              rem.add(depend);
          }
        }
      }
      try
      {
        Collections.sort(rem, new FigureOrderComparator());
      }
      catch(Exception ex) {}
      // All removals happen in one model update; endUpdate in finally closes it even after the
      // exception path returns.
      model.beginUpdate();
      for(Figure fig : rem)
      {
        if (fig == null) continue;
        try
        {
          fig.onRemove();
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
        model.remove(fig.getBean());
      }
      // Figures are released only after every bean is out of the model.
      for(Figure fig : rem)
      {
        if (fig == null) continue;
        fig.release();
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return;
    }
    finally
    {
      model.endUpdate();
    }
  }

  /** Gets any studies that depend on the given study */
  public List<StudyWrapper> getDependentStudies(StudyWrapper study)
  {
    List<StudyWrapper> list = new ArrayList<StudyWrapper>();
    if (study == null || study.getTemplateHolder() == null) return list;

    // The study sits in the list during the walk so it is not collected as its own dependent, and
    // is taken out afterwards.
    list.add(study);
    // Deeper dependents come before direct ones: with B reading A and C reading B, the result is
    // [C, B].
    collectDependencies(study, list);
    list.remove(study);
    return list;
  }

  public List getStudiesUsingInstrument(InstrumentOverlay instOverlay)
  {
    List list = new ArrayList();
    if (instOverlay == null || instOverlay.getSettings() == null) return list;
    MWInstrument instrument = instOverlay.getSettings().getInstrument();

    for(FigureBase figure : (List<FigureBase>) barFigures.list())
    {
      if (!figure.isActiveFor(getSettings3())) continue;
      if (figure == instOverlay) continue;
      if (!(figure instanceof StudyWrapper)) continue;
      StudyWrapper sw = (StudyWrapper)figure;
      if (sw.getStudy() == null) continue;
      Settings settings = sw.getStudy().getSettings();
      if (settings == null) continue;
      if (CollectionUtil.isEmpty(settings.getInputs())) continue;
      // A study counts once, on its first value source input using the overlay's instrument
      // object.
      for (String key : (Set<String>) (Set) settings.getInputs())
      {
        Object input = settings.getInput(key);
        if (input instanceof ValueSource)
        {
          if (((ValueSource)input).getInstrument() == instrument)
          {
            list.add(sw);
            break;
          }
        }
      }
    }
    return list;
  }

  /** Walks all studies looking for dependencies */
  private void collectDependencies(StudyWrapper parent, List list)
  {
    Set<String> sources = new HashSet<String>();
    if (parent == null || parent.getRuntimeDescriptor() == null) return;
    // The study's exported values as keys in the "valueKey:valueId" form value sources carry.
    for (Iterator it = parent.getRuntimeDescriptor().getExportedValues().iterator(); it.hasNext();)
      sources.add(((ValueDescriptor)it.next()).getKeyAsString() + ":" + parent.getValueId());

    for(FigureBase figure : (List<FigureBase>) barFigures.list())
    {
      if (!figure.isActiveFor(getSettings3())) continue;
      if (figure == parent) continue;
      if (!(figure instanceof StudyWrapper)) continue;
      StudyWrapper sw = (StudyWrapper)figure;
      // Studies already collected are skipped, which also stops a cycle of studies reading each
      // other.
      if (list.contains(sw)) continue;
      if (sw.getStudy() == null) continue;
      Settings settings = sw.getStudy().getSettings();
      if (settings == null) continue;
      if (CollectionUtil.isEmpty(settings.getInputs())) continue;

      for (String key : (Set<String>) (Set) settings.getInputs())
      {
        Object input = settings.getInput(key);
        if (input instanceof ValueSource)
        {
          if (sources.contains(((ValueSource)input).getKey()))
          {
            // The dependent's own dependents are collected before it is added.
            collectDependencies(sw, list);
            list.add(sw);
            break;
          }
        }
      }
   }
  }

  @Override
  protected void onFiguresDeleted(List figs)
  {
    if (isClosed()) return;
    boolean barsChanged = false, overlaysRemoved = false, studiesRemoved = false, studiesChanged = false;

    Set<Figure> changedAlerts = new HashSet<Figure>();
    CompositeGraph chart = getChart();
    for (Figure fig : (List<Figure>) figs)
    {
      // Feature components leave their registries; alert figures tied to a component with alert
      // values are gathered for removal.
      if (fig instanceof FeatureComponent)
      {
        chartFigures.remove((FeatureComponent) fig);

        if (fig instanceof WaveFigure)
          nodeFigures.remove((WaveFigure)fig);
        if (!CollectionUtil.isEmpty(((FeatureComponent) fig).getAlertValues()))
        {
          try
          {
            for (AlertFigure af : getAlertFigures())
            {
              if (af.getAlert().getComponent() == fig)
                changedAlerts.add(af);
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
      // A deleted study removes its indicators from the main pane and the monitored keys, then
      // gathers alert figures that listen to its values or use its value keys as input or target.
      if (fig instanceof StudyWrapper2)
      {
        StudyWrapper2 ps = (StudyWrapper2) fig;
        studiesChanged = true;
        Plot plot = ps.getPlot();
        if (plot != null)
        {
          Map indicators = plot.getIndicators();
          if (!CollectionUtil.isEmpty(indicators))
          {
            for (Object key : indicators.keySet())
            {
              mainPanel.removeIndicator(ps.getIndicatorKey(key));
              removeIndicatorKey(ps.getIndicatorKey(key));
            }
          }
        }
        updateIndicatorLines();
        Study study = ps.getStudy();
        if (study != null)
        {
          for (Iterator it = study.getRuntimeDescriptor().getExportedValues().iterator(); it.hasNext(); )
          {
            ValueDescriptor vd = (ValueDescriptor) it.next();
            String varName = vd.getKeyAsString();
            String key = varName + ":" + ps.getValueId();
            ValueSource vs = valueSources.get(key);
            if (vs == null) continue;
            // Listeners on the value's key that are figures are removed with the study.
            List listeners = changeSupport.getListeners(vs.getKey());
            for (Object li : listeners)
            {
              if (li instanceof Figure)
                changedAlerts.add((Figure) li);
            }
            for (AlertFigure af : getAlertFigures())
            {
              if (changedAlerts.contains(af))
                continue;
              if (CollectionUtil.equals(af.getAlert().getInput(), key))
                changedAlerts.add(af);
              else if (CollectionUtil.equals(af.getAlert().getTargetInput(), key))
                changedAlerts.add(af);
            }
          }
        }
        studiesRemoved = true;
      }
      // Studies and overlays leave barFigures; one affecting layout makes the chart lay out again
      // at once.
      if (fig instanceof FigureBase)
      {
        studiesChanged = true;
        barFigures.remove((FigureBase) fig);
        barsChanged = true;
        if (chart != null && ((FigureBase) fig).affectsLayout())
          chart.relayout();
      }
      if (fig instanceof InstrumentOverlay)
      {
        studiesChanged = true;
        InstrumentOverlay overlay = (InstrumentOverlay) fig;
        studyFigures.remove(overlay);
        overlaysRemoved = true;
      }
      allFigures.remove(fig);
      if (lastFigures != null) lastFigures.remove(fig);
    }
    // Gathered alert figures are repainted away and removed, one failure not stopping the rest.
    for (Figure f : changedAlerts)
    {
      try
      {
        invalidate(f);
        removeFigure(f);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    if (studiesRemoved)
      onStudiesChanged();

    // Overlay removal refreshes every graph; otherwise only a range change from removed bar
    // figures relays this graph.
    if (studiesChanged && chart != null)
      chart.refreshStudies();
    if (overlaysRemoved && chart != null)
      chart.refreshGraphs();
    else if (barsChanged && checkRange(0))
      recalculateLayout();
  }

  @Override
  public void onFiguresUpdated(List figs, boolean refresh)
  {
    if (isClosed()) return;
    super.onFiguresUpdated(figs, refresh);
    // Without a bar series only the visible list is rebuilt.
    if (getBarSeries() == null)
    {
      updateVisibleFigures();
      return;
    }
    CompositeGraph composite = getSettings3().getOwner();
    boolean refreshAlerts = false;
    List<StudyWrapper> stUpdates = null;
    List<Figure> alUpdates = null;
    boolean overlays = false;
    for (Object key : figs)
    {
      // The list holds figure ids, not figures.
      Figure figure = getFigureById(key);
      if (figure == null) continue;
      // Alerts are refreshed later when any updated feature component carries alert values.
      if (!refreshAlerts && figure instanceof FeatureComponent)
      {
        if(!CollectionUtil.isEmpty(((FeatureComponent) figure).getAlertValues()))
          refreshAlerts = true;
      }
      if (figure instanceof InstrumentOverlay)
        overlays = true;
      if (figure instanceof StudyWrapper2)
      {
        StudyWrapper2 study = (StudyWrapper2) figure;
        overlays = true;
        study.updateLabels();
        updateIndicatorLines();

        if (study instanceof StudyWrapper)
        {
          // Dependents recalculate in the reverse of FigureOrderComparator's order; a sorting
          // error is printed and the unsorted list used.
          List<StudyWrapper> depends = getDependentStudies((StudyWrapper)study);
          try
          {
            Collections.sort(depends, new FigureOrderComparator());
            Collections.reverse(depends);
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
          for (StudyWrapper depend : depends)
            depend.recalculate();
          if (!study.isMultiTimeframe()) continue;
          if (stUpdates == null) stUpdates = new ArrayList<StudyWrapper>();
          stUpdates.add((StudyWrapper)study);
        }
      }
    }
    this.updateVisibleFigures();
    onStudiesChanged();

    if (refreshAlerts)
    {
      List<AlertFigure> alerts = getAlertFigures();
      if (!CollectionUtil.isEmpty(alerts))
      {
        alUpdates = new ArrayList<>();
        // Ids are turned into figures, so alerts whose component is among them refresh.
        for (Object key : figs)
          alUpdates.add(getFigureById(key));
        for (AlertFigure af : alerts)
        {
          Alert a = af.getAlert();
          if (a == null) continue;
          for (Figure fig : alUpdates)
          {
            if (fig == a.getComponent())
              af.refreshAlert();
          }
        }
      }
    }

    // Study or overlay updates refresh the chart's studies and graphs; otherwise a relayout
    // happens only when the visible list differs from the last one.
    if (overlays && composite != null)
    {
      composite.refreshStudies();
      composite.refreshGraphs();
    }
    else
    {
      if (!CollectionUtil.sameElements(getAllFigures(), lastFigures))
        recalculateLayout();

      repaint();
    }
  }

  public BarSize getBarSize()
  {
    ChartSettings settings = getSettings3();
    if (settings == null) return null;
    // The series' bar size wins; settings give it before a series exists.
    if (getBarSeries() == null) return settings.getBarSize();
    return getBarSeries().getBarSize();
  }

  public void updateMultiTimeframeStudies()
  {
    for(FigureBase fb : (List<FigureBase>) barFigures.list())
    {
      if (!fb.isActiveFor(getSettings3())) continue;
      // Only active multi-timeframe studies are updated and laid out.
      if (!(fb instanceof StudyWrapper) || !((StudyWrapper)fb).isMultiTimeframe()) continue;
      fb.updateStudy();
      fb.layoutFigures();
    }
  }

  @Override
  public void figureMoved(Figure fig)
  {
    super.figureMoved(fig);
    // Waves keep their links to other waves consistent after a move or change.
    if (fig instanceof WaveFigure)
      WaveHelper.update(this, (WaveFigure)fig);
  }

  @Override
  public void figureChanged(Figure fig)
  {
    super.figureChanged(fig);
    if (fig instanceof WaveFigure)
      WaveHelper.update(this, (WaveFigure)fig);
  }

  @Override
  protected void onFigureAdded(Figure figure)
  {
    if (isClosed()) return;
    CompositeGraph chart = getChart();
    if (figure instanceof StudyWrapper2)
    {
      StudyWrapper2 study = (StudyWrapper2)figure;

      // Premium studies are not added while the feature flag is off.
      if (!FeatureFlags.isEnabled() && study.isPremium())
        return;

      // A new study gets the current bars and shown range before layout and registration, so it
      // draws at once.
      study.setBars(bars, getBarSize(), startIndex, endIndex);
      study.layoutFigures();
      barFigures.add(study);
      registerFigure((Figure) study);
      onStudiesChanged();
      study.updateLabels();
      updateIndicatorLines();
      if (study.affectsLayout() && chart != null)
        chart.relayout();
    }
    // A study that is also a feature component joins both registries.
    if (figure instanceof FeatureComponent)
    {
      FeatureComponent component = (FeatureComponent) figure;
      chartFigures.add(component);
      if (figure instanceof WaveFigure)
        nodeFigures.add(((WaveFigure)figure));
      updateVisibleFigures();
    }
    if (chart != null)
    {
      if (figure instanceof FigureBase)
        chart.refreshStudies();
    }
    // Overlays join both overlay and bar figure registries, then the chart refreshes studies and
    // graphs.
    if (figure instanceof InstrumentOverlay)
    {
      InstrumentOverlay tick = (InstrumentOverlay)figure;
      studyFigures.add(tick);
      barFigures.add(tick);
      registerFigure((Figure) tick);
      tick.setBars(bars, getBarSize(), startIndex, endIndex);
      tick.layoutFigures();
      if (chart != null)
      {
        chart.refreshStudies();
        chart.refreshGraphs();
      }
    }
  }

  protected void updateStudyIndicators(FigureBase figure)
  {
    // Overlays and deleted figures have no plot indicators to push.
    if (figure == null || figure.isDeleted() || figure instanceof InstrumentOverlay) return;
    try
    {
      StudyWrapper2 study = (StudyWrapper2) figure;
      Plot plot = study.getPlot();
      if (plot == null) return;
      GraphPane panel = study.getPane();
      // Indicators go to the study's pane, or the main pane when it has none.
      if (panel == null) panel = mainPanel;

      for (Object key : plot.getIndicators().keySet())
      {
        Object cur = study.getCurrentValue(key);
        Double val = cur instanceof Number ? ((Number)cur).doubleValue() : null;
        if (val == null) continue;
        String ind = study.getIndicatorKey(key);
        Line2D dblLine = indicatorLines.get(ind);
        // A line is rebuilt only for a key that already has a cached line and whose pane reports
        // true.
        if (panel.setIndicatorValue(ind, val) && dblLine != null)
        {
          double y = study.valueToY(val);
          dblLine = new Line2D.Double(timeAxis.getStartX(), y, getWidth() - getPanelForBars().getRightMargin(), y);
          indicatorLines.put(ind, dblLine);
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  @Override
  protected void onFigureShown(Figure figure)
  {
    updateVisibleFigures();
  }

  @Override
  protected void onFigureHidden(Figure figure)
  {
    updateVisibleFigures();
  }

  @Override
  protected void onPointerMoved(double x, double y)
  {
    // A zero coordinate is ignored; other moves let onAttached notice a size change.
    if (destroyed || (x == 0 || y == 0)) return;
    onAttached();
  }

  public boolean recalculateLayout()
  {
    // Graphs 10 px or smaller are not laid out and report no change.
    if (getWidth() <= 10 || getHeight() <= 10) return false;
    if(bars == null)
    {
      // Without bars only the panes and bar components are laid out.
      prepareGraphs();
      boolean refresh = updateLayout();
      layoutGraphs();
      return refresh;
    }
    boolean refresh;
    // With bars, indicator lines and every visible feature component are laid out again after the
    // panes.
    prepareGraphs();
    refresh = updateLayout();
    layoutGraphs();
    updateIndicatorLines();
    for(Figure f: (List<Figure>) getAllFigures())
    {
      if (f instanceof FeatureComponent && !f.isDeleted())
      {
        try
        {
          ((FeatureComponent)f).layoutFigures();
        }
        catch(Exception ex) { ex.printStackTrace(); }
      }
    }
    return refresh;
  }

  protected boolean updateLayout()
  {
    // The largest right margin and total pane width are taken before and after refreshing; a
    // margin growing from 60 to 72 makes this return true.
    int maxSize = getMaxPanelSize();
    int sum = getPanelSizeSum();
    mainPanel.refreshLayout();
    if (crosshairPanel != null)
      crosshairPanel.refreshLayout();
    for (GraphPane pane : (List<GraphPane>) subPanels.list())
      pane.refreshLayout();

    for(FigureBase f : (List<FigureBase>) barFigures.list())
    {
      if (!f.isActiveFor(getSettings3())) continue;
      GraphPane pane = f.getPane();
      if (pane == null) continue;
      pane.refreshLayout();
    }
    return maxSize != getMaxPanelSize() || sum != getPanelSizeSum();
  }

  public void updateIndicatorLines()
  {
    if (!isReady() || timeAxis == null) return;
    Ticker ticker = getTicker();
    if (ticker == null || ticker.getInstrument() == null) return;
    if (indicatorLines == null) return;
    Iterator<String> it = indicatorLines.keySet().iterator();
    while (it.hasNext())
    {
      String key = it.next();
      if (key == null) continue;
      // Ticker properties give a price; other keys read the value of the pane holding them, and an
      // unknown pane or value leaves no line.
      if (ticker.hasProperty(key))
      {
        double y = getYForPrice(CollectionUtil.toDouble(ticker.getProperty(key)));
        indicatorLines.put(key, new Line2D.Double(timeAxis.getStartX(), y, getWidth()-getPanelForBars().getRightMargin(), y)); // Cache this value
      }
      else
      {
        GraphPane panel = getPanelForIndicator(key);
        if (panel == null)
        {
          indicatorLines.put(key, null);
          continue;
        }
        Double val = panel.getIndicatorValue(key);
        if (val == null)
        {
          indicatorLines.put(key, null);
          continue;
        }
        double y2 = panel.toY(val.doubleValue());
        indicatorLines.put(key, new Line2D.Double(timeAxis.getStartX(), y2, getWidth()-getPanelForBars().getRightMargin(), y2));
      }
    }
  }

  protected GraphPane getPanelForIndicator(String key)
  {
    GraphPane mp = this.mainPanel;
    if (mp == null) return null;
    // The main pane wins; other active study panes are searched after it.
    if (mp.hasIndicator(key)) return mp;
    List<FigureBase> figs = barFigures.list();
    for(FigureBase fb : figs)
    {
      GraphPane other = fb.getPane();
      if (other != null && other != mainPanel)
      {
        if (!fb.isActiveFor(getSettings3())) continue;
        if (other.hasIndicator(key))
          return other;
      }
    }
    return null;
  }

  public boolean resizeLayout(int offset)
  {
    Dimension size = this.getSize();
    // Same size test as recalculateLayout.
    if (size.width <= 10 || size.height <= 10) return false;
    if(bars == null)
    {
      prepareGraphs();
      return updateLayout();
    }

    prepareGraphs();
    boolean refresh = updateLayout();
    layoutGraphs();
    for(Figure f: (List<Figure>) getAllFigures())
    {
      if (f instanceof FeatureComponent)
      {
        try
        {
          FeatureComponent fc = (FeatureComponent)f;
          // Figures new since the last visible list get a full layout; the rest shift by the
          // offset.
          if (lastFigures != null && !lastFigures.contains(f))
            fc.layoutFigures();
          else
            fc.relayout(offset);
        }
        catch(Exception ex) { ex.printStackTrace(); }
      }
    }
    updateIndicatorLines();
    return refresh;
  }


  public void layoutGraphs()
  {
    barComponents = createBarComponents();
  }

  protected abstract List createBarComponents();
  public void onBarsChanged() {}

  public void setBars(List list, int begin, int end)
  {
    if (destroyed) return;

    if (list != null)
    {
      if(end >= list.size())
      {
        // An end past the list keeps the span: begin 80 and end 120 on 100 bars become 59 and 99;
        // begin cannot go below 0.
        final int diff = end - begin;
        end = list.size()-1;
        begin = end - diff;
        if (begin < 0) begin = 0;
      }
    }
    bars = list;
    startIndex = begin;
    endIndex = end;
    // Studies recalculate on the new bars before components hear the bars changed.
    recalculateStudies();
    for(FeatureComponent fc : (List<FeatureComponent>) chartFigures.list())
    {
      if (fc == null) continue;
      if (!fc.isActiveFor(getSettings3())) continue;
      try
      {
        fc.onBarsUpdated();
      }
      catch(Exception ex) { ex.printStackTrace(); }
    }
    onBarsChanged();
  }

  public void setVisibleRange(int begin, int end)
  {
    if (CollectionUtil.isEmpty(bars) || destroyed) return;
    // Same clamping as setBars; studies only learn the new range, without recalculating.
    if (end >= bars.size())
    {
      int diff = end - begin;
      end = bars.size()-1;
      begin = end - diff;
      if (begin < 0)
        begin = 0;
    }
    startIndex = begin;
    if (startIndex < 0) startIndex = 0;
    endIndex = end;
    if (endIndex >= bars.size()) endIndex = bars.size()-1;

    updateVisibleRange(begin, end);
    onBarsChanged();
  }

  public void updateAllStudyIndicators()
  {
    List<FigureBase> figs = barFigures.list();
    for (FigureBase fb : figs)
    {
      updateStudyIndicators(fb);
    }
  }

  /** Recalculates all study values */
  protected void recalculateStudies()
  {
    List list = bars;
    List<FigureBase> studies = barFigures.list();
    for (FigureBase fb : studies)
    {
      try
      {
        if (!fb.isActiveFor(getSettings3())) continue;
        // Each active study gets the whole list with its bar size and shown range; one failure is
        // printed and the rest continue.
        fb.setBars(list, getBarSize(), startIndex, endIndex);
        updateStudyIndicators(fb);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }

  protected void updateVisibleRange(int begin, int end)
  {
    List<FigureBase> figs = barFigures.list();
    for(FigureBase fb : figs)
    {
      if (!fb.isActiveFor(getSettings3())) continue;
      try
      {
        fb.setVisibleRange(begin, end);
      }
      catch(Exception ex) { ex.printStackTrace(); }
    }
  }

  public void resetStudies()
  {
    List<FigureBase> studies = barFigures.list();
    for (FigureBase study : studies)
    {
      if (!study.isActiveFor(getSettings3())) continue;
      study.resetStudy();
    }
  }

  public void updateAllStudies()
  {
    List<FigureBase> studies = barFigures.list();
    for (FigureBase study : studies)
    {
      if (!study.isActiveFor(getSettings3())) continue;
      study.updateStudy();
    }
  }

  public void endReplay()
  {
    // Sources are reset and analysis components deactivated before replay alerts and history are
    // cleared.
    for(ValueSource vs : valueSources.values())
    {
      if (vs == null) continue;
      vs.reset();
    }
    List<Figure> figures = getFigures();
    for (Figure figure : figures)
    {
      if (figure instanceof AnalysisComponent)
        ((AnalysisComponent) figure).onDeactivate();
    }
    figures = getTopFigures();
    for (Figure figure : figures)
    {
      if (figure instanceof AnalysisComponent)
        ((AnalysisComponent) figure).onDeactivate();
    }
    for(Figure f : (List<Figure>) getTopFigures())
    {
      if (f instanceof AlertFigure)
      {
        AlertFigure ag = (AlertFigure)f;
        if (ag.getAlert().isReplay())
          removeFigure(ag);
      }
    }
    AlertDirectory.clearReplayHistory(this);
    refreshAlertHistory();
  }

  public void beginReplay()
  {
    // Studies are reset and replay history cleared before sources reset and components activate.
    resetStudies();
    AlertDirectory.clearReplayHistory(this);
    refreshAlertHistory();
    for(ValueSource vs : valueSources.values())
    {
      if (vs == null) continue;
      vs.reset();
    }
    List<Figure> figures = getFigures();
    for (Figure figure : figures)
    {
      if (figure instanceof AnalysisComponent)
        ((AnalysisComponent) figure).onActivate();
    }
    figures = getTopFigures();
    for (Figure figure : figures)
    {
      if (figure instanceof AnalysisComponent)
        ((AnalysisComponent) figure).onActivate();
    }
  }

  public void setPanelWidth(int width)
  {
    if (crosshairPanel != null)
      crosshairPanel.setWidth(width);
    // The main pane, crosshair pane and active study panes all take the width.
    mainPanel.setWidth(width);
    List<FigureBase> figs = barFigures.list();
    for (FigureBase fb : figs)
    {
      if (!fb.isActiveFor(getSettings3())) continue;
      GraphPane pane = fb.getPane();
      if (pane == null) continue;
      pane.setWidth(width);
    }
    updateLastPoint();
  }

  public int getMaxPanelSize()
  {
    if (mainPanel == null) return 0;
    // Largest right margin among the main pane and active study panes.
    int max = mainPanel.getRightMargin();
    List<FigureBase> figs = barFigures.list();
    for (FigureBase fb : figs)
    {
      if (!fb.isActiveFor(getSettings3())) continue;
      GraphPane pane = fb.getPane();
      if (pane == null) continue;
      int tmax = pane.getRightMargin();
      if (tmax > max)
        max = tmax;
    }
    return max;
  }

  public void setPanelOffset(int offset)
  {
    // With no side panels the bar panes take the offset; with one, that side panel and study panes
    // do; with more, nothing changes.
    if (subPanels.isEmpty())
    {
      if (crosshairPanel != null) crosshairPanel.setOffset(offset);
      mainPanel.setOffset(offset);
      List<FigureBase> figs = barFigures.list();
      for (FigureBase fb : figs)
      {
        if (!fb.isActiveFor(getSettings3())) continue;
        GraphPane pane = fb.getPane();
        if (pane == null) continue;
        pane.setOffset(offset);
      }
      updateLastPoint();
    }
    else if (subPanels.size() == 1)
    {
      ((GraphPane) subPanels.get(0)).setOffset(offset);
      List<FigureBase> figs = barFigures.list();
      for (FigureBase fb : figs)
      {
        if (!fb.isActiveFor(getSettings3())) continue;
        GraphPane pane = fb.getPane();
        if (pane == null) continue;
        pane.setOffset(offset);
      }
      updateLastPoint();
    }
  }

  public int getPanelSizeSum()
  {
    // Without side panels the main pane's width counts.
    if (subPanels.isEmpty())
      return mainPanel.getPanelWidth();

    int tot = 0;
    for (GraphPane subPanel : (List<GraphPane>) subPanels.list())
      tot += subPanel.getPanelWidth();
    return tot;
  }

  public abstract boolean checkRange(int barsAdded);

  @Override
  public DecoratedStage getWindow() { return ((DialogHelper)getChart()).getWindow(); }

  @Override
  public void setShowSizer(boolean showSizer)
  {
    super.setShowSizer(showSizer);
  }

  protected void prepareGraphs()
  {
    if (isClosed()) return;
    final int width = getWidth();
    final int height = getHeight();
    // Nothing is laid out before the graph has a size.
    if (width <= 0 || height <= 0) return; // Layout not ready

    int ps = 0;
    for(GraphPane subPanel : (List<GraphPane>) subPanels.list())
    {
      ps+=subPanel.getPanelWidth();
    }
    // Side panels take the left; with none, the time axis label width does when over 5 px.
    if (ps == 0 && timeAxis.getLabelWidth() > 5) // some minimum
      ps = timeAxis.getLabelWidth();

    // Width 800, right margin 60 and a 40 px label give a bar area starting at x 40 and 700 px
    // wide.
    int bw = (width - getPanelForBars().getRightMargin()) - ps;
    barArea = new Rectangle(ps, 0, bw, height);

    // The time axis derives the plot from the bar area; the main, crosshair and study panes span
    // the full width at the plot's height.
    chartBounds = timeAxis.computeBounds(barArea, isPriceGraph());
    if (crosshairPanel != null) crosshairPanel.setBounds(new Rectangle(0, chartBounds.y, width, chartBounds.height));
    if (mainPanel != null) mainPanel.setBounds(new Rectangle(0, chartBounds.y, width, chartBounds.height));
    // The scales of studies drawn over the bars span the same area
    for (FigureBase fb : (List<FigureBase>) barFigures.list())
      if (fb.getPane() != null && fb.getPane() != mainPanel) fb.getPane().setBounds(new Rectangle(0, chartBounds.y, width, chartBounds.height));

    int x = 0;
    // Side panels stack from the left edge, each reaching to the right edge.
    for(GraphPane pane : (List<GraphPane>) subPanels.list())
    {
      pane.setBounds(new Rectangle(x, chartBounds.y, width-x, chartBounds.height));
      x += pane.getPanelWidth();
    }
    updateLastPoint();
  }

  public int getAvailablePanelSpace(int width)
  {
    int used = 0;
    for(GraphPane pane : (List<GraphPane>) subPanels.list())
    {
      if (pane == null) continue;
      used+=pane.getPanelWidth();
    }
    // Width left after side panels and the right margin.
    used += getPanelForBars().getRightMargin();
    return width-used;
  }

  public void onBarUpdated(Bar bar)
  {
  }

  public void onInstrumentChanged(MWInstrument instrument)
  {
    // Active overlays on an equal instrument reload, then any active bar figure using it reloads
    // and pushes indicators.
    List<InstrumentOverlay> studies = studyFigures.list();
    for (InstrumentOverlay istudy : studies)
    {
      if (!istudy.isActiveFor(getSettings3())) continue;
      if (istudy.getSettings().getInstrument().equals(instrument))
        istudy.reload();
    }

    List<FigureBase> allStudies = barFigures.list();
    for (FigureBase fb : allStudies)
    {
      if (!fb.isActiveFor(getSettings3())) continue;
      if (fb.containsInstrument(instrument))
      {
        fb.reload();
        updateStudyIndicators(fb);
      }
    }
  }

  public boolean fitLastBar()
  {
    if (CollectionUtil.isEmpty(barComponents)) return false;
    BarFigure last = (BarFigure)CollectionUtil.last(barComponents);
    if (last == null) return false;

    double max = mainPanel.getMaxValue();
    double min = mainPanel.getMinValue();
    // Returns false when the last bar fits; otherwise the range widens: 100 to 110 with a high of
    // 112 becomes 100 to 112.
    if (last.getHigh() <= max && last.getLow() >= min) return false;
    double newMax = Math.max(max, last.getHigh());
    double newMin = Math.min(min, last.getLow());
    if (newMax > max || newMin < min)
    {
      mainPanel.setRange(newMin, newMax);
      updateLastPoint();
    }
    return true;
  }

  public void refreshRange()
  {
    if (!isReady()) return;
    // A relayout and repaint follow only when checkRange reports a change.
    if (checkRange(0))
    {
      recalculateLayout();
      repaint();
    }
  }

  protected void setMainPanel(GraphPane pane)
  {
    this.mainPanel = pane;
    // The new pane takes current settings and the last point moves with it.
    this.mainPanel.setSettings(getSettings3());
    updateLastPoint();
  }

  public void addSubPanel(GraphPane pane)
  {
    subPanels.add(pane);
  }

  /** Removes the tick panel of a guide. */
  public void removeSubPanel(com.melsanex.platform.ui.draw.component.graph.SubPanelGuide guide) { if (guide != null) removeSubPanel(guide.getSubPanel()); }

  public void removeSubPanel(GraphPane pane)
  {
    // The panel's offset is cleared before it leaves the list.
    pane.setOffset(-1);
    subPanels.remove(pane);
  }

  public List getSubPanels()
  {
    return subPanels.list();
  }

  @Override
  public Drawable findFigureAt(Point2D pp)
  {
    // The last figure in the visible list containing the point wins; bars are tried only when no
    // figure matches.
    Figure last = null;
    for(Object o : getAllFigures())
    {
      Figure fig = (Figure)o;
      if (fig == null) continue;
      if (!fig.contains(pp)) continue;
      last = fig;
    }
    if (last != null) return (Drawable)last;

    if (CollectionUtil.isEmpty(barComponents)) return null;
    BarFigure bar = getBarComponentAt((int)pp.getX());
    if (bar != null && bar.contains(pp)) return (Drawable)bar;
    return null;
  }

  @Override
  public List<Figure> getAllFigures()
  {
    return (List<Figure>)allFigures.list();
  }

  public void updateVisibleFigures()
  {
    if (timeAxis == null) return;
    try
    {
      List figs = new ArrayList();
      List trends = new ArrayList();
      // Main figures come first, then top figures, each once and only if visible; trend lines are
      // rebuilt even when hidden.
      for(Figure fig : (List<Figure>) getFigures())
      {
        if (fig == null || fig.isDeleted()) continue;
        if (fig instanceof TrendLine)
          trends.add(fig);
        if (!isFigureVisible(fig)) continue;
        if (figs.contains(fig)) continue;
        figs.add(fig);
      }
      for(Figure e : (List<Figure>) getTopFigures())
      {
        if (e == null || e.isDeleted()) continue;
        if (!isFigureVisible(e)) continue;
        if (figs.contains(e)) continue;
        figs.add(e);
      }
      // The previous list is kept before replacement for later comparisons.
      lastFigures = getAllFigures();
      allFigures.setAll(figs);
      for(Object o : trends)
        ((TrendLine)o).rebuild();
    }
    catch(Exception ex) { ex.printStackTrace(); }
  }

  private boolean isFigureVisible(Figure fig)
  {
    // Non-feature figures are always visible; null and deleted ones count as visible too.
    if (fig == null || fig.isDeleted()) return true;
    if (!(fig instanceof FeatureComponent)) return true;
    return ((FeatureComponent)fig).isVisibleOn(this);
  }

  public boolean isPriceGraph() { return false; }
  public boolean isIndicatorGraph() { return false; }
  public PriceGraph getPriceGraph()
  {
    if (isClosed()) return null;
    CompositeGraph chart = getChart();
    return chart == null ? null : chart.getPriceGraph();
  }
  public boolean isReady() { return chartBounds != null && barArea != null; }

  public void setFont(Font f)
  {
    font = f;
  }

  public Font getFont()
  {
    return font == null ? UIPrefs.getChartTitleFont() : font;
  }

  public ChartSettings getSettings3() { return settings; }

  public void setSettings(ChartSettings settings)
  {
    // Setting the same settings again does nothing.
    if (settings == this.settings) return;
    if (this.settings != null)
      this.settings.barSizeProperty().removeListener(barSizeListener);
    this.settings = settings;
    if (this.settings != null)
      this.settings.barSizeProperty().addListener(barSizeListener);

    CompositeGraph chart = settings.getOwner();
    // The chart comes from the settings' owner; binding account and ticker to it runs the ticker
    // listener and so attachTicker.
    this.chartProperty.set(chart);

    if (mainPanel != null)
      mainPanel.setSettings(settings);
    onSettingsChanged();

    if (chart != null)
    {
      accountProperty.bind(chart.accountProperty());
      tickerProperty.bind(chart.tickerProperty());
      chart.crosshairProperty().addListener(crosshairListener);
    }
  }

  public ChartTheme getTheme()
  {
    return getSettings3() == null ? ChartTheme.getTheme() : getSettings3().getChartTheme();
  }

  public BarTheme getBarTheme()
  {
    return getSettings3() == null ? BarTheme.getTheme() : getSettings3().getBarTheme();
  }

  public int getEndIndex()
  {
    return endIndex;
  }

  protected void updateLastPoint()
  {
    if (timeAxis == null || mainPanel == null) return;
    // The point at the time axis end and the main pane's current y.
    this.lastPoint = new Point2D.Double(timeAxis.getEndX(), mainPanel.getCurrentY());
  }

  public void setCrosshairPanel(GraphPane pane)
  {
    if (pane == this.crosshairPanel) return;
    // A cleared crosshair pane loses its crosshair value; a new pane gets one only while the
    // crosshair shows.
    if (pane == null)
      this.crosshairPanel.removeIndicator(CROSSHAIR);
    else if (isCrosshairShown())
      pane.addIndicator(CROSSHAIR, 0, getSettings3().getChartTheme().IND_FOREGROUND, getSettings3().getChartTheme().IND_OUTLINE, getSettings3().getChartTheme().IND_BACKGROUND, null);
    this.crosshairPanel = pane;
  }

  protected boolean isCrosshairShown()
  {
    // Needs the chart; called with no chart set this fails.
    return getChart().crosshairProperty().get();
  }

  @Override
  protected void paintBackground(Graphics2D g)
  {
    ChartSettings settings = this.getSettings3();
    if (settings == null) return;
    ChartTheme theme = getTheme();
    if (settings.getChartShade() == ChartShade.VERTICAL)
    {
      // Vertical stripes alternate from x 0, starting with the background: shade lines at 100 and
      // 200 give background 0 to 100, shade 100 to 200, background 200 to the right edge.
      List<Integer> vals = getTimeAxis().getShadeLines();
      CollectionUtil.sort(vals);
      int lastX = 0;
      boolean toggle = false;
      for(Integer val : vals)
      {
        int x = val.intValue();
        if (toggle)
          g.setPaint(theme.BACKGROUND_SHADE);
        else
          g.setColor(theme.BACKGROUND);
        g.fillRect(lastX, 0, x-lastX, getHeight()+1);
        lastX = x;
        toggle = !toggle;
      }
      if (toggle)
        g.setPaint(theme.BACKGROUND_SHADE);
      else
        g.setColor(theme.BACKGROUND);
      g.fillRect(lastX, 0, getWidth()-lastX, getHeight()+1);
    }
    else if (settings.getChartShade() == ChartShade.HORIZONTAL)
    {
      // Horizontal stripes use the pane's shade lines as given, without sorting.
      List<Integer> vals = getPanelForBars().getShadeLines();
      int lastY = 0;
      boolean toggle = false;
      for(Integer val : vals)
      {
        int y = val.intValue();
        if (toggle)
          g.setPaint(theme.BACKGROUND_SHADE);
        else
          g.setColor(theme.BACKGROUND);
        g.fillRect(0, lastY, getWidth()+1, y-lastY);
        lastY = y;
        toggle = !toggle;
      }
      if (toggle)
        g.setPaint(theme.BACKGROUND_SHADE);
      else
        g.setColor(theme.BACKGROUND);
      g.fillRect(0, lastY, getWidth()+1, getHeight()-lastY);
    }
    else
    {
      // Without shading only the clip, or the whole graph, is filled.
      g.setColor(theme.BACKGROUND);
      Rectangle clip = g.getClipBounds();
      if (clip == null)
        clip = new Rectangle(0, 0, getWidth()+1, getHeight()+1);
      g.fill(clip);
    }
  }

  protected void drawGradientBackground(Graphics2D g)
  {
    // Stripes are translucent over the cleared area: black at alpha 20 on light themes, white at
    // alpha 30 on dark ones, alternating with fully transparent.
    Color bgShade = new Color(0, 0, 0, 0);
    Color fgShade = new Color(0, 0, 0, 20);
    if (g.getClipBounds() != null)
    {
      Rectangle clip = g.getClipBounds();
      g.clearRect(clip.x, clip.y, clip.width, clip.height);
    }
    else
      g.clearRect(0, 0, getWidth(), getHeight()+1);
    ChartTheme theme = getSettings3().getChartTheme();
    if (theme.isDark())
      fgShade = new Color(255, 255, 255, 30);

    if (getSettings3().getChartShade() == ChartShade.VERTICAL)
    {
      List<Integer> vals = getTimeAxis().getShadeLines();
      CollectionUtil.sort(vals);
      int lastX = 0;
      boolean toggle = false;
      for(Integer val : vals)
      {
        int x = val.intValue();
        if (toggle)
          g.setPaint(fgShade);
        else
          g.setPaint(bgShade);
        g.fillRect(lastX, 0, x-lastX, getHeight()+1);
        lastX = x;
        toggle = !toggle;
      }
      if (toggle)
        g.setPaint(fgShade);
      else
        g.setPaint(bgShade);
      g.fillRect(lastX, 0, getWidth()-lastX, getHeight()+1);
    }
    else if (getSettings3().getChartShade() == ChartShade.HORIZONTAL)
    {
      List<Integer> vals = getPanelForBars().getShadeLines();
      int lastY = 0;
      boolean toggle = false;
      for(Integer val : vals)
      {
        int y = val.intValue();
        if (toggle)
          g.setPaint(fgShade);
        else
          g.setPaint(bgShade);
        g.fillRect(0, lastY, getWidth()+1, y-lastY);
        lastY = y;
        toggle = !toggle;
      }
      if (toggle)
        g.setPaint(fgShade);
      else
        g.setPaint(bgShade);
      g.fillRect(0, lastY, getWidth()+1, getHeight()-lastY);
    }
  }

  private GraphPane getPanelForBars()
  {
    // Bars draw on the crosshair pane when there is one.
    return crosshairPanel != null ? crosshairPanel : mainPanel;
  }

  public CompositeGraph getChart()
  {
    return (CompositeGraph)chartProperty.get();
  }
  public ReadOnlyObjectProperty getChartProperty() { return chartProperty; }

  /**
   * Bound to the chart's ticker, chart and account in setSettings; destroy unbinds ticker and
   * account.
   */
  protected ObjectProperty tickerProperty = new SimpleObjectProperty();
  protected ObjectProperty chartProperty = new SimpleObjectProperty();
  protected ObjectProperty accountProperty = new SimpleObjectProperty();

  public List getChartFigures()
  {
    return barFigures.list();
  }
  public List getStudyFigures()
  {
    return studyFigures.list();
  }
  public InstrumentOverlay getInstrumentOverlay(String key)
  {
    List<InstrumentOverlay> overlays = studyFigures.list();
    for(InstrumentOverlay overlay : overlays)
    {
      // Overlays are matched on their id after conversion to a key.
      if (CollectionUtil.equals(CollectionUtil.toKey((String)overlay.getID()), key))
        return overlay;
    }
    return null;
  }

  public Chart getDataBundle()
  {
    return getChart() == null ? null : getChart().getChartContext();
  }

  public SeriesPlayer getBarSeries()
  {
    return getChart() == null ? null : getChart().getBarSeries();
  }

  public Account getAccount2() { return (Account)accountProperty.get(); }
  public ReadOnlyObjectProperty getAccountProperty() { return accountProperty; }
  public String getAccountId() { return accountProperty.get() == null ? null : ((Account) accountProperty.get()).getAccountID(); }

  @Override
  public DataModel getModel() { return getDataModel(); }

  /**
   * Per property, the start of the last 200 ms bucket that repainted; propertyChange reads and
   * writes it.
   */
  private Map<String, Long> lastUpdates = Collections.synchronizedMap(new HashMap<String, Long>());
  private ChangeListener<Boolean> crosshairListener = (arg0, arg1, arg2) -> {
    if (isClosed() || mainPanel == null || timeAxis == null) return;
    ChartSettings chartSettings = getSettings3();
    if (chartSettings == null) return;
    ChartTheme theme = chartSettings.getChartTheme();
    if (theme == null) return;
    // Turning the crosshair on adds its value to every pane and the time axis; turning it off
    // removes it from the main and crosshair panes and the time axis.
    if (arg2)
    {
      mainPanel.addIndicator(CROSSHAIR, 0, theme.IND_FOREGROUND, theme.IND_OUTLINE, theme.IND_BACKGROUND, null);
      if (crosshairPanel != null)
        crosshairPanel.addIndicator(CROSSHAIR, 0, theme.IND_FOREGROUND, theme.IND_OUTLINE, theme.IND_BACKGROUND, null);
      for (GraphPane pane : (List<GraphPane>) subPanels.list())
        pane.addIndicator(CROSSHAIR, 0, theme.IND_FOREGROUND, theme.IND_OUTLINE, theme.IND_BACKGROUND, null);
      timeAxis.addIndicator(CROSSHAIR, 0L, theme.IND_FOREGROUND, theme.IND_OUTLINE, theme.IND_BACKGROUND);
    }
    else
    {
      mainPanel.removeIndicator(CROSSHAIR);
      if (crosshairPanel != null) crosshairPanel.removeIndicator(CROSSHAIR);
      timeAxis.removeIndicator(CROSSHAIR);
    }
  };

  private ChangeListener barSizeListener = (arg0, arg1, arg2) -> {
    // Each feature component hears of the old and new bar size.
    List<FeatureComponent> components = chartFigures.list();
    for (FeatureComponent component : components)
      component.onBarSizeChanged((BarSize)arg1, (BarSize)arg2);
  };

  // ---------- What the chart, its tools and the figures ask of a graph ---------- //

  /** Watch list changes do not concern a graph. */
  @Override
  public void onWatchListChanged(com.melsanex.platform.databean.WatchList watchList) {}

  /**
   * Insets feed calcPlotWidth; laidOutWidth and laidOutHeight record the size paintContent last
   * laid out.
   */
  private int leftInset = 0, rightInset = 0, verticalOffset = 0;
  private boolean busy = false, active = false, updating = false, layoutValid = false;
  private int laidOutWidth, laidOutHeight;
  private Object graphContext;

  /** The graph's id in the analysis. */
  public String getId() { return getGraphId(); }

  /** The descriptor the graph was made from (its saved state in the analysis), or null. */
  public analysis.GraphDescriptor getDescriptor()
  {
    Object m = getModel();
    return m instanceof analysis.GraphDescriptor ? (analysis.GraphDescriptor)m : null;
  }

  public boolean isClosed() { return destroyed; }

  private GraphPanel node;

  /** The JavaFX node showing the graph, to place in the chart. */
  public GraphPanel getNode()
  {
    // The panel is created on first use and kept.
    if (node == null) node = new GraphPanel(this);
    return node;
  }

  /** A line above (below) the graph, between it and the graph next to it. */
  public void setTopBorder(boolean b) { setBorderSide(b, 0); }
  public void setBottomBorder(boolean b) { setBorderSide(b, 2); }

  /**
   * Border flags indexed top 0, right 1, bottom 2, left 3.
   */
  private final boolean[] borders = new boolean[4];

  private void setBorderSide(boolean b, int side)
  {
    borders[side] = b;
    // The whole border is rebuilt from both flags, so setting one side keeps the other.
    javafx.scene.layout.BorderWidths w = new javafx.scene.layout.BorderWidths(borders[0] ? 1 : 0, 0, borders[2] ? 1 : 0, 0);
    getNode().setBorder(new javafx.scene.layout.Border(new javafx.scene.layout.BorderStroke(javafx.scene.paint.Color.GRAY,
        javafx.scene.layout.BorderStrokeStyle.SOLID, null, w)));
  }

  public boolean isShowing()
  {
    DrawingCanvas c = getCanvas();
    // Showing means the canvas is in a scene and visible.
    return c != null && c.getScene() != null && c.isVisible();
  }

  /** Shown on screen with some height, so worth painting. */
  public boolean isDisplayed() { return !destroyed && isShowing() && getHeight() > 0; }

  /** The height of the graph's panel (its canvas and border), which a saved chart gives back as the panel's preferred height. */
  public int getGraphHeight() { return (int)Math.round(getNode().getHeight()); }
  public int getGraphWidth() { return getWidth(); }

  /** Makes the panes of the graph; the chart calls it once the graph is added. */
  public void initComponents()
  {
    // A main pane is made only once; settings reach it, and the layout is marked stale.
    if (mainPanel == null) setMainPanel(new GraphPane(getInstrument3()));
    if (settings != null) mainPanel.setSettings(settings);
    invalidateLayout();
  }

  public void setTool(CanvasTools.Tool tool) { setCanvasState(tool); }

  public void addFigureListener(FigureListener l) { addListener2(l); }
  public void removeFigureListener(FigureListener l) { removeListener2(l); }

  /** Context the chart shares with its graphs (the chart window's state). */
  public void setGraphContext(Object context) { graphContext = context; }
  public Object getGraphContext() { return graphContext; }

  public void activate() { active = true; repaint(); }
  public void deactivate() { active = false; repaint(); }
  public boolean isActive() { return active; }

  public boolean isBusy() { return busy; }
  public void setBusy(boolean b) { busy = b; }
  public boolean isUpdating() { return updating; }

  /** An auxiliary graph follows another and is not saved in the layout. */
  public boolean isAuxiliary() { return false; }
  /** A transient graph shows a preview only; its markers go when the pointer leaves. */
  public boolean isTransient() { return false; }
  /** Whether the graph draws one line (a single study value) rather than bars. */
  public boolean isSingleLine() { return false; }
  public boolean isPercentChart() { return false; }

  // ---- settings, account and instrument under their shorter names

  public ChartSettings getSettings() { return getSettings3(); }
  public ChartSettings getChartSettings() { return getSettings3(); }
  public Account getAccount() { return getAccount2(); }
  public MWInstrument getInstrument() { return getInstrument3(); }
  public DecoratedStage getParentWindow() { return getWindow(); }
  public app.config.ChartDefinition.EditSupport getUndoSupport()
  {
    CompositeGraph c = getChart();
    return c == null || c.getAnalysis() == null ? null : c.getAnalysis().getUndoSupport();
  }

  // ---- panes and insets

  public GraphPane getValueAxis() { return mainPanel; }
  public GraphPane getYAxis() { return mainPanel; }
  public GraphPane getPanel(ValueSource vs) { return getPaneForSource(vs); }
  public List getPanels() { return subPanels.list(); }

  /** The price pane (axis) under the point, for dragging a scale. */
  public com.melsanex.platform.ui.draw.component.graph.PriceComponent getPriceComponent(Point p)
  {
    for (GraphPane pane : getAllPanels())
      if (pane instanceof com.melsanex.platform.ui.draw.component.graph.PriceComponent && pane.isOnAxis(p))
        return (com.melsanex.platform.ui.draw.component.graph.PriceComponent)pane;
    return null;
  }

  /** The area the bars and figures are drawn in. */
  public Rectangle getPlotBounds() { return chartBounds == null ? getBounds() : chartBounds; }

  public int getLeftInset() { return leftInset; }
  public int getRightInset() { return rightInset; }
  /**
   * Only a changed inset makes the layout stale.
   */
  public void setLeftInset(int i) { if (leftInset != i) { leftInset = i; invalidateLayout(); } }
  public void setRightInset(int i) { if (rightInset != i) { rightInset = i; invalidateLayout(); } }

  /** Width the side panels need on the left. */
  public int getRequiredLeftInset()
  {
    int w = 0;
    for (GraphPane pane : (List<GraphPane>)subPanels.list()) w += pane.getPanelWidth();
    return w;
  }

  /** Width the value axes need on the right. */
  public int getRequiredRightInset() { return getMaxPanelSize(); }

  /** Width of the plot when the graph is the given width. */
  public int calcPlotWidth(int width) { return width - Math.max(leftInset, getRequiredLeftInset()) - Math.max(rightInset, getRequiredRightInset()); }

  public void setVerticalOffset(int offset)
  {
    // Kept for getVerticalOffset and passed to the panes.
    verticalOffset = offset;
    setPanelOffset(offset);
  }

  public int getVerticalOffset() { return verticalOffset; }

  // ---- layout and painting

  public void invalidateLayout() { layoutValid = false; }

  public void refreshLayout()
  {
    // After the relayout the layout counts as valid, so rescale skips its own.
    recalculateLayout();
    layoutValid = true;
    repaint();
  }

  /** Fits the vertical range to what the graph shows (as far as the graph scales itself), then lays the panes out again. */
  public void updateScale()
  {
    if (isClosed()) return;
    setVerticalRange(0);
    // Each pane recalculates after the vertical range fit.
    for (GraphPane pane : getAllPanels()) pane.recalc();
  }

  /** Whether the last bar left the range the panes show. */
  public boolean needsRescale()
  {
    if (mainPanel == null || CollectionUtil.isEmpty(bars)) return false;
    Bar last = (Bar)bars.get(bars.size() - 1);
    // True when the last bar's high or low is beyond the main pane's range.
    return last.getHigh() > mainPanel.getMaxValue() || last.getLow() < mainPanel.getMinValue();
  }

  public void rescale()
  {
    if (isClosed()) return;
    updateScale();
    // A layout made invalid (by a new size or new data) is worked out again
    if (!layoutValid) {
      recalculateLayout();
      layoutValid = true;
    }
    repaint();
  }

  public void repaint() { repaint((Rectangle2D)null); }
  /**
   * A null area means the whole graph.
   */
  public void repaintArea(java.awt.Shape shape) { repaint(shape == null ? null : shape.getBounds2D()); }
  public void refresh() { updateVisibleFigures(); repaint(); }
  public void refreshIfVisible() { if (isDisplayed()) refresh(); }
  public void refreshFigure(Figure f) { if (f != null) { f.refresh(); repaintArea(f.getBounds()); } }
  public void refreshAfterDelete() { updateVisibleFigures(); repaint(); }
  public void invalidate(Figure f) { if (f != null) repaintArea(f.getBounds()); }

  /** The canvas paints the whole graph, not only its figures. */
  @Override
  protected void paint(Graphics2D g) { paintContent(g); }

  /** Paints the graph onto g (for an image of the chart), even when it is not on screen. */
  public void paintGraph(Graphics2D g)
  {
    if (destroyed || !isReady()) return;
    drawGraph(g);
  }

  /** Drawn over the figures, under the crosshair; nothing by default. */
  protected void drawAfterFigures(Graphics2D g) {}

  public void drawCrosshair(int x, int x2, int y, boolean force) { updateCrosshair(x, x2, y, force); }

  public void clearHover()
  {
    if (hoveredFigures.isEmpty()) return;
    hoveredFigures = Collections.emptyList();
    repaint();
  }

  /** Moves the selected figures to the point (dragging them). */
  public void moveSelection(Point p) { moveFigures(getSelectedFigures(), p); }

  // ---- data

  public List getData() { return bars; }

  public void setData(List list, int begin, int end)
  {
    if (destroyed) return;
    // A null list clears bars and components; the bar hook still runs.
    if (list == null) {
      bars = null;
      barComponents = new ArrayList<BarFigure>();
      onBarsChanged();
      return;
    }
    setBars(list, begin, end);
    // Components are built right after the studies get bars, and the layout marked stale for the
    // next rescale.
    List bc = createBarComponents();
    barComponents = bc == null ? new ArrayList<BarFigure>() : bc;
    invalidateLayout();
  }

  /** Bars a graph needs behind the first one shown (for its studies). */
  public int getRequiredBars() { return getMaxBarOffset(); }
  public Long getRequiredStartTime() { return getMinTimestamp(); }
  public Set getRequiredBarSizes() { return getBarIntervals(); }
  public int getRequiredBarsFor(Integer minutes) { return minutes == null ? 0 : getMaxOffsetForInterval(minutes); }

  public void onDataLoaded() { recalculateStudies(); refresh(); }

  public void onBarOpen(Bar bar)
  {
    if (isClosed()) return;
    // An opening bar appends to real-time studies as not last; onBarClose passes true.
    updateStudiesAppend(bar, false);
  }

  public void onBarClose(Bar bar)
  {
    if (isClosed()) return;
    updateStudiesAppend(bar, true);
  }

  public void onBarUpdate(Bar bar, boolean draw)
  {
    if (isClosed()) return;
    // Updates go to studies before the subclass hook.
    updateStudies(bar);
    onBarUpdated(bar);
  }

  /** A tick went into the chart's bar: the studies that take ticks get it. */
  public void onTick(com.melsanex.platform.databean.TickData td)
  {
    if (isClosed()) return;
    updateStudiesPartial(td.getTick());
    // The played tick is the replay's quote: the chart's alerts on the last, bid and ask check it
    if (isReplaying())
      for (AlertInput in : new AlertInput[] { AlertInput.LAST_PRICE, AlertInput.BID_PRICE, AlertInput.ASK_PRICE }) changeSupport.fire(in.name(), null, getValue(in.name()));
  }

  /** The last bar changed: the bar components follow it. */
  public void updateLastBar(Bar bar)
  {
    if (isClosed() || CollectionUtil.isEmpty(barComponents)) return;
    // Only a last component showing that same bar updates; indicator lines are refreshed either
    // way.
    BarFigure last = barComponents.get(barComponents.size() - 1);
    if (last.getBar() == bar) last.update();
    updateIndicatorLines();
  }

  /** During replay, every figure is brought up to the bar being played. */
  public void updateCurrentBar()
  {
    if (isClosed() || CollectionUtil.isEmpty(bars)) return;
    // The last bar is brought up to date before every active study updates.
    updateLastBar((Bar)bars.get(bars.size() - 1));
    updateAllStudies();
  }

  public void refreshValues()
  {
    updateIndicatorLines();
    updateAllStudyIndicators();
  }

  public void instrumentUpdated(MWInstrument instrument) { onInstrumentChanged(instrument); }

  public void recalculate() { recalculateStudies(); recalculateLayout(); }

  public void clearCache()
  {
    // Panes and instrument studies both drop cached values.
    for (GraphPane pane : getAllPanels()) pane.clearCache();
    for (InstrumentStudy s : getInstrumentStudies()) s.clearCache();
  }

  /** The bar at x as the studies see it (the chart's bar there). */
  public Bar getStudyBar(int x) { return getBarAt(x); }

  /** The time and value at the pixel. */
  public DataPoint getDataPointAt(Point p)
  {
    if (p == null || timeAxis == null || mainPanel == null) return null;
    // Null without axis or main pane.
    return new DataPoint(timeAxis.getTime(p.getX()), mainPanel.toValue(p.getY()), p.getX(), p.getY());
  }

  /** The values at bar idx, by label (a study value's with its study's), for the hover box. */
  public void addHoverInfo(Map map, int idx)
  {
    // Negative indexes add nothing.
    if (idx < 0) return;
    // The bar's values as the graph lists them (the price graph's time, open, high, low, close and volume; a study graph's
    // its studies', which are all its value sources name), less the studies' that the price graph's value sources name with their study below
    Map bar = new java.util.LinkedHashMap();
    loadIndicatorMap(bar, idx);
    if (!isPriceGraph()) { map.putAll(bar); return; }
    // Keys that bar figures fill themselves are removed so the value source loop adds them again
    // named with their study.
    if (!valueSources.isEmpty())
      for (FigureBase fb : (List<FigureBase>)barFigures.list()) { Map own = new HashMap(); fb.fillValues(own, idx); bar.keySet().removeAll(own.keySet()); }
    map.putAll(bar);
    for (ValueSource vs : valueSources.values()) {
      if (!vs.isEnabled()) continue;
      Object v = vs.getValueAt(this, idx);
      // A study's value is named with its study, so studies' values of one name (TOP) each show
      StudyWrapper2 sw = vs.getStudyWrapper(this);
      // Numbers are formatted like prices; a study value's name is prefixed with its study.
      if (v != null) map.put(sw == null ? vs.getName() : sw + " " + vs.getName(), v instanceof Number ? formatPrice(((Number)v).doubleValue()) : v.toString());
    }
  }

  /** Each value source once (a study value is also kept under its name alone), in the order the graph added them. */
  public List<ValueSource> getValueSources() { return new ArrayList<ValueSource>(new java.util.LinkedHashSet<ValueSource>(valueSources.values())); }

  /** Fills map (key to text) with the values of bar index for the export. */
  public void loadIndicatorMap(Map<String, String> map, int index)
  {
    for (FigureBase fb : (List<FigureBase>)barFigures.list()) fb.fillValues(map, index);
  }

  // ---- studies

  public List getStudies()
  {
    List l = new ArrayList();
    for (FigureBase fb : (List<FigureBase>)barFigures.list()) if (fb instanceof StudyWrapper2) l.add(fb);
    return l;
  }

  public List<InstrumentStudy> getInstrumentStudies()
  {
    List<InstrumentStudy> l = new ArrayList<InstrumentStudy>();
    for (Object o : barFigures.list()) if (o instanceof InstrumentStudy) l.add((InstrumentStudy)o);
    return l;
  }

  public InstrumentStudy findStudy(String id)
  {
    // Studies are matched on their id after conversion to a key.
    for (InstrumentStudy s : getInstrumentStudies()) if (CollectionUtil.equals(CollectionUtil.toKey((String)s.getID()), id)) return s;
    return null;
  }

  public void studyUpdated(InstrumentStudy s)
  {
    // Only studies that are bar figures push indicator values.
    if (s instanceof FigureBase) updateStudyIndicators((FigureBase)s);
  }

  /** A study is a figure the model does not hold, so its deletion leaves the graph's studies here first (as the model's removal does for a drawing). */
  public void removeStudy(StudyWrapper study) { if (study != null) { onFiguresDeleted(Collections.singletonList(study)); deleteFigure(study); } }

  /** Study options (labels, bar types) changed in the settings: studies redraw. */
  public void updateStudyOptions()
  {
    layoutStudyLabels();
    repaint();
  }

  /** The price graph that feeds the studies their bars. */
  public PriceGraph getChartDataSource() { return getPriceGraph(); }

  // ---- figures

  public List<Figure> getFigures() { return (List<Figure>)getMainFigures(); }

  /**
   * A figure joins the visible list once, without a visibility check.
   */
  protected void registerFigure(Figure f) { if (f != null && !allFigures.contains(f)) allFigures.add(f); }

  /** Drawings the user placed (not bars or data figures). */
  protected boolean isAnnotation(Figure f) { return f instanceof AnalysisComponent; }

  public void removeFigures(Class type)
  {
    // Both lists are copied first, so removal does not disturb the iteration.
    for (Figure f : new ArrayList<Figure>((List<Figure>)getTopFigures())) if (type.isInstance(f)) removeFigure(f);
    for (Figure f : new ArrayList<Figure>(getFigures())) if (type.isInstance(f)) removeFigure(f);
  }

  /** Deletes the drawings; the studies stay. */
  public void deleteAll()
  {
    // Analysis components other than studies are deleted through deleteFigures, which records them
    // for undo.
    List l = new ArrayList(getAnalysisComponents());
    l.removeIf(f -> f instanceof StudyWrapper2);
    deleteFigures(l);
  }
  public void clearFigures() { deleteFigures(new ArrayList(getFigures())); }

  public Figure getPrimaryFigure() { return getSelectedFigure(); }

  public void showFigure(Figure f)
  {
    if (f == null) return;
    // Added only when not already among the top figures.
    if (!getTopFigures().contains(f)) addFigure(f);
    repaint();
  }

  /** Waves and patterns are drawn lowest degree on top. */
  public void updateFigureOrder() { updateVisibleFigures(); repaint(); }

  public void enableBaseAndTitle() { repaint(); }
  public void enableBase() { enableBaseAndTitle(); }

  /** Graphs take the user's clicks and drawings. */
  @Override
  public boolean isInteractive() { return true; }

  /**
   * Markers do not count, only the rules map.
   */
  public boolean hasGuides() { return horizontalRules != null && !horizontalRules.isEmpty(); }

  public void removeMarker(String id) { removeHorizontalRule(id); }
  public void removeMarkers(String... ids) { for (String id : ids) removeMarker(id); }

  // ---- indicator lines

  public void showIndicatorLine(String key)
  {
    // The key is monitored and its line worked out before the repaint, so it shows at once.
    addIndicatorKey(key);
    updateIndicatorLines();
    repaint();
  }

  public void hideIndicatorLine(String key)
  {
    removeIndicatorKey(key);
    repaint();
  }

  public List getIndicatorLines() { return getIndicatorKeys(); }

  /** The ticker's prices moved: the lines follow them. */
  public void updateIndicatorLinesFromTicker() { updateIndicatorLines(); }

  // ---- more members the graphs share

  /** Lays everything out again and repaints. */
  public void redraw()
  {
    if (isClosed()) return;
    recalculateLayout();
    repaint();
  }

  /** The localized text of a label key. */
  public String getLabel(String key) { return getString(key); }

  public void addIndicatorKeyWithInfo(String key, IndicatorInfo info)
  {
    // Registers the key and, when given, the line info drawGraph falls back on.
    addIndicator(key, info);
    if (info != null) setIndicatorInfo(key, info);
  }

  /** A price indicator (bid, ask, last...) shown on the price scale with its colours and line. */
  public void addIndicatorKeyWithInfo(String key, com.melsanex.platform.databean.IndicatorInfo info)
  {
    addIndicatorKey(key);
    // The application indicator info is shown on the price scale only once a main pane exists.
    if (info != null && mainPanel != null) addPanelIndicatorInfo(key, info);
  }

  public void removeFiguresOfType(Class type) { removeFigures(type); }

  /** Whether every figure of the list is still on the graph. */
  public boolean containsAllFigures(List figs) { return figs == null || getAllFigures().containsAll(figs); }

  /** The last bar shown. */
  public Bar getEndBarModel()
  {
    if (CollectionUtil.isEmpty(bars)) return null;
    // Bar at endIndex clamped into the list, or null without bars.
    return (Bar)bars.get(Math.max(0, Math.min(endIndex, bars.size() - 1)));
  }

  /** The studies and overlays drawn on the bars. */
  public List<FigureBase> getBarFigures() { return (List<FigureBase>)barFigures.list(); }
}
