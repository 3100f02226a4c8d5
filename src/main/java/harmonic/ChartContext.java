package harmonic;

import app.pattern.PatternSettings;

/**
 * The bar series a pattern is being checked against. A scan sets it before it validates and scores
 * patterns, so the rules can look at the bars after a swing and at the last price. It is kept per
 * thread, so scans on several threads do not mix.
 */
public class ChartContext
{
  private static final ThreadLocal<PatternSettings> current = new ThreadLocal<>();

  private ChartContext() {}

  public static void setDataSeries(PatternSettings settings) { current.set(settings); }
  public static void clear() { current.remove(); }

  public static PatternSettings getDataSeries() { return current.get(); }

  /** The index of the last bar of the series, or -1 without one. */
  public static int getCurrentIndex()
  {
    PatternSettings s = current.get();
    return s == null ? -1 : s.getCurrentIndex();
  }

  public static float getLastPrice()
  {
    PatternSettings s = current.get();
    return s == null ? 0 : s.getLastPrice();
  }
}
