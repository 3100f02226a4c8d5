package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.BarSize;

/** A bar that closes when its time is up: its end is its start plus the bar size. */
public class TimedBar extends Bar3
{
  public TimedBar(long time) { super(time); }

  public TimedBar(BarSize bs, long time) { super(bs, time); }

  public TimedBar(BarSize bs, long time, float high, float low, float open, float close, float volume, int openInterest,
      float altHigh, float altLow)
  {
    super(bs, time, high, low, open, close, volume);
    this.openInterest = openInterest;
    this.altHigh = altHigh;
    this.altLow = altLow;
  }

  @Override
  public boolean isTimer() { return true; }

}
