package app.study.tools;

import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.ToDoubleFunction;

/**
 * The market profile of one time frame bar (a day by default): the bar is cut into periods of
 * subInterval minutes, and each price level (tickInterval ticks high) records the periods it
 * traded in (its TPOs) and its volume. It also keeps the opening range (the first openRange
 * minutes), the initial balance range (the first ibPeriods periods) and the point of control, the
 * level with the most TPOs, or the most volume when the POC type is volume.
 */
public class TpoProfile
{
  private final long startTime;
  private long endTime;
  private final Instrument instrument;
  private final double step;
  private final long periodMillis, openRangeMillis;
  private final int ibPeriods;
  private final boolean volumePoc;
  private final TreeMap<Long, PriceLevel> levels = new TreeMap<>();
  private boolean hasTicks;
  private float open, high, low, close;
  private float orHigh = Float.NaN, orLow = Float.NaN, ibrHigh = Float.NaN, ibrLow = Float.NaN;

  public TpoProfile(long startTime, long endTime, Instrument instrument, int tickInterval, int subInterval, int openRange, int ibPeriods, boolean volumePoc)
  {
    this.startTime = startTime;
    this.endTime = endTime;
    this.instrument = instrument;
    this.step = instrument.getTickSize() * Math.max(1, tickInterval);
    this.periodMillis = Math.max(1, subInterval) * 60000L;
    this.openRangeMillis = openRange * 60000L;
    this.ibPeriods = ibPeriods;
    this.volumePoc = volumePoc;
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
    int period = (int)Math.max(0, (tick.getTime() - startTime) / periodMillis);
    getLevel(price).add(period, tick);
    if (tick.getTime() < startTime + openRangeMillis)
    {
      orHigh = Float.isNaN(orHigh) ? price : Math.max(orHigh, price);
      orLow = Float.isNaN(orLow) ? price : Math.min(orLow, price);
    }
    if (period < ibPeriods)
    {
      ibrHigh = Float.isNaN(ibrHigh) ? price : Math.max(ibrHigh, price);
      ibrLow = Float.isNaN(ibrLow) ? price : Math.min(ibrLow, price);
    }
  }

  private PriceLevel getLevel(float price)
  {
    long key = (long)Math.floor(price / step + 1e-6);
    return levels.computeIfAbsent(key, k -> new PriceLevel(this, instrument.round((float)(k * step)), instrument.round((float)((k + 1) * step))));
  }

  /** A profile of bars without a fixed end grows with its ticks. */
  public void extendTo(long time) { if (time > endTime) endTime = time; }

  public long getStartTime() { return startTime; }
  public long getEndTime() { return endTime; }
  /** The start time of a period. */
  long getPeriodStart(int period) { return startTime + period * periodMillis; }

  /** The levels from the lowest price up. */
  public List<PriceLevel> getLevels() { return new ArrayList<>(levels.values()); }

  public float getOpenPrice() { return open; }
  public float getHighPrice() { return high; }
  public float getLowPrice() { return low; }
  /** The last price traded. */
  public float getCurrentPrice() { return close; }
  public float getMidPrice() { return instrument.round((high + low) / 2f); }
  // Without trades in the opening or initial balance range, the range is the open price.
  public float getOrHigh() { return Float.isNaN(orHigh) ? open : orHigh; }
  public float getOrLow() { return Float.isNaN(orLow) ? open : orLow; }
  public float getIbrHigh() { return Float.isNaN(ibrHigh) ? open : ibrHigh; }
  public float getIbrLow() { return Float.isNaN(ibrLow) ? open : ibrLow; }

  /** The level with the most TPOs (or volume); the lowest of equal ones; null without trades. */
  public PriceLevel getPocLevel()
  {
    PriceLevel poc = null;
    for(PriceLevel level : levels.values())
      if (poc == null || weight(level) > weight(poc)) poc = level;
    return poc;
  }

  private double weight(PriceLevel level) { return volumePoc ? level.getVolume() : level.getTpos().size(); }

  /** The value area by TPO count: see getValueRange. */
  public int[] getTimeRange(double per) { return getValueRange(per, l -> l.getTpos().size()); }

  /** The value area by volume: see getValueRange. */
  public int[] getPriceRange(double per) { return getValueRange(per, PriceLevel::getVolume); }

  /**
   * The first and last index in getLevels() of the levels around the point of control holding the
   * given share (0.7 for 70%) of the weight, grown one level at a time to the heavier side (up on
   * a tie). {-1, -1} without trades.
   */
  private int[] getValueRange(double per, ToDoubleFunction<PriceLevel> weight)
  {
    List<PriceLevel> list = getLevels();
    PriceLevel poc = getPocLevel();
    if (poc == null) return new int[] { -1, -1 };
    double total = 0;
    for(PriceLevel l : list) total += weight.applyAsDouble(l);
    int lo = list.indexOf(poc), hi = lo;
    double sum = weight.applyAsDouble(poc);
    while (sum < per * total && (lo > 0 || hi < list.size() - 1))
    {
      double up = hi < list.size() - 1 ? weight.applyAsDouble(list.get(hi + 1)) : -1;
      double down = lo > 0 ? weight.applyAsDouble(list.get(lo - 1)) : -1;
      if (up >= down) sum += weight.applyAsDouble(list.get(++hi));
      else sum += weight.applyAsDouble(list.get(--lo));
    }
    return new int[] { lo, hi };
  }
}
