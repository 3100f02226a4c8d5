/*
 * Holds two chart coordinates, turns them into a Line2D in layout, then strokes it in draw and
 * hit-tests it in contains; before layout runs, draw paints nothing and contains returns false.
 */
package com.melsanex.platform.sdk.draw;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DrawContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;

/** A straight line between two chart points. */
public class Line extends Figure
{
  private Coordinate start, end;
  private Color color;
  private Stroke stroke;
  private Line2D line;

  public Line(Coordinate start, Coordinate end)
  {
    this.start = start;
    this.end = end;
  }

  public void setColor(Color color) { this.color = color; }
  public void setStroke(Stroke stroke) { this.stroke = stroke; }

  @Override
  public void layout(DrawContext ctx)
  {
    // Rebuilt on every layout, so the line follows the context's current translation.
    line = new Line2D.Double(ctx.translateTime(start.getTime()), ctx.translateValue(start.getValue()),
        ctx.translateTime(end.getTime()), ctx.translateValue(end.getValue()));
  }

  @Override
  public void draw(Graphics2D gc, DrawContext ctx)
  {
    if (line == null) return;
    gc.setColor(color == null ? ctx.getDefaults().getLineColor() : color);
    // With no stroke set, the graphics keeps its current stroke.
    if (stroke != null) gc.setStroke(stroke);
    gc.draw(line);
  }

  /** Within 4 pixels of the line. */
  @Override
  public boolean contains(double x, double y, DrawContext ctx)
  {
    // ptSegDist measures to the finite segment, so points past an endpoint count only near that
    // endpoint.
    return line != null && line.ptSegDist(x, y) <= 4;
  }
}
