package app.wave;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.FigureModels;
import com.melsanex.platform.ui.draw.Graph;

/**
 * A turning point of an Elliott wave: its time and price, the id its sub-waves refer to, and
 * whether it is locked (snapping and re-fitting leave it where it is). A sub-wave's first and last
 * points are tied to the points of its parent they start and end at, so moving one moves the other.
 */
public class WavePoint extends Anchor
{
  private String id;
  private boolean locked = false;
  private WaveFigure owner;
  /** The point of the parent wave this one is tied to. */
  private WavePoint link;

  public WavePoint(long time, double price)
  {
    super(time, price);
    id = String.valueOf(FigureModels.AreaModel.newId());
  }

  public String getId() { return id; }
  public void setId(String id) { if (id != null) this.id = id; }

  public boolean isLocked() { return locked; }
  public void setLocked(boolean locked) { this.locked = locked; }

  /** The wave the point is drawn on. */
  public WaveFigure getOwner() { return owner; }
  public void setOwner(WaveFigure owner) { this.owner = owner; }

  public WavePoint getLink() { return link; }
  public void setLink(WavePoint link) { this.link = link == this ? null : link; }

  /**
   * The points of the waves above this one that it is tied to, nearest first: the parent's point,
   * then the point that one is tied to, and so on.
   */
  public List<WavePoint> getOwnerPoints()
  {
    List<WavePoint> l = new ArrayList<>();
    for (WavePoint p = link; p != null && !l.contains(p); p = p.link) l.add(p);
    return l;
  }

  /** The pixel of the point on its wave's graph (or its time and price when it is not shown). */
  public Point2D getPosition()
  {
    Graph g = owner == null ? null : owner.getGraph();
    if (g == null || g.getMainPanel() == null || g.getTimeAxis() == null) return new Point2D.Double(getTime(), getPrice());
    return new Point2D.Double(g.getXForTime(getTime()), g.getMainPanel().toY(getPrice()));
  }

  /** Moves the point, the points it is tied to and the points tied to it, and lays out their waves. */
  public void setTimeAndPrice(long time, double price)
  {
    List<WavePoint> moved = new ArrayList<>();
    move(time, price, moved);
    for (WavePoint p : moved) if (p.owner != null) p.owner.updateLayout();
  }

  private void move(long time, double price, List<WavePoint> moved)
  {
    if (moved.contains(this)) return;
    moved.add(this);
    setTime(time);
    setPrice(price);
    if (link != null) link.move(time, price, moved);
    if (owner != null) for (WavePoint p : owner.getTiedPoints(this)) p.move(time, price, moved);
  }

  /** Takes the time, price and lock of another point (the id stays). */
  public void copyFrom(WavePoint p)
  {
    if (p == null) return;
    setTime(p.getTime());
    setPrice(p.getPrice());
    locked = p.locked;
  }

  @Override
  public WavePoint copy()
  {
    WavePoint c = new WavePoint(getTime(), getPrice());
    c.id = id;
    c.locked = locked;
    return c;
  }

  @Override
  public boolean equals(Object o) { return o == this; }

  @Override
  public int hashCode() { return System.identityHashCode(this); }

  @Override
  public String toString() { return "WavePoint[" + id + " " + getTime() + ", " + getPrice() + (locked ? " locked" : "") + "]"; }
}
