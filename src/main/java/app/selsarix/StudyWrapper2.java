package app.selsarix;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.StudyConfig;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.study.Plot;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.GraphPane;
import com.melsanex.platform.ui.draw.component.graph.OverlayScale;

/**
 * A study shown on a graph: its settings (study config), the values it computed by bar, the pane
 * it draws in (its own study panel or the price panel), and the bar events it is given. The bar
 * events arrive under the graph's names (append, update, updatePartial, removeBar, recalculate) and
 * are handed to the study's own handlers (barOpened/barClosed, barUpdated, tickReceived, updateStudy).
 */
public abstract class StudyWrapper2 extends FigureBase implements studies.InstrumentStudy
{
  protected StudyInfo studyInfo;
  protected boolean destroyed = false;
  protected boolean hasFutureBars = false;
  protected int visibleStartIndex = 0, visibleEndIndex = -1;
  protected long visibleStartTime = 0, visibleEndTime = 0;
  /** The study's values by output key, one value per bar index. */
  protected Map<Object, Map<Integer, Object>> valueCache = new HashMap<>();
  protected Map layoutCache = new HashMap();
  protected Map barLayouts = new HashMap();
  protected Object listener;
  private GraphPane panel;
  private OverlayScale overlayScale;

  public StudyWrapper2(StudyConfig config, Graph graph)
  {
    super(config, graph);
    studyInfo = config == null ? null : config.getStudyInfo();
  }

  @Override
  public StudyConfig getConfig() { return (StudyConfig)getModel(); }
  public StudyConfig getStudyModel() { return getConfig(); }
  public StudyInfo getStudyInfo() { return studyInfo; }

  /** The running study component (the wrapper itself for a study on a chart), or null. */
  public StudyWrapper getStudyComponent() { return null; }
  public com.melsanex.platform.sdk.common.Settings getSettings() { return getConfig() == null ? null : getConfig().getSettings(); }

  public abstract Study getStudy();
  public abstract Plot getPlot();
  public abstract void barOpened(Bar bar);
  public abstract void barClosed(Bar bar);
  public abstract void barUpdated(Bar bar, boolean allowUpdate);
  public abstract void tickReceived(Tick2 tick);
  public abstract void updateStudy();

  /** Takes a new configuration (its settings, plots and options) and computes the study again. */
  public void applySettings(StudyConfig config)
  {
    if (config == null || getConfig() == null) return;
    if (config != getConfig()) getConfig().copyFrom(config);
    resetStudy();
    updateStudy();
  }
  /** The defaults (colours, font) the study draws with. */
  abstract StudyDefaults getStudyDefaults();
  public abstract String getStudyId();
  public abstract String getStudyName();
  public abstract DataSeriesImpl getMainSeries();
  public abstract com.melsanex.platform.sdk.common.DrawContext getDrawContext();
  public abstract com.melsanex.platform.sdk.common.DataContext getDataContext();

  /** Draws the study's own plot (its lines and drawings) on its pane. */
  @Override
  protected void paintContents(java.awt.Graphics2D g)
  {
    if (getStudy() == null || graph == null) return;
    // The study's own plot is its default plot, on the price graph for an overlay (whose settings key is the price plot's)
    PlotPainter.paint(g, getStudy(), com.melsanex.platform.sdk.study.RuntimeDescriptor.DEFAULT_PLOT, getMainSeries(), graph, getPane(), getDrawContext());
  }

  /** The study's drawings (SDK figures) shown now, without their handles. */
  protected List figures = new ArrayList();

  @Override
  public boolean isStudy() { return true; }
  public boolean isDestroyed() { return destroyed; }
  public boolean isPremium() { return studyInfo != null && studyInfo.isPremium(); }

  public CompositeGraph getChart() { return graph == null ? null : graph.getChart(); }

  /** The study's own panel (a study graph's area), or null when it draws on the price panel. */
  public GraphPane getPanel() { return panel; }
  public void setPanel(GraphPane p) { panel = p; }

  @Override
  public GraphPane getPane()
  {
    if (panel != null) return panel;
    if (overlayScale != null) return overlayScale;
    return super.getPane();
  }

  public OverlayScale getOverlayScale() { return overlayScale; }
  public void setOverlayScale(OverlayScale s) { overlayScale = s; }

  /** The y pixel of a study value on its pane. */
  public double valueToY(Double value)
  {
    GraphPane p = getPane();
    return value == null || p == null ? Double.NaN : p.toY(value);
  }

  // ---------- Values ---------- //

  /** The study's value under the key at the bar, as its data series holds it (or as set here). */
  public Object getValueAt(int index, Object key)
  {
    DataSeriesImpl s = getMainSeries();
    if (s != null && key != null) {
      Object k = valueKey(key);
      Object v = s.getDouble(index, k);
      if (v == null) v = s.getValue(index, k);
      if (v != null) return v;
    }
    Map<Integer, Object> m = valueCache.get(key);
    return m == null ? null : m.get(index);
  }

  /** The study's own key of an exported value named by its text (as value sources name it). */
  private Object valueKey(Object key)
  {
    if (!(key instanceof String) || getStudy() == null || getStudy().getRuntimeDescriptor() == null) return key;
    for (Object o : getStudy().getRuntimeDescriptor().getExportedValues()) {
      com.melsanex.platform.sdk.common.desc.ValueDescriptor vd = (com.melsanex.platform.sdk.common.desc.ValueDescriptor)o;
      if (key.equals(vd.getKeyAsString())) return vd.getKey();
    }
    return key;
  }

  /** The keys of the values that set the study's range: its plot's range keys, or else what it draws as paths and bars. */
  protected List<Object> getRangeKeys()
  {
    Plot p = getPlot();
    List<Object> l = new ArrayList<>();
    if (p == null) return l;
    l.addAll(p.getRangeKeys());
    if (l.isEmpty()) {
      l.addAll(p.getPaths().keySet());
      l.addAll(p.getBars().keySet());
    }
    return l;
  }

  public Object getValueAt(String key, int index) { return getValueAt(index, (Object)key); }

  public void setValueAt(int index, Object key, Object value)
  {
    valueCache.computeIfAbsent(key, k -> new HashMap<>()).put(index, value);
  }

  /** The value of the output at the last bar. */
  public Object getCurrentValue(Object key)
  {
    return bars == null || bars.isEmpty() ? null : getValueAt(bars.size() - 1, key);
  }

  /**
   * The study's part of its value sources' keys ("name:studyId"): studies of one type share an id, so a later one of
   * its type on the graph adds its rank among them ("SMA@2"), which a saved chart restores in the same order.
   */
  public String getValueId()
  {
    int rank = 1;
    if (graph != null)
      for (Object f : graph.getChartFigures()) {
        if (f == this) break;
        if (f instanceof StudyWrapper2 && CollectionUtil.isEqual(((StudyWrapper2)f).getID(), getID())) rank++;
      }
    return rank == 1 ? String.valueOf(getID()) : getID() + "@" + rank;
  }

  /** The key the output's value is shown under on the axis. */
  public String getIndicatorKey(Object key) { return getID() + ":" + key; }

  // ---------- Bar sizes and instruments ---------- //

  /** The bar sizes the study reads, besides the chart's. */
  public List<BarSize> getBarSizes()
  {
    List<BarSize> l = new ArrayList<>();
    StudyConfig c = getConfig();
    if (c != null && c.getBarSize() != null) l.add(c.getBarSize());
    return l;
  }

  public List<BarSize> getAvailableBarSizes() { return getBarSizes(); }

  public boolean isMultiTimeframe()
  {
    StudyConfig c = getConfig();
    return c != null && c.getBarSize() != null && graph != null && !c.getBarSize().equals(graph.getBarSize());
  }

  public MWInstrument getPrimaryInstrument() { return graph == null ? null : graph.getInstrument3(); }

  /** Whether the study reads bars of another instrument than the chart's: its own, or one its settings name. */
  public boolean hasOtherInstruments()
  {
    StudyConfig c = getConfig();
    if (c != null && c.getInstrument() != null && !CollectionUtil.isEqual(c.getInstrument(), getPrimaryInstrument())) return true;
    for (MWInstrument i : getInstruments()) if (!CollectionUtil.isEqual(i, getPrimaryInstrument())) return true;
    return false;
  }

  /** The instruments the study reads bars of: the chart's and those its settings name (the chart loads their bars). */
  @Override
  public List<MWInstrument> getInstruments()
  {
    List<MWInstrument> l = super.getInstruments();
    Study s = getStudy();
    if (s == null) return l;
    for (Object o : s.getInstruments()) {
      MWInstrument m = o instanceof com.melsanex.platform.databean.Ticker ? ((com.melsanex.platform.databean.Ticker)o).getInstrument() : o instanceof MWInstrument ? (MWInstrument)o : null;
      if (m != null && !l.contains(m)) l.add(m);
    }
    return l;
  }

  /** The studies that take their input from this one, by their value ids. */
  public java.util.Map<String, StudyWrapper2> getChildStudies()
  {
    java.util.Map<String, StudyWrapper2> l = new java.util.LinkedHashMap<>();
    if (graph == null) return l;
    for (Object f : graph.getChartFigures()) {
      if (f instanceof StudyWrapper2 && f != this && ((StudyWrapper2)f).getConfig() != null
          && ((StudyWrapper2)f).getConfig().getSourceId() != null
          && getValueId().equals(String.valueOf(((StudyWrapper2)f).getConfig().getSourceId()))) l.put(((StudyWrapper2)f).getValueId(), (StudyWrapper2)f);
    }
    return l;
  }

  public StudyConfig getTemplateHolder() { return getConfig(); }

  public double getMinTick()
  {
    MWInstrument i = getPrimaryInstrument();
    return i == null ? 0.01 : i.getMinTick();
  }

  public String formatValue(double v)
  {
    MWInstrument i = getPrimaryInstrument();
    return i == null ? String.valueOf(v) : i.formatValue(v);
  }

  // ---------- Bar events under the graph's names ---------- //

  public void append(Bar bar, boolean closed)
  {
    if (closed) barClosed(bar);
    else barOpened(bar);
  }

  public void update(Bar bar) { barUpdated(bar, true); }
  public void updatePartial(Tick2 tick) { tickReceived(tick); }
  public void removeBar(Bar bar) { recalculate(); }
  public void recalculate() { resetStudy(); updateStudy(); }

  // ---------- As an instrument study of the chart ---------- //

  /** Takes the latest bar (the one still forming) into the values. */
  public void update()
  {
    if (bars != null && !bars.isEmpty()) update(bars.get(bars.size() - 1));
  }

  public void clearCache() { valueCache.clear(); }

  /** Lays the study's figures out again and repaints its graph. */
  public void redraw()
  {
    layoutFigures();
    if (graph != null) graph.repaint();
  }
  public com.melsanex.platform.ui.draw.component.graph.ValueAxis getAxis() { return getPane(); }

  /** Drops the user's insets of the axis and scales it on the visible values again. */
  public void resetAxis()
  {
    com.melsanex.platform.ui.draw.component.graph.GraphPane p = getPane();
    if (p == null) return;
    p.setTopInset(0);
    p.setBottomInset(0);
    updateRange();
    p.recalc();
  }

  /** Recomputes the value range of the visible bars, for the scale. */
  public void updateRange()
  {
    double lo = Double.NaN, hi = Double.NaN;
    for (Object key : getRangeKeys()) {
      for (int i = Math.max(0, visibleStartIndex); i <= visibleEndIndex; i++) {
        Object v = getValueAt(i, key);
        if (!(v instanceof Number)) continue;
        double d = ((Number)v).doubleValue();
        if (Double.isNaN(d)) continue;
        lo = Double.isNaN(lo) ? d : Math.min(lo, d);
        hi = Double.isNaN(hi) ? d : Math.max(hi, d);
      }
    }
    Plot p = getPlot();
    if (p != null && p.getMaxBottomValue() != null && !Double.isNaN(lo)) lo = Math.min(lo, p.getMaxBottomValue());
    if (p != null && p.getMinTopValue() != null && !Double.isNaN(hi)) hi = Math.max(hi, p.getMinTopValue());
    minValue = lo;
    maxValue = hi;
    // Over the bars the scale spans the values, or takes the bottom third of the area when the study is put at the bottom
    boolean bottom = getConfig() != null && getConfig().getOverlayPosition() == com.melsanex.platform.common.Enums.OverlayPosition.BOTTOM;
    if (overlayScale != null) overlayScale.setBoundsChecked(lo, bottom ? lo + (hi - lo) * 3 : hi);
  }

  /** Records the time span of the visible bars. */
  public void updateTimeAxis()
  {
    if (bars == null || bars.isEmpty()) return;
    visibleStartIndex = Math.max(0, firstIndex);
    visibleEndIndex = Math.min(bars.size() - 1, lastIndex < 0 ? bars.size() - 1 : lastIndex);
    visibleStartTime = bars.get(visibleStartIndex).getTime();
    visibleEndTime = bars.get(visibleEndIndex).getEndTime();
  }

  @Override
  public void setVisibleRange(int first, int last)
  {
    super.setVisibleRange(first, last);
    updateTimeAxis();
    updateRange();
  }

  /** Refreshes the labels of the study's values on the axis. */
  public void updateLabels()
  {
    GraphPane p = getPane();
    if (p == null) return;
    Plot plot = getPlot();
    if (plot == null) return;
    for (Object key : plot.getIndicators().keySet()) {
      Object v = getCurrentValue(key);
      if (v instanceof Number) p.setIndicatorValue(getIndicatorKey(key), ((Number)v).doubleValue());
    }
  }

  public void logError(Throwable ex)
  {
    CollectionUtil.log.warning("Study " + (studyInfo == null ? "" : studyInfo.getName()) + ": " + ex);
  }

  // ---------- Study drawings ---------- //

  /** The handle of one of the study's drawings at the pixel, or null. */
  public com.melsanex.platform.sdk.draw.ResizePoint findResizePoint(java.awt.Point p) { return null; }

  public void beginResize(com.melsanex.platform.sdk.draw.ResizePoint p) {}
  public void endResize(com.melsanex.platform.sdk.draw.ResizePoint p) {}

  /** Moves a handle of one of the study's drawings to the point; the study is told of it. */
  public void resizeTo(com.melsanex.platform.sdk.draw.ResizePoint p, Point2D target)
  {
    if (p == null || target == null || graph == null) return;
    p.setLocation(new com.melsanex.platform.sdk.common.Coordinate(graph.getTimeForX(target.getX()), graph.getPriceForY(target.getY())));
    refresh();
  }

  @Override
  public synchronized void destroy()
  {
    destroyed = true;
    valueCache.clear();
    super.destroy();
  }
}
