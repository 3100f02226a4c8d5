package com.melsanex.platform.ui.draw.component;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import com.melsanex.platform.ui.draw.CompositeGraph;
import app.config.ComponentSettings;
import app.editor.ComponentEditor;
import renderers.ComponentRenderer;

import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.Size;
import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.DrawActions;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.TextBox;

/**
 * A drawing component: a figure kept in component settings (anchor points in time and price plus
 * style), laid out in pixels from them each time it is drawn. Subclasses build their handles and
 * labels once (createComponents and the other create hooks), compute their shapes from the handles
 * (recalculate and the other layout hooks) and draw them (paintContent and the other paint hooks).
 * The shapes in lines are drawn and hit-tested by default.
 */
public abstract class DrawComponent extends FeatureComponent implements ResizableFigure
{
  protected boolean destroyed = false;
  protected boolean dragging = false;
  protected boolean highlighted = false;
  protected boolean layoutValid = false;
  protected boolean boundsValid = false;
  /** The shapes (lines, curves) of the component in pixels, drawn with the settings' line style. */
  protected List lines = new ArrayList();
  protected List<TextBox> labels = new ArrayList<>();
  private boolean initialized = false;
  private double boundsOffsetX, boundsOffsetY;
  /** Set while the component lays itself out or answers a moved handle: the handles it moves then only move. */
  private boolean adjusting;

  public DrawComponent(DataBean settings, Graph graph, Feature feature)
  {
    super(settings, graph, feature);
    // The saved settings name the component's class, so the chart makes it again from them.
    if (settings instanceof model.ComponentConfig && ((model.ComponentConfig)settings).getComponentClass() == null)
      ((model.ComponentConfig)settings).setComponentClass(getClass());
  }

  // ---------- Settings ---------- //

  public ComponentSettings getSettings()
  {
    DataBean b = getModel();
    return b instanceof ComponentSettings ? (ComponentSettings)b : null;
  }

  @Override
  public DataBean getBean() { return getModel(); }

  public ComponentSettings getAttributes() { return getSettings(); }
  public ComponentSettings getSettingsBase() { return getComponentSettings(); }
  /** The settings the component was made with (what subclasses' getSettings narrow, so it does not call it). */
  public ComponentSettings getComponentSettings()
  {
    DataBean b = getModel();
    return b instanceof ComponentSettings ? (ComponentSettings)b : null;
  }
  public ComponentSettings getBaseSettings() { return getComponentSettings(); }
  public ComponentSettings getStyleSettings() { return getSettings(); }
  public ComponentSettings getStyle() { return getSettings(); }
  public ComponentSettings getLineSettings() { return getSettings(); }
  public ComponentSettings getSettingsData() { return getSettings(); }
  public DataBean getSettingsModel() { return getModel(); }
  public DataBean getDataSettings() { return getModel(); }
  public DataBean getPropertyHolder() { return getModel(); }

  public CompositeGraph getChart()
  {
    Graph g = getGraph();
    return g == null ? null : g.getChart();
  }

  /** The graph the component is drawn with, used to know whether its scale is ready. */
  public Graph getDrawContext() { return getGraph(); }

  // ---------- Build and layout ---------- //

  /** Builds the handles and labels once, the first time they are needed. */
  protected void ensureInitialized()
  {
    if (initialized || destroyed) return;
    initialized = true;
    setDefaults();
    initComponents();
    createLabels();
  }

  protected void setDefaults() {}

  protected void initComponents() { createComponents(); }

  protected void createComponents()
  {
    createPoints();
    addControlPoints();
  }

  protected void createPoints() {}
  protected void addControlPoints() {}
  protected void createLabels() { createLabel(); }
  protected void createLabel() {}

  /** Recomputes the shapes from the handles. */
  public void recompute()
  {
    ensureInitialized();
    if (destroyed || !isReady()) return;
    boolean was = adjusting;
    adjusting = true;
    try { recalculate(); } finally { adjusting = was; }
    layoutValid = true;
    boundsValid = true;
  }

  /** Whether the component is laying itself out or answering a moved handle (see adjusting). */
  protected boolean isAdjusting() { return adjusting; }

  protected boolean isReady()
  {
    Graph g = getGraph();
    return g != null && g.isReady();
  }

  protected void recalculate() { updateGeometry(); }
  protected void updateGeometry() { updateLayout(); }
  protected void updateLayout() { updateBounds(); }

  /** Sets the figure's area to the bounds of its shapes, labels and handles. */
  protected void updateBounds()
  {
    Rectangle2D r = null;
    for (Object o : lines) r = union(r, ((Shape)o).getBounds2D());
    for (TextBox t : labels) if (t.isVisible()) r = union(r, t.getBounds());
    if (resizePoints != null) for (ResizePoint p : (List<ResizePoint>)resizePoints) r = union(r, p.getHandleBounds());
    if (r == null) return;
    getArea().setRect(r.getX() + boundsOffsetX, r.getY() + boundsOffsetY, r.getWidth(), r.getHeight());
  }

  private static Rectangle2D union(Rectangle2D r, Rectangle2D b)
  {
    if (b == null) return r;
    if (r == null) return (Rectangle2D)b.clone();
    Rectangle2D.union(r, b, r);
    return r;
  }

  protected void offsetBounds(double dx, double dy) { setBoundsOffset(dx, dy); }
  protected void setBoundsOffset(double dx, double dy)
  {
    boundsOffsetX = dx;
    boundsOffsetY = dy;
  }

  public void updateLayoutState()
  {
    layoutValid = false;
    boundsValid = false;
  }

  @Override
  public void relayout(int flags)
  {
    updateLayoutState();
    recompute();
    super.relayout(flags);
  }

  @Override
  public void reload()
  {
    updateLayoutState();
    recompute();
  }

  /** Called after the component is read from a saved chart. */
  public void onLoad2()
  {
    onLoad();
    reload();
  }

  /**
   * An update holds nothing: the chart begins one on an order's line and lays the line out at once, at each bar
   * update, cancel and fill, and ends none (PriceGraph), so the component's layout, refresh and paint go on.
   */
  public boolean isSuspended() { return false; }
  public void beginUpdate() { updateLayoutState(); }
  public void endUpdate() { fireStateChanged(); }

  /** Tells the graph the component changed so it is drawn again. */
  public void fireStateChanged()
  {
    updateLayoutState();
    refresh();
  }

  // ---------- Painting ---------- //

  @Override
  protected void paintContents(Graphics2D g)
  {
    if (destroyed) return;
    recompute();
    paintContent(g);
    drawOverlay(g);
  }

  protected void paintContent(Graphics2D g) { drawContent(g); }
  protected void drawContent(Graphics2D g) { drawComponent(g); }

  /** Draws the shapes in the settings' line style, then the labels. */
  protected void drawComponent(Graphics2D g)
  {
    ComponentSettings s = getSettings();
    g.setPaint(getLinePaint());
    if (s != null) g.setStroke(s.getStroke());
    for (Object o : lines) g.draw((Shape)o);
    drawLabels(g);
  }

  protected void drawLabels(Graphics2D g)
  {
    for (TextBox t : labels) t.paint(g);
  }

  protected void drawOverlay(Graphics2D g) {}

  public Color getLineColor()
  {
    ComponentSettings s = getSettings();
    Color c = s == null ? null : s.getLineColor();
    if (c == null) c = getTheme() == null ? Color.BLUE : getTheme().LINE;
    return highlighted || isHighlighted() ? c.brighter() : c;
  }

  public Paint getLinePaint() { return getLineColor(); }

  public Color getFillColor()
  {
    ComponentSettings s = getSettings();
    Color c = s == null ? null : s.getFillColor();
    if (c == null) c = getLineColor();
    int alpha = s == null ? 40 : s.getFillAlpha();
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
  }

  public Color getBackgroundColor()
  {
    ComponentSettings s = getSettings();
    Color c = s == null ? null : s.getBackgroundColor();
    return c != null ? c : getTheme() == null ? Color.WHITE : getTheme().TEXT_BACKGROUND;
  }

  public Color getRangeColor() { return getTheme() == null ? Color.LIGHT_GRAY : getTheme().RANGE_BG; }

  public boolean showMidline() { return getSettings() != null && getSettings().isShowMidline(); }
  public boolean isExtend() { return getSettings() != null && getSettings().isExtend(); }

  // ---------- Handles ---------- //

  public void addPoint(ResizePoint p) { addResizePoint(p); }
  public void addControlPoint(ResizePoint p) { addResizePoint(p); }

  public void clearControlPoints() { resizePoints = new ArrayList(); }
  public void clearResizePoints() { clearControlPoints(); }
  public void resetPoints() { clearControlPoints(); }

  /** Makes the handles that sit on the bounds follow them. */
  public void linkPoints()
  {
    Rectangle2D r = getArea();
    if (resizePoints != null) for (ResizePoint p : (List<ResizePoint>)resizePoints) if (p.isLinked()) p.setBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  public void ensureHandles() { ensureInitialized(); }

  public void selectHandle(int index)
  {
    if (resizePoints == null || index < 0 || index >= resizePoints.size()) return;
    for (int i = 0; i < resizePoints.size(); i++) ((ResizePoint)resizePoints.get(i)).setActive(i == index);
  }

  @Override
  public ResizePoint getResizePoint(Point2D p)
  {
    ensureInitialized();
    return findResizePointAt(p);
  }

  @Override
  public void onResize(ResizePoint p)
  {
    super.onResize(p);
    if (adjusting) return;
    adjusting = true;
    try { onPointMoved(p); } finally { adjusting = false; }
    updateLayoutState();
  }

  public void onPointMoved(ResizePoint p) { pointMoved(p); }
  public void pointMoved(ResizePoint p) { onPointDragged(p); }
  public void onPointDragged(ResizePoint p) { updatePoints(p); }
  public void updatePoints(ResizePoint p) { adjustPoints(p); }
  public void adjustPoints(ResizePoint p) {}

  @Override
  public ResizePoint findResizePoint(ResizePoint p) { return getOppositePoint(p); }
  public ResizePoint getOppositePoint(ResizePoint p) { return getPairedPoint(p); }
  public ResizePoint getPairedPoint(ResizePoint p) { return null; }

  /** Called when a drag of the whole component starts. */
  public void startDrag() {}

  protected void resizeTo(Rectangle2D r)
  {
    if (r != null) resizeTo(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  /** Places the component's top left corner at x,y (its handles, and so its shapes, move with it). */
  @Override
  public void moveTo(double x, double y)
  {
    recompute();
    Rectangle2D a = getArea();
    offset(x - a.getX(), y - a.getY());
    refresh();
  }

  /** Places the top left corner at x,y, as Figure.translate takes it: the handles, and so the chart points, move with it. */
  @Override
  public void translate(double x, double y)
  {
    ensureInitialized();
    Rectangle2D a = getArea();
    offset(x - a.getX(), y - a.getY());
    a.setRect(x, y, a.getWidth(), a.getHeight());
  }

  /** A copy makes its own handles, shapes and labels from its own (copied) settings, not the original's. */
  @Override
  public com.melsanex.platform.ui.draw.Figure copy()
  {
    DrawComponent c = (DrawComponent)super.copy();
    c.initialized = false;
    c.clearControlPoints();
    c.lines = new ArrayList();
    c.labels = new ArrayList<>();
    return c;
  }

  /** Moves every handle (and so the component) by dx,dy pixels. */
  public void offset(double dx, double dy)
  {
    if (resizePoints != null) for (ResizePoint p : (List<ResizePoint>)resizePoints) p.setLocation(p.getX() + dx, p.getY() + dy);
    updateLayoutState();
  }

  protected void setVisibleState(boolean visible) { setVisible(visible); }

  // ---------- Hit testing ---------- //

  @Override
  public boolean contains(Point2D p) { return p != null && contains(p.getX(), p.getY()); }

  public boolean contains(double x, double y) { return containsPoint(x, y); }
  public boolean containsPoint(double x, double y) { return hitTest(x, y); }
  public boolean hitTest(double x, double y) { return isHit(x, y); }

  /** True within a few pixels of a shape, a visible label or a handle. */
  public boolean isHit(double x, double y)
  {
    ensureInitialized();
    for (Object o : lines) {
      Shape s = (Shape)o;
      if (s instanceof Line2D) {
        if (((Line2D)s).ptSegDist(x, y) <= 4) return true;
      }
      else if (s.intersects(x - 3, y - 3, 6, 6) && !s.contains(x - 3, y - 3, 6, 6)) return true;
    }
    for (TextBox t : labels) if (t.isVisible() && t.contains(x, y)) return true;
    return isSelected() && findResizePointAt(new Point2D.Double(x, y)) != null;
  }

  public Shape getHitArea() { return getArea(); }

  // ---------- Labels ---------- //

  public void addLabel(TextBox t) { if (t != null && !labels.contains(t)) labels.add(t); }
  public void addTextBox(TextBox t) { addLabel(t); }
  public void addComponent(TextBox t) { addLabel(t); }
  public void removeLabel(TextBox t) { labels.remove(t); }

  /** Places the label at the middle of the line between the two points. */
  protected void positionLabel(TextBox label, ResizePoint a, ResizePoint b)
  {
    if (label == null || a == null || b == null) return;
    label.pack();
    label.setCenter((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);
  }

  // ---------- Geometry helpers ---------- //

  public Point2D createPoint(double x, double y) { return new Point2D.Double(x, y); }
  public Point2D toPoint(double x, double y) { return createPoint(x, y); }

  public Line2D createLine(Point2D a, Point2D b)
  {
    if (a == null || b == null) return null;
    return new Line2D.Double(a, b);
  }

  public Line2D createSegment(double x1, double y1, double x2, double y2) { return new Line2D.Double(x1, y1, x2, y2); }
  public Rectangle2D createRect(double x, double y, double w, double h) { return new Rectangle2D.Double(x, y, w, h); }

  /** The rectangle between the two x and the two y values. */
  public Rectangle2D createBounds(double x1, double x2, double y1, double y2)
  {
    return new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
  }

  /** An arrow head with its tip at x,y pointing along the angle (radians, 0 to the right). */
  public Polygon createArrow(Size size, double angle, double x, double y)
  {
    int len = size == null ? 8 : 6 + 3 * size.ordinal();
    double[] src = { 0, 0, -len, -len / 2.0, -len, len / 2.0 }, dst = new double[6];
    AffineTransform t = AffineTransform.getTranslateInstance(x, y);
    t.rotate(angle);
    t.transform(src, 0, dst, 0, 3);
    Polygon p = new Polygon();
    for (int i = 0; i < 3; i++) p.addPoint((int)Math.round(dst[2 * i]), (int)Math.round(dst[2 * i + 1]));
    return p;
  }

  public Polygon createArrowHead(Size size, double angle, double x, double y) { return createArrow(size, angle, x, y); }

  /** A size in pixels scaled for the screen's font size. */
  public int toPixels(int size) { return app.ui.fonts.UIUtil.scaleToFont(size); }

  private Rectangle2D pointBounds()
  {
    Rectangle2D r = null;
    if (resizePoints != null) for (ResizePoint p : (List<ResizePoint>)resizePoints) r = union(r, new Rectangle2D.Double(p.getX(), p.getY(), 0, 0));
    return r == null ? getArea() : r;
  }

  public double getMinX() { return pointBounds().getMinX(); }
  public double getMaxX() { return pointBounds().getMaxX(); }
  public double getMinY() { return pointBounds().getMinY(); }
  public double getMaxY() { return pointBounds().getMaxY(); }
  public double getLeftX() { return getMinX(); }
  public double getRightX() { return getMaxX(); }
  public double getTopY() { return getMinY(); }
  public double getBottomY() { return getMaxY(); }
  public double getLeftEdge() { return getMinX(); }
  public double getRightEdge() { return getMaxX(); }
  public double getTopEdge() { return getMinY(); }
  public double getBottomEdge() { return getMaxY(); }

  public double getMinX(Line2D a, Line2D b) { return Math.min(Math.min(a.getX1(), a.getX2()), Math.min(b.getX1(), b.getX2())); }
  public double getMaxX(Line2D a, Line2D b) { return Math.max(Math.max(a.getX1(), a.getX2()), Math.max(b.getX1(), b.getX2())); }
  public double getMinY(Line2D a, Line2D b) { return Math.min(Math.min(a.getY1(), a.getY2()), Math.min(b.getY1(), b.getY2())); }
  public double getMaxY(Line2D a, Line2D b) { return Math.max(Math.max(a.getY1(), a.getY2()), Math.max(b.getY1(), b.getY2())); }

  public double minXOf(Shape... shapes) { double v = Double.MAX_VALUE; for (Shape s : shapes) if (s != null) v = Math.min(v, s.getBounds2D().getMinX()); return v == Double.MAX_VALUE ? getMinX() : v; }
  public double maxXOf(Shape... shapes) { double v = -Double.MAX_VALUE; for (Shape s : shapes) if (s != null) v = Math.max(v, s.getBounds2D().getMaxX()); return v == -Double.MAX_VALUE ? getMaxX() : v; }
  public double minYOf(Shape... shapes) { double v = Double.MAX_VALUE; for (Shape s : shapes) if (s != null) v = Math.min(v, s.getBounds2D().getMinY()); return v == Double.MAX_VALUE ? getMinY() : v; }
  public double maxYOf(Shape... shapes) { double v = -Double.MAX_VALUE; for (Shape s : shapes) if (s != null) v = Math.max(v, s.getBounds2D().getMaxY()); return v == -Double.MAX_VALUE ? getMaxY() : v; }

  private Rectangle chartBounds()
  {
    Graph g = getGraph();
    Rectangle r = g == null ? null : g.getChartBounds();
    return r == null ? new Rectangle(0, 0, 1000, 600) : r;
  }

  /** The left and right edge of the visible plot area. */
  public int getVisibleLeft() { return chartBounds().x; }
  public int getVisibleRight() { return chartBounds().x + chartBounds().width; }

  /** The x a line is extended to: the right edge of the plot area. */
  public double getExtendX() { return getVisibleRight(); }

  /** The bar indexes of the leftmost and rightmost handles. */
  public long getFirstIndex()
  {
    Graph g = getGraph();
    if (g == null || g.getTimeAxis() == null) return 0;
    return g.getTimeAxis().getIndex((int)Math.round(getMinX()));
  }

  public long getLastIndex()
  {
    Graph g = getGraph();
    if (g == null || g.getTimeAxis() == null) return 0;
    return g.getTimeAxis().getIndex((int)Math.round(getMaxX()));
  }

  @Override
  public long getMaxIndex() { return getLastIndex(); }

  // ---------- Actions ---------- //

  /** The settings flag a menu action toggles, or null. */
  protected static String flagOf(Action a)
  {
    switch (a.name()) {
      case "SHOW_INFO": return "showInfo";
      case "SHOW_FILL": return "showFill";
      case "SHOW_MIDLINE": return "showMidline";
      case "SHOW_ANGLE": return "showAngle";
      case "EXTEND": return "extend";
      case "EXTEND_LEFT": return "extendLeft";
      case "SHOW_GUIDES": return "showGuides";
      case "SHOW_SOURCE_LINE": return "showSourceLine";
      case "SHOW_LABELS": return "showLabels";
      case "SHOW_RATIO_FILL": return "fillRatios";
      case "RATIO_RETRACEMENT": return "retracement";
      case "RATIO_EXTENSION": return "extension";
      case "RATIO_START_ORIGIN": return "startOrigin";
      case "RATIO_ARC": return "arcs";
      case "SET_ROUNDED": return "rounded";
      case "DISPLAY_SHADOW": return "showShadow";
      case "SHOW_RATIOS": return "showRatios";
      case "SHOW_EXT_RATIOS": return "showExtended";
      default: return null;
    }
  }

  @Override
  protected void onAction(Action a)
  {
    ComponentSettings s = getSettings();
    if ("CREATE_COMPONENT_ALERT".equals(a.name())) {
      DrawActions.createAlert(this);
      return;
    }
    if (s == null) return;
    if ("EXTEND_LEFT_RIGHT".equals(a.name())) {
      boolean v = !(s.getBoolean("extend") && s.getBoolean("extendLeft"));
      applyChange(() -> {
        s.setBoolean("extend", v);
        s.setBoolean("extendLeft", v);
      });
    }
    else {
      String key = flagOf(a);
      if (key != null && s.isKnown(key)) applyChange(() -> s.setBoolean(key, !s.getBoolean(key)));
    }
    updateLayoutState();
    refresh();
  }

  /** Opens the settings editor of the component. */
  public void showRatioSettings()
  {
    ComponentEditor e = createEditor();
    if (e != null) e.show();
  }

  public void showRatioSettingsDialog() { showRatioSettings(); }

  public ComponentEditor createEditor() { return new ComponentEditor(this); }
  public ComponentRenderer createPainter() { return null; }
  public ComponentRenderer createEditHandler() { return null; }

  public boolean isWideEnough() { return getMaxX() - getMinX() >= 2; }
  public boolean isValidRange() { return true; }

  public List getLineOptions() { return new ArrayList(); }
  public List getLineChoices() { return getLineOptions(); }

  @Override
  public synchronized void destroy()
  {
    destroyed = true;
    for (TextBox t : labels) t.destroy();
    labels.clear();
    lines = new ArrayList();
    super.destroy();
  }

  public boolean isDisposed() { return destroyed; }

  /** Whether the component shows on the graph: not hidden and visible at its bar size. */
  public boolean isVisibleIn(Graph g)
  {
    ComponentSettings s = getSettings();
    return isVisibleOn(g) && (s == null || g == null || s.isVisibleFor(g.getBarSize()));
  }

  @Override
  public void onDoubleClick(Point p) { showRatioSettings(); }
}
