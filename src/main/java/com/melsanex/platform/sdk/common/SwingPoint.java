package com.melsanex.platform.sdk.common;

/**
 * A swing high or low: a bar whose high (low) is not exceeded by the lead bars before it and the
 * trail bars after it.
 */
public class SwingPoint
{
  private boolean top;
  private int index;
  private long time;
  private float price;
  private int lead, trail;

  public SwingPoint(boolean top, int index, long time, float price, int lead, int trail)
  {
    this.top = top;
    this.index = index;
    this.time = time;
    this.price = price;
    this.lead = lead;
    this.trail = trail;
  }

  /** True for a swing high, false for a swing low. */
  public boolean isTop() { return top; }
  public int getIndex() { return index; }
  public long getTime() { return time; }
  public float getPrice() { return price; }
  /** The bars before the swing that stay within it. */
  public int getLead() { return lead; }
  /** The bars after the swing that stay within it. */
  public int getTrail() { return trail; }
}
