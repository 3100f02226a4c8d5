package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The trades of one bar grouped into price levels of tickInterval ticks each: open, high, low and
 * close, the volume at each level split into bid and ask, and the running delta.
 */
public class ImprintBar
{
  private long startTime, endTime;
  protected final Instrument instrument;
  /** The height of a level in price */
  private final double step;
  private final TreeMap<Long, VolumeLevel> levels = new TreeMap<>();
  private float open, high, low, close;
  private boolean hasTicks;
  private double bidVolume, askVolume;
  private double minDelta, maxDelta;
  private ImprintBar previous;

  public ImprintBar(long startTime, long endTime, Instrument instrument, int tickInterval)
  {
    this.startTime = startTime;
    this.endTime = endTime;
    this.instrument = instrument;
    this.step = instrument.getTickSize() * Math.max(1, tickInterval);
  }

  public void addTick(Tick tick)
  {
    float price = tick.getPrice();
    if (!hasTicks)
    {
      open = high = low = price;
      hasTicks = true;
    }
    high = Math.max(high, price);
    low = Math.min(low, price);
    close = price;
    getLevel(price).addTick(tick);
    if (tick.isAskTick()) askVolume += tick.getVolume();
    else bidVolume += tick.getVolume();
    maxDelta = Math.max(maxDelta, getDelta());
    minDelta = Math.min(minDelta, getDelta());
  }

  /** The level holding the price, created when missing. */
  VolumeLevel getLevel(double price)
  {
    // The price in whole ticks first: a float price divided by the step falls just below its level
    double tick = instrument.getTickSize();
    long key = Math.floorDiv(Math.round(price / tick), Math.max(1, Math.round(step / tick)));
    VolumeLevel level = levels.get(key);
    if (level == null)
    {
      float lowPrice = instrument.round((float)(key * step));
      level = new VolumeLevel(this, lowPrice, instrument.round((float)((key + 1) * step)));
      levels.put(key, level);
    }
    return level;
  }

  /** Adds the bar's trades to this one: its levels, volumes and range. */
  void addBar(ImprintBar bar)
  {
    if (!bar.hasTicks) return;
    if (!hasTicks)
    {
      open = bar.open;
      high = bar.high;
      low = bar.low;
      hasTicks = true;
    }
    high = Math.max(high, bar.high);
    low = Math.min(low, bar.low);
    close = bar.close;
    for(VolumeLevel level : bar.levels.values())
      getLevel(level.getLowPrice()).add(level);
    // The extremes of the delta are the added bar's extremes shifted by this bar's running delta before it.
    maxDelta = Math.max(maxDelta, getDelta() + bar.maxDelta);
    minDelta = Math.min(minDelta, getDelta() + bar.minDelta);
    bidVolume += bar.bidVolume;
    askVolume += bar.askVolume;
  }

  public long getStartTime() { return startTime; }
  public long getEndTime() { return endTime; }
  public void setEndTime(long endTime) { this.endTime = endTime; }

  public float getOpen() { return open; }
  public float getHigh() { return high; }
  public float getLow() { return low; }
  public float getClose() { return close; }

  public double getVolume() { return bidVolume + askVolume; }
  public double getBidVolume() { return bidVolume; }
  public double getAskVolume() { return askVolume; }
  /** Ask volume less bid volume. */
  public double getDelta() { return askVolume - bidVolume; }
  /** The lowest and highest the delta ran to during the bar. */
  public double getMinDelta() { return minDelta; }
  public double getMaxDelta() { return maxDelta; }

  public ImprintBar getPreviousBar() { return previous; }
  public void setPrevious(ImprintBar previous) { this.previous = previous; }

  public boolean isSummary() { return false; }

  /** The levels from the lowest price up. */
  public List<VolumeLevel> getLevels() { return new ArrayList<>(levels.values()); }

  /** The level with the most volume (the point of control); the lowest of equal ones; null without trades. */
  public VolumeLevel getSummaryLevel()
  {
    VolumeLevel poc = null;
    for(VolumeLevel level : levels.values())
      if (poc == null || level.getVolume() > poc.getVolume()) poc = level;
    return poc;
  }

  /**
   * The value area: the first and last index in getLevels() of the levels around the point of
   * control that hold the given share (0.7 for 70%) of the volume. It grows from the point of
   * control one level at a time to the side with more volume (up on a tie). {-1, -1} without
   * trades.
   */
  public int[] getValueRange(double per)
  {
    List<VolumeLevel> list = getLevels();
    VolumeLevel poc = getSummaryLevel();
    if (poc == null) return new int[] { -1, -1 };
    int lo = list.indexOf(poc), hi = lo;
    double total = getVolume(), sum = poc.getVolume();
    while (sum < per * total && (lo > 0 || hi < list.size() - 1))
    {
      double up = hi < list.size() - 1 ? list.get(hi + 1).getVolume() : -1;
      double down = lo > 0 ? list.get(lo - 1).getVolume() : -1;
      if (up >= down) sum += list.get(++hi).getVolume();
      else sum += list.get(--lo).getVolume();
    }
    return new int[] { lo, hi };
  }
}
