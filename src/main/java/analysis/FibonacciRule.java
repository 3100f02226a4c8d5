package analysis;

import java.util.Collection;

import com.melsanex.platform.common.HarmonicRules;
import com.melsanex.platform.common.Enums.RuleType;

/**
 * A Fibonacci ratio rule of a pattern leg: either a ratio the leg should equal (within a 5%
 * tolerance) or a range it should fall in. Scoring a leg gives up to the rule's points, more the
 * closer the leg is; the risk is the part of the points missed by the last leg scored. A rule left
 * out of the enabled rules scores nothing.
 */
public class FibonacciRule
{
  private static final double TOLERANCE = 0.05;

  private final RuleType type;
  private final double min, max;
  private final double points;
  private final HarmonicRules rule;
  private double risk = 1;

  /** A rule the value should equal. */
  public FibonacciRule(RuleType type, double ratio, double points, HarmonicRules rule)
  {
    this.type = type;
    this.min = ratio;
    this.max = ratio;
    this.points = points;
    this.rule = rule;
  }

  /** A rule the value should fall between min and max. */
  public FibonacciRule(double min, double max, double points, HarmonicRules rule)
  {
    this.type = null;
    this.min = Math.min(min, max);
    this.max = Math.max(min, max);
    this.points = points;
    this.rule = rule;
  }

  public HarmonicRules getRule() { return rule; }
  public double getPoints() { return points; }

  /** How well the value fits, from 0 to 1. */
  public double fit(double value)
  {
    if (Double.isNaN(value) || Double.isInfinite(value)) return 0;
    if (value >= min && value <= max) return 1;
    double edge = value < min ? min : max;
    double tol = TOLERANCE * Math.max(Math.abs(edge), 1e-9);
    return Math.max(0, 1 - Math.abs(value - edge) / tol);
  }

  /** The points the value earns; enabledRules, when a collection, lists the rules that count. */
  public double score(double value, Object enabledRules)
  {
    if (enabledRules instanceof Collection && !((Collection)enabledRules).contains(rule)) {
      risk = 0;
      return 0;
    }
    double f = fit(value);
    risk = 1 - f;
    return points * f;
  }

  /** The part of the rule the last value scored missed, from 0 (met) to 1 (failed). */
  public double getRisk() { return risk; }

  @Override
  public String toString() { return (type == null ? min + "-" + max : String.valueOf(min)) + " " + rule; }
}
