/*
 * Marks where an alert fired. layoutFigures turns the history's time and value into pixels and
 * sizes the figure to a 12-pixel square centred on that point. paintContents draws a filled
 * downward triangle whose tip sits on the point, with the alert's name to the right. Until a
 * layout succeeds, x stays NaN and nothing is painted.
 */
package com.melsanex.platform.ui.draw.component.graph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

import com.melsanex.platform.databean.AlertHistory;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

/** Where an alert fired: a small flag at the time and value it fired at, with its name. */
public class AlertHistoryFigure extends Figure
{
  private static final Color FLAG = new Color(255, 140, 0);
  private static final int SIZE = 6;

  private final Graph graph;
  private final AlertHistory history;
  private double x = Double.NaN, y = Double.NaN;

  public AlertHistoryFigure(Graph graph, AlertHistory history)
  {
    super(AlertFigure.bean("alertHistory:" + System.identityHashCode(history)), graph);
    this.graph = graph;
    this.history = history;
  }

  public AlertHistory getHistory() { return history; }

  public void layoutFigures()
  {
    if (history == null || graph.getTimeAxis() == null || graph.getMainPanel() == null) return;
    x = graph.getXForTime(history.getTime());
    y = graph.getYForPrice(history.getValue());
    resizeTo(x - SIZE, y - SIZE, SIZE * 2, SIZE * 2);
  }

  @Override
  protected void paintContents(Graphics2D g)
  {
    if (Double.isNaN(x)) return;
    int cx = (int)Math.round(x), cy = (int)Math.round(y);
    // For example, at point (100, 50) the corners are (94, 44) and (106, 44), and the tip is (100,
    // 50).
    Polygon p = new Polygon(new int[] { cx - SIZE, cx + SIZE, cx }, new int[] { cy - SIZE, cy - SIZE, cy }, 3);
    g.setColor(FLAG);
    g.fillPolygon(p);
    if (history.getName() != null) g.drawString(history.getName(), cx + SIZE + 2, cy - SIZE);
  }
}
