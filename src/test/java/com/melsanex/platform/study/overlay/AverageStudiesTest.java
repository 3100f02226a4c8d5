package com.melsanex.platform.study.overlay;

import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.util.List;

import static com.melsanex.platform.study.overlay.ChannelStudiesTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Averages that adapt, filter or smooth recursively. */
class AverageStudiesTest
{
  @Test
  void adaptiveAveragesFollowTheEfficiencyRatio()
  {
    // Bar 2: 1, 2, 3 moves straight, ER 1: Kaufman's weight (2/3)^2 from the bar before's 2.
    // Bar 3: back to 2, ER 0: the slow weight (2/31)^2.
    TestSeries ama = run(TestSeries.closes(1, 2, 3, 2), new MovAvgAdaptive(), s -> s.setInteger("period", 2)).series;
    double a2 = 2 + 4 / 9.0;
    assertEquals(a2, ama.getDouble(2, MovAvgAdaptive.Values.AMA), 1e-9);
    assertEquals(a2 + 4 / 961.0 * (2 - a2), ama.getDouble(3, MovAvgAdaptive.Values.AMA), 1e-9);
    assertNull(ama.getDouble(1, MovAvgAdaptive.Values.AMA));
    // The same without squaring the weight
    TestSeries asi = run(TestSeries.closes(1, 2, 3), new AdaptiveSmoothingIndicator(), s -> s.setInteger("period", 2)).series;
    assertEquals(2 + 2 / 3.0, asi.getDouble(2, AdaptiveSmoothingIndicator.Values.ASI), 1e-9);
  }

  @Test
  void adaptiveAverageWithFilterBuysWhenItTurnsUp()
  {
    // The average goes 2.444, 2.443, 2.246: the fall of 0.197 at bar 4 beats 0.15 of the changes'
    // deviation, 0.097, after a fall within it. At bar 5 it rises by 4/9 of 3 - 2.246.
    TestContext ctx = run(TestSeries.closes(1, 2, 3, 2, 2, 3), new MovAvgAdaptiveQ(), s -> s.setInteger("period", 2));
    assertEquals(List.of("4:SELL", "5:BUY"), ctx.signals);
  }

  @Test
  void chandesVidyaScalesTheWeightByMomentumOrVolatility()
  {
    // Rising closes: CMO 100, so the weight is the full 2/(3+1), from the bar before's 2.
    TestSeries v1 = run(TestSeries.closes(1, 2, 3, 4), new VIDYA1(), s -> { s.setInteger("period", 3); s.setInteger("cmoPeriod", 2); }).series;
    assertEquals(2.5, v1.getDouble(2, VIDYA1.Values.VIDYA), 1e-9);
    assertEquals(3.25, v1.getDouble(3, VIDYA1.Values.VIDYA), 1e-9);
    // Deviation of 0, 2 is 1 and of 0, 0, 0, 2 is sqrt(0.75): the weight 0.5 / sqrt(0.75)
    TestSeries v2 = run(TestSeries.closes(0, 0, 0, 0, 2), new VIDYA2(), s -> {
      s.setInteger("period", 3);
      s.setInteger("stdPeriod", 2);
      s.setInteger("stdPeriod2", 4);
    }).series;
    assertEquals(2 * 0.5 / Math.sqrt(0.75), v2.getDouble(4, VIDYA2.Values.VIDYA), 1e-9);
  }

  @Test
  void exponentialAndRainbowAverages()
  {
    TestSeries mwdx = run(TestSeries.closes(2, 4, 8), new MWDXAverage(), s -> s.setDouble("factor", 0.5)).series;
    assertEquals(5.5, mwdx.getDouble(2, MWDXAverage.Values.MWDX), 1e-9);
    // Each average of 2 lags the one before by half a bar on rising closes.
    TestSeries rainbow = run(TestSeries.closes(1, 2, 3, 4, 5, 6, 7), new RainbowA(), s -> s.setInteger("period", 2)).series;
    assertEquals(3.5, rainbow.getDouble(3, RainbowA.Values.MA1), 1e-9);
    assertEquals(4.0, rainbow.getDouble(4, RainbowA.Values.MA2), 1e-9);
    assertEquals(5.5, rainbow.getDouble(6, RainbowA.Values.MA3), 1e-9);
    assertNull(rainbow.getDouble(6, RainbowA.Values.MA4));
    // IE/2 of the line 2, 3, 4: (average 3 + slope 1 + end 4) / 2
    TestSeries ie2 = run(TestSeries.closes(1, 2, 3, 4), new TilsonIE2(), s -> s.setInteger("period", 3)).series;
    assertEquals(4.0, ie2.getDouble(3, TilsonIE2.Values.IE2), 1e-9);
  }

  @Test
  void ehlersFiltersWeighTheSmoothedInput()
  {
    // Smoothed (x + 2x[1] + 2x[2] + x[3]) / 6 of 0, 0, 0, 6, 6, 6, 6 is 1, 3, 5, 6 from bar 3.
    // Momentum weights at bar 6: |6 - 5| and |5 - 3|: (6 + 2 * 5) / 3.
    TestSeries ef = run(TestSeries.closes(0, 0, 0, 6, 6, 6, 6), new EhlersFilter(), s -> { s.setInteger("period", 2); s.setInteger("lookback", 1); }).series;
    assertEquals(16 / 3.0, ef.getDouble(6, EhlersFilter.Values.FILTER), 1e-9);
    // Squared distance weights 1 and 4: (6 + 4 * 5) / 5
    TestSeries dc = run(TestSeries.closes(0, 0, 0, 6, 6, 6, 6), new EhlersFilterDistCoff(), s -> s.setInteger("period", 2)).series;
    assertEquals(5.2, dc.getDouble(6, EhlersFilterDistCoff.Values.FILTER), 1e-9);
    assertNull(dc.getDouble(5, EhlersFilterDistCoff.Values.FILTER));
  }

  @Test
  void twoPoleButterworthFilter()
  {
    // From 10, 10: c1 (16 + 20 + 10) + (c2 + c3) 10 = 10 + 6 c1, with c1 = (1 - c2 - c3) / 4
    TestSeries series = run(TestSeries.closes(10, 10, 16), new TwoPoleButterFilter(), s -> s.setInteger("period", 15)).series;
    double a = Math.exp(-1.414 * Math.PI / 15), c2 = 2 * a * Math.cos(1.414 * Math.PI / 15), c3 = -a * a;
    assertEquals(10 + 6 * (1 - c2 - c3) / 4, series.getDouble(2, TwoPoleButterFilter.Values.FILTER), 1e-9);
  }

  @Test
  void laguerreFiltersDelayTheInputThroughFourStages()
  {
    // Gamma 0: the stages are the input and its last three values, (24 + 2*18 + 2*12 + 6) / 6.
    TestSeries lag = run(TestSeries.closes(6, 12, 18, 24), new LaguerreFilter(), s -> s.setDouble("gamma", 0.0)).series;
    assertEquals(15.0, lag.getDouble(3, LaguerreFilter.Values.FILTER), 1e-9);
    // Adaptive, period 2: the error ratios 0, 0, 1, 1 have the median 0.5 at bar 3. From stages at
    // 10: L0 = 15, L1 = -7.5 + 10 + 5, L2 = -3.75 + 10 + 5, L3 = -5.625 + 10 + 5.
    TestSeries ad = run(TestSeries.closes(10, 10, 20, 20), new LaguerreFilterAdaptive(), s -> s.setInteger("period", 2)).series;
    assertEquals(10.0, ad.getDouble(2, LaguerreFilterAdaptive.Values.FILTER), 1e-9);
    assertEquals((15 + 15 + 22.5 + 9.375) / 6, ad.getDouble(3, LaguerreFilterAdaptive.Values.FILTER), 1e-9);
  }

  @Test
  void fractalAverageMovesFullyWhenTheHalvesDoNotOverlap()
  {
    // Bars 0 and 1 span 9 to 11: dimension 2, weight exp(-4.6); bar 2 spans 11 to 13 above bar 1:
    // dimension 1, weight 1, so FRAMA is bar 2's midpoint.
    TestSeries series = new TestSeries().bar(10, 11, 9, 10, 1).bar(10, 11, 9, 10, 1).bar(12, 13, 11, 12, 1);
    run(series, new FractalAdaptiveMovingAverage(), s -> s.setInteger("period", 2));
    assertEquals(10.0, series.getDouble(1, FractalAdaptiveMovingAverage.Values.FRAMA), 1e-9);
    assertEquals(12.0, series.getDouble(2, FractalAdaptiveMovingAverage.Values.FRAMA), 1e-9);
  }

  @Test
  void medianAverageAdaptiveFilterShortensUntilMedianAndAverageAgree()
  {
    // After twelve bars of 10 a 16 smooths to 11: lengths 5 and 3 leave the median 10 too far from
    // the average, length 1 agrees, so the filter takes length 3: 0.5 * 11 + 0.5 * 10.
    double[] closes = new double[13];
    java.util.Arrays.fill(closes, 10);
    closes[12] = 16;
    TestSeries series = run(TestSeries.closes(closes), new MedianAverageAdaptiveFilter(), s -> s.setInteger("period", 5)).series;
    assertEquals(10.0, series.getDouble(11, MedianAverageAdaptiveFilter.Values.FILTER), 1e-9);
    assertEquals(10.5, series.getDouble(12, MedianAverageAdaptiveFilter.Values.FILTER), 1e-9);
  }

  @Test
  void mamaFollowsAStepWithinItsLimitsAndFamaTrails()
  {
    double[] closes = new double[20];
    java.util.Arrays.fill(closes, 10);
    closes[19] = 20;
    TestContext ctx = run(TestSeries.closes(closes), new Mama(), s -> {});
    assertEquals(10.0, ctx.series.getDouble(18, Mama.Values.MAMA), 1e-9);
    double mama = ctx.series.getDouble(19, Mama.Values.MAMA), fama = ctx.series.getDouble(19, Mama.Values.FAMA);
    assertTrue(mama >= 10.5 && mama <= 15, "weight between the slow and fast limits: " + mama);
    assertTrue(fama > 10 && fama < mama);
    assertEquals(List.of("19:BUY"), ctx.signals);
  }
}
