package com.melsanex.platform.ui.draw.component.graph;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import app.chart2.PriceGraph;
import prefs.UIPrefs;

import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;

/**
 * The P/L ladder at the right edge of the price graph: for the open position of the chart's
 * account, the profit or loss the position would have at each price line of the scale.
 */
public class ScalePanel extends GraphFigure
{
  private static final int WIDTH = 60;
  private final PriceGraph graph;

  public ScalePanel(PriceGraph graph)
  {
    super(graph);
    this.graph = graph;
  }

  /** The profit or loss of the position if the price were at the value; null without a position. */
  public Double pnlAt(double price)
  {
    Account acct = graph.getAccount2();
    MWInstrument i = graph.getInstrument3();
    if (acct == null || i == null) return null;
    Position p = PositionDirectory.findByInstrument(i, acct.getAccountID());
    if (p == null || !p.isOpen() || p.getQuantity() == 0) return null;
    return (price - p.getAvgPrice()) * p.getQuantity() * i.getPointValue();
  }

  @Override
  protected void paintContents(Graphics2D g)
  {
    Rectangle b = graph.getChartBounds();
    GraphPane pane = graph.getMainPanel();
    if (b == null || pane == null) return;
    int x = b.x + b.width - WIDTH;
    resizeTo(x, b.y, WIDTH, b.height);
    g.setFont(UIPrefs.getLegendFont());
    FontMetrics fm = g.getFontMetrics();
    for (int y : pane.getShadeLines()) {
      Double pnl = pnlAt(pane.toValue(y));
      if (pnl == null) return;
      String s = String.format("%,.0f", pnl);
      g.setColor(pnl >= 0 ? new Color(0, 140, 0) : new Color(190, 0, 0));
      g.drawString(s, x + WIDTH - fm.stringWidth(s) - 2, y + fm.getAscent() / 2);
    }
  }
}
