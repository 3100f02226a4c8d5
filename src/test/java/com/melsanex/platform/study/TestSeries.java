/*
 * Holds bars as float arrays of open, high, low, close and volume, and study outputs as one map
 * per key. It computes the averages, extremes and ranges studies ask for by reading back through
 * getDouble, so a calculation can run over a bar field or over values a study stored earlier. Bar
 * times are derived, not stored: bar i starts at T0 plus i bar lengths. Reads outside the bars
 * give 0 for fields and null for derived values, and EMA and SMMA recurse back to their seed on
 * every call.
 */
package com.melsanex.platform.study;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Instrument;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The smallest data series studies run on in tests (the program's own is the chart runtime's
 * app.selsarix.DataSeriesImpl): bars added one by one, values by key, and the calculations the
 * studies call, with DataSeriesImpl's conventions (a moving average or ATR at an index below its
 * period is null; sums, highs and lows clip the window at bar 0).
 */
public class TestSeries implements DataSeries
{
  public static final long T0 = 1_700_000_040_000L;
  private final List<float[]> bars = new ArrayList<>();
  /**
   * Maps a key to a map from bar index to value; writes are not bounded by size, so a study can
   * store a value one bar past the data.
   */
  private final Map<Object, Map<Integer, Object>> values = new HashMap<>();
  private final Set<Integer> complete = new HashSet<>();
  public final Map<String, Color> colors = new HashMap<>();
  private BarSize barSize = BarSize.getBarSize(1);
  private Instrument instrument;
  /** The index of a bar still forming, -1 when all have closed. */
  public int forming = -1;

  public TestSeries bar(double o, double h, double l, double c, long volume)
  {
    bars.add(new float[] { (float)o, (float)h, (float)l, (float)c, volume });
    return this;
  }

  /** Bars whose open, high, low and close are all the given closes. */
  public static TestSeries closes(double... closes)
  {
    TestSeries s = new TestSeries();
    for(double c : closes) s.bar(c, c, c, c, 100);
    return s;
  }

  public TestSeries barSize(BarSize barSize) { this.barSize = barSize; return this; }
  public TestSeries instrument(Instrument instrument) { this.instrument = instrument; return this; }

  @Override public int size() { return bars.size(); }
  @Override public BarSize getBarSize() { return barSize; }
  @Override public Instrument getInstrument() { return instrument; }
  @Override public boolean hasData() { return !bars.isEmpty(); }
  @Override public int getEndIndex() { return size() - 1; }
  @Override public long getVisibleStartTime() { return getStartTime(0); }
  @Override public long getVisibleEndTime() { return getEndTime(size() - 1); }
  @Override public long getStartTime() { return T0; }
  /**
   * With a bar length L, bar 2 starts at T0 + 2L and ends where bar 3 starts; the index need not
   * exist.
   */
  @Override public long getStartTime(int index) { return T0 + index * barSize.getSizeMillis(); }
  @Override public long getEndTime(int index) { return getStartTime(index + 1); }
  /**
   * Division truncates toward zero, so a time just before T0 would give 0; that case and times
   * past the last bar both return -1.
   */
  @Override public int findIndex(long time) { int i = (int)((time - T0) / barSize.getSizeMillis()); return time < T0 || i >= size() ? -1 : i; }

  private float field(int index, int f) { return index < 0 || index >= size() ? 0 : bars.get(index)[f]; }
  @Override public float getOpen(int index) { return field(index, 0); }
  @Override public float getHigh(int index) { return field(index, 1); }
  @Override public float getLow(int index) { return field(index, 2); }
  @Override public float getClose(int index) { return field(index, 3); }
  @Override public long getVolume(int index) { return (long)field(index, 4); }

  @Override
  public Float getTrueRange(int index)
  {
    if (index < 0 || index >= size()) return null;
    float tr = getHigh(index) - getLow(index);
    // Bar 0 has no previous close; later bars widen the range to reach it, e.g. high 12 and low 10
    // after a close of 9 give max(2, -1, 3) = 3.
    if (index == 0) return tr;
    float pc = getClose(index - 1);
    return Math.max(tr, Math.max(pc - getLow(index), getHigh(index) - pc));
  }

  @Override
  public Float getPositiveDM(int index)
  {
    if (index < 1 || index >= size()) return null;
    float up = getHigh(index) - getHigh(index - 1), down = getLow(index - 1) - getLow(index);
    // Only the larger of the high's rise and the low's fall counts, and only if it is positive; a
    // tie gives 0 to both directional movements.
    return up > down && up > 0 ? up : 0f;
  }

  @Override
  public Float getNegativeDM(int index)
  {
    if (index < 1 || index >= size()) return null;
    float up = getHigh(index) - getHigh(index - 1), down = getLow(index - 1) - getLow(index);
    return down > up && down > 0 ? down : 0f;
  }

  @Override
  public Double getDouble(int index, Object input)
  {
    // Negative indexes are null for any input; indexes past the end are null for bar inputs but
    // still read the stored map for keys.
    if (index < 0) return null;
    if (input instanceof Enums.BarInput)
    {
      if (index >= size()) return null;
      float h = getHigh(index), l = getLow(index), c = getClose(index);
      switch((Enums.BarInput)input)
      {
        case OPEN: return (double)getOpen(index);
        case HIGH: return (double)h;
        case LOW: return (double)l;
        case CLOSE: return (double)c;
        case MIDPOINT: return (h + l) / 2.0;
        case TP: return (h + l + c) / 3.0;
        // Weights the close twice: high 12, low 8 and close 11 give (12 + 8 + 22) / 4 = 10.5.
        case WP: return (h + l + 2.0 * c) / 4.0;
        case TR: return (double)getTrueRange(index);
        case VOLUME: return (double)getVolume(index);
        default: throw new UnsupportedOperationException(input.toString());
      }
    }
    // Any other input is a value key; a stored non-number such as a Boolean reads as null here.
    Object v = getValue(index, input);
    return v instanceof Number ? ((Number)v).doubleValue() : null;
  }

  public Object getValue(int index, Object key)
  {
    Map<Integer, Object> m = values.get(key);
    return m == null ? null : m.get(index);
  }

  @Override public double getDouble(int index, Object input, double defVal) { Double d = getDouble(index, input); return d == null ? defVal : d; }
  @Override public void setDouble(int index, Object key, Double value) { setValue(index, key, value); }
  @Override public float getFloat(int index, Object input, float defVal) { Double d = getDouble(index, input); return d == null ? defVal : d.floatValue(); }
  @Override public void setFloat(int index, Object key, Float value) { setValue(index, key, value); }
  @Override public void setBoolean(int index, Object key, Boolean value) { setValue(index, key, value); }
  @Override public void setValue(int index, Object key, Object value) { values.computeIfAbsent(key, k -> new HashMap<>()).put(index, value); }

  @Override public void setComplete(int index) { complete.add(index); }
  @Override public void setComplete(int index, boolean c) { if (c) complete.add(index); else complete.remove(index); }
  @Override public boolean isComplete(int index) { return complete.contains(index); }
  /**
   * Only the one index in forming counts as open, independent of the set kept by setComplete.
   */
  @Override public boolean isBarComplete(int index) { return index != forming; }

  /**
   * Keys are "KEY:index" and "price:index", the strings tests look up in colors.
   */
  @Override public void setBarColor(int index, Object key, Color color) { colors.put(key + ":" + index, color); }
  @Override public void setPriceBarColor(int index, Color color) { colors.put("price:" + index, color); }

  @Override
  public Double ma(Enums.MAMethod method, int index, int period, Object input)
  {
    switch(method == null ? Enums.MAMethod.SMA : method)
    {
      case SMA: return sma(index, period, input);
      case EMA: return ema(index, period, input);
      case SMMA: return smma(index, period, input);
      case WMA: return wma(index, period, input);
      default: throw new UnsupportedOperationException(method.toString());
    }
  }

  @Override
  public Double sma(int index, int period, Object input)
  {
    // Null until index reaches period, so the window never includes bar 0: SMA(2) of 1, 2, 4, 8 is
    // first 3, at bar 2. Missing values are skipped and the mean is over those present.
    if (index < period) return null;
    double sum = 0;
    int count = 0;
    for(int i = index - period + 1; i <= index; i++)
    {
      Double v = getDouble(i, input);
      if (v == null) continue;
      sum += v;
      count++;
    }
    return count == 0 ? null : sum / count;
  }

  /**
   * Seeded with the simple average period bars after the first value (at index period for bar
   * inputs), then prev + 2/(period+1) * (value - prev).
   */
  public Double ema(int index, int period, Object input)
  {
    int start = 0;
    while (start < size() && getDouble(start, input) == null) start++;
    if (index < start + period) return null;
    // Seeds with the SMA over start+1 to start+period; e.g. start 0 and period 2 give null at 0
    // and 1, then the average of bars 1 and 2 at 2.
    if (index == start + period) return sma(index, period, input);
    Double prev = ema(index - 1, period, input), v = getDouble(index, input);
    // One missing value makes every later EMA null. E.g. prev 3, value 8, period 2 gives 3 + 2/3 *
    // 5 = 6.33.
    return prev == null || v == null ? null : prev + 2.0 / (period + 1) * (v - prev);
  }

  /** Wilder's: the simple average of the first period values, then (prev * (period-1) + value) / period. */
  @Override
  public Double smma(int index, int period, Object input)
  {
    int start = 0;
    while (start < size() && getDouble(start, input) == null) start++;
    // For bar inputs the seed is period; for a key first filled at s of 1 or more it is s + period
    // - 1, the last of the first period values, e.g. s 1 and period 2 seed at 2 from bars 1 and 2.
    int seed = Math.max(period, start + period - 1);
    if (index < seed) return null;
    if (index == seed)
    {
      double sum = 0;
      // Each value in the seed window must be present, because it is unboxed.
      for(int i = seed - period + 1; i <= seed; i++) sum += getDouble(i, input);
      return sum / period;
    }
    Double prev = smma(index - 1, period, input), v = getDouble(index, input);
    return prev == null || v == null ? null : (prev * (period - 1) + v) / period;
  }

  public Double wma(int index, int period, Object input)
  {
    if (index < period) return null;
    double sum = 0, weights = 0;
    for(int k = 0; k < period; k++)
    {
      // Weights run from period on the newest down to 1 on the oldest: period 3 over 1, 2, 4 gives
      // (3*4 + 2*2 + 1*1) / 6 = 17/6. Every value in the window must be present.
      sum += (period - k) * getDouble(index - k, input);
      weights += period - k;
    }
    return sum / weights;
  }

  @Override
  public Double sum(int index, int period, Object input)
  {
    double s = 0;
    // The window clips at bar 0 and a missing value adds 0, so sum(1, 5, input) covers bars 0 and
    // 1 only.
    for(int i = Math.max(0, index - period + 1); i <= index; i++) s += getDouble(i, input, 0);
    return s;
  }

  @Override
  public Double highest(int index, int period, Object input)
  {
    Double h = null;
    for(int i = Math.max(0, index - period + 1); i <= index; i++)
    {
      Double v = getDouble(i, input);
      // Missing values are skipped, and a window with none returns null; lowest works the same
      // way.
      if (v != null && (h == null || v > h)) h = v;
    }
    return h;
  }

  @Override
  public Double lowest(int index, int period, Object input)
  {
    Double l = null;
    for(int i = Math.max(0, index - period + 1); i <= index; i++)
    {
      Double v = getDouble(i, input);
      if (v != null && (l == null || v < l)) l = v;
    }
    return l;
  }

  @Override
  public Double std(int index, int period, Object input)
  {
    Double mean = sma(index, period, input);
    if (mean == null) return null;
    double sum = 0;
    // Population deviation over the same window the SMA used, dividing by period; e.g. 2, 3, 4, 5
    // around 3.5 give sqrt(1.25).
    for(int i = index - period + 1; i <= index; i++) sum += Math.pow(getDouble(i, input) - mean, 2);
    return Math.sqrt(sum / period);
  }

  @Override
  public Double atr(int index, int period)
  {
    if (index < period) return null;
    double sum = 0;
    // Plain average of true ranges, null below period like sma: closes 1, 2, 4 with period 2 have
    // ranges 1 and 2 at bars 1 and 2, so the ATR at bar 2 is 1.5.
    for(int i = index - period + 1; i <= index; i++) sum += getTrueRange(i);
    return sum / period;
  }
}
