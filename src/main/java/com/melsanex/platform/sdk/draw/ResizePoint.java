package com.melsanex.platform.sdk.draw;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Enums;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A handle at a chart point that the user drags to move (ALL) or resize a study drawing in one
 * direction; the study is told of the new location.
 */
public class ResizePoint extends Figure
{
  private static final int SIZE = 8;
  private Enums.ResizeType type;
  private Coordinate location;
  private Rectangle bounds;
  private boolean snapToLocation;

  public ResizePoint(Enums.ResizeType type, Coordinate location)
  {
    this.type = type;
    this.location = location;
  }

  public Enums.ResizeType getType() { return type; }
  public Coordinate getLocation() { return location; }
  public void setLocation(Coordinate location) { this.location = location; }
  /** Whether a drag snaps the point to bar times and prices. */
  public boolean isSnapToLocation() { return snapToLocation; }
  public void setSnapToLocation(boolean snapToLocation) { this.snapToLocation = snapToLocation; }

  @Override
  public void layout(DrawContext ctx)
  {
    int x = ctx.translateTime(location.getTime()), y = ctx.translateValue(location.getValue());
    bounds = new Rectangle(x - SIZE/2, y - SIZE/2, SIZE, SIZE);
  }

  @Override
  public void draw(Graphics2D gc, DrawContext ctx)
  {
    if (bounds == null) return;
    gc.setColor(ctx.getDefaults().getLineColor());
    gc.draw(bounds);
  }

  @Override
  public boolean contains(double x, double y, DrawContext ctx)
  {
    return bounds != null && bounds.contains(x, y);
  }
}
