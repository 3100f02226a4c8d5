/*
 * Builds a marker from one chart point. The point's pixel is rounded and a shape is picked by
 * symbol, centred on it with half-size SIZE. Most symbols are added to both fills and lines, so
 * they are filled and outlined. PRICE_LABEL and TEXT return early and add only an outline and a
 * text, so they are never filled.
 */
package com.melsanex.platform.ui.draw.component.shape;

import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import app.config.ComponentSettings;

import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/** A marker at a chart point: a filled symbol (triangle, arrow, circle...) or a character in a circle. */
public class MarkerShape extends ShapeComponent
{
  public enum Symbol { TRIANGLE_UP, TRIANGLE_DOWN, ARROW_UP, ARROW_DOWN, ARROW_LEFT, ARROW_RIGHT, CIRCLE, SQUARE, DIAMOND, OCTAGON, PRICE_LABEL, TEXT }

  private static final int SIZE = 7;
  protected final Symbol symbol;
  protected final String label;

  public MarkerShape(DrawableArea area, Symbol symbol, String label)
  {
    super(area, Feature.MARKERS, 1, true);
    this.symbol = symbol;
    this.label = label;
  }

  public MarkerShape(ComponentSettings s, Graph g, Symbol symbol, String label)
  {
    super(s, g, Feature.MARKERS, 1);
    this.symbol = symbol;
    this.label = label;
  }

  public Symbol getSymbol() { return symbol; }
  public String getLabel() { return label; }

  @Override
  protected void build(Point2D[] p)
  {
    // Rounded to int because Polygon takes int vertex arrays; the Ellipse2D and Rectangle2D
    // symbols use the same rounded centre.
    int x = (int)Math.round(p[0].getX()), y = (int)Math.round(p[0].getY()), s = SIZE;
    Shape shape = null;
    switch (symbol) {
      case TRIANGLE_UP: shape = new Polygon(new int[] { x - s, x + s, x }, new int[] { y + s, y + s, y - s }, 3); break;
      case TRIANGLE_DOWN: shape = new Polygon(new int[] { x - s, x + s, x }, new int[] { y - s, y - s, y + s }, 3); break;
      // The tip is s above the point and the head's wings are level with it. The shaft is 6 px
      // wide (x±3) and reaches 2s below. For example, at (100, 50) the tip is at (100, 43), the
      // wings at (107, 50) and (93, 50), and the shaft ends at y = 64.
      case ARROW_UP: shape = new Polygon(new int[] { x, x + s, x + 3, x + 3, x - 3, x - 3, x - s }, new int[] { y - s, y, y, y + 2 * s, y + 2 * s, y, y }, 7); break;
      case ARROW_DOWN: shape = new Polygon(new int[] { x, x + s, x + 3, x + 3, x - 3, x - 3, x - s }, new int[] { y + s, y, y, y - 2 * s, y - 2 * s, y, y }, 7); break;
      case ARROW_RIGHT: shape = new Polygon(new int[] { x + s, x, x, x - 2 * s, x - 2 * s, x, x }, new int[] { y, y - s, y - 3, y - 3, y + 3, y + 3, y + s }, 7); break;
      case ARROW_LEFT: shape = new Polygon(new int[] { x - s, x, x, x + 2 * s, x + 2 * s, x, x }, new int[] { y, y - s, y - 3, y - 3, y + 3, y + 3, y + s }, 7); break;
      case CIRCLE: shape = new Ellipse2D.Double(x - s, y - s, 2 * s, 2 * s); break;
      case SQUARE: shape = new Rectangle2D.Double(x - s, y - s, 2 * s, 2 * s); break;
      case DIAMOND: shape = new Polygon(new int[] { x, x + s, x, x - s }, new int[] { y - s, y, y + s, y }, 4); break;
      case OCTAGON: {
        int[] xs = new int[8], ys = new int[8];
        for (int i = 0; i < 8; i++) {
          // Vertices sit on a circle of radius s, starting at pi/8, so the edges face right, left,
          // top and bottom instead of a vertex.
          double a = Math.PI / 8 + i * Math.PI / 4;
          xs[i] = (int)Math.round(x + s * Math.cos(a));
          ys[i] = (int)Math.round(y + s * Math.sin(a));
        }
        shape = new Polygon(xs, ys, 8);
        break;
      }
      case PRICE_LABEL: {
        String t = priceAt(y);
        // The box starts 4 px right of the point, is 16 px tall centred on y, and is 6 px wider
        // than the price text. The text is drawn at x+7 with its baseline 4 px below the point.
        shape = new Rectangle2D.Double(x + 4, y - 8, app.ui.fonts.UIUtil.getFontMetrics(font()).stringWidth(t) + 6, 16);
        line(x, y, x + 4, y);
        text(t, x + 7, y + 4);
        // Added only to lines, so the box is outlined but not filled; the return skips the shared
        // add at the end of the switch.
        lines.add(shape);
        return;
      }
      case TEXT: {
        // The circle is 2 px wider in radius than the other symbols; the label is centred
        // horizontally by half its measured width.
        shape = new Ellipse2D.Double(x - s - 2, y - s - 2, 2 * s + 4, 2 * s + 4);
        lines.add(shape);
        text(label, x - app.ui.fonts.UIUtil.getFontMetrics(font()).stringWidth(label) / 2.0, y + 4);
        return;
      }
    }
    // Reached by every symbol except PRICE_LABEL and TEXT; the same shape is filled and then
    // outlined.
    fills.add(shape);
    lines.add(shape);
  }
}
