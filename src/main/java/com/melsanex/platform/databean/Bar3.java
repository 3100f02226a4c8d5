/*
 * Builds plain trade-price bars: each constructor passes size and time to Bar, and two also set
 * the prices directly.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.BarSize;

/** The plain OHLC bar. */
public class Bar3 extends Bar
{
  public Bar3(long time) { super(time); }

  public Bar3(BarSize bs, long time) { super(bs, time); }

  /** A bar opened at one price. */
  public Bar3(BarSize bs, long time, float price)
  {
    super(bs, time);
    // High equals low here, so the new bar starts with no range.
    open = high = low = close = price;
  }

  public Bar3(BarSize bs, long time, float high, float low, float open, float close, float volume)
  {
    super(bs, time);
    this.high = high; this.low = low; this.open = open; this.close = close; this.volume = volume;
  }
}
