/*
 * Validates and scores a five-point harmonic price pattern (X, A, B, C, D) of one chosen type, and
 * builds anchors for drawing it. The constructor stores the non-null swing points in order.
 * isValid then checks one leg at a time, and each check runs only when the earlier ones passed and
 * its end point exists. computeRiskReward walks the same stages, adds up scores from the shared
 * static Fibonacci rules and accumulates the inherited risk field; hasMinimumReward stores that
 * total and compares it with 2. computePoints fills a missing C or D with an estimated anchor,
 * which createPattern and getPattern wrap in a PatternSignal. Several checks read live chart state
 * through ChartContext, so results depend on when they are called.
 */
package harmonic;

import app.config.ComponentSettings;
import app.config.PatternSignal;

import analysis.FibonacciRule;
import app.pattern.PatternSettings;
import app.pattern.SwingPoint2;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.HarmonicRules;
import com.melsanex.platform.common.Enums.GartleyPattern;
import com.melsanex.platform.common.Enums.RuleType;
import com.melsanex.platform.ui.draw.Anchor;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all of the logic to determine if a pattern is valid
 * and what the real-time reward is
 *
 */
public class HarmonicPattern extends PatternBase
{
  // X-A
  private static FibonacciRule abRetrace618 = new FibonacciRule(RuleType.EQUALS, 0.618, 3, HarmonicRules.AB_618_XA);
  private static FibonacciRule abRetrace50 = new FibonacciRule(RuleType.EQUALS, 0.5, 3, HarmonicRules.AB_50_XA);
  private static FibonacciRule abRetrace382 = new FibonacciRule(RuleType.EQUALS, 0.382, 3, HarmonicRules.AB_382_XA);
  private static FibonacciRule abRetrace886 = new FibonacciRule(RuleType.EQUALS, 0.886, 3, HarmonicRules.AB_886_XA);
  private static FibonacciRule abRetrace786 = new FibonacciRule(RuleType.EQUALS, 0.786, 3, HarmonicRules.AB_786_XA);
  /**
   * Rules built with two ratios instead of RuleType.EQUALS take a low and high bound rather than a
   * single target; all of these fields are static, so every pattern instance scores against the
   * same rule objects.
   */
  private static FibonacciRule abRetrace38786 = new FibonacciRule(0.38, 0.786, 2, HarmonicRules.AB_38_786_XA);
  private static FibonacciRule abRetrace382618 = new FibonacciRule(0.382, 0.618, 3, HarmonicRules.AB_382_618_XA);
  /**
   * Although grouped with the XA rules, this range rule is used for the Shark's D, scored against
   * the AD/XA ratio in computeDeReward.
   */
  private static FibonacciRule deRetrace886113 = new FibonacciRule(0.886, 1.13, 2, HarmonicRules.D_886_113_XA);

  // A-B-C
  private static FibonacciRule bcRetrace382 = new FibonacciRule(RuleType.EQUALS, 0.382, 1.5, HarmonicRules.BC_382_AB);
  private static FibonacciRule bcRetrace886 = new FibonacciRule(RuleType.EQUALS, 0.886, 1.5, HarmonicRules.BC_886_AB);
  private static FibonacciRule bcRetrace113161 = new FibonacciRule(1.13, 1.618, 3, HarmonicRules.BC_113_161_AB);

  /**
   * Despite the bc prefix, these extension rules are scored against the CD/BC ratio once D exists,
   * as their HarmonicRules constants indicate.
   */
  private static FibonacciRule bcExtension127 = new FibonacciRule(RuleType.EQUALS, 1.272, 1.5, HarmonicRules.CD_127_BC);
  private static FibonacciRule bcExtension161 = new FibonacciRule(RuleType.EQUALS, 1.618, 1.5, HarmonicRules.CD_161_BC);
  private static FibonacciRule bcExtension200 = new FibonacciRule(RuleType.EQUALS, 2.0, 1.5, HarmonicRules.CD_200_BC);
  private static FibonacciRule bcExtension224 = new FibonacciRule(RuleType.EQUALS, 2.24, 1.5, HarmonicRules.CD_224_BC);
  private static FibonacciRule bcExtension314 = new FibonacciRule(RuleType.EQUALS, 3.14, 1.5, HarmonicRules.CD_314_BC);
  private static FibonacciRule bcExtension361 = new FibonacciRule(RuleType.EQUALS, 3.618, 1.5, HarmonicRules.CD_361_BC);

  // C-D
  private static FibonacciRule cdExtension100180 = new FibonacciRule(1.1, 1.8, 1, HarmonicRules.CD_100_180_BC);
  /**
   * Each of these range rules pairs with one pattern type in computeDeReward and is scored on the
   * same CD/BC extension.
   */
  private static FibonacciRule cdExtension150280 = new FibonacciRule(1.5, 2.8, 1, HarmonicRules.CD_150_280_BC);
  private static FibonacciRule cdExtension180380 = new FibonacciRule(1.8, 3.8, 1, HarmonicRules.CD_180_380_BC);
  private static FibonacciRule cdExtension210380 = new FibonacciRule(2.1, 3.8, 1, HarmonicRules.CD_210_380_BC);
  private static FibonacciRule cdExtension250380 = new FibonacciRule(2.5, 3.8, 1, HarmonicRules.CD_250_380_BC);
  private static FibonacciRule cdExtension261 = new FibonacciRule(RuleType.EQUALS, 2.618, 1.5, HarmonicRules.CD_261_BC);
  private static FibonacciRule cdExtension161224 = new FibonacciRule(1.61, 2.24, 1, HarmonicRules.CD_161_224_BC);

  /**
   * These are scored against the AD/XA ratio, which places D relative to the XA leg (the stop
   * side), not against CD itself.
   */
  private static FibonacciRule cdRetrace786 = new FibonacciRule(RuleType.EQUALS, 0.786, 3, HarmonicRules.CD_786_XA);
  private static FibonacciRule cdRetrace886 = new FibonacciRule(RuleType.EQUALS, 0.886, 3, HarmonicRules.CD_886_XA);
  private static FibonacciRule cdRetrace113 = new FibonacciRule(RuleType.EQUALS, 1.13, 3, HarmonicRules.CD_113_XA);
  private static FibonacciRule cdRetrace161 = new FibonacciRule(RuleType.EQUALS, 1.618, 3, HarmonicRules.CD_161_XA);
  private static FibonacciRule cdRetrace127 = new FibonacciRule(RuleType.EQUALS, 1.272, 3, HarmonicRules.CD_127_XA);

  /**
   * Cypher-only rules: the first scores XC/XA once C exists, the second scores CD/CX once D
   * exists.
   */
  private static FibonacciRule xcExtension127141 = new FibonacciRule(1.272, 1.414, 2, HarmonicRules.XC_127_141_XA);
  private static FibonacciRule cdRetrace786Xc = new FibonacciRule(RuleType.EQUALS, 0.786, 3, HarmonicRules.CD_786_XC);

  /**
   * Points are added in X, A, B, C, D order and nulls are skipped, so the positional getters below
   * are correct only when no earlier point is missing; allPointsSet records whether all five were
   * supplied.
   */
  public HarmonicPattern(GartleyPattern patternType, PatternSettings settings,
      SwingPoint2 xPoint, SwingPoint2 aPoint, SwingPoint2 bPoint, SwingPoint2 cPoint, SwingPoint2 dPoint)
  {
    super(settings, patternType);
    allPointsSet = true;

    if (xPoint != null) points.add(xPoint);
    else allPointsSet = false;

    if (aPoint != null) points.add(aPoint);
    else allPointsSet = false;

    if (bPoint != null) points.add(bPoint);
    else allPointsSet = false;

    if (cPoint != null) points.add(cPoint);
    else allPointsSet = false;

    if (dPoint != null) points.add(dPoint);
    else allPointsSet = false;
  }

  /**
   * Returns all of the points for this pattern (used to draw each individual pattern).
   * If not all points have been set for the pattern, placeholder anchors will be used
   * in their stead to complete the pattern so that it can still be drawn.
   *
   * @return list of points
   */
  @Override
  public List<Anchor> computePoints()
  {
    // X, A and B are dereferenced without null checks, so this needs at least those three points;
    // only C and D may be estimated.
    Anchor xAnchor = getXPoint().getAnchor();
    Anchor aAnchor = getAPoint().getAnchor();
    Anchor bAnchor = getBPoint().getAnchor();

    // The end time of the loaded data series is used as a floor so that placeholder anchors are
    // not drawn before the chart's end.
    long firstTime = ChartContext.getDataSeries().getEndTime();
    Anchor cAnchor = null;

    if (getCPoint() != null)
    {
      cAnchor = getCPoint().getAnchor();
    }
    else
    {
      // Make a guess as to where will be a valid placeholder for C.
      long time = bAnchor.getTime() + (bAnchor.getTime() - aAnchor.getTime());
      // Example: A at time 100 and B at 160 put C at 220; if 220 is earlier than firstTime, C goes
      // a quarter of the AB span (15) past firstTime instead.
      if (time < firstTime) time = firstTime + (bAnchor.getTime() - aAnchor.getTime()) / 4;

      float price = 0;
      // Despite its name, this holds the AB length, and it is the base for the C estimate in every
      // case except Cypher.
      float bcLen = Math.abs(getBPoint().getPrice() - getAPoint().getPrice());
      float xaLen = Math.abs(getAPoint().getPrice() - getXPoint().getPrice());
      float bcRetrace = 0;

      // In the up case the lengths stay positive, so C lands above B; in the down case they are
      // negated so C lands below B.
      if (isBullish())  // Up
      {
        // Measures how much of AB price has already covered from B, using B's high since the
        // current chart index; for example AB = 6 and a high 1 above B gives about 0.167.
        bcRetrace = Math.abs(Math.abs(getBPoint().getHighSince(ChartContext.getCurrentIndex()) - getBPoint().getPrice()) / bcLen);
      }
      else // Down
      {
        float bPriceD = getBPoint().getLowSince(ChartContext.getCurrentIndex());
        bcRetrace = Math.abs(Math.abs(getBPoint().getPrice() - bPriceD) / bcLen);
        bcLen *= -1;
        xaLen *= -1;
      }

      switch (pattern)
      {
        case GARTLEY: // 0.382 - 0.886
        case BAT:		// 0.382 - 0.886
        case ALT_BAT: // 0.382 - 0.886
        case CRAB:		// 0.382 - 0.886
        case DEEP_CRAB: // 0.382 - 0.886
        case BUTTERFLY: // 0.382 - 0.886
          // Example: B = 104, AB = 6 and a retrace of 0.167 give C = 104 + 6 × 0.382 ≈ 106.29; a
          // retrace of 0.35 or more uses 0.886, giving about 109.32.
          if (bcRetrace < .35) // Shallow retrace so far, use the shallow C target
            price = (float)bAnchor.getPrice() + bcLen * 0.382f;
          else
            price = (float)bAnchor.getPrice() + bcLen * 0.886f;
          break;
        case SHARK: // 1.13 - 1.618
          price = (float)bAnchor.getPrice() + bcLen * 1.13f;
          break;
        // Cypher's C is projected from X along XA rather than from B, since its C is an extension
        // of XA.
        case CYPHER: // 1.272 - 1.414
          price = (float)xAnchor.getPrice() + xaLen * 1.272f;
          break;
      }
      // Types not listed in this switch leave price at 0, so their placeholder C sits at price
      // zero.
      cAnchor = new Anchor(time, price);
    }

    Anchor dAnchor = null;

    if (getDPoint() != null)
    {
      dAnchor = getDPoint().getAnchor();
    }
    else
    {
      // Again, just a loose guess at where it may be
      long time = cAnchor.getTime() + (bAnchor.getTime() - aAnchor.getTime());
      // Same time rule as for C, but stepped forward from C's time instead of B's.
      if (time < firstTime) time = firstTime + (bAnchor.getTime() - aAnchor.getTime()) / 4;

      float price = 0;
      float xaLen = Math.abs((float)aAnchor.getPrice() - (float)xAnchor.getPrice());
      float cxLen = Math.abs((float)cAnchor.getPrice() - (float)xAnchor.getPrice());

      // Here the sign flips on the up case, so a bullish D is projected below A and a bearish D
      // above it.
      if (isBullish())  // Up
      {
        xaLen *= -1;
        cxLen *= -1;
      }

      switch (pattern)
      {
        case GARTLEY: // 0.786
          // Example: X = 100, A = 110 gives xaLen = -10 when bullish, so the Gartley D is 110 -
          // 7.86 = 102.14.
          price = (float)aAnchor.getPrice() + xaLen * 0.786f;
          break;
        case BAT: // 0.886
          price = (float)aAnchor.getPrice() + xaLen * 0.886f;
          break;
        case ALT_BAT: // 1.13
          price = (float)aAnchor.getPrice() + xaLen * 1.13f;
          break;
        case CRAB: // 1.618
          price = (float)aAnchor.getPrice() + xaLen * 1.618f;
          break;
        case DEEP_CRAB: // 1.618
          price = (float)aAnchor.getPrice() + xaLen * 1.618f;
          break;
        case BUTTERFLY: // 1.618
          price = (float)aAnchor.getPrice() + xaLen * 1.618f;
          break;
        case SHARK: // 1.13
          price = (float)aAnchor.getPrice() + xaLen * 1.13f;
          break;
        case CYPHER: // 0.786
          // Cypher measures D back from C toward X, using the CX length rather than XA.
          price = (float)cAnchor.getPrice() + cxLen * 0.786f;
          break;
      }
      dAnchor = new Anchor(time, price);
    }

    // The list always has exactly five entries in X, A, B, C, D order, real or estimated, which
    // createPattern relies on when indexing 0 to 4.
    List<Anchor> pts = new ArrayList<>();
    pts.add(xAnchor);
    pts.add(aAnchor);
    pts.add(bAnchor);
    pts.add(cAnchor);
    pts.add(dAnchor);
    return pts;
  }

  /**
   * Creates the PatternSignal for this pattern.  This is primarily just
   * a list of the anchor points for this pattern.
   *
   * @return PatternSignal
   */
  @Override
  public PatternSignal createPattern()
  {
    List<Anchor> anchors = computePoints();
    // Indexes 0 to 4 map straight to X, A, B, C and D because computePoints always returns five
    // anchors in that order.
    return new PatternSignal(pattern, anchors.get(0), anchors.get(1), anchors.get(2), anchors.get(3), anchors.get(4));
  }

  public SwingPoint2 getXPoint() { return getPointsXPlaceholder(); }
  /**
   * Each getter picks a point by its position in points and returns null when the list is too
   * short to hold it.
   */
  public SwingPoint2 getAPoint() { return (points.size() >= 2? (SwingPoint2)points.get(1) : null); }
  public SwingPoint2 getBPoint() { return (points.size() >= 3? (SwingPoint2)points.get(2) : null); }
  public SwingPoint2 getCPoint() { return (points.size() >= 4? (SwingPoint2)points.get(3) : null); }
  public SwingPoint2 getDPoint() { return (points.size() >= 5? (SwingPoint2)points.get(4) : null); }

  /**
   * A harmonic pattern is valid if it satisfies the conditions required for all of its
   * points set thus far.
   */
  @Override
  public boolean isValid()
  {
    // The valid field is cleared on entry and is not set back to true in this method, so callers
    // should use the return value.
    valid = false;

    // Without A nothing can be checked; a pattern with only X and A also returns false below,
    // because a missing B is treated the same as a failed XA check.
    if (getAPoint() == null)
      return false;

    boolean rc = isXabValid();

    if (getBPoint() == null || !rc)
      return false;

    // Once B exists the result is whatever the completed stages give, so a pattern whose later
    // points are still open can pass.
    rc &= isBcRatioValid();

    if (getCPoint() == null || !rc)
      return rc;

    // Each later ratio check reads prices of points validated in earlier stages, which is why the
    // order must stay X-A, then B, then C, then D.
    rc &= isCdRatioValid();

    if (getDPoint() == null || !rc)
      return rc;

    rc &= isDeRatioValid();

    return rc;
  }

  /**
   * The only XA rule is uniqueness, delegated to isDuplicateLeg.
   */
  protected boolean isXabValid()
  {
    // Make sure that we only have 1 active XA / AB to look at
    if (isDuplicateLeg(getXPoint(), getAPoint()))
      return false;

    return true;
  }

  protected boolean isBcRatioValid()
  {
    float xPrice = getXPoint().getPrice();
    float aPrice = getAPoint().getPrice();
    float bPrice = getBPoint().getPrice();

    float xaLen = Math.abs(aPrice - xPrice);  // XA Length
    float abLen = Math.abs(aPrice - bPrice);  // AB Length

    // Example: X = 100, A = 110 and B = 103.8 give 6.2 / 10 = 0.62, inside the Gartley window of
    // 0.57 to 0.67.
    float abRetrace = abLen / xaLen;

    // First need to ensure B is within a valid range of A and X
    if (isBullish())  // Up Leg
    {
      // For a bullish pattern B must sit below A and not below X; the down case mirrors this.
      if (bPrice >= aPrice) return false;
      if (bPrice < xPrice) return false;
      if (getCPoint() == null)
      {
        // While C is still open, B is rejected if B's high since the current index is above B, or
        // if B's low since then lies more than 1.2 AB lengths from B.
        if (getBPoint().getHighSince(ChartContext.getCurrentIndex()) > bPrice) return false;
        if (Math.abs(bPrice - getBPoint().getLowSince(ChartContext.getCurrentIndex())) / Math.abs(abLen) > 1.2) return false;
      }
    }
    else // Down Leg
    {
      if (bPrice <= aPrice) return false;
      if (bPrice > xPrice) return false;
      if (getCPoint() == null)
      {
        if (getBPoint().getLowSince(ChartContext.getCurrentIndex()) < bPrice) return false;
        if (Math.abs(getBPoint().getHighSince(ChartContext.getCurrentIndex()) - bPrice) / Math.abs(abLen) > 1.2) return false;
      }
    }

    // Retracement ranges
    switch (pattern)
    {
      case GARTLEY:
        if (abRetrace < 0.57 || abRetrace > 0.67) return false;
        break;
      case BAT:
        // The windows are loose bands around the Fibonacci targets; Bat accepts 0.34 to 0.43 or
        // 0.45 to 0.55, leaving a gap between them.
        if (abRetrace < 0.34 || abRetrace > 0.55) return false;
        if (abRetrace > 0.43 && abRetrace < 0.45) return false;
        break;
      case ALT_BAT:
        if (abRetrace < 0.34 || abRetrace > 0.43) return false;
        break;
      case CRAB:
        if (abRetrace < 0.34 || abRetrace > 0.67) return false;
        // Crab accepts two bands, 0.34 to 0.43 and 0.57 to 0.67, around its 0.382 and 0.618
        // targets.
        if (abRetrace > 0.43 && abRetrace < 0.57) return false;
        break;
      case DEEP_CRAB:
        if (abRetrace < 0.83 || abRetrace > 0.94) return false;
        break;
      case BUTTERFLY:
        if (abRetrace < 0.74 || abRetrace > 0.83) return false;
        break;
      case CYPHER:
        if (abRetrace < 0.382 || abRetrace > 0.618) return false;
        break;
      case ABCD: // An AB=CD's points are X, A, B and C here: its BC retraces 0.382 - 0.886 of its AB
      case ALT_ABCD:
        if (abRetrace < 0.34 || abRetrace > 0.94) return false;
        break;
      // Types not listed (for example Shark) get no AB ratio limit here, only the direction and
      // duplicate checks.
      default:
        break;
    }

    // Finally ensure only 1 AB / BC
    if (isDuplicateLeg(getAPoint(), getBPoint()))
      return false;

    return true;
  }

  protected boolean isCdRatioValid()
  {
    float aPrice = getAPoint().getPrice();
    float bPrice = getBPoint().getPrice();
    float cPrice = getCPoint().getPrice();

    if (isBullish()) // Up Leg
    {
      // In a bullish pattern C must be above B; a bearish C must be below it.
      if (cPrice <= bPrice) return false;
      // Make sure price hasn't moved beyond C since it formed
      if (getDPoint() == null && getCPoint().getHighSince(ChartContext.getCurrentIndex()) > cPrice) return false;
    }
    else // Down Leg
    {
      if (cPrice >= bPrice) return false;
      // Make sure price hasn't moved beyond C since it formed
      if (getDPoint() == null && getCPoint().getLowSince(ChartContext.getCurrentIndex()) < cPrice) return false;
    }

    float abLen = Math.abs(aPrice - bPrice);
    float bcLen = Math.abs(cPrice - bPrice);

    // Despite its name, this is the BC/AB ratio; for Shark it is an extension above 1, for most
    // other types a retrace below 1.
    float bcRetrace = bcLen / abLen;

    if (pattern == GartleyPattern.SHARK)
    {
      // C must extend 1.13 to 1.618 of AB
      if (bcRetrace < 1.08 || bcRetrace > 1.8)
        return false;
    }
    else if (pattern == GartleyPattern.CYPHER)
    {
      float xPrice = getXPoint().getPrice();
      float xcLen = Math.abs(xPrice - cPrice);
      float xaLen = Math.abs(xPrice - aPrice);

      // XC must be 1.272 to 1.414 of XA for Cypher
      float xcExtension = xcLen / xaLen;
      // Example: X = 100, A = 110 and C = 113.5 give 13.5 / 10 = 1.35, inside 1.27 to 1.42.
      if (xcExtension < 1.27 || xcExtension > 1.42)
        return false;
    }
    else if (pattern == GartleyPattern.ABCD || pattern == GartleyPattern.ALT_ABCD)
    {
      // An AB=CD's CD (here BC) is as long as its AB (here XA); the alternate's 1.27 - 1.618 times it
      float cdAb = bcLen / Math.abs(getXPoint().getPrice() - aPrice);
      // ABCD accepts 0.85 to 1.15; ALT_ABCD accepts 1.13 to 1.7.
      if (pattern == GartleyPattern.ABCD ? cdAb < 0.85 || cdAb > 1.15 : cdAb < 1.13 || cdAb > 1.7)
        return false;
    }
    else
    {
      // Validate C as within AB's retrace ranges
      if (bcRetrace < 0.34 || bcRetrace > 0.94)
        return false;
    }

    // Only 1 B / C looking at 1 time
    if (isDuplicateLeg(getBPoint(), getCPoint()))
      return false;

    return true;
  }

  protected boolean isDeRatioValid()
  {
    float xPrice = getXPoint().getPrice();
    float bPrice = getBPoint().getPrice();
    float cPrice = getCPoint().getPrice();
    float dPrice = getDPoint().getPrice();

    if (isBullish()) // Up Leg
    {
      // A bullish D must fall below C, and a bearish D must rise above it.
      if (dPrice >= cPrice) return false;
    }
    else // Down Leg
    {
      if (dPrice <= cPrice) return false;
    }

    float bcLen = Math.abs(cPrice - bPrice);
    float cdLen = Math.abs(dPrice - cPrice);
    float cxLen = Math.abs(cPrice - xPrice);

    // Example: B = 104, C = 108 and D = 103 give 5 / 4 = 1.25, which passes Gartley's lower band.
    float bcRetrace = cdLen / bcLen;      // Extension of BC
    float cxRetrace = cdLen / cxLen;      // Retrace of CX

    // Now validate the proper range for the pattern type
    switch (pattern)
    {
      case GARTLEY: // 1.272 - 1.618
        if (bcRetrace < 1.0 || bcRetrace > 1.85) return false;
        // Gartley accepts 1.0 to 1.38 or 1.5 to 1.85, leaving a gap between its two bands.
        if (bcRetrace > 1.38 && bcRetrace < 1.5) return false;
        break;
      case BAT: // 1.618 - 2.618
        if (bcRetrace < 1.45 || bcRetrace > 2.85) return false;
        if (bcRetrace > 1.8 && bcRetrace < 2.4) return false;
        break;
      case ALT_BAT: // 2 - 3.618
        if (bcRetrace < 1.8 || bcRetrace > 3.9) return false;
        if (bcRetrace > 2.2 && bcRetrace < 3.4) return false;
        break;
      case CRAB: // 2.24 - 3.618
        if (bcRetrace < 2.15 || bcRetrace > 3.85) return false;
        if (bcRetrace > 2.5 && bcRetrace < 3.4) return false;
        break;
      case DEEP_CRAB: // 2.5 - 3.618
        if (bcRetrace < 2.4 || bcRetrace > 3.85) return false;
        if (bcRetrace > 2.8 && bcRetrace < 3.4) return false;
        break;
      case BUTTERFLY: // 1.618 - 2.618
        if (bcRetrace < 1.45 || bcRetrace > 2.85) return false;
        if (bcRetrace > 1.8 && bcRetrace < 2.4) return false;
        break;
      case SHARK:
        if (bcRetrace < 1.3 || bcRetrace > 2.5) return false;
        break;
      case CYPHER: // 0.786 retrace of XC
        // Cypher is checked on CD/CX rather than CD/BC; for example C = 113.5, X = 100 and D = 103
        // give 10.5 / 13.5 ≈ 0.78.
        if (cxRetrace < 0.65 || cxRetrace > 0.9) return false;
        // There is no default case, so ABCD and ALT_ABCD get only the direction and duplicate
        // checks at this stage.
        break;
    }

    if (isDuplicateLeg(getCPoint(), getDPoint()))
      return false;

    return true;
  }

  /**
   * Computes the risk/reward and checks that the reward reaches the minimum.
   */
  @Override
  public boolean hasMinimumReward()
  {
    // The computed total is stored in the inherited reward field before the threshold test, so
    // callers can read it afterward.
    reward = computeRiskReward();

    return reward >= 2;
  }

  /**
   * Calculating the reward for a pattern is just adding up the reward possible
   * for each leg of the pattern.
   */
  @Override
  public double computeRiskReward()
  {
    // All accumulators are reset first, because the leg methods add to risk with += and would
    // otherwise carry totals over from an earlier call.
    rewardAb = rewardBc = reward = risk = 0;

    double rc = computeAbReward(); // Always have XAB

    if (getCPoint() == null) return rc;

    rc += computeBcReward();

    // When C exists but D does not, the score for price movement since C is added instead; once D
    // is set, the completed D leg is scored in its place.
    if (getDPoint() == null) return rc + computeCdReward();

    return rc + computeDeReward();
  }

  /**
   * Reward for the AB leg of the pattern, scored from the AB retracement of XA.
   */
  protected double computeAbReward()
  {
    float xPrice = getXPoint().getPrice();
    float aPrice = getAPoint().getPrice();
    float bPrice = getBPoint().getPrice();

    float xaLen = Math.abs(aPrice - xPrice);
    float abLen = Math.abs(bPrice - aPrice);

    // Example: XA = 10 and AB = 6.2 give 0.62, which the Gartley 0.618 rule then scores.
    float abRetrace = abLen / xaLen;

    double rc = 0;
    switch (pattern)
    {
      case GARTLEY:
        rc = abRetrace618.score(abRetrace, ruleSettings);
        risk += abRetrace618.getRisk();
        break;
      case BAT:
        rc = abRetrace382.score(abRetrace, ruleSettings);
        rc += abRetrace50.score(abRetrace, ruleSettings);
        // When a type scores two targets, their individual risks are merged through
        // CollectionUtil.combine into one value before being added.
        risk += CollectionUtil.combine(new double[]{abRetrace50.getRisk(), abRetrace382.getRisk()});
        break;
      case ALT_BAT:
        rc = abRetrace382.score(abRetrace, ruleSettings);
        risk += abRetrace382.getRisk();
        break;
      case CRAB:
        rc = abRetrace618.score(abRetrace, ruleSettings);
        rc += abRetrace382.score(abRetrace, ruleSettings);
        risk += CollectionUtil.combine(new double[]{abRetrace618.getRisk(), abRetrace382.getRisk()});
        break;
      case DEEP_CRAB:
        rc = abRetrace886.score(abRetrace, ruleSettings);
        risk += abRetrace886.getRisk();
        break;
      case BUTTERFLY:
        rc = abRetrace786.score(abRetrace, ruleSettings);
        risk += abRetrace786.getRisk();
        break;
      case SHARK:
        rc = abRetrace38786.score(abRetrace, ruleSettings);
        risk += abRetrace38786.getRisk();
        break;
      case CYPHER:
        rc = abRetrace382618.score(abRetrace, ruleSettings);
        risk += abRetrace382618.getRisk();
        // Types without a case (such as ABCD) add no rule score or risk here; only the composite
        // rewards below apply.
        break;
    }

    // Now validate against composites of XAB
    rc += getCompositeReward(getAPoint(), 8, "XA");
    rc += getCompositeReward(getBPoint(), 8, "AB");

    return rc;
  }

  /**
   * BC reward is for completing the BC leg of the pattern.
   */
  protected double computeBcReward()
  {
    float xPrice = getXPoint().getPrice();
    float aPrice = getAPoint().getPrice();
    float bPrice = getBPoint().getPrice();
    float cPrice = getCPoint().getPrice();

    float abLen = Math.abs(bPrice - aPrice);
    float bcLen = Math.abs(bPrice - cPrice);
    float cxLen = Math.abs(xPrice - cPrice);

    float bcRetrace = bcLen / abLen;
    // Only Cypher uses this XC/XA ratio; the other types score BC/AB.
    float xcRetrace = cxLen / Math.abs(xPrice - aPrice);

    double rc = 0;
    switch (pattern)
    {
      case GARTLEY: // B 0.382 - 0.886
      case BAT:		// B 0.382 - 0.886
      case ALT_BAT: // B 0.382 - 0.886
      case CRAB:		  // B 0.382 - 0.886
      case DEEP_CRAB: // B 0.382 - 0.886
      case BUTTERFLY: // B 0.382 - 0.886
        rc += bcRetrace382.score(bcRetrace, ruleSettings);
        rc += bcRetrace886.score(bcRetrace, ruleSettings);
        risk += CollectionUtil.combine(new double[]{bcRetrace382.getRisk(), bcRetrace886.getRisk()});
        break;
      case SHARK: // B 1.13 - 1.618
        // Shark's BC is an extension of AB, so it is scored against the 1.13 to 1.618 range rule
        // instead of the two retrace targets.
        rc += bcRetrace113161.score(bcRetrace, ruleSettings);
        risk += bcRetrace113161.getRisk();
        break;
      case CYPHER: // C 1.27 - 1.414
        rc += xcExtension127141.score(xcRetrace, ruleSettings);
        risk += xcExtension127141.getRisk();
        break;
    }

    // Now validate against composites of BC
    rc += getCompositeReward(getCPoint(), 8, "BC");

    return rc;
  }

  /**
   * Scores how far price has moved away from C while D is still forming.
   */
  protected double computeCdReward()
  {
    // Unlike the other leg methods, this one neither adds to risk nor adds a composite reward.
    float cLen = 0, retrace = 0;
    float cPrice = getCPoint().getPrice();

    if (isBullish()) // Up Leg
    {
      float low = getCPoint().getLowSince(ChartContext.getCurrentIndex());
      cLen = cPrice - low;
      // Example: C = 108, low since C = 105 and last price = 106 give 1 / 3 ≈ 0.33; if price has
      // not moved since C, cLen is 0 and the float division gives infinity or NaN rather than
      // throwing.
      retrace = Math.abs((ChartContext.getLastPrice() - low) / cLen);
    }
    else
    {
      float high = getCPoint().getHighSince(ChartContext.getCurrentIndex());
      cLen = high - cPrice;
      retrace = Math.abs((high - ChartContext.getLastPrice()) / cLen);
    }

    double rc = 0;
    // The same retrace is passed to all four rules and their scores are summed, so each rule can
    // reward a different level.
    rc += cdRuleA.score(retrace, ruleSettings);
    rc += cdRuleB.score(retrace, ruleSettings);
    rc += cdRuleC.score(retrace, ruleSettings);
    rc += cdRuleD.score(retrace, ruleSettings);

    return rc;
  }

  protected double computeDeReward()
  {
    float xPrice = getXPoint().getPrice();
    float aPrice = getAPoint().getPrice();
    float bPrice = getBPoint().getPrice();
    float cPrice = getCPoint().getPrice();
    float dPrice = getDPoint().getPrice();

    float bcLen = Math.abs(cPrice - bPrice);
    float cdLen = Math.abs(dPrice - cPrice);
    float daLen = Math.abs(aPrice - dPrice);
    float xaLen = Math.abs(aPrice - xPrice);
    // Despite its name, this is the CD length again, so deRetrace below is CD/CX.
    float cxLen = Math.abs(dPrice - cPrice);

    float cdExtension = cdLen / bcLen;
    // Example: X = 100, A = 110 and D = 102.2 give 7.8 / 10 = 0.78, near Gartley's 0.786 target.
    float daRetrace = daLen / xaLen;
    float deRetrace = cxLen / Math.abs(cPrice - xPrice);

    double rc = 0;
    switch (pattern)
    {
      // Each type adds target-extension scores, a broader extension-range score and one or more
      // AD/XA (stop) scores, and adds the matching risks to risk.
      case GARTLEY: // Reward = CD 127 - 1.618, 100-180
        // Retrace rewards
        rc += bcExtension127.score(cdExtension, ruleSettings);
        rc += bcExtension161.score(cdExtension, ruleSettings);
        risk += CollectionUtil.combine(new double[]{bcExtension127.getRisk(), bcExtension161.getRisk()});
        // Extension Rewards
        rc += cdExtension100180.score(cdExtension, ruleSettings);
        risk += cdExtension100180.getRisk();
        // Reversal (Stop) Rewards
        rc += cdRetrace786.score(daRetrace, ruleSettings); // AD 0.786
        risk += cdRetrace786.getRisk();
        break;
      case BAT:	 // Reward = CD 1.618 - 2.618, 150-280
        rc += bcExtension161.score(cdExtension, ruleSettings);
        rc += cdExtension261.score(cdExtension, ruleSettings); // 261
        risk += CollectionUtil.combine(new double[]{bcExtension161.getRisk(), cdExtension261.getRisk()});
        // Extension Rewards
        rc += cdExtension150280.score(cdExtension, ruleSettings);
        risk += cdExtension150280.getRisk();
        // Reversal (Stop) Rewards
        rc += cdRetrace886.score(daRetrace, ruleSettings); // AD 0.886
        risk += cdRetrace886.getRisk();
        break;
      case ALT_BAT: // Reward =  (2 - 3.618)
        rc += bcExtension200.score(cdExtension, ruleSettings);
        rc += bcExtension361.score(cdExtension, ruleSettings);
        risk += CollectionUtil.combine(new double[]{bcExtension200.getRisk(), bcExtension361.getRisk()});
        // Extension Rewards
        rc += cdExtension180380.score(cdExtension, ruleSettings);
        risk += cdExtension180380.getRisk();
        // Reversal (Stop) Rewards
        rc += cdRetrace113.score(daRetrace, ruleSettings); // AD 1.13
        risk += cdRetrace113.getRisk();
        break;
      case CRAB: // Reward =  (2 - 3.618) Fib: 224 - 261 - 314 - 361
        rc += bcExtension224.score(cdExtension, ruleSettings);
        rc += cdExtension261.score(cdExtension, ruleSettings);
        rc += bcExtension314.score(cdExtension, ruleSettings);
        rc += bcExtension361.score(cdExtension, ruleSettings);
        risk += CollectionUtil.combine(new double[]{bcExtension224.getRisk(), cdExtension261.getRisk(), bcExtension314.getRisk(), bcExtension361.getRisk()});
        // Extension Rewards
        rc += cdExtension210380.score(cdExtension, ruleSettings);
        risk += cdExtension210380.getRisk();
        // Reversal (Stop) Rewards
        rc += cdRetrace161.score(daRetrace, ruleSettings);//AD 1.618
        risk += cdRetrace161.getRisk();
        break;
      case DEEP_CRAB: // Reward =  (2.5 - 3.618) 261 - shoot for each
        rc += cdExtension261.score(cdExtension, ruleSettings);
        rc += bcExtension361.score(cdExtension, ruleSettings);
        risk += CollectionUtil.combine(new double[]{cdExtension261.getRisk(), bcExtension361.getRisk()});
        // Extension Rewards
        rc += cdExtension250380.score(cdExtension, ruleSettings);
        risk += cdExtension250380.getRisk();
        // Reversal (Stop) Rewards
        rc += cdRetrace161.score(daRetrace, ruleSettings); //AD 1.618
        risk += cdRetrace161.getRisk();
        break;
      case BUTTERFLY: // Reward = CD 1.618 - 2.618, 150-280
        rc += bcExtension161.score(cdExtension, ruleSettings);
        rc += cdExtension261.score(cdExtension, ruleSettings); // 261
        risk += CollectionUtil.combine(new double[]{bcExtension161.getRisk(), cdExtension261.getRisk()});
        // Extension Rewards
        rc += cdExtension150280.score(cdExtension, ruleSettings);
        risk += cdExtension150280.getRisk();
        // Reversal (Stop) Rewards
        rc += cdRetrace161.score(daRetrace, ruleSettings); // AD 1.618
        rc += cdRetrace127.score(daRetrace, ruleSettings); // AD 1.272
        risk += CollectionUtil.combine(new double[]{cdRetrace161.getRisk(), cdRetrace127.getRisk()});
        break;
      case SHARK: // CD 1.618 - 2.24
        rc += cdExtension161224.score(cdExtension, ruleSettings);
        risk += cdExtension161224.getRisk();
        // D Retrace 1.13 - 0.88
        rc += deRetrace886113.score(daRetrace, ruleSettings); // AD 1.13 to 0.88
        risk += deRetrace886113.getRisk();
        break;
      case CYPHER: // DE 0.786 Retrace
        rc += cdRetrace786Xc.score(deRetrace, ruleSettings);
        risk += cdRetrace786Xc.getRisk();
        break;
    } // Pattern Switch

    // Now validate against composites of CD
    rc += getCompositeReward(getDPoint(), 8, "CD");

    return rc;
  }

  /**
   * Return the actual PatternSignal rather than this class
   */
  @Override
  public ComponentSettings getPattern()
  {
    // Each call rebuilds the signal through computePoints, so any placeholder C or D reflects the
    // chart state at the time of the call.
    return createPattern();
  }
}
