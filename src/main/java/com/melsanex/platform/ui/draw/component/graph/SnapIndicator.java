package com.melsanex.platform.ui.draw.component.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import com.melsanex.platform.ui.draw.Graph;

/** The ring shown where a point being drawn or moved would snap to (a bar's high, low or a wave point). */
public class SnapIndicator extends GraphFigure
{
  private static final int SIZE = 10;

  public SnapIndicator(Graph graph)
  {
    super(graph);
  }

  /** Centres the ring on the pixel. */
  public void setPosition(double x, double y) { resizeTo(x - SIZE / 2.0, y - SIZE / 2.0, SIZE, SIZE); }

  /** The pixel the ring is centred on. */
  public Point2D getPosition()
  {
    Rectangle2D r = getBounds();
    return new Point2D.Double(r.getCenterX(), r.getCenterY());
  }

  @Override
  protected void paintContents(Graphics2D g)
  {
    Rectangle2D r = getBounds();
    g.setStroke(new BasicStroke(2f));
    g.setColor(new Color(255, 140, 0, 220));
    g.drawOval((int)r.getX(), (int)r.getY(), SIZE, SIZE);
  }
}
