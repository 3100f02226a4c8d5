package overlays;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.MouseEvent;

import app.chart.tools.PointsTool;

import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

/** Draws a channel by three clicks: its line from the first to the second, and the parallel line through the third. */
public class ChannelTool extends PointsTool
{
  private final List<Point2D> clicks = new ArrayList<>();

  public ChannelTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new general.Channel(area)); }

  @Override
  protected void mousePressed(DrawableArea a, MouseEvent e)
  {
    if (!(a instanceof Graph)) return;
    clicks.add(pointAt(e.getX(), e.getY()));
    if (clicks.size() < 3) return;
    Point2D p0 = clicks.get(0), p1 = clicks.get(1), p2 = clicks.get(2);
    clicks.clear();
    // How far the third click is from the line through the first two, straight down
    double dx = p1.getX() - p0.getX(), d = p2.getY() - (dx == 0 ? p0.getY() : p0.getY() + (p1.getY() - p0.getY()) * (p2.getX() - p0.getX()) / dx);
    Figure c = new general.Channel((Graph)a, p0, p1, new Point2D.Double(p0.getX(), p0.getY() + d), new Point2D.Double(p1.getX(), p1.getY() + d));
    configure(c);
    a.addNewFigure(c);
    a.select(c, false);
    finishEdit();
  }

  @Override
  public void cancel()
  {
    clicks.clear();
    super.cancel();
  }
}
