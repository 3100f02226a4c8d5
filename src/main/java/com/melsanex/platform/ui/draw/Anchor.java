package com.melsanex.platform.ui.draw;

import com.melsanex.platform.sdk.common.Coordinate;

/** A point fixed in chart terms: a time and a price (or study value). */
public class Anchor implements Cloneable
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

  /** The price, rounded to the graph instrument's tick when there is one. */
  public double getPrice(Graph g)
  {
    if (g == null || g.getInstrument3() == null) return price;
    return g.getInstrument3().round(price);
  }

  public double getValueAt(Graph g) { return getPrice(g); }

  public Coordinate getCoordinate() { return new Coordinate(time, price); }

  public Anchor copy() { return new Anchor(time, price); }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof Anchor)) return false;
    Anchor a = (Anchor)o;
    return a.time == time && Double.compare(a.price, price) == 0;
  }

  @Override
  public int hashCode() { return Long.hashCode(time) * 31 + Double.hashCode(price); }

  @Override
  public String toString() { return "Anchor[" + time + ", " + price + "]"; }
}
