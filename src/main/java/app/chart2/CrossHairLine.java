package app.chart2;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import com.melsanex.platform.ui.draw.Graph;

/**
 * A line of a graph's crosshair. It keeps its position (the row, or the column for the time line)
 * and the area it spans, and asks the graph to repaint the strip it leaves and the one it enters.
 */
public abstract class CrossHairLine
{
  protected final Graph graph;
  /** The row (or column) of the line; negative when it is not shown. */
  protected int y = -1;
  private Rectangle2D bounds = new Rectangle2D.Double();

  protected CrossHairLine(Graph graph)
  {
    this.graph = graph;
  }

  public Rectangle2D getBounds() { return bounds; }
  public void setBounds(Rectangle r) { bounds = new Rectangle2D.Double(r.x, r.y, r.width, r.height); }
  public void setBounds(double x, double y, double w, double h) { bounds = new Rectangle2D.Double(x, y, w, h); }

  public int getPosition() { return y; }

  public void setPosition(int pos) { setPosition(pos, 0); }

  /** Moves the line to the position; the offset shifts where the strip is repainted. */
  public void setPosition(int pos, int offset)
  {
    int old = y;
    y = pos;
    if (old >= 0) placeCrossHair(bounds.getX(), old, bounds.getWidth(), 0);
    if (pos >= 0) placeCrossHair(bounds.getX(), pos + offset, bounds.getWidth(), 0);
  }

  public void draw(Graphics2D g) { drawCrossHair(g); }

  public abstract void drawCrossHair(Graphics2D g);

  /** Repaints the strip the line covers at the position. */
  public abstract void placeCrossHair(double x, double y, double px, double py);

  /** Asks the graph to repaint a small strip around a line. */
  protected void placeLine(double x, double y, double w, double h)
  {
    graph.repaint(new Rectangle2D.Double(x, y, Math.max(1, w), Math.max(1, h)));
  }
}
