package com.melsanex.platform.ui.draw.component.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

import app.chart2.PriceGraph;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.ui.draw.Graph;

/**
 * A dashed line from a trade that opened a position (source) to the trade that closed it
 * (target), green when the round trip made money and red when it lost; it is drawn behind the
 * trade markers and thicker while the pointer is on either of them.
 */
public class TradeLinkFigure extends GraphFigure
{
  private final TradeHistory source, target;
  private boolean hovered = false, disposed = false;
  private Line2D line;

  public TradeLinkFigure(Graph graph, TradeHistory source, TradeHistory target)
  {
    super(graph);
    this.source = source;
    this.target = target;
  }

  public TradeHistory getSource() { return source; }
  public TradeHistory getTarget() { return target; }

  /** The marker of the closing trade. */
  public TradeHistoryFigure getTradeFigure() { return findFigure(target); }
  /** The marker of the opening trade. */
  public TradeHistoryFigure getLinkedFigure() { return findFigure(source); }
  public TradeHistoryFigure getSourceFigure() { return getLinkedFigure(); }
  public TradeHistoryFigure getTargetFigure() { return getTradeFigure(); }

  private TradeHistoryFigure findFigure(TradeHistory t)
  {
    if (t == null || !(getGraph() instanceof PriceGraph)) return null;
    for (TradeHistoryFigure f : (List<TradeHistoryFigure>)((PriceGraph)getGraph()).getTradeGraphs())
      if (f.getTradeHistory() != null && CollectionUtil.equals(f.getTradeHistory().getKey(), t.getKey())) return f;
    return null;
  }

  public void setHovered(boolean b) { hovered = b; }
  public boolean isDisposed() { return disposed; }

  /** The figure is about to be removed: it no longer draws. */
  public void prepareRemoval() { disposed = true; }

  /** The line between the two trades at their times and prices. */
  public void updateGeometry()
  {
    Graph g = getGraph();
    if (g == null || source == null || target == null || g.getTimeAxis() == null) return;
    Point2D a = new Point2D.Double(g.getXForTime(source.getExecTime()), g.getYForPrice(source.getPrice()));
    Point2D b = new Point2D.Double(g.getXForTime(target.getExecTime()), g.getYForPrice(target.getPrice()));
    line = new Line2D.Double(a, b);
    refreshSize();
  }

  public void refreshSize()
  {
    if (line == null) return;
    java.awt.geom.Rectangle2D r = line.getBounds2D();
    resizeTo(r.getX() - 2, r.getY() - 2, r.getWidth() + 4, r.getHeight() + 4);
  }

  public void layout() { updateGeometry(); }

  /** Laid out at each paint, as a trade marker is (DrawComponent.paintContents), so the line follows its markers as bars come in or the chart scrolls. */
  @Override
  public synchronized void paint(Graphics2D g)
  {
    updateGeometry();
    super.paint(g);
  }

  @Override
  protected void paintContents(Graphics2D g)
  {
    if (disposed || line == null) return;
    boolean profit = target.getPnl() >= 0;
    g.setColor(profit ? new Color(0, 150, 0) : new Color(200, 0, 0));
    g.setStroke(new BasicStroke(hovered ? 2f : 1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4, 3 }, 0f));
    g.draw(line);
  }
}
