/*
 * Checks single general3 studies with small hand-built series whose expected values are worked out
 * in the test code and its comments. Each test fills a series, runs the study through Runs.run
 * with the settings it needs, and reads values or recorded signals back by bar index.
 * withInstruments serves other instruments' closes from a map, so SectorRotationModel and
 * VIXTradingSystem can read instruments other than the chart's.
 */
package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestInstrument;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static com.melsanex.platform.study.general2.Runs.hlc;
import static com.melsanex.platform.study.general2.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The general3 studies written beside the first-commit ones (those are in General3StudiesTest).
 */
class General3IndicatorsTest
{
  /** A series of the closes whose other instruments' closes are given by instrument. */
  static TestSeries withInstruments(Map<Instrument, double[]> others, double... closes)
  {
    // The anonymous subclass answers every per-instrument lookup with that instrument's close at
    // the index, whatever bar input is asked for. An unknown instrument or an index outside its
    // array gives null.
    TestSeries s = new TestSeries()
    {
      @Override
      public Double getDouble(int index, Enums.BarInput input, Instrument instrument)
      {
        double[] c = others.get(instrument);
        return c == null || index < 0 || index >= c.length ? null : c[index];
      }
    };
    // Each chart bar has open, high, low and close equal to the given close and volume 100.
    for(double c : closes) s.bar(c, c, c, c, 100);
    return s;
  }

  @Test
  void easeOfMovementDividesTheMidpointMoveByTheBoxRatio()
  {
    // The midpoints are 9, 11, 11 and 13, so the moves are 2, 0 and 2. Volumes of 100,000,000 on
    // bars 1 and 3 are what give those bars, each with a range of 2, the box ratio of 1/2.
    TestSeries s = new TestSeries().bar(9, 10, 8, 9, 100).bar(11, 12, 10, 11, 100_000_000).bar(11, 12, 10, 11, 100)
        .bar(13, 14, 12, 13, 100_000_000);
    run(new EaseOfMovement(), s, "period", 2);
    // moves of 2 over box ratios of 1 / 2 give 4, 0, 4
    assertEquals(4, s.getDouble(1, EaseOfMovement.Values.RAW), 1e-9);
    // With a period of 2, EMV at bar 3 averages the raw 0 of bar 2 and the raw 4 of bar 3.
    assertEquals(2, s.getDouble(3, EaseOfMovement.Values.EMV), 1e-9);
  }

  @Test
  void klingerVolumeForceGrowsWithTheTrendsCumulativeRange()
  {
    // Three bars with rising highs and lows and a range of 2 each keep the trend unchanged while
    // cm grows.
    TestSeries s = new TestSeries().bar(9, 10, 8, 9, 100).bar(10, 11, 9, 10, 100).bar(11, 12, 10, 11, 100);
    run(new KlingerVolume(), s);
    // cm 2 + 2, then 4 + 2 while the trend holds
    assertEquals(100 * 1.0 * 100, s.getDouble(1, KlingerVolume.Values.VF), 1e-9);
    // The expected force is volume times 2 * (1 - dm / cm) times 100, with dm = 2. At bar 1, cm =
    // 4 gives a factor of 1; at bar 2, cm = 6 gives 2 * (1 - 2 / 6).
    assertEquals(100 * (2 * (1 - 2 / 6.0)) * 100, s.getDouble(2, KlingerVolume.Values.VF), 1e-9);
  }

  @Test
  void laguerreStagesGiveTheRsiAndTheFilter()
  {
    TestSeries s = TestSeries.closes(10, 12);
    run(new LaguerreRSI(), s);
    // stages 11, 9.5, 10.25, 9.875: ups 1.5 + 0.375, downs 0.75
    assertEquals(1.875 / 2.625, s.getDouble(1, LaguerreRSI.Values.LRSI), 1e-9);
    s = TestSeries.closes(10, 12, 14, 16);
    // A gamma of 0.5 yields the same stage values at bar 1 as the LaguerreRSI run above, so the
    // filter below is built from 11, 9.5, 10.25 and 9.875.
    run(new LaguerreCombo(), s, LaguerreRSI.GAMMA, 0.5);
    // The filter weights the four stages 1, 2, 2, 1 over a total of 6.
    assertEquals((11 + 2 * 9.5 + 2 * 10.25 + 9.875) / 6, s.getDouble(1, LaguerreCombo.Values.LAGUERRE), 1e-9);
    // The FIR weights the last four closes, newest first, 1, 2, 2, 1: 78 / 6 = 13.
    assertEquals((16 + 2 * 14 + 2 * 12 + 10) / 6.0, s.getDouble(3, LaguerreCombo.Values.FIR), 1e-9);
  }

  @Test
  void linearRegressionCurveEndsTheLeastSquaresLine()
  {
    TestSeries s = TestSeries.closes(1, 2, 6);
    // With x = 0, 1, 2 and mean y = 3, the slope is ((-1)(-2) + 0 + (1)(3)) / 2 = 2.5, and the
    // line at x = 2 is 0.5 + 5 = 5.5.
    run(new LinearRegCurve(), s, "period", 3);
    // slope 2.5, intercept 0.5
    assertEquals(5.5, s.getDouble(2, LinearRegCurve.Values.LRC), 1e-9);
  }

  @Test
  void multiLevelStepsAroundTheAverage()
  {
    TestSeries s = TestSeries.closes(100, 100, 100);
    // Flat closes keep the average at 100, so the levels land at 100 + 3 and 100 - 2.
    run(new MultiLevelInd(), s, "period", 2);
    assertEquals(103, s.getDouble(2, MultiLevelInd.Values.UP3), 1e-9);
    assertEquals(98, s.getDouble(2, MultiLevelInd.Values.DOWN2), 1e-9);
  }

  @Test
  void oscarSmoothsTheStochasticByThirds()
  {
    TestSeries s = TestSeries.closes(1, 3, 2);
    // Bar 1 closes at the top of its range of 1 to 3, giving 100. Bar 2 closes at the bottom of
    // its range of 2 to 3, giving 0, and 2/3 of 100 plus 1/3 of 0 is 200/3.
    run(new Oscar(), s, "period", 2);
    assertEquals(100, s.getDouble(1, Oscar.Values.OSCAR), 1e-9);
    assertEquals(200 / 3.0, s.getDouble(2, Oscar.Values.OSCAR), 1e-9);
  }

  @Test
  void sectorRotationIsCyclicalLessDefensiveChange()
  {
    Instrument cyclical = new TestInstrument(), defensive = new TestInstrument();
    TestSeries s = withInstruments(Map.of(cyclical, new double[] { 100, 110 }, defensive, new double[] { 100, 95 }), 1, 1);
    // With a period of 1 each change is against the previous bar. The cyclical instrument gains
    // 10% and the defensive one loses 5%, so 10 - (-5) = 15.
    run(new SectorRotationModel(), s, "period", 1, "cyclical1", cyclical, "defensive3", defensive);
    assertEquals(15, s.getDouble(1, SectorRotationModel.Values.SRM), 1e-9);
  }

  @Test
  void spearmanRanksAgainstTimeWithSharedRanksForTies()
  {
    TestSeries s = TestSeries.closes(1, 3, 2);
    // Three points give n(n^2 - 1) = 24, and the sum of squared rank differences is 2, so rho =
    // 0.5, reported as 50.
    run(new SpearmanInd(), s, "period", 3);
    // d = 0, 1, -1: 1 - 6 * 2 / 24
    assertEquals(50, s.getDouble(2, SpearmanInd.Values.SPEARMAN), 1e-9);
    // The tied closes share rank 1.5. The squared differences sum to 0.5, and 1 - 6 * 0.5 / 24 =
    // 0.875.
    s = TestSeries.closes(2, 2, 3);
    run(new SpearmanInd(), s, "period", 3);
    // ranks 1.5, 1.5, 3: d = 0.5, -0.5, 0
    assertEquals(87.5, s.getDouble(2, SpearmanInd.Values.SPEARMAN), 1e-9);
  }

  @Test
  void vixStretchedAboveItsAverageBuys()
  {
    Instrument vix = new TestInstrument();
    TestSeries s = withInstruments(Map.of(vix, new double[] { 20, 20, 20, 24 }), 1, 1, 1, 1);
    // The VIX average over 2 bars at bar 3 is (20 + 24) / 2 = 22, so the close is about 9.1% above
    // it, and bar 3 is the only bar recorded with a signal.
    TestContext ctx = run(new VIXTradingSystem(), s, "period", 2, VIXTradingSystem.VIX, vix);
    assertEquals(100 * (24 / 22.0 - 1), s.getDouble(3, VIXTradingSystem.Values.VIX_PCT), 1e-9);
    assertEquals(List.of("3:BUY"), ctx.signals);
  }

  @Test
  void williamsAccumulationDistributionUsesTheTrueHighAndLow()
  {
    // Each triple is high, low, close: bar 0 is flat at 10, bar 1 is 12/9/11 and bar 2 is
    // 11.5/10/10.5.
    TestSeries s = hlc(10, 10, 10, 12, 9, 11, 11.5, 10, 10.5);
    run(new WilliamsADLine(), s);
    // 11 - min(9, 10), then 10.5 - max(11.5, 11)
    assertEquals(2, s.getDouble(1, WilliamsADLine.Values.WAD), 1e-9);
    // The line is cumulative: bar 2 adds -1 to the 2 of bar 1.
    assertEquals(1, s.getDouble(2, WilliamsADLine.Values.WAD), 1e-9);
  }
}
