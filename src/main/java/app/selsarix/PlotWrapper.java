package app.selsarix;

import java.awt.Graphics2D;
import java.util.Map;

import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.study.Plot;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.GraphFigure;
import com.melsanex.platform.ui.draw.component.graph.GraphPane;

/**
 * One plot of a study drawn on another graph than the study's own: the price graph (the "__PRICE__"
 * plot) or a study graph made for the plot. It draws the plot's lines and drawings on that graph's
 * pane and puts the plot's latest values on its value axis.
 */
public class PlotWrapper extends GraphFigure
{
  private final StudyWrapper study;
  private final String key;
  private final Graph graph;
  private Plot plot;

  public PlotWrapper(StudyWrapper study, String key, Graph graph)
  {
    super(graph);
    this.study = study;
    this.key = key;
    this.graph = graph;
  }

  public String getKey() { return key; }
  public StudyWrapper getStudy() { return study; }
  @Override
  public Graph getGraph() { return graph; }

  /** Reads the plot again from the study (its paths, indicators and drawings may have changed). */
  public void refreshPlot()
  {
    plot = study.getStudy() == null ? null : study.getStudy().getRuntimeDescriptor().getPlot(key);
  }

  /** The plot spans the graph's plot area. */
  public void layoutPlot()
  {
    if (graph.getChartBounds() != null) resizeTo(graph.getChartBounds().x, graph.getChartBounds().y, graph.getChartBounds().width, graph.getChartBounds().height);
    graph.repaint();
  }

  /** Puts the latest value of every indicator the plot declares on the graph's value axis. */
  public void updateIndicators()
  {
    if (plot == null) refreshPlot();
    GraphPane pane = graph.getMainPanel();
    DataSeriesImpl series = study.getMainSeries();
    Settings settings = study.getStudy() == null ? null : study.getStudy().getSettings();
    if (plot == null || pane == null || series == null || settings == null) return;
    int last = series.size() - 1;
    for (Map.Entry<Object, String> e : plot.getIndicators().entrySet()) {
      IndicatorInfo info = settings.getIndicator(e.getValue());
      String k = study.getIndicatorKey(e.getKey());
      if (info == null || !info.isEnabled()) {
        pane.removeIndicator(k);
        continue;
      }
      Double v = last < 0 ? null : series.getDouble(last, e.getKey());
      pane.addIndicator(k, v == null ? -1d : v, info.getLineColor(), info.getTextColor(), info.getBackground(), null);
    }
  }

  @Override
  protected void paintContents(Graphics2D g)
  {
    if (study.getStudy() == null) return;
    PlotPainter.paint(g, study.getStudy(), key, study.getMainSeries(), graph, graph.getMainPanel(), study.getDrawContext());
  }
}
