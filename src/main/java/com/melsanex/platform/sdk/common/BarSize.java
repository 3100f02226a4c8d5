package com.melsanex.platform.sdk.common;

import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;

import java.util.HashMap;
import java.util.Map;

/**
 * The size of a price bar: a time interval for linear bars, or a tick, price or volume count for
 * the other types. Instances are shared, so one size is always the same object and can be
 * compared with ==.
 */
public final class BarSize
{
  private static final Map<String, BarSize> cache = new HashMap<>();

  private final BarSizeType type;
  private final IntervalType intervalType;
  private final int interval;
  private final int reverseInterval;
  private final int sourceInterval;
  private final boolean intervalPoints;

  private BarSize(BarSizeType type, IntervalType intervalType, int interval, int reverseInterval, int sourceInterval, boolean intervalPoints)
  {
    this.type = type;
    this.intervalType = intervalType;
    this.interval = interval;
    this.reverseInterval = reverseInterval;
    this.sourceInterval = sourceInterval;
    this.intervalPoints = intervalPoints;
  }

  /** A linear bar size of the given number of minutes. */
  public static BarSize getBarSize(int minutes)
  {
    return getBarSize(BarSizeType.LINEAR, minutes);
  }

  /**
   * For a linear type the interval is in minutes and is stored in the largest unit that divides
   * it: 1440 becomes 1 day, 120 becomes 2 hours and 10080 becomes 1 week.
   */
  public static BarSize getBarSize(BarSizeType type, int interval)
  {
    if (type != BarSizeType.LINEAR && type != BarSizeType.OFA_LINEAR)
      return getBarSize(type, IntervalType.MINUTE, interval);
    if (interval > 0 && interval % (7*1440) == 0) return getBarSize(type, IntervalType.WEEK, interval / (7*1440));
    if (interval > 0 && interval % 1440 == 0) return getBarSize(type, IntervalType.DAY, interval / 1440);
    if (interval > 0 && interval % 60 == 0) return getBarSize(type, IntervalType.HOUR, interval / 60);
    return getBarSize(type, IntervalType.MINUTE, interval);
  }

  public static BarSize getBarSize(BarSizeType type, IntervalType intervalType, int interval)
  {
    return get(type, intervalType, interval, 0, 0, false);
  }

  /** Every field, as a bar size is written out (see JsonSupport.describe). */
  public static BarSize getBarSize(BarSizeType type, IntervalType intervalType, int interval, int reverseInterval, int sourceInterval, boolean intervalPoints)
  {
    return get(type, intervalType, interval, reverseInterval, sourceInterval, intervalPoints);
  }

  /** Hybrid renko: the brick size and the reversal size. */
  public static BarSize getBarSize(BarSizeType type, int interval, int reverseInterval)
  {
    return get(type, IntervalType.MINUTE, interval, reverseInterval, 0, false);
  }

  /** Point and figure: box size, reversal and the size of the bars the boxes are built from. */
  public static BarSize getBarSize(BarSizeType type, int interval, int reverseInterval, int sourceInterval)
  {
    return get(type, IntervalType.MINUTE, interval, reverseInterval, sourceInterval, false);
  }

  /** A size counted in points when intervalPoints is set, otherwise in ticks. */
  public static BarSize getBarSize(BarSizeType type, int interval, int reverseInterval, boolean intervalPoints)
  {
    return get(type, IntervalType.MINUTE, interval, reverseInterval, 0, intervalPoints);
  }

  private static BarSize get(BarSizeType type, IntervalType intervalType, int interval, int reverseInterval, int sourceInterval, boolean intervalPoints)
  {
    String key = type + "|" + intervalType + "|" + interval + "|" + reverseInterval + "|" + sourceInterval + "|" + intervalPoints;
    synchronized(cache)
    {
      BarSize size = cache.get(key);
      if (size == null)
      {
        size = new BarSize(type, intervalType, interval, reverseInterval, sourceInterval, intervalPoints);
        cache.put(key, size);
      }
      return size;
    }
  }

  public BarSizeType getType() { return type; }
  public IntervalType getIntervalType() { return intervalType; }
  public int getInterval() { return interval; }
  public int getReverseInterval() { return reverseInterval; }
  public int getSourceInterval() { return sourceInterval; }
  public boolean isIntervalPoints() { return intervalPoints; }

  public boolean isLinear() { return type == BarSizeType.LINEAR; }
  public boolean isTick() { return type == BarSizeType.TICK; }
  public boolean isRenko() { return type == BarSizeType.RENKO; }
  public boolean isHybridRenko() { return type == BarSizeType.HYBRID_RENKO; }
  public boolean isRange() { return type == BarSizeType.RANGE; }
  public boolean isPointAndFigure() { return type == BarSizeType.POINT_AND_FIGURE; }
  public boolean isConstantVolume() { return type == BarSizeType.CONSTANT_VOLUME; }
  public boolean isBidAsk() { return type == BarSizeType.BID_ASK; }
  public boolean isOFA() { return type == BarSizeType.OFA; }
  public boolean isOFALinear() { return type == BarSizeType.OFA_LINEAR; }

  /** Time based bars have a fixed length; the others end when their count or range is reached. */
  public boolean isFixedSize() { return isLinear() || isOFALinear(); }

  /** Bars shorter than a day, and all bars that are not time based. */
  public boolean isIntraday() { return !isFixedSize() || getSizeMillis() < IntervalType.DAY.getMillis(); }

  /** The length of a time based bar in milliseconds; bars that are not time based count as one minute. */
  public long getSizeMillis()
  {
    if (!isFixedSize()) return IntervalType.MINUTE.getMillis();
    return interval * intervalType.getMillis();
  }

  /** The length in whole minutes, rounded down, so 30 seconds gives 0. */
  public int getIntervalMinutes() { return (int)(getSizeMillis() / IntervalType.MINUTE.getMillis()); }

  public int getIntervalSeconds() { return (int)(getSizeMillis() / IntervalType.SECOND.getMillis()); }

  /** A short name such as "5 min", "2 hour", "1 day" or "500 tick". */
  public String getName()
  {
    if (isFixedSize())
    {
      String unit;
      switch(intervalType)
      {
        case SECOND: unit = "sec"; break;
        case HOUR: unit = "hour"; break;
        case DAY: unit = "day"; break;
        case WEEK: unit = "week"; break;
        case MONTH: unit = "month"; break;
        default: unit = "min";
      }
      return interval + " " + unit + (isOFALinear() ? " OFA" : "");
    }
    String name = interval + " " + type.name().toLowerCase().replace('_', ' ');
    if (reverseInterval > 0) name += " " + reverseInterval;
    if (sourceInterval > 0) name += " " + sourceInterval;
    return name;
  }

  @Override
  public String toString() { return getName(); }
}
