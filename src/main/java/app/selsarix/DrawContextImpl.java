/*
 * Maps a study's drawing onto its chart through the study's wrapper: the graph gives the plot
 * area's horizontal extent and the time-to-x mapping, and the pane gives the vertical extent and
 * the value-to-y mapping. While the wrapper, graph or pane is absent, queries fall back to zero,
 * an empty rectangle, null or fresh defaults.
 */
package app.selsarix;

import java.awt.Rectangle;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.GraphPane;

/**
 * Where a study's drawings go: the plot area of its graph, with the graph's time scale and the
 * value scale of the pane the study is drawn on.
 */
public class DrawContextImpl implements DrawContext
{
  private StudyWrapper host;

  public DrawContextImpl(StudyWrapper host) { this.host = host; }

  private Graph graph() { return host == null ? null : host.getGraph(); }
  private GraphPane pane() { return host == null ? null : host.getPane(); }

  @Override
  public Rectangle getBounds()
  {
    GraphPane p = pane();
    Graph g = graph();
    Rectangle plot = g == null ? null : g.getChartBounds();
    if (p == null) return plot == null ? new Rectangle() : plot;
    Rectangle r = p.getBounds();
    // The x and width come from the graph's plot area and the y and height from the pane; for
    // example, plot (50,0,800,600) and pane (0,400,900,200) give (50,400,800,200).
    return plot == null ? r : new Rectangle(plot.x, r.y, plot.width, r.height);
  }

  @Override
  public int translateTime(long time)
  {
    Graph g = graph();
    // The graph's fractional x is rounded to the nearest pixel.
    return g == null ? 0 : (int)Math.round(g.getXForTime(time));
  }

  @Override
  public int translateValue(double value)
  {
    GraphPane p = pane();
    return p == null ? 0 : (int)Math.round(p.toY(value));
  }

  @Override
  public double translate2Value(double y)
  {
    GraphPane p = pane();
    return p == null ? 0 : p.toValue(y);
  }

  @Override
  public double getTickHeight()
  {
    GraphPane p = pane();
    return p == null ? 0 : p.getTickOffset();
  }

  @Override
  public boolean isSelected() { return host != null && host.isSelected(); }

  @Override
  public Settings getSettings() { return host == null || host.getStudy() == null ? null : host.getStudy().getSettings(); }

  @Override
  public Defaults getDefaults() { return host == null ? new StudyDefaults() : host.getDataContext().getDefaults(); }

  @Override
  public DataContext getDataContext() { return host == null ? null : host.getDataContext(); }

  /**
   * After this, every query takes its no-host fallback.
   */
  public void destroy() { host = null; }
}
