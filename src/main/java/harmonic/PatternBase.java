package harmonic;

import java.util.ArrayList;
import java.util.List;

import analysis.FibonacciRule;
import app.config.ComponentSettings;
import app.config.PatternSignal;
import app.pattern.PatternSettings;
import app.pattern.SwingPoint2;

import com.melsanex.platform.common.HarmonicRules;
import com.melsanex.platform.common.Enums.GartleyPattern;
import com.melsanex.platform.common.Enums.RuleType;
import com.melsanex.platform.ui.draw.Anchor;

/**
 * A chart pattern made of swing points (harmonic XABCD patterns, Elliott waves): its rules say
 * whether the points set so far form it, and its reward and risk score how well they do. The score
 * (1 for a perfect fit, lower as the risk grows) orders patterns, best first.
 */
public abstract class PatternBase implements Comparable<PatternBase>
{
  /** How far price has come back from the extreme after C while D forms: 0.382 to 0.886. */
  protected static FibonacciRule cdRuleA = new FibonacciRule(RuleType.EQUALS, 0.382, 1, HarmonicRules.BC_382_AB);
  protected static FibonacciRule cdRuleB = new FibonacciRule(RuleType.EQUALS, 0.618, 1, HarmonicRules.AB_618_XA);
  protected static FibonacciRule cdRuleC = new FibonacciRule(RuleType.EQUALS, 0.786, 1, HarmonicRules.AB_786_XA);
  protected static FibonacciRule cdRuleD = new FibonacciRule(RuleType.EQUALS, 0.886, 1, HarmonicRules.BC_886_AB);

  protected PatternSettings settings;
  protected GartleyPattern pattern;
  protected List<SwingPoint2> points = new ArrayList<>();
  protected boolean allPointsSet = false;
  protected boolean valid = false;
  protected double reward = 0, risk = 0, rewardAb = 0, rewardBc = 0;
  /** The rules that count when scoring; null means all of them. */
  protected Object ruleSettings = null;
  private double limit = Double.NaN;

  protected PatternBase(PatternSettings settings)
  {
    this.settings = settings;
  }

  protected PatternBase(PatternSettings settings, GartleyPattern pattern)
  {
    this(settings);
    this.pattern = pattern;
  }

  public PatternSettings getSettings() { return settings; }

  /** The kind of harmonic pattern (null for other patterns). */
  public GartleyPattern getType() { return pattern; }
  public GartleyPattern getPatternType() { return pattern; }

  /** The anchors to draw the pattern with, a guess standing in for points not yet formed. */
  public abstract List<Anchor> computePoints();

  /** The drawing settings of the pattern. */
  public abstract ComponentSettings createPattern();

  public abstract boolean isValid();

  /** The settings of the pattern's drawing. */
  public ComponentSettings getPattern() { return createPattern(); }

  public PatternSignal getSignal()
  {
    ComponentSettings c = createPattern();
    return c instanceof PatternSignal ? (PatternSignal)c : null;
  }

  public List<SwingPoint2> getSwingPoints() { return new ArrayList<>(points); }

  public SwingPoint2 getPoint(int i) { return i >= 0 && i < points.size() ? points.get(i) : null; }

  public List<Anchor> getAnchors()
  {
    ChartContext.setDataSeries(settings);
    return computePoints();
  }

  public boolean isComplete() { return allPointsSet; }

  /** The first point, X. */
  protected SwingPoint2 getPointsXPlaceholder() { return points.isEmpty() ? null : points.get(0); }

  /** The first leg goes up: an XABCD pattern whose X is a low completes with a buy (an AB=CD whose A is a low, with a sell). */
  public boolean isBullish()
  {
    if (points.size() < 2) return true;
    return points.get(0).getPrice() < points.get(1).getPrice();
  }

  /**
   * True when the leg from a to b is not the one to look at: a bar between them goes beyond b
   * (b is not the turning point) or beyond a (a is not where the leg starts).
   */
  protected boolean isDuplicateLeg(SwingPoint2 a, SwingPoint2 b)
  {
    if (a == null || b == null || settings == null) return false;
    boolean up = b.getPrice() > a.getPrice();
    for (int i = a.getIndex() + 1; i < b.getIndex(); i++) {
      if (up && (settings.getHigh(i) > b.getPrice() || settings.getLow(i) < a.getPrice())) return true;
      if (!up && (settings.getLow(i) < b.getPrice() || settings.getHigh(i) > a.getPrice())) return true;
    }
    return false;
  }

  /** A bonus for a strong swing: up to one point when its strength reaches maxStrength bars. */
  protected double getCompositeReward(SwingPoint2 p, int maxStrength, String leg)
  {
    if (p == null || maxStrength <= 0) return 0;
    return Math.min(p.getStrength(), maxStrength) / (double)maxStrength;
  }

  /** The summed points of the legs; risk is summed alongside. */
  public double computeRiskReward()
  {
    return reward;
  }

  public boolean hasMinimumReward()
  {
    computeRiskReward();
    return reward > 0;
  }

  /** How well the pattern fits: 1 with no risk, tending to 0 as the risk grows. */
  public double getScore()
  {
    ChartContext.setDataSeries(settings);
    reward = computeRiskReward();
    return 1 / (1 + Math.max(0, risk));
  }

  /** The price the pattern completes at (its D target), set by the scanner. */
  public double getLimit()
  {
    if (Double.isNaN(limit)) {
      List<Anchor> a = getAnchors();
      limit = a.isEmpty() ? 0 : a.get(a.size() - 1).getPrice();
    }
    return limit;
  }

  public void setLimit(double limit) { this.limit = limit; }

  /** The size of the pattern: the price distance of its first leg. */
  public double getRange()
  {
    if (points.size() < 2) return 0;
    return Math.abs(points.get(1).getPrice() - points.get(0).getPrice());
  }

  @Override
  public int compareTo(PatternBase o) { return Double.compare(o.getScore(), getScore()); }
}
