/*
 * Draws the guide's value as a horizontal line across the full width of the chart bounds, mapping
 * the value to a y pixel through the graph's main panel, in a colour and stroke fixed at
 * construction.
 */
package com.melsanex.platform.ui.draw.component.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import com.melsanex.platform.ui.draw.Graph;

/** A horizontal line across a graph at a value, drawn in a colour and dash pattern. */
public class RuleBase extends Guide
{
  private final Color color;
  private final BasicStroke stroke;

  public RuleBase(String key, Color color, int width, float[] dash)
  {
    super(key);
    this.color = color == null ? Color.GRAY : color;
    // Without a dash pattern the stroke is solid; with one, the dashes start at phase 0 with butt
    // caps and mitre joins.
    stroke = dash == null ? new BasicStroke(width) : new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
  }

  public Color getLineColor() { return color; }
  public Color getTextColor(Graph g) { return g.getTheme() == null ? Color.BLACK : g.getTheme().AXIS_TEXT; }
  public Color getFillColor(Graph g) { return color; }

  @Override
  public void draw(Graphics2D g, Graph graph)
  {
    // A hidden guide, an unset value or a graph without a main panel draws nothing.
    if (!isVisible() || getValue() == null || graph.getMainPanel() == null) return;
    Rectangle b = graph.getChartBounds();
    if (b == null) return;
    int y = (int)Math.round(graph.getMainPanel().toY(getValue()));
    g.setColor(color);
    g.setStroke(stroke);
    g.drawLine(b.x, y, b.x + b.width, y);
  }
}
