/*
 * Checks the drawing geometry helpers with coordinates worked by hand: clipping a line to a
 * rectangle, rotating about a center and reading the angle back, crossing two segments, and
 * scaling and moving a polygon held as a flat x,y array before it becomes an integer Polygon.
 */
package app.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The geometry the chart drawings rest on: clipping, rotation, crossings and arrow polygons. */
class GeometryUtilsTest
{
  @Test
  void clipsALineToTheRectangleAndDropsOneOutsideIt()
  {
    // A horizontal line at y=5 from x=-10 to 30 keeps only its run inside the 20-wide box, from 0
    // to 20.
    Line2D l = GeometryUtils.clipLine(-10, 5, 30, 5, new Rectangle(0, 0, 20, 10));
    assertEquals(0, l.getX1(), 1e-9);
    assertEquals(20, l.getX2(), 1e-9);
    assertEquals(5, l.getY1(), 1e-9);
    // The diagonal enters at the corner (0,0) and leaves at (10,10), so the box's far edge counts
    // as inside.
    Line2D diagonal = GeometryUtils.clipLine(-5, -5, 25, 25, new Rectangle(0, 0, 10, 10));
    assertEquals(new Point2D.Double(0, 0), diagonal.getP1());
    assertEquals(new Point2D.Double(10, 10), diagonal.getP2());
    // Both ends lie below the box, at y 20 and 30 against a height of 10, so nothing is left and
    // the result is null.
    assertNull(GeometryUtils.clipLine(0, 20, 10, 30, new Rectangle(0, 0, 10, 10)));
  }

  @Test
  void rotatesClockwiseOnScreenAboutTheCenter()
  {
    // A quarter turn takes the point right of the center to below it (y grows downwards).
    Point2D p = GeometryUtils.rotate(new Point2D.Double(12, 5), new Point2D.Double(2, 5), Math.PI / 2);
    assertEquals(2, p.getX(), 1e-9);
    assertEquals(15, p.getY(), 1e-9);
    // Seen from the center the point is at dx 0, dy 10, which reads as π/2 in the same screen
    // sense the rotation used.
    assertEquals(Math.PI / 2, GeometryUtils.angle(new Point2D.Double(2, 5), p), 1e-9);
  }

  @Test
  void findsWhereSegmentsCrossAndNothingWhenTheyDont()
  {
    Point2D i = GeometryUtils.intersection(new Point2D.Double(0, 0), new Point2D.Double(10, 10), new Point2D.Double(0, 10), new Point2D.Double(10, 0));
    assertEquals(new Point2D.Double(5, 5), i);
    // The lines through these segments would meet at (5,5), but the first segment stops at (4,4),
    // so only the segments themselves count.
    assertNull(GeometryUtils.intersection(new Point2D.Double(0, 0), new Point2D.Double(4, 4), new Point2D.Double(0, 10), new Point2D.Double(10, 0)));
    // Parallel segments one unit apart never meet.
    assertNull(GeometryUtils.intersection(new Point2D.Double(0, 0), new Point2D.Double(10, 0), new Point2D.Double(0, 1), new Point2D.Double(10, 1)));
  }

  @Test
  void scalesAndMovesAPolygonWithoutChangingTheShapeGiven()
  {
    double[] shape = {-3, -4, -3, 4, 2, 0};
    // Scaling by 2 gives {-6,-8,-6,8,4,0}. The first translate moves the third point to the origin
    // and the second puts it at (100,50), so x becomes 90, 90, 100 and y becomes 42, 58, 50.
    double[] pg = GeometryUtils.scale(shape, 2);
    GeometryUtils.translate(pg, -pg[4], -pg[5]);
    GeometryUtils.translate(pg, 100, 50);
    Polygon p = GeometryUtils.toPolygon(pg);
    assertArrayEquals(new int[] {90, 90, 100}, Arrays.copyOf(p.xpoints, p.npoints));
    assertArrayEquals(new int[] {42, 58, 50}, Arrays.copyOf(p.ypoints, p.npoints));
    // scale returns a new array, since the input still holds -3, while translate changes the array
    // it is given, as the asserted polygon shows.
    assertEquals(-3, shape[0]);
  }
}
