/*
 * Draws Fibonacci and Gann ratio tools. Each Kind fixes how many chart points the figure has.
 * build then dispatches on kind, scaling every ratio against a distance between those points'
 * pixels and adding lines, rays, arcs and texts. The regression kinds work from the anchors
 * instead: they take the bars between the first two points' times, fit a least-squares line to
 * their closes and measure the widest deviation. Settings decide whether levels extend to the
 * right edge and whether ratios and prices are labelled. With no settings, labels are shown and
 * nothing is extended.
 */
package com.melsanex.platform.ui.draw.component.shape;

import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import app.config.ComponentSettings;

import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/**
 * Ratio tools (Fibonacci and Gann): levels, fans, arcs and circles, boxes and grids, time lines and
 * channel or regression projections at fixed ratios of a move between the tool's points.
 */
public class RatioShape extends ShapeComponent
{
  /**
   * Fractions of a move, where 0 and 1 are the move's two ends.
   */
  public static final double[] FIB_RETRACE = { 0, 0.236, 0.382, 0.5, 0.618, 0.786, 1 };
  public static final double[] FIB_EXTENSION = { 1, 1.272, 1.618, 2, 2.618 };
  public static final double[] FIB_EXPANSION = { 0.618, 1, 1.618, 2.618 };
  public static final double[] FIB_TIME = { 0.382, 0.618, 1, 1.618, 2.618 };
  /**
   * Whole numbers, which suits BAR_TIMELINE, since it truncates each ratio to an int bar offset.
   */
  public static final double[] FIB_BARS = { 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144 };
  public static final double[] GANN = { 0, 0.125, 0.25, 1 / 3.0, 0.375, 0.5, 0.625, 2 / 3.0, 0.75, 0.875, 1 };
  public static final double[] GANN_EXTENSION = { 1, 1.125, 1.25, 4 / 3.0, 1.5, 5 / 3.0, 1.75, 2 };
  /** Gann angles as price units per time unit: 1x8 ... 8x1. */
  public static final double[] GANN_ANGLES = { 1 / 8.0, 1 / 4.0, 1 / 3.0, 1 / 2.0, 1, 2, 3, 4, 8 };

  public enum Kind
  {
    RETRACEMENT(2), EXTENSION(2), EXPANSION(3), CIRCLE(2), FAN(2), ARC(2), HALF_ARC(2), WEDGE(3), RATIO(3),
    BOX(2), GRID(2), PRICE_RANGE(3), SOURCE_TIME_RANGE(2), TIME_RANGE(3), RATIO_TIMELINE(2), BAR_TIMELINE(1),
    RANGE(2), BAR(2), CHANNEL_RETRACE(3), CHANNEL_EXTENSION(3), REGRESSION_RETRACE(2), REGRESSION_EXTENSION(2),
    REGRESSION_FAN(2), REGRESSION_CIRCLE(2), REGRESSION_ARC(2), REGRESSION_HALF_ARC(2), REG_CHANNEL_RETRACE(2),
    REG_CHANNEL_EXTENSION(2), FORK_TOP(3), FORK_BOTTOM(3), FORK_CENTER(3), ANGLE(2), SQUARE(2), PYRAPOINT(2),
    CROSS_SQUARE(2), ROTATABLE_SQUARE(2);

    /**
     * Passed to the superclass as the point count, so it decides how many anchors are created and
     * saved.
     */
    final int points;
    Kind(int points) { this.points = points; }
  }

  protected final Kind kind;
  protected final double[] ratios;
  protected final boolean showLines;

  public RatioShape(DrawableArea area, Feature feature, Kind kind, double[] ratios, boolean showLines)
  {
    super(area, feature, kind.points, true);
    this.kind = kind;
    this.ratios = ratios;
    this.showLines = showLines;
  }

  public RatioShape(ComponentSettings s, Graph g, Feature feature, Kind kind, double[] ratios, boolean showLines)
  {
    super(s, g, feature, kind.points);
    this.kind = kind;
    this.ratios = ratios;
    this.showLines = showLines;
  }

  public Kind getKind() { return kind; }
  /**
   * A clone, so callers can't change the levels the figure draws.
   */
  public double[] getRatios() { return ratios.clone(); }

  /**
   * With no settings, both ratio and price labels are shown.
   */
  private boolean showRatios() { return getSettings() == null || getSettings().isShowRatios(); }
  private boolean showPrices() { return getSettings() == null || getSettings().isShowPrices(); }

  /** A horizontal level from x0 to x1 (or the right edge) with its ratio and price. */
  private void level(double ratio, double y, double x0, double x1)
  {
    // Without showLines only a 12 px stub ending at x1 is drawn, so each label still has a tick
    // beside it.
    if (showLines) line(x0, y, x1, y);
    else line(x1 - 12, y, x1, y);
    StringBuilder sb = new StringBuilder();
    if (showRatios()) sb.append(String.format("%.3f", ratio));
    // Gives texts such as "0.618 (1.2345)", or just "(1.2345)" when ratios are hidden.
    if (showPrices()) sb.append(sb.length() > 0 ? " (" : "(").append(priceAt(y)).append(")");
    if (sb.length() > 0) text(sb.toString(), x1 + 3, y + 4);
  }

  @Override
  protected void build(Point2D[] p)
  {
    double right = getExtendX();
    boolean ext = getSettings() != null && getSettings().isExtend();
    switch (kind) {
      case RETRACEMENT: case RANGE: case BAR: {
        // A retracement runs to the right edge when extended or when lines are hidden, so the
        // stubs and labels line up there.
        double x0 = Math.min(p[0].getX(), p[1].getX()), x1 = kind == Kind.RETRACEMENT && (ext || !showLines) ? right : Math.max(p[0].getX(), p[1].getX());
        if (showLines || kind != Kind.RETRACEMENT) line(p[0], p[1]);
        // Measured from p1 back toward p0: ratio 0 lands on p1 and 1 on p0. With p0.y = 100, p1.y
        // = 300 and r = 0.382, the level is at 300 - 200 × 0.382 = 223.6.
        for (double r : ratios) level(r, p[1].getY() + (p[0].getY() - p[1].getY()) * r, x0, x1);
        break;
      }
      case EXTENSION: {
        line(p[0], p[1]);
        // Measured from p0, so ratio 1 lands on p1. Without extend, levels span twice the move's
        // width, starting at p1.
        for (double r : ratios) level(r, p[0].getY() + (p[1].getY() - p[0].getY()) * r, p[1].getX(), ext ? right : p[1].getX() + 2 * Math.abs(p[1].getX() - p[0].getX()));
        break;
      }
      case EXPANSION: case PRICE_RANGE: {
        line(p[0], p[1]);
        line(p[1], p[2]);
        // The p0 to p1 move is projected from p2. With p2.y = 200, d = -100 and r = 1.618, the
        // level is at 38.2.
        double d = p[1].getY() - p[0].getY();
        for (double r : ratios) level(r, p[2].getY() + d * r, p[2].getX(), ext ? right : p[2].getX() + Math.abs(p[1].getX() - p[0].getX()));
        break;
      }
      case FAN: case WEDGE: {
        line(p[0], p[1]);
        // Each ray runs from p0 through p1's x at a scaled height. Ratios of zero or less are
        // skipped, so no horizontal ray is drawn.
        for (double r : ratios) if (r > 0) ray(p[0], new Point2D.Double(p[1].getX(), p[0].getY() + (p[1].getY() - p[0].getY()) * r));
        if (kind == Kind.WEDGE && p.length > 2)
          for (double r : ratios) if (r > 0) ray(p[0], new Point2D.Double(p[2].getX(), p[0].getY() + (p[2].getY() - p[0].getY()) * r));
        break;
      }
      // Centred on p1 with a radius of the p0–p1 distance; up is true when p0 is higher on screen
      // than p1.
      case CIRCLE: case ARC: case HALF_ARC: arcs(p[1], p[0].distance(p[1]), p[0].getY() < p[1].getY()); line(p[0], p[1]); break;
      case RATIO: {
        line(p[0], p[1]);
        line(p[1], p[2]);
        // Compares vertical legs only; a zero first leg is skipped to avoid dividing by zero.
        double a = Math.abs(p[1].getY() - p[0].getY()), b = Math.abs(p[2].getY() - p[1].getY());
        if (a > 0) text(String.format("%.3f", b / a), p[2].getX() + 4, p[2].getY());
        break;
      }
      case BOX: case GRID: {
        // Normalised so the box is the same whichever way the points were dragged.
        Rectangle2D r = new Rectangle2D.Double(Math.min(p[0].getX(), p[1].getX()), Math.min(p[0].getY(), p[1].getY()), Math.abs(p[1].getX() - p[0].getX()), Math.abs(p[1].getY() - p[0].getY()));
        lines.add(r);
        for (double f : ratios) {
          // Each ratio gives both a horizontal and, for GRID, a vertical line, measured from the
          // top and left edges.
          double y = r.getY() + r.getHeight() * f, x = r.getX() + r.getWidth() * f;
          line(r.getX(), y, r.getMaxX(), y);
          if (kind == Kind.GRID) line(x, r.getY(), x, r.getMaxY());
        }
        break;
      }
      case SOURCE_TIME_RANGE: case RATIO_TIMELINE: {
        // dx can be negative, so the lines then run to the left of p0.
        double dx = p[1].getX() - p[0].getX();
        line(p[0].getX(), top(), p[0].getX(), bottom());
        for (double r : ratios) {
          double x = p[0].getX() + dx * r;
          line(x, top(), x, bottom());
          text(String.format("%.3f", r), x + 2, bottom() - 4);
        }
        break;
      }
      case TIME_RANGE: {
        double dx = p[1].getX() - p[0].getX();
        for (double r : ratios) {
          // The p0 to p1 width is projected from p2 instead of p0.
          double x = p[2].getX() + dx * r;
          line(x, top(), x, bottom());
          text(String.format("%.3f", r), x + 2, bottom() - 4);
        }
        line(p[0], p[1]);
        break;
      }
      case BAR_TIMELINE: {
        Graph g = getGraph();
        if (g == null || g.getTimeAxis() == null) break;
        // The first point's bar index; each ratio is truncated to a bar count after it, so 13
        // gives bar i0 + 13.
        int i0 = g.getTimeAxis().getIndexForTime(anchor(0).getTime());
        for (double r : ratios) {
          double x = g.getTimeAxis().getXForIndex(i0 + (int)r);
          line(x, top(), x, bottom());
          text(String.valueOf((int)r), x + 2, bottom() - 4);
        }
        break;
      }
      case CHANNEL_RETRACE: case CHANNEL_EXTENSION: {
        // dy is p2's vertical offset from the p0–p1 line at p2's x. With CHANNEL_RETRACE, ratio 1
        // passes through p2; with CHANNEL_EXTENSION, ratio 0 does.
        double dy = p[2].getY() - atX(p[0], p[1], p[2].getX()).getY();
        for (double r : ratios) {
          double k = kind == Kind.CHANNEL_RETRACE ? r : 1 + r;
          Point2D a = new Point2D.Double(p[0].getX(), p[0].getY() + dy * k), b = new Point2D.Double(p[1].getX(), p[1].getY() + dy * k);
          if (ext) ray(a, b);
          else line(a, b);
          if (showRatios()) text(String.format("%.3f", k), b.getX() + 3, b.getY() + 4);
        }
        line(p[0], p[1]);
        break;
      }
      case FORK_TOP: case FORK_BOTTOM: case FORK_CENTER: {
        // Smaller y is higher on screen, so FORK_TOP takes the higher of p1 and p2, FORK_BOTTOM
        // the lower, and FORK_CENTER their midpoint.
        Point2D base = kind == Kind.FORK_TOP ? (p[1].getY() < p[2].getY() ? p[1] : p[2])
            : kind == Kind.FORK_BOTTOM ? (p[1].getY() > p[2].getY() ? p[1] : p[2]) : mid(p[1], p[2]);
        double dx = base.getX() - p[0].getX(), dy = base.getY() - p[0].getY();
        line(p[1], p[2]);
        for (double r : ratios) {
          // Each ratio picks a point along p1→p2; the ray from it runs parallel to p0→base.
          Point2D s = new Point2D.Double(p[1].getX() + (p[2].getX() - p[1].getX()) * r, p[1].getY() + (p[2].getY() - p[1].getY()) * r);
          ray(s, new Point2D.Double(s.getX() + dx, s.getY() + dy));
        }
        break;
      }
      case REGRESSION_RETRACE: case REGRESSION_EXTENSION: case REG_CHANNEL_RETRACE: case REG_CHANNEL_EXTENSION:
      case REGRESSION_FAN: case REGRESSION_CIRCLE: case REGRESSION_ARC: case REGRESSION_HALF_ARC:
        regression(ext);
        break;
      case ANGLE: {
        double dx = p[1].getX() - p[0].getX(), dy = p[1].getY() - p[0].getY();
        // Keeps dx and scales dy, so a ratio of 2 doubles the slope of the p0–p1 line.
        for (double r : ratios) ray(p[0], new Point2D.Double(p[0].getX() + dx, p[0].getY() + dy * r));
        break;
      }
      case SQUARE: case PYRAPOINT: case CROSS_SQUARE: case ROTATABLE_SQUARE: {
        // The side comes from the horizontal span only, at least 4 px; the square sits above p0
        // when p1 is higher.
        double side = Math.max(Math.abs(p[1].getX() - p[0].getX()), 4);
        double x0 = p[0].getX(), y0 = p[0].getY() - (p[1].getY() < p[0].getY() ? side : 0);
        Rectangle2D sq = new Rectangle2D.Double(x0, y0, side, side);
        lines.add(sq);
        line(sq.getX(), sq.getY(), sq.getMaxX(), sq.getMaxY());
        line(sq.getX(), sq.getMaxY(), sq.getMaxX(), sq.getY());
        // PYRAPOINT keeps only the diagonals; the others add a centre cross, and SQUARE also adds
        // a line at each ratio.
        if (kind != Kind.PYRAPOINT) {
          line(sq.getCenterX(), sq.getY(), sq.getCenterX(), sq.getMaxY());
          line(sq.getX(), sq.getCenterY(), sq.getMaxX(), sq.getCenterY());
        }
        if (kind == Kind.SQUARE)
          for (double f : ratios) line(sq.getX(), sq.getY() + side * f, sq.getMaxX(), sq.getY() + side * f);
        break;
      }
    }
  }

  /** Circles (or arcs, half arcs) around the centre at the ratios of the radius. */
  private void arcs(Point2D c, double radius, boolean up)
  {
    for (double r : ratios) {
      // Non-positive ratios would give an empty or negative radius, so they are skipped.
      if (r <= 0) continue;
      double rr = radius * r;
      // Arc2D angles run counter-clockwise from three o'clock. Half arcs are 90° quarters starting
      // at 0 or 270; arcs are 180° halves, the upper one when up is true.
      if (kind == Kind.CIRCLE || kind == Kind.REGRESSION_CIRCLE) lines.add(new Ellipse2D.Double(c.getX() - rr, c.getY() - rr, 2 * rr, 2 * rr));
      else if (kind == Kind.HALF_ARC || kind == Kind.REGRESSION_HALF_ARC) lines.add(new Arc2D.Double(c.getX() - rr, c.getY() - rr, 2 * rr, 2 * rr, up ? 0 : 270, 90, Arc2D.OPEN));
      else lines.add(new Arc2D.Double(c.getX() - rr, c.getY() - rr, 2 * rr, 2 * rr, up ? 0 : 180, 180, Arc2D.OPEN));
    }
  }

  /** Levels of the least-squares line of the bars between the points, at ratios of its widest deviation. */
  private void regression(boolean ext)
  {
    Graph g = getGraph();
    if (g == null) return;
    // The times are ordered, so points dragged right to left give the same span.
    long t0 = Math.min(anchor(0).getTime(), anchor(1).getTime()), t1 = Math.max(anchor(0).getTime(), anchor(1).getTime());
    List<Bar> bars = (List<Bar>)g.getBarModelsInRange(t0, t1);
    int n = bars.size();
    // With one bar the slope's denominator n·sxx − sx² is zero, so fewer than two bars draw
    // nothing.
    if (n < 2) return;
    double sx = 0, sy = 0, sxx = 0, sxy = 0;
    // x is the bar's position 0..n-1, not its time, so time gaps between bars don't change the
    // fit.
    for (int i = 0; i < n; i++) { double y = bars.get(i).getClose(); sx += i; sy += y; sxx += (double)i * i; sxy += i * y; }
    // Least squares on the closes. For closes 10, 12 and 14: n = 3, sx = 3, sy = 36, sxx = 5 and
    // sxy = 40, giving slope 2 and intercept 10.
    double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx), icpt = (sy - slope * sx) / n, dev = 0;
    // The largest absolute residual; it is 0 when the closes lie exactly on the line.
    for (int i = 0; i < n; i++) dev = Math.max(dev, Math.abs(bars.get(i).getClose() - (icpt + slope * i)));
    double x0 = g.getXForTime(bars.get(0).getTime()), x1 = g.getXForTime(bars.get(n - 1).getTime());
    double p0 = icpt, p1 = icpt + slope * (n - 1);
    Point2D a = new Point2D.Double(x0, g.getYForPrice(p0)), b = new Point2D.Double(x1, g.getYForPrice(p1));
    line(a, b);
    // Converts the deviation to pixels at the last bar; abs because pixel y grows as price falls.
    double devPx = Math.abs(g.getYForPrice(p1 + dev) - b.getY());
    switch (kind) {
      case REGRESSION_FAN:
        for (double r : ratios) if (r > 0) { ray(a, new Point2D.Double(x1, b.getY() - devPx * r)); ray(a, new Point2D.Double(x1, b.getY() + devPx * r)); }
        break;
      case REGRESSION_CIRCLE: case REGRESSION_ARC: case REGRESSION_HALF_ARC:
        // The radius is at least 4 px, and the arcs open upward when the fitted slope is negative.
        arcs(b, Math.max(devPx, 4), slope < 0);
        break;
      default: {
        boolean extension = kind == Kind.REGRESSION_EXTENSION || kind == Kind.REG_CHANNEL_EXTENSION;
        for (double r : ratios) {
          // Extensions start one deviation out, so ratio 0 gives the outer band.
          double k = extension ? 1 + r : r;
          // Each level is mirrored above and below the fitted line.
          for (int s : new int[] { 1, -1 }) {
            Point2D a2 = new Point2D.Double(x0, a.getY() + s * devPx * k), b2 = new Point2D.Double(x1, b.getY() + s * devPx * k);
            if (ext) ray(a2, b2);
            else line(a2, b2);
          }
        }
      }
    }
  }
}
