package app.trendline;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import app.config.ComponentSettings;

import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.shape.ShapeComponent;
import com.melsanex.platform.ui.draw.component.shape.ShapeSettings;

/**
 * The ruler's measurement between two chart points: a line and a shaded box with the change in
 * price (and per cent), the number of bars and the time between them. With Alt held the change
 * is given in ticks of the instrument.
 */
public class MeasureFigure extends ShapeComponent
{
  private boolean altDown = false;

  public MeasureFigure(ComponentSettings s, Graph g)
  {
    super(s, g, Feature.BASIC_COMPONENTS, 2);
  }

  /** A measurement between two pixels of the graph. */
  public MeasureFigure(Graph graph, Point2D start, Point2D end)
  {
    this(new ShapeSettings(), graph);
    getSettings().setCoordinate(Coordinate.START, graph.toDataPoint(start));
    getSettings().setCoordinate(Coordinate.END, graph.toDataPoint(end));
  }

  /** With Alt the change is measured in ticks. */
  public void setAltDown(boolean altDown) { this.altDown = altDown; }

  public void setStart(Point2D p) { setPointAt(0, p, false); }
  public void setEnd(Point2D p) { setPointAt(1, p, false); }

  /** The pixel of the end point. */
  public Point2D getEnd()
  {
    ensureInitialized();
    return points == null ? new Point2D.Double() : points[1].getPoint();
  }

  /** Measures again (the points moved). */
  public void refreshMeasure() { recompute(); }

  /** The figure kept on the chart when the measuring ends: the measurement itself. */
  public Figure getFigure() { return this; }

  @Override
  protected void build(Point2D[] p)
  {
    Rectangle2D box = new Rectangle2D.Double(Math.min(p[0].getX(), p[1].getX()), Math.min(p[0].getY(), p[1].getY()),
        Math.abs(p[1].getX() - p[0].getX()), Math.abs(p[1].getY() - p[0].getY()));
    fills.add(box);
    line(p[0], p[1]);
    double from = anchor(0).getPrice(), to = anchor(1).getPrice(), change = to - from;
    Graph g = getGraph();
    double tick = g == null || g.getInstrument() == null ? 0 : g.getInstrument().getMinTick();
    String delta = altDown && tick > 0 ? Math.round(change / tick) + " ticks" : format(change);
    String pct = from == 0 ? "" : String.format(" (%.2f%%)", 100 * change / from);
    long ms = Math.abs(anchor(1).getTime() - anchor(0).getTime());
    String span = ms >= 86400000L ? ms / 86400000L + "d " + ms % 86400000L / 3600000L + "h" : ms / 3600000L + "h " + ms % 3600000L / 60000L + "m";
    double x = box.getMaxX() + 6, y = p[1].getY() < p[0].getY() ? box.getMinY() + 12 : box.getMaxY() - 18;
    text(delta + pct, x, y);
    text(barsBetween(0, 1) + " bars, " + span, x, y + 14);
  }
}
