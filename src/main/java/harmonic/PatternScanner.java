package harmonic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.pattern.PatternSettings;
import app.pattern.SwingPoint2;

import com.melsanex.platform.common.Enums.GartleyPattern;

/**
 * Finds harmonic patterns of one kind in the swings of a bar series: every run of alternating
 * swings X, A, B, C (and D) among the latest swings is checked with the pattern rules, and the
 * valid ones are returned best first.
 */
public class PatternScanner
{
  /** How many of the latest swings the points are taken from. */
  static final int RECENT_SWINGS = 12;

  private PatternScanner() {}

  public static List<PatternBase> scan(PatternSettings settings, GartleyPattern type, int max)
  {
    List<PatternBase> found = new ArrayList<>();
    if (settings == null || type == null || max <= 0) return found;
    ChartContext.setDataSeries(settings);
    try {
      List<SwingPoint2> all = settings.getSwingPoints();
      List<SwingPoint2> sw = all.subList(Math.max(0, all.size() - RECENT_SWINGS), all.size());
      int n = sw.size();
      // An AB=CD has four points: they are X, A, B and C of the pattern's rules
      boolean four = type == GartleyPattern.ABCD || type == GartleyPattern.ALT_ABCD;
      // Swings alternate, so consecutive swings give alternating points; a pattern may also skip
      // pairs of swings between its points.
      for (int x = 0; x + 3 < n; x++) {
        for (int a = x + 1; a < n; a += 2) {
          for (int b = a + 1; b < n; b += 2) {
            for (int c = b + 1; c < n; c += 2) {
              // With no D the pattern projects it; a 5-0 projects none, so it is found with its five points
              if (type != GartleyPattern.FIVE_O) check(settings, type, sw.get(x), sw.get(a), sw.get(b), sw.get(c), null, found);
              for (int d = c + 1; d < n && !four; d += 2) check(settings, type, sw.get(x), sw.get(a), sw.get(b), sw.get(c), sw.get(d), found);
            }
          }
        }
      }
      Collections.sort(found);
      return found.size() > max ? new ArrayList<>(found.subList(0, max)) : found;
    }
    finally {
      ChartContext.clear();
    }
  }

  /**
   * The best pattern of the kind in the bars, or null. legs is the number of legs of the kind
   * (3 for AB=CD, 4 for XABCD patterns, 5 for 5-0), as the scanner names it; the kind's rules
   * already say which points it has.
   */
  public static PatternBase find(PatternSettings settings, GartleyPattern type, int legs)
  {
    List<PatternBase> l = scan(settings, type, 1);
    return l.isEmpty() ? null : l.get(0);
  }

  private static void check(PatternSettings settings, GartleyPattern type, SwingPoint2 x, SwingPoint2 a, SwingPoint2 b, SwingPoint2 c, SwingPoint2 d,
      List<PatternBase> found)
  {
    HarmonicPattern p = new HarmonicPattern(type, settings, x, a, b, c, d);
    if (p.isValid() && p.hasMinimumReward()) found.add(p);
  }
}
