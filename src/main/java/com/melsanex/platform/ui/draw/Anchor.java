package com.melsanex.platform.ui.draw;

import java.awt.geom.Point2D;

import com.melsanex.platform.sdk.common.Coordinate;

/**
 * A point fixed in chart terms: a time and a price (or study value). As a Point2D its x is the
 * time and its y the price.
 */
public class Anchor extends Point2D
{
  private long time;
  private double price;

  public Anchor(long time, double price)
  {
    this.time = time;
    this.price = price;
  }

  public long getTime() { return time; }
  public void setTime(long time) { this.time = time; }

  public double getPrice() { return price; }
  public void setPrice(double price) { this.price = price; }

  public double getValue() { return price; }
  public void setValue(double value) { price = value; }

  /** The anchor itself: where a handle tied to it sits, in chart terms. */
  public Anchor getLocation() { return this; }

  /** The price, rounded to the graph instrument's tick when there is one. */
  public double getPrice(Graph g)
  {
    if (g == null || g.getInstrument3() == null) return price;
    return g.getInstrument3().round(price);
  }

  public double getValueAt(Graph g) { return getPrice(g); }
  public double getValue(Graph g) { return getPrice(g); }

  public Coordinate getCoordinate() { return new Coordinate(time, price); }

  @Override
  public double getX() { return time; }

  @Override
  public double getY() { return price; }

  @Override
  public void setLocation(double x, double y)
  {
    time = (long)x;
    price = y;
  }

  public Anchor copy() { return new Anchor(time, price); }

  /** The pixel of the point on the graph. */
  public Point2D toPoint2D(Graph g)
  {
    if (g == null || g.getMainPanel() == null) return new Point2D.Double();
    return new Point2D.Double(g.getXForTime(time), g.getMainPanel().toY(price));
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof Anchor)) return false;
    Anchor a = (Anchor)o;
    return a.time == time && java.lang.Double.compare(a.price, price) == 0;
  }

  @Override
  public int hashCode() { return Long.hashCode(time) * 31 + java.lang.Double.hashCode(price); }

  @Override
  public String toString() { return "Anchor[" + time + ", " + price + "]"; }
}
