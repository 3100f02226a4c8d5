package com.melsanex.platform.ui.draw.component.shape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import app.config.ComponentSettings;

import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/**
 * A named price level (entry, stop, target, support...): a line from the point to the right edge
 * in the label's colour, solid or dashed, with the name and price; or, with two points, a zone
 * filled between two prices.
 */
public class LabelShape extends ShapeComponent
{
  protected final String nameKey;
  protected final Color color;
  protected final boolean dashed;
  protected final boolean zone;

  public LabelShape(DrawableArea area, Feature feature, String nameKey, Color color, boolean dashed, boolean zone)
  {
    super(area, feature, zone ? 2 : 1, true);
    this.nameKey = nameKey;
    this.color = color;
    this.dashed = dashed;
    this.zone = zone;
  }

  public LabelShape(ComponentSettings s, Graph g, Feature feature, String nameKey, Color color, boolean dashed, boolean zone)
  {
    super(s, g, feature, zone ? 2 : 1);
    this.nameKey = nameKey;
    this.color = color;
    this.dashed = dashed;
    this.zone = zone;
  }

  /** The label's name in the current language. */
  public String getName() { return BarSizeUtil.getString(nameKey); }

  @Override
  public Color getLineColor() { return getSettings() != null && getSettings().getLineColor() != null && getSettings().getLineColor() != color ? super.getLineColor() : color; }

  @Override
  public Color getFillColor() { return color; }

  @Override
  protected void build(Point2D[] p)
  {
    double right = getExtendX();
    if (zone) {
      Rectangle2D r = new Rectangle2D.Double(Math.min(p[0].getX(), p[1].getX()), Math.min(p[0].getY(), p[1].getY()),
          right - Math.min(p[0].getX(), p[1].getX()), Math.abs(p[1].getY() - p[0].getY()));
      fills.add(r);
      text(getName(), r.getX() + 3, r.getY() + 12, color);
      return;
    }
    line(p[0].getX(), p[0].getY(), right, p[0].getY());
    text(getName() + " " + priceAt(p[0].getY()), p[0].getX() + 3, p[0].getY() - 3, color);
  }

  @Override
  protected java.awt.Stroke stroke()
  {
    if (!dashed) return super.stroke();
    return new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 6, 4 }, 0f);
  }
}
