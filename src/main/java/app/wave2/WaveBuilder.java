package app.wave2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.config.WaveData;
import app.pattern.PatternFactory;
import app.pattern.PatternResult;
import app.pattern.PatternSettings;
import app.pattern.SwingPoint2;
import app.wave.WavePoint;

import com.melsanex.platform.common.Enums.Wave;
import com.melsanex.platform.common.Enums.WaveType;
import com.melsanex.platform.ui.component.ProgressListener;
import com.melsanex.platform.ui.draw.CompositeGraph;

/**
 * Finds Elliott waves in bars. A wave from one bar to another is searched among the swings
 * between them (the swing strength is raised until few enough are left): every choice of inner
 * points that alternate between highs and lows is checked with the rules of the wave's type, and
 * the best scoring one wins. A wave is split by matching each of its legs again with the wave
 * types that leg may be (impulse legs 1, 3 and 5 are motive waves, 2 and 4 corrections...).
 */
public class WaveBuilder
{
  /** At most this many swings are searched for the inner points of a wave. */
  static final int MAX_CANDIDATES = 16;

  private WaveBuilder() {}

  // ---------- Entry points ---------- //

  /**
   * The best wave of the types from the first bar (the start swing) to the extreme the price
   * reaches after it (or the end swing), as the root of a tree of waves; null when none fits.
   */
  public static WaveNode build(PatternSettings ps, SwingPoint2 start, SwingPoint2 end, ProgressListener progress, int percent, Wave... types)
  {
    if (ps == null || ps.getBarCount() < 3) return null;
    int s = start != null ? start.getIndex() : ps.getStartIndex();
    boolean up = start != null ? start.isLow() : startsLow(ps, s, ps.getCurrentIndex());
    int e = end != null ? end.getIndex() : extremeAfter(ps, s, ps.getCurrentIndex(), up);
    WaveBase best = null;
    for (Wave type : types) {
      if (progress != null && progress.isCancelled()) return null;
      WaveBase w = search(ps, type, s, e, up, true, WaveBase.getPointCount(type), false);
      if (w != null && (best == null || w.getScore() > best.getScore())) best = w;
    }
    if (progress != null) progress.onMessage("MSG_ANALYZE_FINDING_TOP_PATTERN", percent);
    return best == null ? null : new WaveNode(best);
  }

  /**
   * The best wave of the type over the bars (from the start swing, or the first bar, to the end
   * swing or the last bar); with moveEnd the wave may end at an earlier swing that fits better.
   */
  public static PatternResult matchPattern(PatternSettings ps, SwingPoint2 start, SwingPoint2 end, Wave type, boolean moveEnd)
  {
    if (ps == null || ps.getBarCount() < 3 || type == null) return null;
    int s = start != null ? start.getIndex() : ps.getStartIndex();
    int e = end != null ? end.getIndex() : ps.getCurrentIndex();
    boolean up = start != null ? start.isLow() : price(ps, e, true) - ps.getLow(s) >= ps.getHigh(s) - price(ps, e, false);
    WaveBase w = search(ps, type, s, e, up, !moveEnd, WaveBase.getPointCount(type), false);
    return w == null ? null : new WaveNode(w);
  }

  /** The wave of the saved model fitted again to the bars between its first and last point (same type). */
  public static WaveNode fit(PatternSettings ps, WaveData data)
  {
    if (ps == null || data == null || data.getPoints().size() < 2) return null;
    int s = indexOf(ps, data.getStartPoint().getTime()), e = indexOf(ps, data.getEndPoint().getTime());
    if (e <= s) return null;
    boolean locked = false;
    for (int i = 1; i < data.getPoints().size() - 1; i++) locked |= data.getPoint(i).isLocked();
    WaveBase w = locked ? null : search(ps, data.getWave(), s, e, data.isUp(), true, data.getPointCount(), false);
    if (w == null) w = fromPoints(ps, data);
    return new WaveNode(w);
  }

  /** The wave of the saved model through the bars of its points as they are. */
  public static WaveNode of(PatternSettings ps, WaveData data)
  {
    return ps == null || data == null || data.getPoints().size() < 2 ? null : new WaveNode(fromPoints(ps, data));
  }

  /** The wave of the type now in its second wave (three points found, the last one the latest turn). */
  public static PatternResult wave2(PatternSettings ps, Wave type) { return forming(ps, type, 3); }
  public static PatternResult wave3(PatternSettings ps, Wave type) { return forming(ps, type, 4); }
  public static PatternResult wave4(PatternSettings ps, Wave type) { return forming(ps, type, 5); }
  public static PatternResult wave5(PatternSettings ps, Wave type) { return forming(ps, type, 6); }

  private static PatternResult forming(PatternSettings ps, Wave type, int count)
  {
    if (ps == null || ps.getBarCount() < count) return null;
    int s = ps.getStartIndex(), e = ps.getCurrentIndex();
    WaveBase w = search(ps, type, s, e, startsLow(ps, s, e), false, count, true);
    return w == null ? null : new PatternResult(w);
  }

  /** The search settings for the bars from one wave point to another on the chart. */
  public static PatternSettings createPattern(CompositeGraph chart, WavePoint start, WavePoint end)
  {
    if (chart == null || start == null || end == null) return null;
    long t0 = Math.min(start.getTime(), end.getTime()), t1 = Math.max(start.getTime(), end.getTime());
    return PatternFactory.create(chart, t0, t1);
  }

  // ---------- Splitting ---------- //

  /** The wave types each leg of a wave may be, by the wave's type and the leg. */
  static Wave[] subTypes(Wave parent, int leg)
  {
    switch (parent) {
      case IMPULSE:
        if (leg == 1) return new Wave[] { Wave.IMPULSE, Wave.LEADING_DIAGONAL };
        if (leg == 3) return new Wave[] { Wave.IMPULSE };
        if (leg == 5) return new Wave[] { Wave.IMPULSE, Wave.ENDING_DIAGONAL };
        if (leg == 2) return new Wave[] { Wave.CORRECTION, Wave.COMBINATION };
        return new Wave[] { Wave.CORRECTION, Wave.TRIANGLE, Wave.COMBINATION };
      case CORRECTION:
        if (leg == 1) return new Wave[] { Wave.IMPULSE, Wave.CORRECTION };
        if (leg == 2) return new Wave[] { Wave.CORRECTION, Wave.TRIANGLE };
        return new Wave[] { Wave.IMPULSE, Wave.ENDING_DIAGONAL };
      case COMBINATION: case TRIPLE_COMBO:
        return leg % 2 == 1 ? new Wave[] { Wave.CORRECTION, Wave.TRIANGLE } : new Wave[] { Wave.CORRECTION };
      default:
        return new Wave[] { Wave.CORRECTION };
    }
  }

  /** Matches each leg of the wave again; the legs no wave fits are left out. */
  public static Map<WaveType, PatternResult> decompose(PatternResult result)
  {
    Map<WaveType, PatternResult> m = new LinkedHashMap<>();
    WaveBase w = result.getWave();
    if (w == null || !w.isComplete()) return m;
    PatternSettings ps = w.getSettings();
    WaveType[] names = WaveData.getPointTypes(w.getWave());
    for (int k = 1; k < w.getCount(); k++) {
      SwingPoint2 a = w.getPoint(k - 1), b = w.getPoint(k);
      boolean up = b.getPrice() > a.getPrice();
      WaveBase best = null;
      for (Wave type : subTypes(w.getWave(), k)) {
        WaveBase sub = search(ps, type, a.getIndex(), b.getIndex(), up, true, WaveBase.getPointCount(type), false);
        if (sub != null && (best == null || sub.getScore() > best.getScore())) best = sub;
      }
      if (best != null) m.put(names[k], result.newResult(best));
    }
    return m;
  }

  // ---------- Search ---------- //

  /**
   * The best wave of the type with count points from bar s: with fixedEnd its last point is bar
   * e, with latest it is the latest swing of its kind, else any swing up to e.
   */
  static WaveBase search(PatternSettings ps, Wave type, int s, int e, boolean up, boolean fixedEnd, int count, boolean latest)
  {
    if (e - s < count - 1 || count < 2) return null;
    SwingPoint2 first = new SwingPoint2(ps, s, !up, 0);
    SwingPoint2 last = fixedEnd ? new SwingPoint2(ps, e, (count - 1) % 2 == 1 == up, 0) : null;
    List<SwingPoint2> cands = candidates(ps, s, fixedEnd ? e - 1 : e);
    if (latest) {
      // The wave ends at the latest turn: later swings of the other kind may follow it only
      // as the bar now forming.
      boolean lastHigh = (count - 1) % 2 == 1 == up;
      SwingPoint2 l = null;
      for (SwingPoint2 c : cands) if (c.isHigh() == lastHigh) l = c;
      if (l == null) return null;
      for (SwingPoint2 c : cands) if (c.getIndex() > l.getIndex() && c.getIndex() < e) return null;
      last = l;
      List<SwingPoint2> inner = new ArrayList<>();
      for (SwingPoint2 c : cands) if (c.getIndex() < l.getIndex()) inner.add(c);
      cands = inner;
    }
    SwingPoint2[] pts = new SwingPoint2[count];
    pts[0] = first;
    WaveBase[] best = new WaveBase[1];
    choose(ps, type, pts, 1, cands, 0, up, last, best);
    return best[0];
  }

  private static void choose(PatternSettings ps, Wave type, SwingPoint2[] pts, int k, List<SwingPoint2> cands, int from, boolean up,
      SwingPoint2 last, WaveBase[] best)
  {
    int n = pts.length;
    if (k == n - 1 && last != null) {
      pts[k] = last;
      offer(ps, type, pts, best);
      return;
    }
    boolean high = k % 2 == 1 == up;
    for (int i = from; i < cands.size(); i++) {
      SwingPoint2 c = cands.get(i);
      if (c.isHigh() != high) continue;
      pts[k] = c;
      WaveBase partial = WaveBase.create(ps, type, java.util.Arrays.copyOf(pts, k + 1));
      if (!partial.isValid()) continue;
      if (k == n - 1) offer(ps, type, pts, best);
      else choose(ps, type, pts, k + 1, cands, i + 1, up, last, best);
    }
  }

  private static void offer(PatternSettings ps, Wave type, SwingPoint2[] pts, WaveBase[] best)
  {
    WaveBase w = WaveBase.create(ps, type, pts.clone());
    if (!w.isValid()) return;
    if (best[0] == null || w.getScore() > best[0].getScore()) best[0] = w;
  }

  /**
   * The alternating swings of the bars after s up to e, at the lowest strength that leaves at
   * most MAX_CANDIDATES of them.
   */
  static List<SwingPoint2> candidates(PatternSettings ps, int s, int e)
  {
    List<SwingPoint2> l = new ArrayList<>();
    for (int strength = 1; strength <= Math.max(1, (e - s) / 2); strength++) {
      l = swings(ps, s, e, strength);
      if (l.size() <= MAX_CANDIDATES) break;
    }
    return l;
  }

  private static List<SwingPoint2> swings(PatternSettings ps, int s, int e, int strength)
  {
    List<SwingPoint2> l = new ArrayList<>();
    for (int i = s + 1; i <= e; i++) {
      boolean hi = true, lo = true;
      for (int j = Math.max(s, i - strength); j <= Math.min(e, i + strength); j++) {
        if (j == i) continue;
        hi &= ps.getHigh(j) <= ps.getHigh(i);
        lo &= ps.getLow(j) >= ps.getLow(i);
      }
      if (hi) add(l, new SwingPoint2(ps, i, true, strength));
      if (lo) add(l, new SwingPoint2(ps, i, false, strength));
    }
    return l;
  }

  /** Adds a swing; of two in a row of the same kind the more extreme stays. */
  private static void add(List<SwingPoint2> l, SwingPoint2 p)
  {
    if (!l.isEmpty()) {
      SwingPoint2 last = l.get(l.size() - 1);
      if (last.isHigh() == p.isHigh()) {
        if (p.isHigh() ? p.getPrice() > last.getPrice() : p.getPrice() < last.getPrice()) l.set(l.size() - 1, p);
        return;
      }
    }
    l.add(p);
  }

  // ---------- Bars ---------- //

  private static float price(PatternSettings ps, int i, boolean high) { return high ? ps.getHigh(i) : ps.getLow(i); }

  /** Whether the move from bar s is up: the rise to the highest high after it beats the fall to the lowest low. */
  static boolean startsLow(PatternSettings ps, int s, int e)
  {
    float hi = ps.getHigh(s), lo = ps.getLow(s);
    for (int i = s + 1; i <= e; i++) {
      hi = Math.max(hi, ps.getHigh(i));
      lo = Math.min(lo, ps.getLow(i));
    }
    return hi - ps.getLow(s) >= ps.getHigh(s) - lo;
  }

  /** The bar of the highest high (lowest low) after bar s up to bar e. */
  static int extremeAfter(PatternSettings ps, int s, int e, boolean high)
  {
    int best = Math.min(e, s + 1);
    for (int i = best; i <= e; i++) if (high ? ps.getHigh(i) > ps.getHigh(best) : ps.getLow(i) < ps.getLow(best)) best = i;
    return best;
  }

  /** The index of the last bar starting at or before the time. */
  static int indexOf(PatternSettings ps, long time)
  {
    int idx = 0;
    for (int i = 0; i < ps.getBarCount(); i++) if (ps.getTime(i) <= time) idx = i;
    return idx;
  }

  /** The wave of the model's type through the bars of its points as they are. */
  static WaveBase fromPoints(PatternSettings ps, WaveData data)
  {
    List<WavePoint> l = data.getPoints();
    boolean up = data.isUp();
    SwingPoint2[] pts = new SwingPoint2[l.size()];
    for (int i = 0; i < pts.length; i++) pts[i] = new SwingPoint2(ps, indexOf(ps, l.get(i).getTime()), i % 2 == 1 == up, 0);
    return WaveBase.create(ps, data.getWave(), pts);
  }
}
