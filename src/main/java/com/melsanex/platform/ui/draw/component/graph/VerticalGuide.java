package com.melsanex.platform.ui.draw.component.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import com.melsanex.platform.ui.draw.Graph;

/** A vertical line across every graph of a chart at a time (its value is the time). */
public class VerticalGuide extends Guide
{
  private final Color color;
  protected java.awt.Stroke stroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 3, 3 }, 0f);

  public VerticalGuide(String key, Color color)
  {
    super(key);
    this.color = color == null ? Color.GRAY : color;
  }

  /** The time of the line; null when not placed yet. */
  public Long getTime() { return getValue() == null ? null : Long.valueOf(getValue().longValue()); }
  public Color getColor() { return color; }

  @Override
  public void draw(Graphics2D g, Graph graph)
  {
    if (!isVisible() || getValue() == null || graph.getTimeAxis() == null) return;
    Rectangle b = graph.getChartBounds();
    if (b == null) return;
    int x = (int)Math.round(graph.getXForTime(getTime()));
    g.setColor(color);
    g.setStroke(stroke);
    g.drawLine(x, b.y, x, b.y + b.height);
  }
}
