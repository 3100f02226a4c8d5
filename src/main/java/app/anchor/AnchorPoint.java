package app.anchor;

import java.awt.geom.Point2D;

import app.chart.tools.SnapTarget;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;

/**
 * A handle tied to a chart point of its figure's settings: its pixel position follows the point's
 * time and price on the figure's graph, and moving the handle writes the new time and price back.
 * A handle that snaps to bars takes the start time of the bar it is moved over.
 */
public class AnchorPoint extends ResizePoint
{
  private Anchor anchor;
  private boolean anchored = true;
  private boolean snapToBar = false;
  private boolean magnetic = false;
  private boolean fixed = false;
  private boolean displayed = true;
  private boolean labelVisible = true;
  private Align align = Align.LEFT, labelAlign = Align.RIGHT;

  public AnchorPoint(Figure owner, Anchor anchor)
  {
    super(ResizeType.GENERIC, owner, PointType.YELLOW);
    this.anchor = anchor == null ? new Anchor(0, 0) : anchor;
  }

  public Anchor getAnchor() { return anchor; }
  public void setAnchor(Anchor anchor) { if (anchor != null) this.anchor = anchor; }

  protected Graph getGraph()
  {
    Figure f = getFigure();
    return f == null ? null : f.getGraph();
  }

  private boolean ready()
  {
    Graph g = getGraph();
    return g != null && g.getMainPanel() != null && g.getTimeAxis() != null;
  }

  public long getTime() { return anchor.getTime(); }
  public void setTime(long time) { anchor.setTime(time); }
  public double getPrice() { return anchor.getPrice(); }
  public void setPrice(double price) { anchor.setPrice(price); }
  public double getValue() { return anchor.getPrice(); }

  /** The bar index of the point's time on a graph. */
  public int getIndex(Graph g)
  {
    return g == null || g.getTimeAxis() == null ? -1 : g.getTimeAxis().getIndexForTime(anchor.getTime());
  }

  /** The start time of the bar the point is on, on a graph (the point's time off the bars). */
  public long getBarTime(Graph g)
  {
    if (g == null || g.getTimeAxis() == null) return anchor.getTime();
    int i = g.getTimeAxis().getIndexForTime(anchor.getTime());
    long t = g.getTimeAxis().getStartTimeAt(i);
    return t > 0 ? t : anchor.getTime();
  }

  /** The point's price (the graph's scale does not change it). */
  public double getPrice(Graph g) { return anchor.getPrice(); }

  public double getValue(Graph g) { return anchor.getPrice(); }

  /** The price at the handle's height on a graph. */
  public double computePrice(Graph g) { return g == null ? anchor.getPrice() : g.getPriceForY(getY()); }

  /** Places the handle at its chart point again. */
  public void updateLocation()
  {
    anchored = true;
    super.setLocation(getX(), getY());
  }

  /** The bar index of the point's time on the graph. */
  public int getIndex()
  {
    Graph g = getGraph();
    return g == null || g.getTimeAxis() == null ? -1 : g.getTimeAxis().getIndexForTime(anchor.getTime());
  }

  @Override
  public double getX()
  {
    if (!ready() || !anchored) return super.getX();
    return getGraph().getXForTime(anchor.getTime());
  }

  @Override
  public double getY()
  {
    if (!ready() || !anchored) return super.getY();
    return getGraph().getMainPanel().toY(anchor.getPrice());
  }

  @Override
  public Point2D getPoint() { return new Point2D.Double(getX(), getY()); }

  /** Moves the handle to the pixel and stores the time and price there. */
  @Override
  public void setLocation(double x, double y)
  {
    super.setLocation(x, y);
    if (!ready()) return;
    Graph g = getGraph();
    long time = g.getTimeAxis().getTime(x);
    if (!snapToBar) {
      double spacing = g.getTimeAxis().getBarSpacing();
      double bx = g.getXForTime(time) - spacing / 2;
      double frac = spacing <= 0 ? 0 : (x - bx) / spacing;
      long next = g.getTimeAxis().getStartTimeAt(g.getTimeAxis().getIndexForTime(time) + 1);
      if (frac > 0.5 && next > time) time = next;
    }
    anchor.setTime(time);
    anchor.setPrice(g.getMainPanel().toValue(y));
  }

  public void setPoint(Point2D p) { if (p != null) setLocation(p.getX(), p.getY()); }

  /** Moves the handle to x,y (used by figures that keep handles in step). */
  public void translate(double x, double y) { setLocation(x, y); }

  /** Takes the time and price of a snap target as they are. */
  public void applyTarget(SnapTarget target)
  {
    if (target == null) return;
    super.setLocation(target.getX(), target.getY());
    anchor.setTime(target.getTime());
    anchor.setPrice(target.getPrice());
    if (getFigure() != null) {
      getFigure().onResize(this);
      getFigure().refresh();
    }
  }

  /** Follows its chart point again (after being moved as a bare pixel). */
  public void reset() { anchored = true; }

  /** Makes this the active handle when the index is its place among its figure's handles. */
  public void select(int index)
  {
    Figure f = getFigure();
    java.util.List l = f == null ? null : f.getResizePoints();
    setActive(l != null && index >= 0 && index < l.size() && l.get(index) == this);
  }

  public boolean isAnchored() { return anchored; }
  public void setAnchored(boolean anchored) { this.anchored = anchored; }
  public boolean isSnapToBar() { return snapToBar; }
  public void setSnapToBar(boolean snap) { snapToBar = snap; }
  public boolean isMagnetic() { return magnetic; }
  public void setMagnetic(boolean magnetic) { this.magnetic = magnetic; setSnapToLocation(magnetic); }
  public boolean isFixed() { return fixed; }
  public void setFixed(boolean fixed) { this.fixed = fixed; }
  public boolean isDisplayed() { return displayed; }
  public void setDisplayed(boolean displayed) { this.displayed = displayed; setVisible(displayed); }
  public void setEnabled(boolean enabled) { setActive(enabled); }
  public Align getAlign() { return align; }
  public void setAlign(Align align) { if (align != null) this.align = align; }
  public Align getLabelAlign() { return labelAlign; }
  public void setLabelAlign(Align a) { if (a != null) labelAlign = a; }
  public boolean isLabelVisible() { return labelVisible; }
  public void setLabelVisible(boolean v) { labelVisible = v; }
}
