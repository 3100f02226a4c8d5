package com.melsanex.platform.ui.draw.component.shape;

import java.awt.geom.Point2D;

import app.config.ComponentSettings;

import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/**
 * A harmonic pattern drawn by hand: its points (X A B C D, or A B C D, or the drives) joined by
 * lines, the two triangles of an XABCD pattern filled, and the ratio of each leg to the leg before
 * it (and of AD to XA) written at the leg.
 */
public class PatternShape extends ShapeComponent
{
  protected final String name;
  protected final String[] pointLabels;
  protected final boolean bear;

  public PatternShape(DrawableArea area, String name, String[] labels, boolean bear)
  {
    super(area, Feature.GARTLEY, labels.length, !bear);
    this.name = name;
    this.pointLabels = labels;
    this.bear = bear;
  }

  public PatternShape(ComponentSettings s, Graph g, String name, String[] labels, boolean bear)
  {
    super(s, g, Feature.GARTLEY, labels.length);
    this.name = name;
    this.pointLabels = labels;
    this.bear = bear;
  }

  public String getPatternName() { return name; }
  public boolean isBear() { return bear; }

  /** The ratio of the price move of leg i (points i-1 to i) to the leg before it. */
  public double legRatio(int i)
  {
    if (i < 2 || i >= count) return Double.NaN;
    double prev = Math.abs(anchor(i - 1).getPrice() - anchor(i - 2).getPrice());
    return prev == 0 ? Double.NaN : Math.abs(anchor(i).getPrice() - anchor(i - 1).getPrice()) / prev;
  }

  @Override
  protected void build(Point2D[] p)
  {
    for (int i = 1; i < p.length; i++) line(p[i - 1], p[i]);
    if (p.length == 5) {
      fills.add(GeneralShape.polygon(new Point2D[] { p[0], p[1], p[2] }));
      fills.add(GeneralShape.polygon(new Point2D[] { p[2], p[3], p[4] }));
      double xa = Math.abs(anchor(1).getPrice() - anchor(0).getPrice());
      if (xa > 0) {
        Point2D m = mid(p[1], p[4]);
        text(String.format("%.3f", Math.abs(anchor(4).getPrice() - anchor(1).getPrice()) / xa), m.getX(), m.getY());
      }
    }
    for (int i = 2; i < p.length; i++) {
      double r = legRatio(i);
      if (Double.isNaN(r)) continue;
      Point2D m = mid(p[i - 1], p[i]);
      text(String.format("%.3f", r), m.getX() + 4, m.getY());
    }
    for (int i = 0; i < p.length; i++) {
      boolean high = i > 0 ? p[i].getY() <= p[i - 1].getY() : p.length > 1 && p[0].getY() <= p[1].getY();
      text(pointLabels[i], p[i].getX() - 4, high ? p[i].getY() - 6 : p[i].getY() + 16);
    }
    text(name, p[0].getX(), p[0].getY() + (bear ? -20 : 30));
  }
}
