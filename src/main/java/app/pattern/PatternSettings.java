package app.pattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Enums.BarData;

/**
 * The bars a pattern search looks at, from a start bar to the last (or the last finished) bar, and
 * the swing highs and lows found in them. A swing is a bar whose high (low) is not topped (bottomed)
 * by the strength bars on either side; swings alternate, keeping the more extreme of two in a row.
 */
public class PatternSettings
{
  public static final int DEFAULT_STRENGTH = 3;

  private MWInstrument instrument;
  private List<Bar> bars;
  private int start;
  private BarData barData;
  private BarType barType;
  private int strength = DEFAULT_STRENGTH;
  private boolean includeCurrent = true;
  private boolean includeFutures = true;
  private boolean inverse = false;
  private boolean descending = false;
  private List<SwingPoint2> swings;

  public PatternSettings(MWInstrument instrument, List<Bar> bars, int start, BarData barData, BarType barType)
  {
    this.instrument = instrument;
    this.bars = bars == null ? Collections.emptyList() : bars;
    this.start = Math.max(0, start);
    this.barData = barData;
    this.barType = barType;
  }

  /** The same bars from a later start bar. */
  public PatternSettings(PatternSettings parent, int start)
  {
    this(parent.instrument, parent.bars, start, parent.barData, parent.barType);
    strength = parent.strength;
    includeCurrent = parent.includeCurrent;
    includeFutures = parent.includeFutures;
    inverse = parent.inverse;
  }

  public MWInstrument getInstrument() { return instrument; }
  public BarData getBarData() { return barData; }
  public BarType getBarType() { return barType; }
  public List<Bar> getBars() { return bars; }
  public int getStartIndex() { return start; }

  public int getStrength() { return strength; }
  public void setStrength(int strength) { this.strength = Math.max(1, strength); swings = null; }

  public boolean isIncludeCurrent() { return includeCurrent; }
  public void setIncludeCurrent(boolean b) { includeCurrent = b; swings = null; }
  public boolean isIncludeFutures() { return includeFutures; }
  public void setIncludeFutures(boolean b) { includeFutures = b; }
  public boolean isInverse() { return inverse; }
  public void setInverse(boolean b) { inverse = b; }
  public boolean isDescending() { return descending; }
  public void setDescending(boolean b) { descending = b; }
  /** Whether the search looks for an up move (starting at a low). */
  public boolean isUp() { return !descending; }

  /** The number of bars searched: to the last bar, or the last finished one. */
  public int getBarCount()
  {
    int n = bars.size();
    return includeCurrent || n == 0 ? n : n - 1;
  }

  public Bar getBar(int i) { return bars.get(i); }
  public float getHigh(int i) { return bars.get(i).getHigh(); }
  public float getLow(int i) { return bars.get(i).getLow(); }
  public long getTime(int i) { return bars.get(i).getTime(); }

  /** The index of the last bar searched. */
  public int getCurrentIndex() { return getBarCount() - 1; }

  public float getLastPrice()
  {
    int i = getCurrentIndex();
    return i < 0 ? 0 : bars.get(i).getClose();
  }

  public long getEndTime()
  {
    int i = getCurrentIndex();
    return i < 0 ? 0 : bars.get(i).getEndTime();
  }

  /** The bar of the highest high after index i. */
  public int nextUp(int i)
  {
    int best = -1;
    for (int j = Math.max(start, i + 1); j < getBarCount(); j++) if (best < 0 || getHigh(j) > getHigh(best)) best = j;
    return best < 0 ? i : best;
  }

  /** The bar of the lowest low after index i. */
  public int nextDown(int i)
  {
    int best = -1;
    for (int j = Math.max(start, i + 1); j < getBarCount(); j++) if (best < 0 || getLow(j) < getLow(best)) best = j;
    return best < 0 ? i : best;
  }

  public List<SwingPoint2> getSwingPoints()
  {
    if (swings == null) swings = findSwings();
    return swings;
  }

  /** The swings starting with a low (inverse) or a high. */
  public List<SwingPoint2> getSwingPoints(boolean startWithLow)
  {
    List<SwingPoint2> l = new ArrayList<>(getSwingPoints());
    while (!l.isEmpty() && l.get(0).isHigh() == startWithLow) l.remove(0);
    return l;
  }

  private boolean isSwing(int i, boolean high)
  {
    int n = getBarCount();
    for (int k = 1; k <= strength; k++) {
      for (int j : new int[] { i - k, i + k }) {
        if (j < start || j >= n) continue;
        if (high ? getHigh(j) > getHigh(i) : getLow(j) < getLow(i)) return false;
      }
    }
    return true;
  }

  private int strengthOf(int i, boolean high)
  {
    int s = 0, n = getBarCount();
    while (true) {
      int k = s + 1, l = i - k, r = i + k;
      if (l < start && r >= n) return s;
      if (l >= start && (high ? getHigh(l) > getHigh(i) : getLow(l) < getLow(i))) return s;
      if (r < n && (high ? getHigh(r) > getHigh(i) : getLow(r) < getLow(i))) return s;
      s = k;
    }
  }

  private List<SwingPoint2> findSwings()
  {
    List<SwingPoint2> l = new ArrayList<>();
    int n = getBarCount();
    for (int i = start; i < n; i++) {
      boolean hi = isSwing(i, true), lo = isSwing(i, false);
      if (hi && lo) {
        // An outside bar: take the side that continues the alternation.
        boolean lastHigh = !l.isEmpty() && l.get(l.size() - 1).isHigh();
        add(l, new SwingPoint2(this, i, !lastHigh, strengthOf(i, !lastHigh)));
      }
      else if (hi) add(l, new SwingPoint2(this, i, true, strengthOf(i, true)));
      else if (lo) add(l, new SwingPoint2(this, i, false, strengthOf(i, false)));
    }
    return l;
  }

  /** Adds a swing; two in a row of the same kind keep the more extreme. */
  private static void add(List<SwingPoint2> l, SwingPoint2 p)
  {
    if (!l.isEmpty()) {
      SwingPoint2 last = l.get(l.size() - 1);
      if (last.isHigh() == p.isHigh()) {
        boolean better = p.isHigh() ? p.getPrice() > last.getPrice() : p.getPrice() < last.getPrice();
        if (better) l.set(l.size() - 1, p);
        return;
      }
    }
    l.add(p);
  }
}
