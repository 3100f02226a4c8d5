/*
 * Builds the outlines, fills and labels of the general drawing tools from their screen points,
 * with one branch of build for each Kind. Each Kind carries the number of points given to the
 * superclass, and its branch reads exactly that many entries of p. Some kinds reach to the
 * horizontal limits from getExtendX and getVisibleLeft, or to top() and bottom(). Labels, ranges,
 * profiles and regressions read prices and times from the anchors, or the bars between the times
 * of anchors 0 and 1. ext() combines the constructor flag with the settings' extend option and
 * turns segments into rays.
 */
package com.melsanex.platform.ui.draw.component.shape;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import app.config.ComponentSettings;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/**
 * The general drawing tools: lines, curves, circles and polygons, grids and level lines, cycles,
 * ranges and zones, pitchforks and wedges, time and price labels, arrows and braces, regression
 * lines and channels of the bars between two points, and volume or time-at-price profiles.
 */
public class GeneralShape extends ShapeComponent
{
  public enum Kind
  {
    /**
     * The number on each constant is the count of points passed to the superclass constructor and
     * indexed in build: a CURVE reads p[0] to p[2].
     */
    EXTENDED_LINE(2), HORIZONTAL_LINE(1), EXT_HORIZONTAL_LINE(1), VERTICAL_LINE(1), EXT_VERTICAL_LINE(1), CURVE(3),
    DOUBLE_CURVE(4), CIRCLE_RADIUS(2), CIRCLE_DIAMETER(2), TRIANGLE(3), QUADRILATERAL(4), CROSS_GRID(2),
    QUADRANT_LINES(2), TIRONE_LEVELS(2), SPEED_LINES(2), SINE_WAVE(2), TIME_CYCLE(2), CYCLE(2), SOURCE_TIME_RANGE(2),
    RANGE(2), PRICE_BOX(2), ZONE(2), FORK(3), SCHIFF(3), ANGLE_WEDGE(3), SQUARE_WEDGE(2), FREE_WEDGE(3),
    FLAT_TOP_WEDGE(3), FLAT_BOTTOM_WEDGE(3), DISJOINT_WEDGE(4), TIME_LABEL_TOP(1), TIME_LABEL_BOTTOM(1),
    PRICE_LABEL_LEFT(1), PRICE_LABEL_RIGHT(1), BOX(2), ELLIPSE(2), ROUNDED_BOX(2), ARROW(2), CURVED_ARROW(3),
    DOUBLE_CURVED_ARROW(4), CURLY_BRACE(2), SQUARE_BRACE(2), VOLUME_PROFILE(2), TPO(2), REGRESSION_LINE(2),
    REGRESSION_CHANNEL(2), STD_DEV_CHANNEL(2);

    final int points;
    Kind(int points) { this.points = points; }
  }

  protected final Kind kind;
  protected final boolean extended;

  public GeneralShape(DrawableArea area, Feature feature, Kind kind, boolean extended)
  {
    super(area, feature, kind.points, true);
    this.kind = kind;
    this.extended = extended;
  }

  public GeneralShape(ComponentSettings s, Graph g, Feature feature, Kind kind, boolean extended)
  {
    super(s, g, feature, kind.points);
    this.kind = kind;
    this.extended = extended;
  }

  public Kind getKind() { return kind; }

  /**
   * Either the fixed constructor flag or the user's extend setting makes wedges, levels, disjoint
   * wedges and regressions reach further.
   */
  private boolean ext() { return extended || (getSettings() != null && getSettings().isExtend()); }

  @Override
  protected void build(Point2D[] p)
  {
    double right = getExtendX(), left = getVisibleLeft();
    switch (kind) {
      case EXTENDED_LINE: fullLine(p[0], p[1]); break;
      // The line runs from the point to the right limit, with its price label 60 px left of that
      // end and 2 px above the line.
      case HORIZONTAL_LINE: line(p[0].getX(), p[0].getY(), right, p[0].getY()); text(priceAt(p[0].getY()), right - 60, p[0].getY() - 2); break;
      case EXT_HORIZONTAL_LINE: line(left, p[0].getY(), right, p[0].getY()); text(priceAt(p[0].getY()), right - 60, p[0].getY() - 2); break;
      case VERTICAL_LINE: line(p[0].getX(), p[0].getY(), p[0].getX(), bottom()); break;
      case EXT_VERTICAL_LINE: line(p[0].getX(), top(), p[0].getX(), bottom()); break;
      case CURVE: lines.add(new QuadCurve2D.Double(p[0].getX(), p[0].getY(), p[1].getX(), p[1].getY(), p[2].getX(), p[2].getY())); break;
      case DOUBLE_CURVE: lines.add(new CubicCurve2D.Double(p[0].getX(), p[0].getY(), p[1].getX(), p[1].getY(), p[2].getX(), p[2].getY(), p[3].getX(), p[3].getY())); break;
      case CIRCLE_RADIUS: {
        double r = p[0].distance(p[1]);
        lines.add(new Ellipse2D.Double(p[0].getX() - r, p[0].getY() - r, 2 * r, 2 * r));
        break;
      }
      case CIRCLE_DIAMETER: {
        Point2D c = mid(p[0], p[1]);
        double r = p[0].distance(p[1]) / 2;
        lines.add(new Ellipse2D.Double(c.getX() - r, c.getY() - r, 2 * r, 2 * r));
        break;
      }
      case TRIANGLE: case QUADRILATERAL: {
        Path2D path = polygon(p);
        lines.add(path);
        // The outline is always added, but the fill only when the settings show it. This branch,
        // like the other fill checks, needs non-null settings.
        if (getSettings().isShowFill()) fills.add(path);
        break;
      }
      case CROSS_GRID: {
        double dx = Math.abs(p[1].getX() - p[0].getX()), dy = Math.abs(p[1].getY() - p[0].getY());
        // A spacing of 0 would never advance the loops below, and 1 px would draw a line on every
        // pixel, so grids closer than 2 px are skipped.
        if (dx < 2 || dy < 2) break;
        // Steps back from p0 by whole spacings to the first line at or right of the left limit,
        // which keeps the grid aligned to p0. With p0.x 250, left 0 and dx 100, lines fall at 50,
        // 150, 250 and so on up to the right limit.
        for (double x = p[0].getX() - Math.floor((p[0].getX() - left) / dx) * dx; x <= right; x += dx) line(x, top(), x, bottom());
        for (double y = p[0].getY() - Math.floor((p[0].getY() - top()) / dy) * dy; y <= bottom(); y += dy) line(left, y, right, y);
        break;
      }
      case QUADRANT_LINES: levels(p, new double[] { 0, 0.25, 0.5, 0.75, 1 }); break;
      case TIRONE_LEVELS: levels(p, new double[] { 0, 1 / 3.0, 0.5, 2 / 3.0, 1 }); break;
      case SPEED_LINES:
        // Rays go from p0 through the x of p1 at a third, two thirds and all of the vertical move.
        // With p0.y 100 and p1.y 40, they pass through y = 80, 60 and 40.
        for (double r : new double[] { 1 / 3.0, 2 / 3.0, 1 }) ray(p[0], new Point2D.Double(p[1].getX(), p[0].getY() + (p[1].getY() - p[0].getY()) * r));
        break;
      case SINE_WAVE: {
        // The period is twice the horizontal gap, so p1 sits half a period away at the opposite
        // peak. The amplitude is half the vertical gap, and periods under 4 px are skipped.
        double period = 2 * Math.abs(p[1].getX() - p[0].getX()), amp = Math.abs(p[1].getY() - p[0].getY()) / 2;
        if (period < 4) break;
        double cy = (p[0].getY() + p[1].getY()) / 2;
        Path2D path = new Path2D.Double();
        path.moveTo(p[0].getX(), cy + amp * Math.cos(0) * Math.signum(p[0].getY() - cy));
        for (double x = p[0].getX(); x <= right; x += 2)
          path.lineTo(x, cy + amp * Math.cos(2 * Math.PI * (x - p[0].getX()) / period) * Math.signum(p[0].getY() - cy == 0 ? 1 : p[0].getY() - cy));
        lines.add(path);
        break;
      }
      case TIME_CYCLE: {
        double dx = Math.abs(p[1].getX() - p[0].getX());
        if (dx < 3) break;
        // Vertical lines repeat every dx from the leftmost point to the right limit, and spacings
        // under 3 px are skipped so the loop stays bounded.
        for (double x = Math.min(p[0].getX(), p[1].getX()); x <= right; x += dx) line(x, top(), x, bottom());
        break;
      }
      case CYCLE: {
        double dx = Math.abs(p[1].getX() - p[0].getX());
        if (dx < 3) break;
        double base = p[0].getY(), h = Math.max(10, Math.abs(p[1].getY() - p[0].getY()));
        // Each cycle is an upper half-ellipse dx wide that rests on p0's y and is at least 10 px
        // high.
        for (double x = Math.min(p[0].getX(), p[1].getX()); x <= right; x += dx)
          lines.add(new Arc2D.Double(x, base - h, dx, 2 * h, 0, 180, Arc2D.OPEN));
        break;
      }
      case SOURCE_TIME_RANGE: {
        line(p[0].getX(), top(), p[0].getX(), bottom());
        line(p[1].getX(), top(), p[1].getX(), bottom());
        line(p[0].getX(), p[0].getY(), p[1].getX(), p[0].getY());
        // The label counts the bars between the two anchors and is centred above the joining line.
        text(barsBetween(0, 1) + " bars", mid(p[0], p[1]).getX(), p[0].getY() - 3);
        break;
      }
      case RANGE: case PRICE_BOX: {
        Rectangle2D r = box(p[0], p[1]);
        lines.add(r);
        // A RANGE is always filled, while a PRICE_BOX is filled only when the settings show fill.
        if (kind == Kind.RANGE || getSettings().isShowFill()) fills.add(r);
        // The change and percent come from the anchors' prices, not pixels, and a first price of 0
        // gives 0% instead of dividing by zero. From 100 to 105, the label starts with 5 (5.00%).
        double d = anchor(1).getPrice() - anchor(0).getPrice();
        double pct = anchor(0).getPrice() == 0 ? 0 : 100 * d / anchor(0).getPrice();
        text(format(d) + " (" + String.format("%.2f%%", pct) + ") " + barsBetween(0, 1) + " bars", r.getX(), r.getY() - 3);
        if (kind == Kind.PRICE_BOX) {
          text(priceAt(r.getMinY()), r.getMaxX() + 3, r.getMinY() + 4);
          text(priceAt(r.getMaxY()), r.getMaxX() + 3, r.getMaxY() + 4);
        }
        break;
      }
      case ZONE: {
        // The zone runs from the leftmost point to the right limit, between the two points'
        // heights, and has edge lines on its top and bottom.
        Rectangle2D r = new Rectangle2D.Double(Math.min(p[0].getX(), p[1].getX()), Math.min(p[0].getY(), p[1].getY()),
            right - Math.min(p[0].getX(), p[1].getX()), Math.abs(p[1].getY() - p[0].getY()));
        fills.add(r);
        line(r.getX(), r.getMinY(), r.getMaxX(), r.getMinY());
        line(r.getX(), r.getMaxY(), r.getMaxX(), r.getMaxY());
        break;
      }
      case FORK: case SCHIFF: {
        Point2D a = p[0];
        // SCHIFF moves the origin to the middle of p0 and p1. The median aims at the middle of p1
        // and p2, and both side rays use the same vector. With a at (0,0) and m at (100,-50), the
        // ray from p1 passes through p1 + (100,-50).
        if (kind == Kind.SCHIFF) a = mid(p[0], p[1]);
        Point2D m = mid(p[1], p[2]);
        double dx = m.getX() - a.getX(), dy = m.getY() - a.getY();
        ray(a, m);
        ray(p[1], new Point2D.Double(p[1].getX() + dx, p[1].getY() + dy));
        ray(p[2], new Point2D.Double(p[2].getX() + dx, p[2].getY() + dy));
        line(p[1], p[2]);
        break;
      }
      case ANGLE_WEDGE: case FREE_WEDGE: {
        wedge(p[0], p[1], p[2]);
        break;
      }
      case SQUARE_WEDGE: {
        double d = p[1].getX() - p[0].getX();
        // The two sides reach p1's x at plus and minus the horizontal distance, so each is at 45
        // degrees and the wedge is a right angle. A p1 left of p0 only swaps the two sides.
        wedge(p[0], new Point2D.Double(p[1].getX(), p[0].getY() - d), new Point2D.Double(p[1].getX(), p[0].getY() + d));
        break;
      }
      // The first side is flattened to p0's height at p1's x; FLAT_BOTTOM_WEDGE below flattens the
      // second side at p2's x the same way.
      case FLAT_TOP_WEDGE: wedge(p[0], new Point2D.Double(p[1].getX(), p[0].getY()), p[2]); break;
      case FLAT_BOTTOM_WEDGE: wedge(p[0], p[1], new Point2D.Double(p[2].getX(), p[0].getY())); break;
      case DISJOINT_WEDGE: {
        if (ext()) { ray(p[0], p[1]); ray(p[2], p[3]); }
        else { line(p[0], p[1]); line(p[2], p[3]); }
        // The order p0, p1, p3, p2 walks the two segments as the edges of one band, so the fill
        // polygon does not cross itself.
        if (getSettings().isShowFill()) fills.add(polygon(new Point2D[] { p[0], p[1], p[3], p[2] }));
        break;
      }
      case TIME_LABEL_TOP: case TIME_LABEL_BOTTOM: {
        // The time is put 14 px below the top or 4 px above the bottom, beside a full-height line.
        double y = kind == Kind.TIME_LABEL_TOP ? top() + 14 : bottom() - 4;
        line(p[0].getX(), top(), p[0].getX(), bottom());
        // The time comes from the anchor, not the pixel, and is formatted in the time zone from
        // the graph's settings.
        text(BarSizeUtil.formatDateTime(anchor(0).getTime(), getGraph().getSettings3().getTimeZone()), p[0].getX() + 3, y);
        break;
      }
      case PRICE_LABEL_LEFT: case PRICE_LABEL_RIGHT: {
        String s = priceAt(p[0].getY());
        if (getSettings().getText() != null) s = getSettings().getText() + " " + s;
        // The tag is as wide as the text plus 8 px and sits 6 px to the chosen side of the point,
        // with its tip at the point.
        double w = app.ui.fonts.UIUtil.getFontMetrics(font()).stringWidth(s) + 8;
        double x = kind == Kind.PRICE_LABEL_LEFT ? p[0].getX() - w - 6 : p[0].getX() + 6;
        Path2D tag = new Path2D.Double();
        double y = p[0].getY();
        if (kind == Kind.PRICE_LABEL_LEFT) { tag.moveTo(p[0].getX(), y); tag.lineTo(x + w, y - 8); tag.lineTo(x, y - 8); tag.lineTo(x, y + 8); tag.lineTo(x + w, y + 8); }
        else { tag.moveTo(p[0].getX(), y); tag.lineTo(x, y - 8); tag.lineTo(x + w, y - 8); tag.lineTo(x + w, y + 8); tag.lineTo(x, y + 8); }
        tag.closePath();
        lines.add(tag);
        text(s, x + 4, y + 4);
        break;
      }
      case BOX: lines.add(box(p[0], p[1])); if (getSettings().isShowFill()) fills.add(box(p[0], p[1])); break;
      case ROUNDED_BOX: {
        Rectangle2D r = box(p[0], p[1]);
        RoundRectangle2D rr = new RoundRectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight(), 14, 14);
        lines.add(rr);
        if (getSettings().isShowFill()) fills.add(rr);
        break;
      }
      case ELLIPSE: {
        Rectangle2D r = box(p[0], p[1]);
        Ellipse2D e = new Ellipse2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        lines.add(e);
        if (getSettings().isShowFill()) fills.add(e);
        break;
      }
      case ARROW:
        line(p[0], p[1]);
        // The head's angle is the direction from p0 to p1, and the head sits at p1.
        fills.add(createArrow(null, Math.atan2(p[1].getY() - p[0].getY(), p[1].getX() - p[0].getX()), p[1].getX(), p[1].getY()));
        break;
      case CURVED_ARROW:
        lines.add(new QuadCurve2D.Double(p[0].getX(), p[0].getY(), p[1].getX(), p[1].getY(), p[2].getX(), p[2].getY()));
        // A quadratic curve ends along its last control leg, so the head uses the direction from
        // p1 to p2. The cubic below uses p2 to p3 in the same way.
        fills.add(createArrow(null, Math.atan2(p[2].getY() - p[1].getY(), p[2].getX() - p[1].getX()), p[2].getX(), p[2].getY()));
        break;
      case DOUBLE_CURVED_ARROW:
        lines.add(new CubicCurve2D.Double(p[0].getX(), p[0].getY(), p[1].getX(), p[1].getY(), p[2].getX(), p[2].getY(), p[3].getX(), p[3].getY()));
        fills.add(createArrow(null, Math.atan2(p[3].getY() - p[2].getY(), p[3].getX() - p[2].getX()), p[3].getX(), p[3].getY()));
        break;
      case SQUARE_BRACE: {
        Rectangle2D r = box(p[0], p[1]);
        double w = Math.min(10, r.getWidth());
        Path2D path = new Path2D.Double();
        path.moveTo(r.getX() + w, r.getY());
        path.lineTo(r.getX(), r.getY());
        path.lineTo(r.getX(), r.getMaxY());
        path.lineTo(r.getX() + w, r.getMaxY());
        lines.add(path);
        break;
      }
      case CURLY_BRACE: {
        Rectangle2D r = box(p[0], p[1]);
        // The brace is 6 to 12 px wide however narrow the box is. Four quadratic pieces go from
        // the top corner to a point at the left middle and back out to the bottom corner.
        double x = r.getX(), w = Math.max(6, Math.min(12, r.getWidth())), y0 = r.getY(), y1 = r.getMaxY(), ym = (y0 + y1) / 2;
        Path2D path = new Path2D.Double();
        path.moveTo(x + w, y0);
        path.quadTo(x + w / 2, y0, x + w / 2, y0 + (ym - y0) / 2);
        path.quadTo(x + w / 2, ym, x, ym);
        path.quadTo(x + w / 2, ym, x + w / 2, ym + (y1 - ym) / 2);
        path.quadTo(x + w / 2, y1, x + w, y1);
        lines.add(path);
        break;
      }
      case VOLUME_PROFILE: case TPO: profile(p); break;
      case REGRESSION_LINE: case REGRESSION_CHANNEL: case STD_DEV_CHANNEL: regression(); break;
    }
  }

  private static Rectangle2D box(Point2D a, Point2D b)
  {
    // Normalises the corners, so the box is the same whichever way the points were dragged.
    return new Rectangle2D.Double(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.abs(b.getX() - a.getX()), Math.abs(b.getY() - a.getY()));
  }

  protected static Path2D polygon(Point2D[] p)
  {
    Path2D path = new Path2D.Double();
    path.moveTo(p[0].getX(), p[0].getY());
    for (int i = 1; i < p.length; i++) path.lineTo(p[i].getX(), p[i].getY());
    path.closePath();
    return path;
  }

  /** Horizontal lines at the fractions of the range between the two points, from the first to the right. */
  private void levels(Point2D[] p, double[] fractions)
  {
    // Levels start at the leftmost point and end at the rightmost point, or at the right limit
    // when extended. For QUADRANT_LINES with p0.y 100 and p1.y 200, lines fall at 100, 125, 150,
    // 175 and 200.
    double x0 = Math.min(p[0].getX(), p[1].getX()), x1 = ext() ? getExtendX() : Math.max(p[0].getX(), p[1].getX());
    for (double f : fractions) {
      double y = p[0].getY() + (p[1].getY() - p[0].getY()) * f;
      line(x0, y, x1, y);
      text(priceAt(y), x1 + 3, y + 4);
    }
  }

  private void wedge(Point2D o, Point2D a, Point2D b)
  {
    if (ext()) { ray(o, a); ray(o, b); }
    else { line(o, a); line(o, b); }
    if (getSettings().isShowFill()) fills.add(polygon(new Point2D[] { o, a, b }));
    if (getSettings().isShowAngle()) {
      // The y differences are negated so that up counts as a positive angle. The next line folds
      // the difference into 0 to 180 degrees: 170 and -170 give 340, then 180 - |180 - 340| = 20
      // degrees.
      double t1 = Math.atan2(o.getY() - a.getY(), a.getX() - o.getX()), t2 = Math.atan2(o.getY() - b.getY(), b.getX() - o.getX());
      text(String.format("%.1f°", Math.toDegrees(Math.PI - Math.abs(Math.PI - Math.abs(t1 - t2)))), o.getX() + 8, o.getY() + 4);
    }
  }

  /** The bars between the two points' times. */
  protected List<Bar> barsInRange()
  {
    // The times are ordered so a range dragged leftwards gives the same bars; with no graph the
    // list is empty.
    long t0 = Math.min(anchor(0).getTime(), anchor(1).getTime()), t1 = Math.max(anchor(0).getTime(), anchor(1).getTime());
    return getGraph() == null ? java.util.Collections.emptyList() : (List<Bar>)getGraph().getBarModelsInRange(t0, t1);
  }

  /** Volume (or number of bars, for TPO) at each price band over the range, drawn as bars from the left. */
  private void profile(Point2D[] p)
  {
    List<Bar> bars = barsInRange();
    if (CollectionUtil.isEmpty(bars)) return;
    double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
    for (Bar b : bars) { lo = Math.min(lo, b.getLow()); hi = Math.max(hi, b.getHigh()); }
    // The span from the lowest low to the highest high is cut into 24 equal bands. If every bar
    // has one price, step is 0 and nothing is drawn.
    int rows = 24;
    double step = (hi - lo) / rows;
    if (step <= 0) return;
    double[] amount = new double[rows];
    for (Bar b : bars) {
      int from = (int)Math.floor((b.getLow() - lo) / step), to = (int)Math.floor((b.getHigh() - lo) / step);
      from = Math.max(0, Math.min(rows - 1, from));
      // A bar whose high equals hi lands on index 24 and is clamped into the top band, number 23.
      to = Math.max(0, Math.min(rows - 1, to));
      // Volume is shared evenly over the bands a bar covers, so a bar of 300 over three bands adds
      // 100 to each; TPO adds 1 to each band.
      double each = kind == Kind.TPO ? 1 : (double)b.getVolume() / (to - from + 1);
      for (int i = from; i <= to; i++) amount[i] += each;
    }
    double max = 0;
    int poc = 0;
    // The band with the largest amount wins, and strict > keeps the lowest band on ties.
    for (int i = 0; i < rows; i++) if (amount[i] > max) { max = amount[i]; poc = i; }
    // If every band is 0, for example when no bar has volume, nothing is drawn, which also keeps
    // max from being 0 in the division below.
    if (max <= 0) return;
    double x0 = Math.min(p[0].getX(), p[1].getX()), width = Math.abs(p[1].getX() - p[0].getX());
    Graph g = getGraph();
    for (int i = 0; i < rows; i++) {
      double yTop = g.getYForPrice(lo + (i + 1) * step), yBottom = g.getYForPrice(lo + i * step);
      // Widths are scaled so the largest band fills the full distance between the points, and 1 px
      // is taken from each height to leave a gap between bands.
      Rectangle2D r = new Rectangle2D.Double(x0, Math.min(yTop, yBottom), width * amount[i] / max, Math.abs(yBottom - yTop) - 1);
      fills.add(r);
      // Only the largest band is added to lines as well.
      if (i == poc) lines.add(r);
    }
  }

  /** The least-squares line through the closes of the bars in the range, with its channel. */
  private void regression()
  {
    List<Bar> bars = barsInRange();
    int n = bars.size();
    // With one bar the slope's denominator n*sxx - sx*sx is 0, so fewer than two bars draws
    // nothing.
    if (n < 2) return;
    double sx = 0, sy = 0, sxx = 0, sxy = 0;
    for (int i = 0; i < n; i++) {
      double y = bars.get(i).getClose();
      // The x of each close is its index in the list, not its time, so gaps in time do not tilt
      // the fit.
      sx += i; sy += y; sxx += (double)i * i; sxy += i * y;
    }
    // These are the least-squares formulas for slope and intercept. Closes 10, 12, 14 give slope
    // (3*40 - 3*36)/(3*5 - 9) = 2 and intercept (36 - 6)/3 = 10.
    double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx), icpt = (sy - slope * sx) / n;
    double dev = 0, sq = 0;
    for (int i = 0; i < n; i++) {
      double d = bars.get(i).getClose() - (icpt + slope * i);
      dev = Math.max(dev, Math.abs(d));
      sq += d * d;
    }
    Graph g = getGraph();
    double x0 = g.getXForTime(bars.get(0).getTime()), x1 = g.getXForTime(bars.get(n - 1).getTime());
    // The fitted prices at the first and last index are drawn at those bars' times, so the line
    // spans exactly the bars used.
    double p0 = icpt, p1 = icpt + slope * (n - 1);
    Point2D a = new Point2D.Double(x0, g.getYForPrice(p0)), b = new Point2D.Double(x1, g.getYForPrice(p1));
    if (ext()) ray(a, b);
    else line(a, b);
    if (kind == Kind.REGRESSION_LINE) return;
    // The standard-deviation channel is twice the root-mean-square residual, while
    // REGRESSION_CHANNEL uses the largest absolute residual, so every close lies inside it.
    // Residuals of 1, -2 and 1 give an offset of 2 for the one and 2*sqrt(2) for the other.
    double off = kind == Kind.STD_DEV_CHANNEL ? 2 * Math.sqrt(sq / n) : dev;
    for (double s : new double[] { off, -off }) {
      Point2D a2 = new Point2D.Double(x0, g.getYForPrice(p0 + s)), b2 = new Point2D.Double(x1, g.getYForPrice(p1 + s));
      if (ext()) ray(a2, b2);
      else line(a2, b2);
    }
  }
}
