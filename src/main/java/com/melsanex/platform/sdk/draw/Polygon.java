/*
 * Turns its chart coordinates into an AWT polygon in layout, then fills and/or outlines it in draw
 * and hit-tests its interior. The class shares its simple name with java.awt.Polygon, so the AWT
 * type is written fully qualified.
 */
package com.melsanex.platform.sdk.draw;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DrawContext;

import java.awt.Color;
import java.awt.Graphics2D;

/** A closed shape through chart points, filled and/or outlined. */
public class Polygon extends Figure
{
  private Coordinate[] points;
  private Color fillColor;
  private Color lineColor;
  /**
   * Both parts start on, but the fill also needs a fill color, while the outline falls back to the
   * default line color.
   */
  private boolean showFill = true;
  private boolean showOutline = true;
  private java.awt.Polygon shape;

  public Polygon(Coordinate... points) { this.points = points; }

  public void setFillColor(Color fillColor) { this.fillColor = fillColor; }
  public void setLineColor(Color lineColor) { this.lineColor = lineColor; }
  public void setShowFill(boolean showFill) { this.showFill = showFill; }
  public void setShowOutline(boolean showOutline) { this.showOutline = showOutline; }

  @Override
  public void layout(DrawContext ctx)
  {
    // A fresh polygon on each layout, so points from earlier layouts never pile up.
    shape = new java.awt.Polygon();
    for(Coordinate c : points)
      shape.addPoint(ctx.translateTime(c.getTime()), ctx.translateValue(c.getValue()));
  }

  @Override
  public void draw(Graphics2D gc, DrawContext ctx)
  {
    if (shape == null) return;
    if (showFill && fillColor != null)
    {
      gc.setColor(fillColor);
      gc.fill(shape);
    }
    if (showOutline)
    {
      gc.setColor(lineColor == null ? ctx.getDefaults().getLineColor() : lineColor);
      gc.draw(shape);
    }
  }

  @Override
  public boolean contains(double x, double y, DrawContext ctx)
  {
    // Tests the interior even when the fill is hidden, so a point inside an outline-only polygon
    // is a hit.
    return shape != null && shape.contains(x, y);
  }
}
