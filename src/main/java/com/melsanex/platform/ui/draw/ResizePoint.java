package com.melsanex.platform.ui.draw;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import com.melsanex.platform.common.Enums;

/**
 * A handle on a selected figure that the user drags to reshape it. A linked point sits at a fixed
 * place on its figure's bounds (a corner or the middle of a side) and follows them; other points
 * are placed by their figure.
 */
public class ResizePoint implements Cloneable
{
  /** Which way the point moves its figure, and for linked points where on the bounds it sits. */
  public enum ResizeType
  {
    GENERIC, HORIZONTAL, VERTICAL, EAST_WEST, NORTH_SOUTH,
    TOP_LEFT, TOP_MIDDLE, TOP_RIGHT, MIDDLE_LEFT, MIDDLE_RIGHT, BOTTOM_LEFT, BOTTOM_MIDDLE, BOTTOM_RIGHT;

    boolean isEdge() { return ordinal() >= TOP_LEFT.ordinal(); }
  }

  /** The colour of the handle. */
  public enum PointType
  {
    WHITE(Color.WHITE), YELLOW(new Color(0xFF, 0xE0, 0x40)), GREEN(new Color(0x40, 0xC0, 0x40)), RED(new Color(0xE0, 0x40, 0x40)),
    BLUE(new Color(0x40, 0x80, 0xE0));

    private final Color color;
    PointType(Color c) { color = c; }
    public Color getColor() { return color; }
  }

  public static final int SIZE = 8;

  protected Figure owner;
  private ResizeType type;
  private PointType pointType;
  private double x, y;
  private boolean visible = true;
  private boolean active = true;
  private boolean snapToLocation = true;
  private boolean dragging = false;

  public ResizePoint(ResizeType type, Figure owner, PointType pointType)
  {
    this.type = type == null ? ResizeType.GENERIC : type;
    this.owner = owner;
    this.pointType = pointType == null ? PointType.WHITE : pointType;
  }

  public ResizePoint(ResizeType type, Figure owner)
  {
    this(type, owner, PointType.WHITE);
  }

  public void destroy()
  {
    owner = null;
  }

  public Figure getFigure() { return owner; }
  public void setOwner(Figure owner) { this.owner = owner; }

  public ResizeType getType() { return type; }
  public PointType getPointType() { return pointType; }

  public double getX() { return x; }
  public double getY() { return y; }
  public Point2D getPoint() { return new Point2D.Double(x, y); }
  public Point2D getLocation() { return getPoint(); }
  public Point2D getPosition() { return getPoint(); }

  public void setLocation(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  /** Moves the point (as the user drags it) and tells the figure. */
  public void moveTo(double x, double y)
  {
    setLocation(x, y);
    if (owner != null) {
      owner.onResize(this);
      owner.refresh();
    }
  }

  /** Moves the point by dx,dy along with its figure. */
  public void relocate(double dx, double dy)
  {
    x += dx;
    y += dy;
  }

  /** A linked point sits on the edge of its figure's bounds. */
  public boolean isLinked() { return type.isEdge(); }

  /** Places a linked point on the bounds x,y,w,h. */
  public void setBounds(double bx, double by, double w, double h)
  {
    switch (type) {
      case TOP_LEFT: setLocation(bx, by); break;
      case TOP_MIDDLE: setLocation(bx + w / 2, by); break;
      case TOP_RIGHT: setLocation(bx + w, by); break;
      case MIDDLE_LEFT: setLocation(bx, by + h / 2); break;
      case MIDDLE_RIGHT: setLocation(bx + w, by + h / 2); break;
      case BOTTOM_LEFT: setLocation(bx, by + h); break;
      case BOTTOM_MIDDLE: setLocation(bx + w / 2, by + h); break;
      case BOTTOM_RIGHT: setLocation(bx + w, by + h); break;
      default: break;
    }
  }

  public Rectangle2D getHandleBounds()
  {
    return new Rectangle2D.Double(getX() - SIZE / 2.0, getY() - SIZE / 2.0, SIZE, SIZE);
  }

  public boolean hitTest(double px, double py)
  {
    double r = SIZE / 2.0 + 2;
    return Math.abs(px - getX()) <= r && Math.abs(py - getY()) <= r;
  }

  public boolean contains(Point2D p)
  {
    return p != null && hitTest(p.getX(), p.getY());
  }

  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }
  /** Whether the handle is shown (and can be grabbed). */
  public void setDisplayed(boolean displayed) { setVisible(displayed); }

  public boolean isActive() { return active && visible; }
  public void setActive(boolean active) { this.active = active; }

  public boolean isResizable() { return owner == null || owner.isResizable(); }

  public boolean isSnapToLocation() { return snapToLocation; }
  public void setSnapToLocation(boolean snap) { snapToLocation = snap; }

  public boolean isDragging() { return dragging; }

  public void beginDrag()
  {
    dragging = true;
    if (owner != null) owner.onResizeStart(this);
  }

  public void endDrag()
  {
    dragging = false;
    if (owner != null) owner.onResizeEnd(this);
  }

  /** The cursor shown over the point. */
  public Enums.Cursor getCursor()
  {
    switch (type) {
      case EAST_WEST: case HORIZONTAL: case MIDDLE_LEFT: case MIDDLE_RIGHT: return Enums.Cursor.H_RESIZE;
      case NORTH_SOUTH: case VERTICAL: case TOP_MIDDLE: case BOTTOM_MIDDLE: return Enums.Cursor.V_RESIZE;
      default: return Enums.Cursor.MOVE;
    }
  }

  /** Draws the outline of the handle. */
  public void paint(Graphics2D g)
  {
    g.setColor(Color.DARK_GRAY);
    g.setStroke(new BasicStroke(1));
    g.draw(getHandleBounds());
  }

  /** Draws the filled handle. */
  public void paintHandle(Graphics2D g)
  {
    Rectangle2D r = getHandleBounds();
    g.setColor(pointType.getColor());
    g.fill(r);
    paint(g);
  }

  public ResizePoint copyObject()
  {
    try {
      ResizePoint p = (ResizePoint)super.clone();
      p.dragging = false;
      return p;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
