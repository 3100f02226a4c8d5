/*
 * Checks band, deviation, channel and regression studies against values worked out by hand, each
 * on a fresh series from a supplier. Settings go to run as name and value pairs, and hlc is called
 * with high, low and close triples.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.util.function.Supplier;

import static com.melsanex.platform.study.general.GeneralStudiesTest.hlc;
import static com.melsanex.platform.study.general.GeneralStudiesTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Deviations, bands, channels and regressions, on series worked out by hand. */
class BandStudiesTest
{
  @Test
  void standardDeviationAndBollingerForms()
  {
    Supplier<TestSeries> closes = () -> TestSeries.closes(1, 2, 3, 4, 5);
    TestSeries std = closes.get(), pb = closes.get(), width = closes.get();
    run(new StandDev(), std, "period", 4);
    run(new BBPercentB(), pb, "period", 4);
    run(new BBWidth(), width, "period", 4);
    // 2, 3, 4, 5 around 3.5: variance 1.25
    double sd = Math.sqrt(1.25);
    // Bars 1 to 4 are the window, as TestSeries.sma starts at index period.
    assertEquals(sd, std.getDouble(4, StandDev.Values.STD), 1e-9);
    // Bar 3 is below period 4, so there is no mean and no deviation.
    assertNull(std.getDouble(3, StandDev.Values.STD));
    // The bands sit at 3.5 ± 2 sd: %B places the close between them, and the width is the span 4
    // sd over the middle 3.5.
    assertEquals((5 - (3.5 - 2 * sd)) / (4 * sd), pb.getDouble(4, BBPercentB.Values.PERCENT_B), 1e-9);
    assertEquals(4 * sd / 3.5, width.getDouble(4, BBWidth.Values.WIDTH), 1e-9);
  }

  @Test
  void historicalVolatilityAnnualizesTheSampleDeviationOfLogReturns()
  {
    TestSeries s = TestSeries.closes(1, 2, 4, 2);
    run(new HistoricalVolatility(), s, "period", 2, "period2", 4);
    // returns ln 2 and -ln 2: sample deviation ln 2 * sqrt(2), times sqrt(4)
    assertEquals(100 * Math.log(2) * Math.sqrt(2) * 2, s.getDouble(3, HistoricalVolatility.Values.HV), 1e-9);
    // The first value comes one bar later, at 3.
    assertNull(s.getDouble(2, HistoricalVolatility.Values.HV));
  }

  @Test
  void rangeVolatilities()
  {
    // ranges 2, 4, 6, 8, 10: their EMA(2) is 5, 7, 9 from bar 2
    Supplier<TestSeries> ranges = () -> hlc(11, 9, 10, 12, 8, 10, 13, 7, 10, 14, 6, 10, 15, 5, 10);
    TestSeries cv = ranges.get(), mi = ranges.get();
    run(new ChaikinVolatility(), cv, "period", 2, "period2", 1);
    // The mass index over period2 = 1 bar is the EMA of the range, 9, over the EMA of that EMA, 8,
    // at bar 4.
    run(new MassIndex(), mi, "period", 2, "period2", 1);
    // (7 - 5) / 5 and (9 - 7) / 7, as percentages one bar apart.
    assertEquals(40, cv.getDouble(3, ChaikinVolatility.Values.CV), 1e-9);
    assertEquals(200 / 7.0, cv.getDouble(4, ChaikinVolatility.Values.CV), 1e-9);
    // the EMA of the EMA seeds at bar 4 with (7 + 9) / 2
    assertEquals(9 / 8.0, mi.getDouble(4, MassIndex.Values.MI), 1e-9);
  }

  @Test
  void bandsAndChannelsOnThePrices()
  {
    Supplier<TestSeries> closes = () -> TestSeries.closes(1, 2, 4, 2);
    TestSeries atr = closes.get(), pct = closes.get();
    run(new SebAtrBb(), atr, "period", 2, "factor", 1.0);
    run(new PerCentCh(), pct, "period", 2, "percent", 10.0);
    // average 3, true ranges 1 and 2
    assertEquals(4.5, atr.getDouble(2, SebAtrBb.Values.TOP), 1e-9);
    assertEquals(1.5, atr.getDouble(2, SebAtrBb.Values.BOTTOM), 1e-9);
    // The average 3 plus and minus 10 percent.
    assertEquals(3.3, pct.getDouble(2, PerCentCh.Values.TOP), 1e-9);
    assertEquals(2.7, pct.getDouble(2, PerCentCh.Values.BOTTOM), 1e-9);

    // Highs 5, 6, 4 and lows 3, 4, 2, run with default settings.
    TestSeries hl = hlc(5, 3, 4, 6, 4, 5, 4, 2, 3);
    run(new ContractHiLow(), hl);
    assertEquals(6, hl.getDouble(2, ContractHiLow.Values.HIGH), 1e-9);
    assertEquals(3, hl.getDouble(1, ContractHiLow.Values.LOW), 1e-9);
    assertEquals(2, hl.getDouble(2, ContractHiLow.Values.LOW), 1e-9);

    // 1, 2, 5, 10 lie on x^2 + 1
    TestSeries poly = TestSeries.closes(1, 2, 5, 10);
    run(new PolynomialRegCh(), poly, "period", 4);
    // An exact fit leaves no residual spread, so the top band meets the middle at the last close.
    assertEquals(10, poly.getDouble(3, PolynomialRegCh.Values.MIDDLE), 1e-9);
    assertEquals(10, poly.getDouble(3, PolynomialRegCh.Values.TOP), 1e-9);
  }

  @Test
  void regressionMeasures()
  {
    Supplier<TestSeries> closes = () -> TestSeries.closes(1, 2, 4);
    TestSeries slope = closes.get(), r = closes.get(), r2 = closes.get(), se = closes.get();
    run(new LinRegSlope(), slope, "period", 3);
    run(new CorrelationCoeff(), r, "period", 3);
    run(new RSquared(), r2, "period", 3);
    run(new StdErrorPerCentA(), se, "period", 3);
    // line 5/6 + 1.5 x; Sxy 3, Sxx 2, Syy 14/3; residuals 1/6, -1/3, 1/6
    assertEquals(1.5, slope.getDouble(2, LinRegSlope.Values.SLOPE), 1e-9);
    // r = Sxy / sqrt(Sxx * Syy), and R² = 9 / (28/3) = 27/28.
    assertEquals(3 / Math.sqrt(28 / 3.0), r.getDouble(2, CorrelationCoeff.Values.R), 1e-9);
    assertEquals(27 / 28.0, r2.getDouble(2, RSquared.Values.R2), 1e-9);
    // Squared residuals total 1/6, over n - 2 = 1, and the standard error is taken as a percent of
    // the mean close 7/3.
    assertEquals(100 * Math.sqrt(1 / 6.0) / (7 / 3.0), se.getDouble(2, StdErrorPerCentA.Values.SE_PCT), 1e-9);
  }

  @Test
  void projectionBandsProjectTheHighsAndLowsAlongTheirSlopes()
  {
    // highs 12, 12 (slope 0) and lows 9, 10 (slope 1): bands 12 and 10
    Supplier<TestSeries> bars = () -> hlc(10, 8, 9, 12, 9, 10, 12, 10, 11.5);
    TestSeries po = bars.get(), bw = bars.get();
    run(new ProjectionOscillator(), po, "period", 2);
    run(new ProgBandwidth(), bw, "period", 2);
    // (11.5 - 10) / (12 - 10) as a percentage; the bandwidth is 200 times the span over the sum of
    // the bands.
    assertEquals(75, po.getDouble(2, ProjectionOscillator.Values.PO), 1e-9);
    assertEquals(200 * 2 / 22.0, bw.getDouble(2, ProgBandwidth.Values.PBW), 1e-9);
  }

  @Test
  void trendAnalysisAndAggregateZScore()
  {
    TestSeries tai = TestSeries.closes(2, 4, 8, 16);
    // SMA(2) is 6 at bar 2 and 12 at bar 3, and the change of 6 over the close 16 is 37.5 percent.
    run(new TrendAnalysisIndex(), tai, "period", 2, "period2", 2);
    // averages 6 and 12 against the close 16
    assertEquals(37.5, tai.getDouble(3, TrendAnalysisIndex.Values.TAI), 1e-9);

    TestSeries z = TestSeries.closes(1, 2, 4, 8);
    // Both windows use population deviations: 4, 8 has mean 6 and deviation 2, and 2, 4, 8 has
    // mean 14/3 and deviation sqrt(56)/3. The expected value negates the two-bar score before
    // averaging.
    run(new AGGZ(), z, "period", 2, "period2", 3);
    // a rise over 2 bars is z 1; 8 against 2, 4, 8 is (10/3) / (sqrt(56)/3)
    assertEquals((-1 + 10 / Math.sqrt(56)) / 2, z.getDouble(3, AGGZ.Values.AGGZ), 1e-9);
  }
}
