package app.geometry;

import app.ui.fonts.LineFigure;

import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Plane geometry on screen coordinates (y grows downwards): distances, slopes, angles (radians,
 * as Math.atan2 gives them on screen, so a positive angle turns clockwise), rotations, clipping
 * of lines to a rectangle, and polygons given as x,y pairs.
 */
public class GeometryUtils
{
  // ---- distances

  public static double distance(double x1, double y1, double x2, double y2) { return Math.hypot(x2 - x1, y2 - y1); }
  public static double distance(Point2D p1, Point2D p2) { return distance(p1.getX(), p1.getY(), p2.getX(), p2.getY()); }
  public static double distanceTo(Point2D p, double x, double y) { return distance(p.getX(), p.getY(), x, y); }

  /** The distance of (x, y) from the line's segment. */
  public static double distanceToLine(double x, double y, Line2D line) { return line.ptSegDist(x, y); }
  public static double distance(double x, double y, Line2D line) { return distanceToLine(x, y, line); }

  // ---- slopes and angles

  /** dy/dx from p1 to p2; infinite for a vertical line. */
  public static double slope(Point2D p1, Point2D p2) { return (p2.getY() - p1.getY()) / (p2.getX() - p1.getX()); }
  public static double slopeOf(Point2D p1, Point2D p2) { return slope(p1, p2); }
  public static double getSlope(LineFigure line) { return slope(line.getStartPoint(), line.getEndPoint()); }

  /**
   * How far (radians) the direction of line b is turned from that of line a, e.g. 0 for parallel
   * lines; turning b by minus this makes it parallel to a.
   */
  public static double slopeDifference(LineFigure a, LineFigure b) { return Math.atan(getSlope(b)) - Math.atan(getSlope(a)); }

  /** The direction from p1 to p2. */
  public static double angle(Point2D p1, Point2D p2) { return Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX()); }
  public static double angleBetween(Point2D p1, Point2D p2) { return angle(p1, p2); }

  public static double toDegrees(double radians) { return Math.toDegrees(radians); }
  public static double toRadians(double degrees) { return Math.toRadians(degrees); }

  // ---- rotations

  /** (x, y) turned about (cx, cy) by angle radians. */
  public static Point2D rotate(double x, double y, double cx, double cy, double angle)
  {
    double cos = Math.cos(angle), sin = Math.sin(angle), dx = x - cx, dy = y - cy;
    return new Point2D.Double(cx + dx*cos - dy*sin, cy + dx*sin + dy*cos);
  }

  public static Point2D rotate(Point2D p, Point2D center, double angle) { return rotate(p.getX(), p.getY(), center.getX(), center.getY(), angle); }
  public static Point2D rotatePoint(Point2D p, Point2D center, double angle) { return rotate(p, center, angle); }
  public static Point2D rotateAround(Point2D p, Point2D center, double angle) { return rotate(p, center, angle); }

  /** The point p turned about center by angle radians (used to give a line another slope). */
  public static Point2D interpolate(Point2D p, Point2D center, double angle) { return rotate(p, center, angle); }

  // ---- lines and bounds

  /** Where the segments p1-p2 and p3-p4 cross; null when they don't. */
  public static Point2D intersection(Point2D p1, Point2D p2, Point2D p3, Point2D p4)
  {
    double dx1 = p2.getX() - p1.getX(), dy1 = p2.getY() - p1.getY();
    double dx2 = p4.getX() - p3.getX(), dy2 = p4.getY() - p3.getY();
    double d = dx1*dy2 - dy1*dx2;
    if (d == 0) return null;
    double ex = p3.getX() - p1.getX(), ey = p3.getY() - p1.getY();
    double t = (ex*dy2 - ey*dx2) / d, u = (ex*dy1 - ey*dx1) / d;
    if (t < 0 || t > 1 || u < 0 || u > 1) return null;
    return new Point2D.Double(p1.getX() + t*dx1, p1.getY() + t*dy1);
  }

  /** The bounds of the points that are not null. */
  public static Rectangle2D boundsOf(Point2D... points)
  {
    Rectangle2D r = null;
    for (Point2D p : points) {
      if (p == null) continue;
      if (r == null) r = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
      else r.add(p);
    }
    return r;
  }

  /** The part of the segment inside the rectangle (Liang-Barsky); null when none of it is. */
  public static Line2D clipLine(double x1, double y1, double x2, double y2, Rectangle2D r)
  {
    double dx = x2 - x1, dy = y2 - y1, t0 = 0, t1 = 1;
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {x1 - r.getMinX(), r.getMaxX() - x1, y1 - r.getMinY(), r.getMaxY() - y1};
    for (int i = 0; i < 4; i++) {
      if (p[i] == 0) {
        if (q[i] < 0) return null;
        continue;
      }
      double t = q[i] / p[i];
      if (p[i] < 0) t0 = Math.max(t0, t);
      else t1 = Math.min(t1, t);
      if (t0 > t1) return null;
    }
    return new Line2D.Double(x1 + t0*dx, y1 + t0*dy, x1 + t1*dx, y1 + t1*dy);
  }

  public static Line2D clipLine(Point2D p1, Point2D p2, Rectangle2D r) { return clipLine(p1.getX(), p1.getY(), p2.getX(), p2.getY(), r); }

  // ---- polygons as x,y pairs

  /** A copy of the points with every coordinate multiplied by factor. */
  public static double[] scale(double[] points, double factor)
  {
    double[] a = new double[points.length];
    for (int i = 0; i < a.length; i++) a[i] = points[i] * factor;
    return a;
  }

  /** Moves the points by (dx, dy) in place. */
  public static void translate(double[] points, double dx, double dy)
  {
    for (int i = 0; i + 1 < points.length; i += 2) {
      points[i] += dx;
      points[i + 1] += dy;
    }
  }

  public static Polygon toPolygon(double[] points)
  {
    Polygon p = new Polygon();
    for (int i = 0; i + 1 < points.length; i += 2) p.addPoint((int)Math.round(points[i]), (int)Math.round(points[i + 1]));
    return p;
  }
}
