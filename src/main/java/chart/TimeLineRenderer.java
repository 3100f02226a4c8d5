/*
 * Draws the crosshair's vertical line in the theme's crosshair paint, solid or dashed by the
 * settings, from the top to the bottom of its bounds.
 */
package chart;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import app.chart2.CrossHairLine;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.ui.draw.Graph;

/** The time line of a graph's crosshair: a vertical line at the column of the pointer. */
public class TimeLineRenderer extends CrossHairLine
{
  public TimeLineRenderer(Graph graph)
  {
    super(graph);
  }

  @Override
  public void drawCrossHair(Graphics2D g)
  {
    // Here y holds the line's horizontal pixel; below zero nothing is drawn.
    if (y < 0) return;
    g.setPaint(graph.getTheme().CROSS_HAIR);
    g.setStroke(AppSettings.isSolidCrossHair() ? Strokes.SOLID_LINE : Strokes.DASH_LINE);
    Rectangle2D b = getBounds();
    g.drawLine(y, (int)b.getY(), y, (int)b.getMaxY());
  }

  @Override
  public void placeCrossHair(double x, double col, double px, double py)
  {
    Rectangle2D b = getBounds();
    // Places a strip two wide from col - 1 over the bounds' full height, e.g. col 50 spans 49 to
    // 51.
    placeLine(col - 1, b.getY(), 2, b.getHeight());
  }
}
