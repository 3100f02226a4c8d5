package app.trendline;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import app.config.ComponentSettings;

import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;
import com.melsanex.platform.ui.draw.component.shape.ShapeComponent;

/**
 * A trend line through two chart points, placed by two clicks, optionally extended to the right
 * (and left) edge of the chart. Its price at any bar is on the straight line through the two
 * points, counted in bars, the way the line is drawn.
 */
public class TrendLine extends ShapeComponent
{
  public TrendLine(DrawableArea area)
  {
    super(area, Feature.BASIC_COMPONENTS, 2, true);
  }

  public TrendLine(ComponentSettings settings, Graph graph)
  {
    super(settings, graph, Feature.BASIC_COMPONENTS, 2);
  }

  /** The start point in chart terms (time and price). */
  public Anchor getStart() { return getSettings().getCoordinate(Coordinate.START); }
  public Anchor getEnd() { return getSettings().getCoordinate(Coordinate.END); }

  @Override
  public String getTypeName() { return localize("CMP_TREND_LINE"); }

  @Override
  public boolean isLineFigure() { return true; }

  @Override
  public ResizePoint getPairedPoint(ResizePoint p)
  {
    if (points == null) return null;
    if (p == points[0]) return points[1];
    if (p == points[1]) return points[0];
    return null;
  }

  /** Lays the line out again, after the chart's bars changed. */
  public void rebuild()
  {
    updateLayoutState();
    recompute();
  }

  @Override
  protected void build(Point2D[] p)
  {
    Point2D a = p[0], b = p[1];
    if (getSettings().isExtend() || getSettings().isExtendLeft()) {
      double dx = b.getX() - a.getX();
      double slope = dx == 0 ? 0 : (b.getY() - a.getY()) / dx;
      if (dx != 0 && getSettings().isExtend()) {
        double x = getExtendX();
        b = new Point2D.Double(x, a.getY() + slope * (x - a.getX()));
      }
      if (dx != 0 && getSettings().isExtendLeft()) {
        double x = getVisibleLeft();
        a = new Point2D.Double(x, a.getY() + slope * (x - a.getX()));
      }
    }
    lines.add(new Line2D.Double(a, b));
  }

  /** The bar index of a time, or NaN when the graph has no bars to count with. */
  private double indexOf(long time)
  {
    Graph g = getGraph();
    TimeAxis axis = g == null ? null : g.getTimeAxis();
    if (axis == null || !axis.hasTimeMapping()) return Double.NaN;
    return axis.getIndexForTime(time);
  }

  /**
   * The price of the line at the time: on the straight line through the two points, counted in
   * bars when the graph has bars (so gaps without bars do not bend it) and in time otherwise.
   */
  public double getPriceAt(long time)
  {
    Anchor s = getStart(), e = getEnd();
    double x0 = indexOf(s.getTime()), x1 = indexOf(e.getTime()), x = indexOf(time);
    if (Double.isNaN(x0) || Double.isNaN(x1) || Double.isNaN(x) || x0 == x1) {
      x0 = s.getTime();
      x1 = e.getTime();
      x = time;
    }
    if (x1 == x0) return s.getPrice();
    return s.getPrice() + (e.getPrice() - s.getPrice()) * (x - x0) / (x1 - x0);
  }

  /** The price of the line at the bar with the index. */
  public double getPriceAtIndex(int index)
  {
    Graph g = getGraph();
    if (g == null || g.getTimeAxis() == null) return Double.NaN;
    return getPriceAt(g.getTimeAxis().getStartTimeAt(index));
  }
}
