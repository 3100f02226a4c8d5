package com.melsanex.platform.ui.draw.component.graph;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.draw.Drawable;
import com.melsanex.platform.ui.draw.Graph;

/**
 * One bar drawn on a graph: the bar's data with its pixel points (high A, low B, open C, close D)
 * on the pane it is scaled on, and its colours, stroke and highlight. Subclasses draw the bar in
 * their style (price bars, order flow bars).
 */
public abstract class BarFigure extends Drawable
{
  protected Graph graph;
  protected Bar bar;
  protected MWInstrument instrument;
  /** The scale the bar's values are placed on (the graph's main pane unless set). */
  protected ValueScale panel;
  protected boolean highlighted = false;
  protected Stroke customStroke;
  protected Color barColor, borderColor, outline;
  protected Color defaultBarColor, defaultBorderColor;

  public BarFigure(Graph graph, Bar bar, MWInstrument instrument)
  {
    super(graph);
    this.graph = graph;
    this.bar = bar;
    this.instrument = instrument;
    this.panel = graph == null ? null : graph.getMainPanel();
  }

  // ---------- Drawing ---------- //

  /** Draws the bar. */
  protected abstract void drawFigure3(Graphics2D g);

  @Override
  public void paint(Graphics2D g)
  {
    if (bar == null || graph == null) return;
    drawFigure3(g);
  }

  /** Labels of the bar (none by default). */
  public void drawLabels(Graphics2D g) {}

  /** Whether the pixel is on the bar. */
  public abstract boolean isHit(double x, double y);

  @Override
  public boolean contains(Point2D p) { return p != null && isHit(p.getX(), p.getY()); }

  public boolean isOnBar(Point p) { return p != null && isHit(p.x, p.y); }

  /** Places the bar again on the current scale; true when a pixel position changed. */
  public boolean recalculate() { return false; }

  public void update() { recalculate(); }

  /** The bounds the bar is selected and repainted by. */
  protected void updateSelectionArea(Rectangle2D r) { if (r != null) getArea().setRect(r); }

  /** A paint shading the colour from lighter at x1 to the colour at x2 (for 3D bars). */
  protected Paint gradientPaint(Color c, int x1, int x2)
  {
    if (c == null) return null;
    return new GradientPaint(x1, 0, c.brighter(), x2, 0, c.darker());
  }

  // ---------- Values and points ---------- //

  public abstract Point2D getHighPoint();
  public abstract Point2D getLowPoint();
  public abstract Point2D getClosePoint();
  public abstract Point2D getOpenPoint();
  public abstract float getHighValue();
  public abstract float getLowValue();
  public abstract float getCloseValue();
  public abstract float getOpenValue();

  public float getHigh() { return getHighValue(); }
  public float getLow() { return getLowValue(); }

  /** The snap points of the bar: A the high, B the low, C the open, D the close (null when the bar has none). */
  public Point2D getPointA() { return getHighPoint(); }
  public Point2D getPointB() { return getLowPoint(); }
  public Point2D getPointC() { return getOpenPoint(); }
  public Point2D getPointD() { return getClosePoint(); }
  /** The values of the points A to D (the snap takes them as the price, rounded to the tick by Graph.getPriceForPixel). */
  public double getValueA() { return getHighValue(); }
  public double getValueB() { return getLowValue(); }
  public double getValueC() { return getOpenValue(); }
  public double getValueD() { return getCloseValue(); }

  public double getHighY() { return y(getHighPoint()); }
  public double getLowY() { return y(getLowPoint()); }
  public double getLeftX() { return getBounds().getMinX(); }
  public double getRightX() { return getBounds().getMaxX(); }
  public double getCenter() { return getHighPoint() == null ? getBounds().getCenterX() : getHighPoint().getX(); }

  private static double y(Point2D p) { return p == null ? Double.NaN : p.getY(); }

  // ---------- The bar ---------- //

  public Bar getBar() { return bar; }
  public Bar getBarModel() { return bar; }
  /** The bar (the data an edit of the bar changes). */
  public Bar getPriceComponent() { return bar; }
  public long getTime() { return bar == null ? 0 : bar.getTime(); }
  public MWInstrument getInstrument() { return instrument; }
  /** The instrument of the bar (for the bar editor). */
  public MWInstrument getLineColor() { return instrument; }

  // ---------- Style ---------- //

  public void setColor(Color c) { barColor = c; }
  public void setFillColor(Color c) { borderColor = c; }
  public void setOutlineColor(Color c) { outline = c; }
  public Color getOutlineColor() { return outline; }
  public void setStroke(Stroke s) { customStroke = s; }
  public void setHighlighted(boolean b) { highlighted = b; }
  public boolean isHighlighted() { return highlighted; }

  @Override
  public synchronized void destroy()
  {
    super.destroy();
    bar = null;
    graph = null;
  }
}
