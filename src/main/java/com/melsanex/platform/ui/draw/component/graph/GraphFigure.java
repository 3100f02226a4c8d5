package com.melsanex.platform.ui.draw.component.graph;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

/**
 * A figure the graph itself puts on the chart (labels, buttons, markers), not a drawing of the
 * user: it is not stored with the graph's drawings, and it sits on whole pixels.
 */
public abstract class GraphFigure extends Figure
{
  protected boolean destroyed = false;

  public GraphFigure(Graph graph)
  {
    super(bean(), graph);
  }

  /** A bean with an id of its own, so the figure is not added to the graph's stored drawings. */
  private static DataBean bean()
  {
    DataBean b = new DataBean();
    b.setId("graphFigure:" + System.nanoTime());
    return b;
  }

  @Override
  public Rectangle getBounds()
  {
    Rectangle2D r = super.getBounds();
    return r == null ? null : r.getBounds();
  }

  /** Places the figure's top left corner at x,y. */
  public void setLocation(double x, double y) { translate(x, y); }

  public void repaint(Rectangle2D r)
  {
    if (getHost() != null) getHost().repaint(r);
  }

  @Override
  public synchronized void destroy()
  {
    destroyed = true;
    super.destroy();
  }
}
