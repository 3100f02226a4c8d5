package app.chart2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import analysis.GraphDescriptor;
import app.config.StudyConfig;
import app.selsarix.FigureBase;
import app.selsarix.PlotWrapper;
import app.selsarix.StudyFactory;
import app.selsarix.StudyWrapper;
import studies.StrategyStudy;

import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

/**
 * A graph of its own below the price graph for a study that does not draw over the prices (an
 * oscillator, a strategy's equity...). Its descriptor holds the study's config; a study can also
 * give one of its other plots such a graph (an automatic graph, not saved with the chart).
 */
public class StudyGraph extends Graph
{
  private StudyWrapper study;
  private PlotWrapper plotWrapper;

  public StudyGraph(GraphDescriptor descriptor)
  {
    super(descriptor);
    setMainPanel(new com.melsanex.platform.ui.draw.component.graph.GraphPane()); // the study's value scale
  }

  /** Makes the study the descriptor holds and puts it on the graph. */
  public void initStudy()
  {
    if (study != null || getDescriptor() == null) return;
    StudyConfig sc = getDescriptor().getStudyConfig();
    if (sc == null) return;
    StudyWrapper w = StudyFactory.createInstance(sc, this);
    if (w != null) addStudy(w);
  }

  /** Puts the study on the graph; the first one is the graph's own study. */
  public void addStudy(StudyWrapper w)
  {
    if (w == null) return;
    if (study == null) study = w;
    insertFigure(w);
  }

  /** Offers the values its studies export to alerts, as the price graph does its studies'. */
  @Override
  public void onStudiesChanged()
  {
    overlays.clear();
    valueSources.clear();
    for (Object o : getBarFigures()) {
      if (!(o instanceof StudyWrapper) || ((StudyWrapper)o).getRuntimeDescriptor() == null) continue;
      for (ValueDescriptor vd : ((StudyWrapper)o).getRuntimeDescriptor().getExportedValues()) {
        PriceValue value = new PriceValue(((StudyWrapper)o).getValueId(), vd);
        value.setGraph(this);
        overlays.add(value);
        valueSources.put(value.getKey(), value);
        valueSources.put(value.getAlternateKey(), value);
      }
    }
  }

  /** Fits the graph's value scale to the values its studies show. */
  @Override
  public boolean setVerticalRange(int sx)
  {
    double lo = Double.NaN, hi = Double.NaN;
    for (Object o : getBarFigures()) {
      if (!(o instanceof FigureBase)) continue;
      FigureBase f = (FigureBase)o;
      if (!Double.isNaN(f.getMinValue())) lo = Double.isNaN(lo) ? f.getMinValue() : Math.min(lo, f.getMinValue());
      if (!Double.isNaN(f.getMaxValue())) hi = Double.isNaN(hi) ? f.getMaxValue() : Math.max(hi, f.getMaxValue());
    }
    // Values equal but for the rounding of doubles are flat too: a scale a few ulps high has no grid step
    if (!Double.isNaN(lo) && (float)lo == (float)hi) { lo -= 1; hi += 1; }
    return getMainPanel() != null && getMainPanel().setBoundsChecked(lo, hi);
  }

  /** The study the graph was made for (or whose plot it shows). */
  public StudyWrapper getStudyWrapper()
  {
    if (study != null) return study;
    if (plotWrapper != null) return plotWrapper.getStudy();
    for (Object o : getBarFigures()) if (o instanceof StudyWrapper) return (StudyWrapper)o;
    return null;
  }

  /** The graph's strategy, made from its descriptor when the graph has none yet (a graph just made for a restored strategy). */
  public StrategyStudy getStrategy()
  {
    initStudy();
    StudyWrapper w = getStudyWrapper();
    return w instanceof StrategyStudy ? (StrategyStudy)w : null;
  }

  /** Shows another study's plot on this graph (an automatic graph). */
  public void setPlotWrapper(PlotWrapper pw)
  {
    if (plotWrapper == pw) return;
    if (plotWrapper != null) removeFigure(plotWrapper);
    plotWrapper = pw;
    if (pw != null) pasteFigure(pw);
  }

  public PlotWrapper getPlotWrapper() { return plotWrapper; }

  /** A graph made for a study's extra plot; it is not saved with the chart. */
  public boolean isAuto() { return plotWrapper != null; }
  /** The graph holds its own study (it is not a plot of another). */
  public boolean isPrimary() { return !isAuto(); }
  public boolean isStudyGraph() { return true; }
  public boolean isShown() { return getDescriptor() == null || !getDescriptor().isDisabled(); }

  /** Whether the graph stands for one plot of a study drawn on another graph (an automatic graph). */
  @Override
  public boolean isSingleLine() { return isAuto(); }

  /** The latest values go on the value axis again. */
  public void refreshIndicators()
  {
    if (plotWrapper != null) plotWrapper.updateIndicators();
    updateAllStudyIndicators();
    updateIndicatorLines();
  }

  @Override
  public String getGraphName()
  {
    StudyWrapper w = getStudyWrapper();
    if (w == null) return getDescriptor() == null ? "" : getDescriptor().getName();
    String name = w.getStudyType();
    return plotWrapper == null ? name : name + " " + plotWrapper.getKey();
  }

  /** A study graph draws no bars. */
  @Override
  protected List createBarComponents() { return new ArrayList(); }

  /** The study's scale follows its values; new bars never force a layout. */
  @Override
  public boolean checkRange(int barsAdded) { return false; }
}
