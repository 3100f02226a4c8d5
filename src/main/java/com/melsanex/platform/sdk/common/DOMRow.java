package com.melsanex.platform.sdk.common;

/** One price level of the market depth and the size resting there. */
public class DOMRow
{
  private float price;
  private float size;

  public DOMRow(float price, float size)
  {
    this.price = price;
    this.size = size;
  }

  public float getPrice() { return price; }
  public float getSize() { return size; }
}
