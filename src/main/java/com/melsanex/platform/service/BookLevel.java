package com.melsanex.platform.service;

/**
 * One price level of a depth book: the price, the size resting there and its side.
 */
public class BookLevel
{
  public BookLevel(float price, float size, boolean ask)
  {
    this.price=price;
    this.size=size;
    this.ask=ask;
  }

  public float getPrice() { return price; }
  public float getSize() { return size; }
  public boolean isAsk() { return ask; }

  private final float price;
  private final float size;
  private final boolean ask;
}
