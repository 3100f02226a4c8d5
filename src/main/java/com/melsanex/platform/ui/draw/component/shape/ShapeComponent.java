package com.melsanex.platform.ui.draw.component.shape;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import app.anchor.AnchorPoint;
import app.config.ComponentSettings;
import prefs.UIPrefs;

import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.DrawComponent;

/**
 * A drawing tool's figure made of a few chart points (time and price) the user drags: every
 * time the chart moves, the points are turned into pixels and the figure builds its lines, filled
 * areas and texts from them. A new figure starts with its points spread over the middle of the
 * visible chart.
 */
public abstract class ShapeComponent extends DrawComponent
{
  /** The names the points are saved under, in order. */
  protected static final Coordinate[] POINTS = { Coordinate.START, Coordinate.END, Coordinate.CENTER, Coordinate.THREE,
      Coordinate.FOUR, Coordinate.FIVE, Coordinate.C, Coordinate.X, Coordinate.Y, Coordinate.ORIGIN, Coordinate.HANDLE,
      Coordinate.END_POINT1, Coordinate.END_POINT2, Coordinate.SRC_START, Coordinate.SRC_END, Coordinate.TOP };

  /** A text drawn at a pixel (left, baseline). */
  protected static class Text
  {
    final String text;
    final double x, y;
    final Color color;
    Text(String text, double x, double y, Color color) { this.text = text; this.x = x; this.y = y; this.color = color; }
  }

  protected final int count;
  protected AnchorPoint[] points;
  /** The areas filled in the fill colour, under the lines. */
  protected List<Shape> fills = new ArrayList<>();
  protected List<Text> texts = new ArrayList<>();

  /** A new figure of count points on the area, starting low on the left when rising (else high). */
  protected ShapeComponent(DrawableArea area, Feature feature, int count, boolean rising)
  {
    this(new ShapeSettings(), (Graph)area, feature, count);
    placeDefaults(rising);
  }

  /** A figure from its saved settings. */
  protected ShapeComponent(ComponentSettings settings, Graph graph, Feature feature, int count)
  {
    super(settings, graph, feature);
    this.count = count;
    settings.setComponentClass(getClass());
  }

  /** Spreads the points over the middle of the visible plot, zig-zagging up (or down). */
  private void placeDefaults(boolean rising)
  {
    Graph g = getGraph();
    ComponentSettings s = getSettings();
    if (g == null || s == null) return;
    Rectangle r = g.getChartBounds() == null ? new Rectangle(0, 0, 800, 500) : g.getChartBounds();
    for (int i = 0; i < count; i++) {
      double x = r.x + r.width * (0.35 + (count == 1 ? 0.15 : 0.3 * i / (count - 1)));
      boolean high = (i % 2 == 1) == rising;
      double y = r.y + r.height * (count == 1 ? 0.5 : high ? 0.35 : 0.65);
      s.setCoordinate(POINTS[i], g.toDataPoint(new Point2D.Double(x, y)));
    }
  }

  @Override
  protected void createPoints()
  {
    points = new AnchorPoint[count];
    for (int i = 0; i < count; i++) {
      Anchor a = getSettings().getCoordinate(POINTS[i]);
      points[i] = new AnchorPoint(this, a);
      addPoint(points[i]);
    }
  }

  /** A copy builds its fills and texts in lists of its own, as it does its lines and labels. */
  @Override
  public com.melsanex.platform.ui.draw.Figure copy()
  {
    ShapeComponent c = (ShapeComponent)super.copy();
    c.fills = new ArrayList<>();
    c.texts = new ArrayList<>();
    return c;
  }

  /** The pixels of the points now. */
  protected Point2D[] pixels()
  {
    Point2D[] p = new Point2D[count];
    for (int i = 0; i < count; i++) p[i] = points[i].getPoint();
    return p;
  }

  /** The number of points the figure is drawn through. */
  public int getPointCount() { return count; }

  /** Moves point i (and, with following, the points after it) to the pixel; used while the figure is placed. */
  public void setPointAt(int i, Point2D px, boolean following)
  {
    ensureInitialized();
    Graph g = getGraph();
    if (g == null || points == null || i < 0 || i >= count) return;
    Anchor a = g.toDataPoint(px);
    if (a == null) return;
    for (int k = i; k < (following ? count : i + 1); k++) {
      points[k].getAnchor().setTime(a.getTime());
      points[k].getAnchor().setPrice(a.getPrice());
    }
    recompute();
    g.repaint();
  }

  /** The chart points (time and price) of the points. */
  protected Anchor anchor(int i) { return points[i].getAnchor(); }

  @Override
  protected void recalculate()
  {
    lines.clear();
    fills.clear();
    texts.clear();
    if (points == null) return;
    build(pixels());
    updateBounds();
  }

  /** Builds the lines, fills and texts from the pixels of the points. */
  protected abstract void build(Point2D[] p);

  @Override
  protected void drawComponent(Graphics2D g)
  {
    if (!fills.isEmpty()) {
      Color f = getFillColor();
      if (f == null) f = getLineColor();
      g.setColor(new Color(f.getRed(), f.getGreen(), f.getBlue(), Math.max(20, Math.min(255, getSettings().getFillAlpha()))));
      for (Shape s : fills) g.fill(s);
    }
    g.setPaint(getLinePaint());
    g.setStroke(stroke());
    for (Object o : lines) g.draw((Shape)o);
    drawLabels(g);
    if (texts.isEmpty()) return;
    g.setFont(font());
    for (Text t : texts) {
      g.setColor(t.color != null ? t.color : getLineColor());
      g.drawString(t.text, (float)t.x, (float)t.y);
    }
  }

  /** The stroke the lines are drawn with (the settings' line style). */
  protected java.awt.Stroke stroke() { return getSettings() == null ? new java.awt.BasicStroke(1f) : getSettings().getStroke(); }

  protected Font font()
  {
    Font f = getSettings() == null ? null : getSettings().getFont();
    return f == null ? UIPrefs.getLegendFont() : f;
  }

  @Override
  protected void updateBounds()
  {
    super.updateBounds();
    Rectangle2D r = getArea();
    for (Shape s : fills) r.add(s.getBounds2D());
    FontMetrics fm = app.ui.fonts.UIUtil.getFontMetrics(font());
    for (Text t : texts) r.add(new Rectangle2D.Double(t.x, t.y - fm.getAscent(), fm.stringWidth(t.text), fm.getHeight()));
  }

  // ---------- Helpers for the shapes ---------- //

  protected void line(Point2D a, Point2D b) { if (a != null && b != null) lines.add(new Line2D.Double(a, b)); }
  protected void line(double x1, double y1, double x2, double y2) { lines.add(new Line2D.Double(x1, y1, x2, y2)); }
  protected void text(String s, double x, double y) { texts.add(new Text(s, x, y, null)); }
  protected void text(String s, double x, double y, Color c) { texts.add(new Text(s, x, y, c)); }

  /** The point on the line through a and b at x. */
  protected static Point2D atX(Point2D a, Point2D b, double x)
  {
    double dx = b.getX() - a.getX();
    if (dx == 0) return new Point2D.Double(x, b.getY());
    return new Point2D.Double(x, a.getY() + (b.getY() - a.getY()) * (x - a.getX()) / dx);
  }

  /** The ray from a through b, to the right (or left) edge of the plot. */
  protected void ray(Point2D a, Point2D b)
  {
    double edge = b.getX() >= a.getX() ? getExtendX() : getVisibleLeft();
    line(a, b.getX() == a.getX() ? b : atX(a, b, edge));
  }

  /** The line through a and b, extended over the whole plot. */
  protected void fullLine(Point2D a, Point2D b)
  {
    if (a.getX() == b.getX()) {
      line(a.getX(), top(), a.getX(), bottom());
      return;
    }
    line(atX(a, b, getVisibleLeft()), atX(a, b, getExtendX()));
  }

  protected double top() { Graph g = getGraph(); return g == null || g.getChartBounds() == null ? 0 : g.getChartBounds().y; }
  protected double bottom() { Graph g = getGraph(); return g == null || g.getChartBounds() == null ? 500 : g.getChartBounds().getMaxY(); }

  protected static Point2D mid(Point2D a, Point2D b) { return new Point2D.Double((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2); }

  /** The price shown at a pixel height, formatted for the instrument. */
  protected String priceAt(double y)
  {
    Graph g = getGraph();
    return g == null ? "" : g.formatPrice(g.getPriceForY(y));
  }

  protected String format(double price)
  {
    Graph g = getGraph();
    return g == null ? String.valueOf(price) : g.formatPrice(price);
  }

  /** The number of bars between two points. */
  protected int barsBetween(int i, int j)
  {
    Graph g = getGraph();
    if (g == null || g.getTimeAxis() == null) return 0;
    return Math.abs(g.getTimeAxis().getIndexForTime(anchor(j).getTime()) - g.getTimeAxis().getIndexForTime(anchor(i).getTime()));
  }

  @Override
  public String getTypeName() { return getClass().getSimpleName(); }
}
