package com.melsanex.platform.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One price level of a depth book: the price, the size resting there and its side; a feed that
 * numbers its levels gives the level's place on its side (0 the best). A feed that reports each
 * market maker's size at a price updates the level per maker: its size is then the makers' sum.
 */
public class BookLevel
{
  public BookLevel(float price, float size, boolean ask)
  {
    this(-1, price, size, ask);
  }

  public BookLevel(int index, float price, float size, boolean ask)
  {
    this.index=index;
    this.price=price;
    this.size=size;
    this.ask=ask;
  }

  public int getIndex() { return index; }
  public float getPrice() { return price; }
  public synchronized float getSize() { return size; }
  public boolean isAsk() { return ask; }

  /**
   * Sets a market maker's size at this price; a size of zero or less takes the maker out.
   */
  public synchronized void update(String marketMaker, float makerSize)
  {
    if (makerSize<=0) makers.remove(marketMaker);
    else makers.put(marketMaker, makerSize);
    float sum=0;
    for (Float s : makers.values()) sum+=s;
    size=sum;
  }

  private final int index;
  private final float price;
  private float size;
  private final boolean ask;
  private final Map<String, Float> makers=new LinkedHashMap<>();
}
