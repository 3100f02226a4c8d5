package com.melsanex.platform.ui.draw.component.graph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Rectangle2D;

import app.chart2.PriceGraph;

/**
 * The button shown at the bottom right of the price graph while the chart is scrolled back:
 * clicking it returns to the latest bar.
 */
public class JumpButton extends GraphFigure
{
  private static final int SIZE = 18;
  private final PriceGraph graph;

  public JumpButton(PriceGraph graph)
  {
    super(graph);
    this.graph = graph;
    resizeTo(0, 0, SIZE, SIZE);
  }

  /** The button's bounds. */
  public Rectangle2D getButtonBounds() { return getBounds(); }

  public void setOffset(int x, int y) { resizeTo(x, y, SIZE, SIZE); }

  @Override
  public void onClick(Point p)
  {
    if (graph.getChart() == null) return;
    graph.getChart().scrollToTime(System.currentTimeMillis());
    graph.getChart().loadData(null);
  }

  @Override
  protected void paintContents(Graphics2D g)
  {
    Rectangle2D r = getBounds();
    int x = (int)r.getX(), y = (int)r.getY();
    g.setColor(new Color(128, 128, 128, 160));
    g.fillRoundRect(x, y, SIZE, SIZE, 6, 6);
    g.setColor(Color.WHITE);
    int cy = y + SIZE / 2;
    g.fillPolygon(new Polygon(new int[] { x + 4, x + 10, x + 4 }, new int[] { cy - 5, cy, cy + 5 }, 3));
    g.fillPolygon(new Polygon(new int[] { x + 9, x + 15, x + 9 }, new int[] { cy - 5, cy, cy + 5 }, 3));
  }
}
