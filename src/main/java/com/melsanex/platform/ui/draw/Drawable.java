package com.melsanex.platform.ui.draw;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import com.melsanex.platform.databean.DataBean;

import model.ComponentConfig;

/**
 * Anything drawn on a drawing area: it has area bounds in canvas pixels, can be shown or hidden,
 * hovered, dragged and selected, and tells its area when it must be repainted.
 */
public abstract class Drawable implements Cloneable, FigureDrawable
{
  private FigureHost host;
  private Rectangle2D area = new Rectangle2D.Double();
  private boolean visible = true;
  private boolean shown = true;
  private boolean suppressed = false;
  private boolean deleted = false;
  private boolean detached = false;
  private boolean hovered = false;
  private boolean primary = false;
  private boolean locked = false;
  private Point2D startPoint = null;
  private double dragX, dragY;
  /** True while the bounds are being reported to the area, so a repaint does not report them again. */
  protected boolean boundsFiring = false;

  public Drawable(FigureHost service)
  {
    host = service;
  }

  public synchronized void destroy()
  {
    deleted = true;
    host = null;
  }

  public FigureHost getHost() { return host; }
  protected void setHost(FigureHost s) { host = s; }

  /** The area that holds this drawing. */
  public DrawableArea getContainer()
  {
    return host instanceof DrawableArea ? (DrawableArea)host : null;
  }

  public DrawableArea getCanvas() { return getContainer(); }

  public Graph getGraph()
  {
    return host instanceof Graph ? (Graph)host : null;
  }

  /** The bean that stores this drawing, when it has one. */
  public DataBean getBean() { return null; }

  /** The component settings behind this drawing, when it has them. */
  public ComponentConfig getConfig()
  {
    DataBean b = getBean();
    return b instanceof ComponentConfig ? (ComponentConfig)b : null;
  }

  public abstract void paint(Graphics2D g);

  /** Draws the inside of the drawing. */
  protected void paintContents(Graphics2D g) {}

  public void paintSelection(Graphics2D g) {}

  /** Marks drawn over every drawing, such as labels and handles. */
  public void paintDecorations(Graphics2D g) {}

  public void draw(Graphics2D g) { paint(g); }
  public void drawDecorations(Graphics2D g) { paintSelection(g); }
  public void drawForeground(Graphics2D g) { paintDecorations(g); }

  public Rectangle2D getAreaBounds() { return area; }
  public Rectangle2D getArea() { return area; }

  public Rectangle2D getBounds() { return area; }

  public Rectangle2D getTextBounds() { return getBounds(); }

  public Point2D getLocation() { return pointAt(area.getX(), area.getY()); }

  /** The point the drawing is anchored at; the top left corner unless a drawing says otherwise. */
  public Point2D getAnchor() { return getLocation(); }
  public Point2D getAnchorPoint() { return getAnchor(); }

  protected Point2D pointAt(double x, double y) { return new Point2D.Double(x, y); }
  protected Point2D pointAt(int x, int y) { return new Point2D.Double(x, y); }

  /** Moves the top left corner to x,y, taking the resize points along. */
  public void translate(double x, double y)
  {
    double dx = x - area.getX(), dy = y - area.getY();
    area.setRect(x, y, area.getWidth(), area.getHeight());
    moveResizePoints(dx, dy);
  }

  public void moveTo(double x, double y)
  {
    translate(x, y);
    refresh();
  }

  public void resizeTo(double x, double y, double w, double h)
  {
    area.setRect(x, y, w, h);
    setResizePointBounds(x, y, w, h);
  }

  protected void moveResizePoints(double dx, double dy) {}
  protected void setResizePointBounds(double x, double y, double w, double h) {}

  public ResizePoint getResizePoint(Point2D p) { return null; }

  public boolean contains(Point2D p)
  {
    return p != null && getArea().contains(p);
  }

  public boolean containsPoint(Point p) { return contains(p); }

  public boolean intersects(Rectangle2D r)
  {
    return r != null && getArea().intersects(r);
  }

  public boolean intersectsClip(Graphics2D g)
  {
    Shape clip = g.getClip();
    Rectangle2D a = getArea();
    if (clip == null || a.isEmpty()) return true;
    return clip.intersects(a.getX() - 1, a.getY() - 1, a.getWidth() + 2, a.getHeight() + 2);
  }

  public void refresh()
  {
    FigureHost s = host;
    if (s != null && isVisible() && isShown()) s.repaint(getArea());
  }

  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }
  public boolean isVisibleNow() { return isVisible() && isShown() && !isSuppressed() && !isHidden(); }
  public boolean supportsVisibility() { return true; }

  public boolean isShown() { return shown; }
  public void setShown(boolean shown) { this.shown = shown; }

  public boolean isSuppressed() { return suppressed; }
  public void setSuppressed(boolean suppressed) { this.suppressed = suppressed; }

  public boolean isHidden() { return false; }
  public boolean isDeleted() { return deleted; }
  public boolean isDetached() { return detached; }

  public boolean isLocked() { return locked; }
  public void setLocked(boolean locked) { this.locked = locked; }

  public boolean isClickable() { return isVisible(); }
  public boolean hasContextMenu() { return true; }
  public boolean canCopy() { return true; }
  public boolean isBehindBars() { return false; }
  public boolean isActiveFor(ChartSettings settings) { return true; }

  /** The earliest time the drawing covers, or null when it is not tied to time. */
  public Long getMinTime() { return null; }

  /** The drawing this one belongs to, or null. */
  public Drawable getParent() { return null; }

  public boolean isPrimary() { return primary; }

  /** Makes this the primary selected drawing. */
  public void setPrimary(boolean primary)
  {
    this.primary = primary;
    setSelected(true);
  }

  public void setSelected(boolean selected) {}

  public boolean isHovered() { return hovered; }

  /** Returns true when the drawing must be repainted because the pointer entered it. */
  public boolean mouseEntered(Point p)
  {
    if (hovered) return false;
    hovered = true;
    return true;
  }

  public boolean mouseExited(Point p)
  {
    if (!hovered) return false;
    hovered = false;
    return true;
  }

  public boolean enterHover(Point p) { return mouseEntered(p); }
  public boolean exitHover(Point p) { return mouseExited(p); }

  public void onDoubleClick(Point p) {}

  public void setStartPoint(int x, int y)
  {
    startPoint = new Point2D.Double(x, y);
    dragX = 0;
    dragY = 0;
  }

  public Point2D getStartPoint() { return startPoint; }

  /** Records a drag to x,y relative to the start point; applyDrag moves the drawing there. */
  public void startDrag(int x, int y)
  {
    if (startPoint == null) setStartPoint(x, y);
    dragX = x - startPoint.getX();
    dragY = y - startPoint.getY();
  }

  public void endDrag() {}

  public void resetDrag()
  {
    startPoint = null;
  }

  public void applyDrag()
  {
    if (dragX == 0 && dragY == 0) return;
    translate(area.getX() + dragX, area.getY() + dragY);
    if (startPoint != null) startPoint = new Point2D.Double(startPoint.getX() + dragX, startPoint.getY() + dragY);
    dragX = 0;
    dragY = 0;
  }

  public void beforeChange() {}
  public void afterChange() {}
  public void beforeDelete() {}
  public void afterLoad() {}
  public void onCreated() {}

  /** Re-reads the drawing from its bean after the bean changed. */
  public void reload() {}

  /** Tells the area's listeners that this drawing changed. */
  public void fireUpdated()
  {
    DrawableArea a = getContainer();
    if (a != null) a.fireEvent(this);
  }

  /** Takes the drawing off its area without destroying it. */
  public void detach()
  {
    detached = true;
  }

  public void release()
  {
    destroy();
  }

  public Drawable copyObject()
  {
    try {
      Drawable d = (Drawable)super.clone();
      d.area = (Rectangle2D)area.clone();
      d.startPoint = null;
      d.hovered = false;
      d.primary = false;
      return d;
    }
    catch (CloneNotSupportedException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public Object clone()
  {
    return copyObject();
  }
}
