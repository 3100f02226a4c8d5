/*
 * Checks the general2 studies on short hand-made series through the run and hlc helpers of Runs,
 * comparing each result with a value traced in the comments. The yearly helper spaces bars a year
 * apart so that growth rates come out annual. The withBenchmark helper answers closes of a second
 * instrument from an array by overriding getDouble, for the benchmark studies. Values are read by
 * bar index and value key, with null for no value yet; colors come from the series' colors map and
 * signals from the returned context.
 */
package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestInstrument;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.List;

import static com.melsanex.platform.study.general2.Runs.hlc;
import static com.melsanex.platform.study.general2.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class General2StudiesTest
{
  /** Bars a year apart (365.25 days), so that a growth rate over them is an annual rate. */
  static TestSeries yearly(double... closes)
  {
    // 8766 hours are 365.25 days of 24 hours.
    return TestSeries.closes(closes).barSize(BarSize.getBarSize(Enums.BarSizeType.LINEAR, Enums.IntervalType.HOUR, 8766));
  }

  /** A series whose closes are given, with another instrument whose closes are given too. */
  static TestSeries withBenchmark(Instrument benchmark, double[] closes, double... others)
  {
    // An anonymous subclass answers requests for the benchmark instrument from others and passes
    // all other instruments to the series itself.
    TestSeries s = new TestSeries()
    {
      @Override
      public Double getDouble(int index, Enums.BarInput input, Instrument instrument)
      {
        // The benchmark is matched by identity, and an index outside others gives null.
        return instrument == benchmark ? (index < 0 || index >= others.length ? null : others[index]) : super.getDouble(index, input, instrument);
      }
    };
    // Each close becomes a single-price bar of volume 100.
    for(double c : closes) s.bar(c, c, c, c, 100);
    return s;
  }

  @Test
  void accumulativeSwingIndexAddsWildersSwingIndex()
  {
    TestSeries s = new TestSeries().bar(10, 11, 9, 10, 100).bar(10, 12, 10, 11, 100);
    run(new AccumulativeSwingIndex(), s);
    // R = |H - Cy| = 2; 50 * (1 + 0.5 * 1) / 2 * 2 / 3
    assertEquals(25, s.getDouble(1, AccumulativeSwingIndex.Values.ASI), 1e-9);
  }

  @Test
  void calmarMartinAndUlcerMeasureTheGrowthAgainstTheDrawdown()
  {
    TestSeries s = yearly(100, 80, 121);
    run(new CalmarRatio(), s, "period", 2);
    // 10% a year over two years, 20% drawdown
    assertEquals(0.5, s.getDouble(2, CalmarRatio.Values.CALMAR), 1e-9);
    run(new UlcerIndex(), s = yearly(100, 80, 121), "period", 2);
    // 20% below the peak at bar 1, at the peak at bar 2: sqrt(400 / 2)
    assertEquals(Math.sqrt(200), s.getDouble(2, UlcerIndex.Values.UI), 1e-9);
    run(new MartinRatio(), s = yearly(100, 80, 121), "period", 2);
    assertEquals(10 / Math.sqrt(200), s.getDouble(2, MartinRatio.Values.MARTIN), 1e-9);
  }

  @Test
  void centerOfGravityWeighsTheNewestBarLeast()
  {
    TestSeries s = TestSeries.closes(1, 3, 2);
    run(new CenterOfGravity(), s, "period", 2);
    // -(1*3 + 2*1) / 4 + 1.5, then -(1*2 + 2*3) / 5 + 1.5
    assertEquals(0.25, s.getDouble(1, CenterOfGravity.Values.CG), 1e-9);
    assertEquals(-0.1, s.getDouble(2, CenterOfGravity.Values.CG), 1e-9);
    assertEquals(0.25, s.getDouble(2, CenterOfGravity.Values.TRIGGER), 1e-9);
  }

  @Test
  void pmoSmoothsTheRateOfChangeTwice()
  {
    TestSeries s = TestSeries.closes(100, 110, 121, 121);
    run(new DecisionPointPMO(), s, "period", 4, "period2", 4, "period3", 1);
    // ROC 10, 10, 0 smoothed by 1/2: 10, 10, 5; times 10 smoothed by 1/2: 100, 100, 75
    assertEquals(100, s.getDouble(2, DecisionPointPMO.Values.PMO), 1e-9);
    assertEquals(75, s.getDouble(3, DecisionPointPMO.Values.PMO), 1e-9);
  }

  @Test
  void elderForceIndexAveragesTheChangeTimesVolume()
  {
    TestSeries s = TestSeries.closes(10, 11, 13, 12, 14);
    // Bars built from closes carry volume 100, so each force is the close change times 100.
    run(new ElderForceIndex(), s, "period", 2);
    // forces 100, 200, -100, 200: seeded with (200 - 100) / 2, then + 2/3 * (200 - 50)
    assertEquals(50, s.getDouble(3, ElderForceIndex.Values.EFI), 1e-9);
    assertEquals(150, s.getDouble(4, ElderForceIndex.Values.EFI), 1e-9);
  }

  @Test
  void elderRayMeasuresTheHighAndLowFromTheEma()
  {
    TestSeries s = hlc(11, 8, 10, 13, 10, 12, 15, 12, 14), s2 = hlc(11, 8, 10, 13, 10, 12, 15, 12, 14);
    run(new ElderRayBull(), s, "period", 2);
    run(new ElderRayBear(), s2, "period", 2);
    // EMA (12 + 14) / 2 = 13
    assertEquals(2, s.getDouble(2, ElderRayBull.Values.BULL_POWER), 1e-9);
    assertEquals(-1, s2.getDouble(2, ElderRayBear.Values.BEAR_POWER), 1e-9);
    assertEquals(Color.RED, s2.colors.get("BEAR_POWER:2"));
  }

  @Test
  void thermometerTakesTheLargerBreakOutAndNothingInside()
  {
    TestSeries s = hlc(10, 8, 9, 11, 9, 10, 10.5, 9.5, 10, 12, 7, 10);
    run(new EldersThermometer(), s, "period", 2);
    // Bar 1's high rises by 1 and its low rises too, giving 1; bar 2 lies inside bar 1, giving 0;
    // bar 3's low falls 2.5 from 9.5, more than its high rise of 1.5.
    assertEquals(1, s.getDouble(1, EldersThermometer.Values.TEMP), 1e-9);
    assertEquals(0, s.getDouble(2, EldersThermometer.Values.TEMP), 1e-9);
    assertEquals(2.5, s.getDouble(3, EldersThermometer.Values.TEMP), 1e-9);
    // MA averages the last two temperatures, 0 and 2.5.
    assertEquals(1.25, s.getDouble(3, EldersThermometer.Values.MA), 1e-9);
    assertEquals(Color.GREEN, s.colors.get("TEMP:3"));
  }

  @Test
  void ergodicMacdIsTheShortLessTheLongEma()
  {
    TestSeries s = TestSeries.closes(10, 12, 15, 15);
    run(new ErgodicMacD(), s, "period", 1, "period2", 2, "period3", 1);
    // At bar 2 the short average is the close 15 and the long one 13.5, the mean of 12 and 15.
    assertEquals(1.5, s.getDouble(2, ErgodicMacD.Values.ERGODIC), 1e-9);
    // long EMA 13.5 + 2/3 * 1.5
    assertEquals(0.5, s.getDouble(3, ErgodicMacD.Values.ERGODIC), 1e-9);
  }

  @Test
  void fisherTransformOfTheStochastic()
  {
    TestSeries s = TestSeries.closes(1, 3, 2);
    run(new FishTranStochOsc(), s, "period", 2);
    // v1 takes close 3 at the top of its 2 bar range 1..3, scaled to 1 and weighted 0.33; v2 takes
    // close 2 at the bottom of 2..3, scaled to -1, plus 0.67 of v1.
    double v1 = 0.33, f1 = 0.5 * Math.log((1 + v1) / (1 - v1));
    double v2 = 0.33 * 2 * -0.5 + 0.67 * v1, f2 = 0.5 * Math.log((1 + v2) / (1 - v2)) + 0.5 * f1;
    assertEquals(f1, s.getDouble(1, FishTranStochOsc.Values.FISHER), 1e-9);
    assertEquals(f2, s.getDouble(2, FishTranStochOsc.Values.FISHER), 1e-9);
    assertEquals(f1, s.getDouble(2, FishTranStochOsc.Values.TRIGGER), 1e-9);
  }

  @Test
  void halloweenIsInvestedFromNovemberToApril()
  {
    // monthly (30 day) bars from mid November
    TestSeries s = TestSeries.closes(1, 1, 1, 1, 1, 1, 1).barSize(BarSize.getBarSize(Enums.BarSizeType.LINEAR, Enums.IntervalType.MONTH, 1));
    run(new HalloweenInd(), s);
    assertEquals(1, s.getDouble(5, HalloweenInd.Values.HALLOWEEN), 1e-9);
    assertEquals(0, s.getDouble(6, HalloweenInd.Values.HALLOWEEN), 1e-9);
  }

  @Test
  void hacoltIsDownInTheFallAndUpAfterTheTurn()
  {
    TestSeries s = new TestSeries();
    for(int i = 0; i < 60; i++)
    {
      // Thirty bars fall 1 a bar with opens above closes, then thirty rise 2 a bar with opens
      // below closes.
      double c = i < 30 ? 100 - i : 70 + 2 * (i - 30), o = i < 30 ? c + 0.5 : c - 0.5;
      // Highs and lows lie 0.2 outside each bar's body.
      s.bar(o, Math.max(o, c) + 0.2, Math.min(o, c) - 0.2, c, 100);
    }
    run(new HeikinAshiCOLT(), s, "period", 2, "period2", 3);
    assertEquals(0, s.getDouble(25, HeikinAshiCOLT.Values.HACOLT), 1e-9);
    assertEquals(100, s.getDouble(59, HeikinAshiCOLT.Values.HACOLT), 1e-9);
  }

  @Test
  void hilbertFindsTheCycleOfASineAndNothingInAFlatLine()
  {
    TestSeries sine = new TestSeries();
    for(int i = 0; i < 300; i++)
    {
      // A sine with a 20 bar cycle; the period found at the last bar may miss 20 by up to 1.5.
      double c = 100 + 10 * Math.sin(2 * Math.PI * i / 20);
      sine.bar(c, c, c, c, 100);
    }
    run(new ICyclePeriod(), sine);
    assertEquals(20, sine.getDouble(299, ICyclePeriod.Values.PERIOD), 1.5);
    // Forty closes of zero make a flat line with no cycle.
    TestSeries flat = TestSeries.closes(new double[40]);
    run(new HilbertTransform(), flat);
    assertEquals(0, flat.getDouble(39, HilbertTransform.Values.INPHASE), 1e-9);
    assertEquals(0, flat.getDouble(39, HilbertTransform.Values.QUADRATURE), 1e-9);
  }

  @Test
  void signalToNoiseIsHighForACleanCycle()
  {
    TestSeries sine = new TestSeries();
    for(int i = 0; i < 200; i++)
    {
      double c = 100 + 10 * Math.sin(2 * Math.PI * i / 20);
      // Highs and lows lie 0.1 either side of the close.
      sine.bar(c, c + 0.1, c - 0.1, c, 100);
    }
    run(new SignalToNoiseRatio(), sine);
    assertTrue(sine.getDouble(199, SignalToNoiseRatio.Values.SNR) > 10);
  }

  @Test
  void informationAndTreynorRatiosCompareWithTheBenchmark()
  {
    Instrument b = new TestInstrument();
    // The series' returns are 0.1 and 0.1, and the benchmark's are 0.05 and 0.1.
    TestSeries s = withBenchmark(b, new double[] { 100, 110, 121 }, 100, 105, 115.5);
    run(new InformationRatio(), s, "period", 2, InformationRatio.BENCHMARK, b);
    // active returns 0.05 and 0: mean 0.025 over deviation 0.025
    assertEquals(1, s.getDouble(2, InformationRatio.Values.IR), 1e-9);
    s = withBenchmark(b, new double[] { 100, 110, 132 }, 100, 105, 115.5);
    run(new TreynorRatio(), s, "period", 2, TreynorRatio.BENCHMARK, b);
    // returns 0.1, 0.2 against 0.05, 0.1: beta 2, mean 0.15
    assertEquals(0.075, s.getDouble(2, TreynorRatio.Values.TREYNOR), 1e-9);
  }

  @Test
  void inverseFisherOfTheCyberCycleStaysWithinOne()
  {
    TestSeries s = TestSeries.closes(1, 1, 2, 4);
    run(new InverseFisherCyberCycle(), s);
    // the first bars' cycle is (P - 2 P1 + P2) / 4
    assertEquals(0.25, s.getDouble(3, InverseFisherCyberCycle.Values.CYCLE), 1e-9);
    TestSeries sine = new TestSeries();
    for(int i = 0; i < 100; i++)
    {
      double c = 100 + 10 * Math.sin(i / 3.0);
      sine.bar(c, c, c, c, 100);
    }
    run(new InverseFisherCyberCycle(), sine);
    for(int i = 21; i < 100; i++) assertTrue(Math.abs(sine.getDouble(i, InverseFisherCyberCycle.Values.IFISH)) < 1);
  }

  @Test
  void inverseFisherOfTheRsi()
  {
    TestSeries s = TestSeries.closes(1, 2, 4, 3);
    run(new InverseFisherTrans(), s, "period", 2, "period2", 1);
    // RSI 60 at bar 3: 0.1 * (60 - 50) = 1
    assertEquals(Math.tanh(1), s.getDouble(3, InverseFisherTrans.Values.IFT), 1e-9);
  }

  @Test
  void mcGinleyDynamicFollowsSlowerWhenPriceRunsAway()
  {
    TestSeries s = TestSeries.closes(10, 10, 10, 20);
    run(new McGinleyDynamic(), s, "period", 2);
    // Flat closes keep the line at 10.
    assertEquals(10, s.getDouble(2, McGinleyDynamic.Values.MD), 1e-9);
    // 10 + 10 / (2 * 2^4)
    assertEquals(10.3125, s.getDouble(3, McGinleyDynamic.Values.MD), 1e-9);
  }

  @Test
  void returnRatiosOfTwoBarReturns()
  {
    // returns 0.1 and -0.05
    TestSeries s = TestSeries.closes(100, 110, 104.5);
    // A gain of 0.1 over a loss of 0.05.
    run(new OmegaRatio(), s, "period", 2);
    assertEquals(2, s.getDouble(2, OmegaRatio.Values.OMEGA), 1e-9);
    run(new UpsidePotentialRatio(), s = TestSeries.closes(100, 110, 104.5), "period", 2);
    // The mean upside 0.1 / 2 over the root of the mean squared downside 0.05^2 / 2.
    assertEquals(0.05 / Math.sqrt(0.0025 / 2), s.getDouble(2, UpsidePotentialRatio.Values.UPR), 1e-9);
    // returns 0.1 and 0.2
    s = TestSeries.closes(100, 110, 132);
    run(new SharpeRatio(), s, "period", 2);
    // Mean return 0.15 over the deviation 0.05 of 0.1 and 0.2.
    assertEquals(3, s.getDouble(2, SharpeRatio.Values.SHARPE), 1e-9);
  }

  @Test
  void rsiDivergenceMarksANewHighOnALowerRsi()
  {
    TestSeries s = TestSeries.closes(1, 2, 4, 3, 5);
    TestContext ctx = run(new RsiDivergence(), s, "period", 2, "period2", 3);
    assertEquals(100 * 1.375 / 1.625, s.getDouble(4, RsiDivergence.Values.RSI), 1e-9);
    // A SELL at bar 4, where close 5 tops the earlier high 4 while the RSI is below the 100 it had
    // at bar 2.
    assertEquals(List.of("4:SELL"), ctx.signals);
  }

  @Test
  void smartMoneyIndexTakesTheOpeningMoveAwayAndAddsTheRest()
  {
    TestSeries s = new TestSeries().bar(10, 10, 10, 10, 100).bar(11, 12, 11, 12, 100).bar(11, 13, 11, 13, 100);
    run(new SmartMoneyIndex(), s);
    // Bar 1 opens 1 above the prior close and gains 1 to its close, so -1 + 1 = 0; bar 2 opens 1
    // below 12 and gains 2, so 0 + 1 + 2 = 3.
    assertEquals(0, s.getDouble(1, SmartMoneyIndex.Values.SMI), 1e-9);
    assertEquals(3, s.getDouble(2, SmartMoneyIndex.Values.SMI), 1e-9);
  }

  @Test
  void swissArmyKnifeAsSimpleAverage()
  {
    TestSeries s = TestSeries.closes(1, 2, 3, 5);
    run(new SwissArmyKnife(), s, "period", 2, SwissArmyKnife.TYPE, SwissArmyKnife.SMA);
    // (2 + 3) / 2 at bar 2 and (3 + 5) / 2 at bar 3.
    assertEquals(2.5, s.getDouble(2, SwissArmyKnife.Values.FILTER), 1e-9);
    assertEquals(4, s.getDouble(3, SwissArmyKnife.Values.FILTER), 1e-9);
  }

  @Test
  void technicalRankOfAFlatMarketIsItsPpoAndRsiParts()
  {
    double[] c = new double[210];
    java.util.Arrays.fill(c, 100);
    TestSeries s = TestSeries.closes(c);
    run(new TechnicalRank(), s);
    // no gain anywhere: 5% of a flat PPO slope (50) and 5% of a flat RSI (50)
    assertEquals(5, s.getDouble(209, TechnicalRank.Values.RANK), 1e-9);
    assertNull(s.getDouble(199, TechnicalRank.Values.RANK));
  }

  @Test
  void verticalHorizontalFilterAndVolatilityRatio()
  {
    TestSeries s = TestSeries.closes(10, 12, 11, 15);
    run(new VerticalHorizontalFilter(), s, "period", 2);
    // range 1 of 12 and 11 over moves 2 + 1
    assertEquals(1 / 3.0, s.getDouble(2, VerticalHorizontalFilter.Values.VHF), 1e-9);
    run(new VolatilityRatio(), s = TestSeries.closes(10, 12, 11, 15), "period", 2);
    // true ranges 0, 2, 1, 4: EMA 1.5, then 1.5 + 2/3 * 2.5
    assertEquals(1 / 1.5, s.getDouble(2, VolatilityRatio.Values.VR), 1e-9);
    assertEquals(4 / (1.5 + 2 / 3.0 * 2.5), s.getDouble(3, VolatilityRatio.Values.VR), 1e-9);
  }
}
