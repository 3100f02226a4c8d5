/*
 * Checks trailing stops, reversal lines and price levels by running each study on a few bars and
 * comparing chosen values and the recorded signals with numbers worked by hand. Most tests use the
 * shared run helper from the channel tests. onPeriods instead places a second, three-minute series
 * in the context, so that period studies can read the bars of another time frame. The last test
 * sets the closing ask and bid through an anonymous series, so the spread is checked on fixed
 * quotes.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.List;

import static com.melsanex.platform.study.overlay.ChannelStudiesTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Stops that trail the price, and levels drawn from swings, periods and regressions. */
class StopAndLevelStudiesTest
{
  @Test
  void trailingStopsFollowTheCloseAndTurnWhenItCrossesThem()
  {
    // ATR of 1 bar: 10 under 11, raised to 11 under 12; 9 breaks it and the stop turns to 9 + 3.
    TestContext atr = run(TestSeries.closes(10, 11, 12, 9, 8), new AtrTrailingStop(), s -> { s.setInteger("period", 1); s.setDouble("factor", 1.0); });
    assertEquals(11.0, atr.series.getDouble(2, AtrTrailingStop.Values.STOP), 1e-9);
    assertEquals(12.0, atr.series.getDouble(3, AtrTrailingStop.Values.STOP), 1e-9);
    assertEquals(9.0, atr.series.getDouble(4, AtrTrailingStop.Values.STOP), 1e-9);
    // The only signal comes at bar 3. At bar 4 the close of 8 lowers the short stop to 8 + 1
    // without a new signal.
    assertEquals(List.of("3:SELL"), atr.signals);
    // 10% of the close: 9, 9.9, 10.8, then 9 + 0.9 above the close that broke it
    TestContext pct = run(TestSeries.closes(10, 11, 12, 9), new PercentageTrailingStops(), s -> s.setDouble("percent", 10.0));
    assertEquals(10.8, pct.series.getDouble(2, PercentageTrailingStops.Values.STOP), 1e-9);
    // At bar 3 the close 9 is under 10.8, so the stop flips above the close, to 110% of 9.
    assertEquals(9.9, pct.series.getDouble(3, PercentageTrailingStops.Values.STOP), 1e-9);
    assertEquals(List.of("3:SELL"), pct.signals);
  }

  @Test
  void percentTrendReversesAtThePercentFromTheExtreme()
  {
    TestContext ctx = run(TestSeries.closes(10, 12, 11, 10.5, 14), new PercentTrend(), s -> s.setDouble("percent", 10.0));
    // While rising, the line sits 10% under the highest close 12. Bar 3's 10.5 breaks it, so the
    // line turns short at 10.5 * 1.1 = 11.55 and sells. Bar 4's 14 breaks that, and the line turns
    // long at 14 * 0.9 = 12.6 and buys.
    assertEquals(10.8, ctx.series.getDouble(2, PercentTrend.Values.TREND), 1e-9);
    assertEquals(11.55, ctx.series.getDouble(3, PercentTrend.Values.TREND), 1e-9);
    assertEquals(12.6, ctx.series.getDouble(4, PercentTrend.Values.TREND), 1e-9);
    assertEquals(List.of("3:SELL", "4:BUY"), ctx.signals);
  }

  @Test
  void superTrendHoldsItsBandsUntilTheCloseBreaksThrough()
  {
    // ATR of 1 bar, factor 1: the lower band rises 10, 11 and holds at 11 when 8 breaks it; the
    // line then takes the upper band, held at 12, and falls to 8.
    TestContext ctx = run(TestSeries.closes(10, 11, 12, 8, 7), new SuperTrend(), s -> { s.setInteger("period", 1); s.setDouble("factor", 1.0); });
    assertEquals(11.0, ctx.series.getDouble(2, SuperTrend.Values.TREND), 1e-9);
    assertEquals(12.0, ctx.series.getDouble(3, SuperTrend.Values.TREND), 1e-9);
    assertEquals(8.0, ctx.series.getDouble(4, SuperTrend.Values.TREND), 1e-9);
    // The line reaches 8 at bar 4 without a second signal, because the close stays below it.
    assertEquals(List.of("3:SELL"), ctx.signals);
  }

  @Test
  void safeZoneStopsAreNotLoweredOrRaisedForThreeBars()
  {
    // Bar 3: a penetration of 1 below (bar 1) and 0.5 above (bar 2): 9.5 - 1 and 11.5 + 0.5.
    // Bar 4: 9.5 - 1.5 = 6.5 is below 8.5, which holds; 10 + 0.5 = 10.5 lowers the short stop.
    TestSeries series = new TestSeries().bar(11, 12, 10, 11, 1).bar(10, 11, 9, 10, 1).bar(10, 11.5, 9.5, 10, 1).bar(9, 10, 8, 9, 1).bar(9, 10.5, 8.5, 9, 1);
    run(series, new ElderSafeZoneStops(), s -> { s.setInteger("period", 2); s.setDouble("factor", 1.0); });
    assertEquals(8.5, series.getDouble(3, ElderSafeZoneStops.Values.LONG_STOP), 1e-9);
    assertEquals(12.0, series.getDouble(3, ElderSafeZoneStops.Values.SHORT_STOP), 1e-9);
    assertEquals(8.5, series.getDouble(4, ElderSafeZoneStops.Values.LONG_STOP), 1e-9);
    assertEquals(10.5, series.getDouble(4, ElderSafeZoneStops.Values.SHORT_STOP), 1e-9);
  }

  @Test
  void kaseDevStopsStandDeviationsOfTheTwoBarRangeBelowAnUpTrend()
  {
    // Two-bar ranges 2 and 3 at bars 3 and 4: average 2.5, deviation 0.5; closes 13, 16 above 16.
    TestSeries series = run(TestSeries.closes(10, 11, 13, 13, 16), new KaseIndicator(), s -> {
      s.setInteger("period", 2);
      s.setInteger("fast", 1);
      s.setInteger("slow", 2);
    }).series;
    // The warning sits the average two-bar range of 2.5 below 16. STOP3 adds 3.6 deviations of 0.5
    // to that distance.
    assertEquals(13.5, series.getDouble(4, KaseIndicator.Values.WARNING), 1e-9);
    assertEquals(16 - (2.5 + 3.6 * 0.5), series.getDouble(4, KaseIndicator.Values.STOP3), 1e-9);
  }

  @Test
  void darvasBoxFormsAfterThreeBarsAtTheTopAndBottomAndBuysTheBreakout()
  {
    TestSeries series = new TestSeries().bar(9, 10, 9, 9.5, 1).bar(11, 12, 10, 11, 1).bar(10, 11, 10, 10.5, 1).bar(11, 11.5, 10.5, 11, 1)
        .bar(10, 11, 9.5, 10, 1).bar(10, 11, 10, 10.5, 1).bar(10, 11, 10, 10.5, 1).bar(10, 11, 10, 10.5, 1).bar(12, 13, 11, 12.5, 1);
    // The settings are left at their defaults: the box rules need no period here.
    TestContext ctx = run(series, new DarvasBox(), s -> {});
    // Bar 1's high of 12 is not broken by the next three highs 11, 11.5 and 11. Bar 4's low of 9.5
    // holds under the next three lows of 10. The box is complete only at bar 7, so bar 6 is still
    // empty.
    assertNull(series.getDouble(6, DarvasBox.Values.TOP));
    assertEquals(12.0, series.getDouble(7, DarvasBox.Values.TOP), 1e-9);
    assertEquals(9.5, series.getDouble(7, DarvasBox.Values.BOTTOM), 1e-9);
    // Bar 8's high of 13 clears the top of 12: the box ends there, and the breakout gives the buy.
    assertNull(series.getDouble(8, DarvasBox.Values.TOP));
    assertEquals(List.of("8:BUY"), ctx.signals);
  }

  @Test
  void ichimokuLinesAndSpansShiftedByTheBasePeriod()
  {
    TestSeries series = run(TestSeries.closes(1, 2, 3, 4, 5, 6), new IchimokuKinkoHyo(), s -> {
      s.setInteger("period", 1);
      s.setInteger("period2", 2);
      s.setInteger("period3", 3);
    }).series;
    // On closes-only bars each line is the midpoint of the period's closes. The tenkan of bar 2
    // alone is 3, and the kijun over bars 1 and 2 is (2 + 3) / 2.
    assertEquals(3.0, series.getDouble(2, IchimokuKinkoHyo.Values.TENKAN), 1e-9);
    assertEquals(2.5, series.getDouble(2, IchimokuKinkoHyo.Values.KIJUN), 1e-9);
    // With the base period of 2, bar 2's (3 + 2.5) / 2 shows at bar 4. Span B is the three-bar
    // midpoint of bars 0 to 2, (1 + 3) / 2, moved forward the same 2 bars.
    assertEquals(2.75, series.getDouble(4, IchimokuKinkoHyo.Values.SPAN_A), 1e-9);
    assertEquals(2.0, series.getDouble(4, IchimokuKinkoHyo.Values.SPAN_B), 1e-9);
    // The lagging line moves bar 2's close of 3 back two bars.
    assertEquals(3.0, series.getDouble(0, IchimokuKinkoHyo.Values.CHIKOU), 1e-9);
  }

  @Test
  void swingsAndRangesMakeLevels()
  {
    TestSeries sr = run(TestSeries.closes(1, 3, 2, 1, 2), new SupportResistance(), s -> s.setInteger("strength", 1)).series;
    // The high of 3 at bar 1, with lower bars on both sides, is resistance by bar 3. The low of 1
    // at bar 3 becomes support at bar 4, once bar 4's close of 2 is above it.
    assertEquals(3.0, sr.getDouble(3, SupportResistance.Values.RESISTANCE), 1e-9);
    assertNull(sr.getDouble(3, SupportResistance.Values.SUPPORT));
    assertEquals(1.0, sr.getDouble(4, SupportResistance.Values.SUPPORT), 1e-9);
    // 10 to 10.5 is 5% of 10; 10 to 15 is 50%
    TestSeries narrow = run(TestSeries.closes(10, 10.5, 10.2, 15), new NarrowSidewaysCh(), s -> { s.setInteger("period", 3); s.setDouble("percent", 10.0); }).series;
    assertEquals(10.5, narrow.getDouble(2, NarrowSidewaysCh.Values.TOP), 1e-9);
    assertNull(narrow.getDouble(3, NarrowSidewaysCh.Values.TOP));
    // Ranges 2, 3, 1, 1: bar 2 is the narrowest of three, bar 3 only ties it
    TestSeries ranges = new TestSeries().bar(10, 11, 9, 10, 1).bar(10, 12, 9, 10, 1).bar(10, 10.5, 9.5, 10, 1).bar(10, 10.5, 9.5, 10, 1);
    TestContext ctx = new TestContext(ranges);
    NewMarketParadigmContraction nmp = ctx.load(new NewMarketParadigmContraction(), s -> s.getSettings().setInteger("period", 3));
    nmp.onDataSeriesUpdated(ctx);
    // Bar 2's range of 1 is strictly the narrowest of bars 0 to 2. Bar 3's range of 1 only equals
    // bar 2's, so it is no contraction, and the one figure marks the single contraction.
    assertEquals(Boolean.TRUE, ranges.getValue(2, NewMarketParadigmContraction.Values.CONTRACTION));
    assertEquals(Boolean.FALSE, ranges.getValue(3, NewMarketParadigmContraction.Values.CONTRACTION));
    assertEquals(1, nmp.getFigures().size());
  }

  @Test
  void regressionLinesAndRetracementsSpanTheLastPeriodBars()
  {
    // The line through 3, 2, 4: 2.5 + 0.5 x, squared errors 1.5, deviation sqrt(0.5)
    TestSeries lr = run(TestSeries.closes(5, 3, 2, 4), new LinearRegression(), s -> s.setInteger("period", 3)).series;
    // The line covers only the last three bars. Bar 0 is empty, and bars 1 to 3 hold 2.5, 3 and
    // 3.5.
    assertNull(lr.getDouble(0, LinearRegression.Values.LR));
    assertEquals(2.5, lr.getDouble(1, LinearRegression.Values.LR), 1e-9);
    assertEquals(3.5, lr.getDouble(3, LinearRegression.Values.LR), 1e-9);
    TestSeries rc = run(TestSeries.closes(5, 3, 2, 4), new RegressionChannel(), s -> { s.setInteger("period", 3); s.setDouble("stdDev", 1.0); }).series;
    assertEquals(3.5 + Math.sqrt(0.5), rc.getDouble(3, RegressionChannel.Values.TOP), 1e-9);
    // A rise from 10 to 20 retraces down from 20
    TestSeries fib = run(TestSeries.closes(10, 20, 15, 18), new FibonacciRetrace(), s -> s.setInteger("period", 4)).series;
    // The levels span the whole four-bar period, bar 0 included. 38.2% of the range 10, taken down
    // from 20, gives 20 - 3.82 = 16.18.
    assertEquals(20.0, fib.getDouble(0, FibonacciRetrace.Values.LEVEL_0), 1e-9);
    assertEquals(16.18, fib.getDouble(3, FibonacciRetrace.Values.LEVEL_382), 1e-9);
    assertEquals(10.0, fib.getDouble(3, FibonacciRetrace.Values.LEVEL_100), 1e-9);
  }

  /** Runs the study over one-minute bars 10, 10, 10, 11, 11, 11 on three-minute periods. */
  static TestSeries onPeriods(com.melsanex.platform.sdk.study.Study study)
  {
    BarSize three = BarSize.getBarSize(3);
    TestContext ctx = new TestContext(TestSeries.closes(10, 10, 10, 11, 11, 11));
    // The three-minute series goes into ctx.other under that bar size. It holds two bars: high 12,
    // low 8, close 10, then high 14, low 9, close 13.
    ctx.other.put(three, new TestSeries().bar(9, 12, 8, 10, 1).bar(10, 14, 9, 13, 1).barSize(three));
    // The barSize setting picks the three-minute series stored above.
    ctx.load(study, s -> s.getSettings().setBarSize("barSize", three)).onDataSeriesUpdated(ctx);
    return ctx.series;
  }

  @Test
  void periodLevelsComeFromTheTimeframeBars()
  {
    // Bars 3 to 5 lie in the second period; the one before has high 12, low 8 and close 10.
    TestSeries pivots = onPeriods(new PivotPoints());
    // Bars 0 to 2 fall in the first period, which has no period before it, so bar 2 has no pivot.
    assertNull(pivots.getDouble(2, PivotPoints.Values.PP));
    // With high 12, low 8 and close 10: PP is (12 + 8 + 10) / 3 = 10, R1 is 2 * 10 - 8 = 12, S2 is
    // 10 - (12 - 8) = 6, and R3 is 12 + 2 * (10 - 8) = 16.
    assertEquals(10.0, pivots.getDouble(3, PivotPoints.Values.PP), 1e-9);
    assertEquals(12.0, pivots.getDouble(3, PivotPoints.Values.R1), 1e-9);
    assertEquals(6.0, pivots.getDouble(4, PivotPoints.Values.S2), 1e-9);
    assertEquals(16.0, pivots.getDouble(5, PivotPoints.Values.R3), 1e-9);
    TestSeries prev = onPeriods(new PrevPeriodRange());
    assertEquals(12.0, prev.getDouble(3, PrevPeriodRange.Values.HIGH), 1e-9);
    assertEquals(8.0, prev.getDouble(5, PrevPeriodRange.Values.LOW), 1e-9);
    // The time frame study draws the period a bar lies in itself.
    TestSeries tf = onPeriods(new TimeFrameStudy());
    // Bar 1 shows the low 8 of its own first period, and bar 4 shows the high 14 of its own second
    // period.
    assertEquals(8.0, tf.getDouble(1, TimeFrameStudy.Values.LOW), 1e-9);
    assertEquals(14.0, tf.getDouble(4, TimeFrameStudy.Values.HIGH), 1e-9);
  }

  @Test
  void elderRayAndSortinoInTheirOwnPanels()
  {
    TestSeries ray = new TestSeries().bar(1, 2, 0, 1, 1).bar(2, 3, 1, 2, 1).bar(3, 4, 2, 3, 1);
    // At bar 2 the SMA of closes 2 and 3 is 2.5. Bull power is the high 4 less 2.5, and bear power
    // is the low 2 less 2.5.
    run(ray, new ElderRayIndex(), s -> { s.setInteger("period", 2); s.setMAMethod("method", Enums.MAMethod.SMA); });
    assertEquals(1.5, ray.getDouble(2, ElderRayIndex.Values.BULL), 1e-9);
    assertEquals(-0.5, ray.getDouble(2, ElderRayIndex.Values.BEAR), 1e-9);
    // The negative bear value at bar 2 is coloured red, stored under the key BEAR:2.
    assertEquals(Color.RED, ray.colors.get("BEAR:2"));
    // Returns 0.1 and -0.05: mean 0.025 over the downside deviation sqrt(0.05^2 / 2)
    TestSeries sortino = run(TestSeries.closes(100, 110, 104.5), new SortinoRatio(), s -> s.setInteger("period", 2)).series;
    assertEquals(Math.sqrt(0.5), sortino.getDouble(2, SortinoRatio.Values.SORTINO), 1e-9);
  }

  @Test
  void bidAskSpreadIsTheClosingAskLessTheClosingBid()
  {
    TestSeries series = new TestSeries()
    {
      // The zero ask at bar 0 leaves that bar without a spread. From bar 1 on, the ask is 10.5
      // against a bid of 10.25.
      @Override public float getAskClose(int index) { return index == 0 ? 0 : 10.5f; }
      @Override public float getBidClose(int index) { return 10.25f; }
    };
    series.bar(10, 11, 9, 10, 1).bar(10, 11, 9, 10, 1);
    run(series, new BidAskSpread(), s -> {});
    assertNull(series.getDouble(0, BidAskSpread.Values.SPREAD));
    // 10.5 and 10.25 are exact in float, so the difference is exactly 0.25.
    assertEquals(0.25, series.getDouble(1, BidAskSpread.Values.SPREAD), 1e-9);
  }
}
