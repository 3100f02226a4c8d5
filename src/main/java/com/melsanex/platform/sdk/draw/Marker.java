/*
 * Builds a marker's shape from its location, side and MarkerInfo in layout, then fills and
 * outlines it in draw and answers hit tests and tool tips from that shape. Before layout runs,
 * draw paints nothing and contains returns false.
 */
package com.melsanex.platform.sdk.draw;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.MarkerInfo;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * A signal marker at a time and value, drawn above it (TOP) or below it (BOTTOM) and pointing at
 * it, with a tool tip.
 */
public class Marker extends Figure
{
  private Coordinate location;
  private Enums.Position position;
  private MarkerInfo info;
  private String message;
  private Shape shape;

  public Marker(Coordinate location, Enums.Position position, MarkerInfo info, String message)
  {
    this.location = location;
    this.position = position;
    this.info = info;
    this.message = message;
  }

  public Coordinate getLocation() { return location; }
  public Enums.Position getPosition() { return position; }
  public MarkerInfo getInfo() { return info; }
  public String getMessage() { return message; }

  /** The marker's size in pixels. */
  static int pixels(Enums.Size size)
  {
    // A null size gives 8, the same as SMALL.
    if (size == null) return 8;
    switch(size)
    {
      case TINY: return 4;
      case VERY_SMALL: return 6;
      case SMALL: return 8;
      case MEDIUM: return 11;
      // Any other size gets 14.
      default: return 14;
    }
  }

  @Override
  public void layout(DrawContext ctx)
  {
    int s = pixels(info.getSize());
    int x = ctx.translateTime(location.getTime());
    int y = ctx.translateValue(location.getValue());
    boolean top = position == Enums.Position.TOP;
    // The marker sits 2 pixels off the point, on the side its position names.
    int tip = top ? y - 2 : y + 2;
    // For TOP with s = 8 at y = 100, tip = 98 and base = 90; for BOTTOM, tip = 102 and base = 110.
    int base = top ? tip - s : tip + s;
    // Circle, square and diamond are placed from their upper edge: base for TOP, tip for BOTTOM.
    int yMin = Math.min(tip, base);
    // A null type, or any type without its own case, draws as a triangle.
    switch(info.getType() == null ? Enums.MarkerType.TRIANGLE : info.getType())
    {
      case CIRCLE: shape = new Ellipse2D.Double(x - s/2.0, yMin, s, s); break;
      case SQUARE: shape = new Rectangle2D.Double(x - s/2.0, yMin, s, s); break;
      case DIAMOND:
        // Halving is integer division, so a size of 11 gives a diamond 10 wide and 11 high.
        shape = new Polygon(new int[] { x, x + s/2, x, x - s/2 }, new int[] { yMin, yMin + s/2, yMin + s, yMin + s/2 }, 4);
        break;
      default:
        // A triangle (or arrow head) pointing at the value.
        shape = new Polygon(new int[] { x, x - s/2, x + s/2 }, new int[] { tip, base, base }, 3);
    }
  }

  @Override
  public void draw(Graphics2D gc, DrawContext ctx)
  {
    // The enabled flag is checked only here, not in contains or getPopupMessage.
    if (shape == null || !info.isEnabled()) return;
    // Fill and outline are independent; with both colors null nothing is painted.
    if (info.getFillColor() != null)
    {
      gc.setColor(info.getFillColor());
      gc.fill(shape);
    }
    if (info.getOutlineColor() != null)
    {
      gc.setColor(info.getOutlineColor());
      gc.draw(shape);
    }
  }

  @Override
  public boolean contains(double x, double y, DrawContext ctx)
  {
    // Tests the bounding box, so the corners around a triangle or diamond also count as hits.
    return shape != null && shape.getBounds2D().contains(x, y);
  }

  @Override
  public String getPopupMessage(double x, double y, DrawContext ctx)
  {
    // The message is returned only while the point is over the marker.
    return contains(x, y, ctx) ? message : null;
  }
}
