package app.ui.fonts;

import java.awt.geom.Point2D;

/**
 * A line-like figure given by a start and an end point, which the drawing actions can turn or
 * shift (match slopes, distribute lines).
 */
public interface LineFigure
{
  Point2D getStartPoint();
  Point2D getEndPoint();
  void setPoints(Point2D start, Point2D end);

  /** Moves the end point, keeping the start. */
  default void setEndPoint(Point2D end) { setPoints(getStartPoint(), end); }

  /** The point the figure is anchored at: its start. */
  default Point2D getPoint() { return getStartPoint(); }
}
