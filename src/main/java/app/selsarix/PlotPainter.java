package app.selsarix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Map;

import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.sdk.study.Plot;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.GraphPane;

/**
 * Draws one plot of a study: a line through the study's values for every path the plot declares
 * (in the path's colour and stroke, skipping the bars without a value unless the path is
 * continuous), then the study's drawings of that plot.
 */
class PlotPainter
{
  static void paint(Graphics2D g, Study study, String plotKey, DataSeriesImpl series, Graph graph, GraphPane pane, DrawContext ctx)
  {
    if (study == null || series == null || graph == null || pane == null) return;
    Plot plot = study.getRuntimeDescriptor().getPlot(plotKey);
    Settings settings = study.getSettings();
    if (plot != null && settings != null) {
      for (Map.Entry<Object, String> e : plot.getPaths().entrySet()) {
        PathInfo pi = settings.getPath(e.getValue());
        if (pi == null || !pi.isEnabled()) continue;
        Path2D path = path(series, e.getKey(), graph, pane, pi.isContinuous());
        if (path == null) continue;
        g.setColor(pi.getColor());
        g.setStroke(pi.getStroke());
        g.draw(path);
      }
      // The values declared as bars: a bar from zero (or the scale's bottom) to the value, in its bar's colour
      int from = Math.max(0, series.getStartIndex()), to = Math.min(series.size() - 1, series.getEndIndex());
      double w = graph.getTimeAxis().getBarWidth(), base = pane.toY(Math.max(0, pane.getMin()));
      for (Object key : plot.getBars().keySet()) {
        for (int i = from; i <= to; i++) {
          Double v = series.getDouble(i, key);
          if (v == null || Double.isNaN(v)) continue;
          Color c = series.getBarColor(i, key);
          double x = graph.getXForTime(series.getStartTime(i)), y = pane.toY(v);
          g.setColor(c != null ? c : Color.GRAY);
          g.fill(new Rectangle2D.Double(x - w / 2, Math.min(y, base), w, Math.abs(base - y)));
        }
      }
    }
    List<Figure> figs = study.getFigures(plotKey);
    if (figs == null) return;
    for (Figure f : figs) {
      if (f == null || !f.isVisible(ctx)) continue;
      try {
        f.draw(g, ctx);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /** The line through the values of the key over the bars shown; null when there are none. */
  static Path2D path(DataSeriesImpl series, Object key, Graph graph, GraphPane pane, boolean continuous)
  {
    int from = Math.max(0, series.getStartIndex()), to = Math.min(series.size() - 1, series.getEndIndex());
    Path2D path = new Path2D.Double();
    boolean open = false, any = false;
    for (int i = from; i <= to; i++) {
      Double v = series.getDouble(i, key);
      if (v == null || Double.isNaN(v)) {
        if (!continuous) open = false;
        continue;
      }
      double x = graph.getXForTime(series.getStartTime(i)), y = pane.toY(v);
      if (open) path.lineTo(x, y);
      else path.moveTo(x, y);
      open = true;
      any = true;
    }
    return any ? path : null;
  }
}
