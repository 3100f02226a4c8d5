package app.wave2;

import java.util.ArrayList;
import java.util.List;

import app.config.ComponentSettings;
import app.config.WaveData;
import app.pattern.PatternSettings;
import app.pattern.SwingPoint2;
import harmonic.PatternBase;

import com.melsanex.platform.common.Enums.Wave;
import com.melsanex.platform.ui.draw.Anchor;

/**
 * An Elliott wave found in the swings of a bar series: its points (the origin and the end of
 * each of its waves, fewer while it is still forming) are checked against the rules of its type,
 * and it is scored by how close its waves' ratios come to the Fibonacci ratios they usually have.
 *
 * <p>The rules, for a wave whose first leg rises (a falling wave is checked mirrored):
 * <ul>
 * <li>the legs alternate: every odd leg rises, every even leg falls;</li>
 * <li>impulse: 2 ends above 0, 3 goes beyond 1, 4 ends above 1 (no overlap), and 3 is not the
 * shortest of 1, 3 and 5;</li>
 * <li>diagonals: 2 ends above 0, 3 beyond 1, 4 overlaps 1 but ends above 2, and the wedge
 * contracts (3 shorter than 1, 5 shorter than 3, 4 shorter than 2);</li>
 * <li>correction: B retraces 20% to 138.2% of A, C is 61.8% to 261.8% of A;</li>
 * <li>triangle: each leg is shorter than the one before;</li>
 * <li>combinations: X retraces 10% to 138.2% of W (or Y), Y (and Z) are half to twice W.</li>
 * </ul>
 */
public class WaveBase extends PatternBase
{
  protected final Wave wave;

  public WaveBase(PatternSettings ps, Wave wave, SwingPoint2... pts)
  {
    super(ps);
    this.wave = wave;
    for (SwingPoint2 p : pts) if (p != null) points.add(p);
    allPointsSet = points.size() == getPointCount(wave);
  }

  /** The wave of the type through the points. */
  public static WaveBase create(PatternSettings ps, Wave wave, SwingPoint2... pts)
  {
    if (wave == Wave.LEADING_DIAGONAL && pts.length == 6) return new LeadingDiagonalWave(ps, pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
    if (wave == Wave.ENDING_DIAGONAL && pts.length == 6) return new EndingDiagonalWave(ps, pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
    return new WaveBase(ps, wave, pts);
  }

  public Wave getWave() { return wave; }

  /** The number of points of a finished wave of the type. */
  public static int getPointCount(Wave wave)
  {
    return wave == Wave.CORRECTION || wave == Wave.COMBINATION ? 4 : 6;
  }

  public int getCount() { return points.size(); }

  /** Whether the first leg rises. */
  public boolean isUp() { return points.size() < 2 || points.get(1).getPrice() >= points.get(0).getPrice(); }

  /** The price of point i, mirrored for a falling wave so that the first leg always rises. */
  protected double v(int i) { return isUp() ? points.get(i).getPrice() : -points.get(i).getPrice(); }

  /** The (mirrored) length of leg k, from point k-1 to point k. */
  protected double leg(int k) { return v(k) - v(k - 1); }

  @Override
  public boolean isValid()
  {
    int n = points.size();
    if (n < 2) return false;
    for (int k = 1; k < n; k++) {
      if (points.get(k).getIndex() <= points.get(k - 1).getIndex()) return false;
      double l = leg(k);
      if (k % 2 == 1 ? l <= 0 : l >= 0) return false;
    }
    switch (wave) {
      case IMPULSE: return impulse(n);
      case LEADING_DIAGONAL: case ENDING_DIAGONAL: return diagonal(n);
      case CORRECTION: return correction(n);
      case TRIANGLE: return triangle(n);
      default: return combination(n);
    }
  }

  private boolean impulse(int n)
  {
    if (n > 2 && v(2) <= v(0)) return false;
    if (n > 3 && v(3) <= v(1)) return false;
    if (n > 4 && v(4) <= v(1)) return false;
    if (n > 5 && leg(3) < leg(1) && leg(3) < leg(5)) return false;
    return true;
  }

  private boolean diagonal(int n)
  {
    if (n > 2 && v(2) <= v(0)) return false;
    if (n > 3 && (v(3) <= v(1) || leg(3) >= leg(1))) return false;
    if (n > 4 && (v(4) >= v(1) || v(4) <= v(2) || -leg(4) >= -leg(2))) return false;
    if (n > 5 && leg(5) >= leg(3)) return false;
    return true;
  }

  private boolean correction(int n)
  {
    if (n > 2) {
      double b = -leg(2) / leg(1);
      if (b < 0.2 || b > 1.382) return false;
    }
    if (n > 3) {
      double c = leg(3) / leg(1);
      if (c < 0.618 || c > 2.618) return false;
    }
    return true;
  }

  private boolean triangle(int n)
  {
    for (int k = 2; k < n; k++) if (Math.abs(leg(k)) >= Math.abs(leg(k - 1))) return false;
    return true;
  }

  private boolean combination(int n)
  {
    for (int k = 2; k < n; k++) {
      double r = Math.abs(leg(k) / leg(k - 1));
      if (k % 2 == 0 ? r < 0.1 || r > 1.382 : Math.abs(leg(k) / leg(1)) < 0.5 || Math.abs(leg(k) / leg(1)) > 2) return false;
    }
    return true;
  }

  /** The ratios that are scored: {leg, base leg, ideal ratios...}; the ratio is |leg / base|. */
  private double[][] guidelines()
  {
    switch (wave) {
      case IMPULSE:
        return new double[][] { { 2, 1, 0.5, 0.618 }, { 3, 1, 1.618, 2.618 }, { 4, 3, 0.236, 0.382 }, { 5, 1, 0.618, 1.0, 1.618 } };
      case LEADING_DIAGONAL: case ENDING_DIAGONAL:
        return new double[][] { { 2, 1, 0.618, 0.786 }, { 3, 1, 0.618, 0.786 }, { 4, 3, 0.618, 0.786 }, { 5, 3, 0.618, 0.786 } };
      case CORRECTION:
        return new double[][] { { 2, 1, 0.5, 0.618, 1.0 }, { 3, 1, 1.0, 1.618 } };
      case TRIANGLE:
        return new double[][] { { 2, 1, 0.618 }, { 3, 2, 0.618 }, { 4, 3, 0.618 }, { 5, 4, 0.618 } };
      default:
        return new double[][] { { 2, 1, 0.618, 1.0 }, { 3, 1, 1.0 }, { 4, 3, 0.618, 1.0 }, { 5, 1, 1.0 } };
    }
  }

  /**
   * The risk is the mean distance (in log terms) of the wave's ratios from the nearest ideal one;
   * the reward is the number of ratios measured.
   */
  @Override
  public double computeRiskReward()
  {
    double sum = 0;
    int count = 0;
    for (double[] g : guidelines()) {
      int k = (int)g[0], base = (int)g[1];
      if (k >= points.size() || leg(base) == 0) continue;
      double r = Math.abs(leg(k) / leg(base));
      double best = Double.MAX_VALUE;
      for (int i = 2; i < g.length; i++) best = Math.min(best, r <= 0 ? 10 : Math.abs(Math.log(r / g[i])));
      sum += best;
      count++;
    }
    risk = count == 0 ? 1 : sum / count;
    reward = count;
    return reward;
  }

  @Override
  public double getScore()
  {
    computeRiskReward();
    return 1 / (1 + Math.max(0, risk));
  }

  @Override
  public List<Anchor> computePoints()
  {
    List<Anchor> l = new ArrayList<>();
    for (SwingPoint2 p : points) l.add(new Anchor(p.getTime(), p.getPrice()));
    return l;
  }

  /** The saved model of the wave through its points. */
  @Override
  public ComponentSettings createPattern()
  {
    List<Anchor> a = computePoints();
    WaveData d = new WaveData(wave, a.toArray(new Anchor[0]));
    d.setComplete(allPointsSet);
    return d;
  }

  @Override
  public String toString() { return wave + points.toString(); }
}
