/*
 * Runs custom studies through run, which hands the setup only the Settings so each test sets its
 * periods directly, and checks hand-worked outputs and colors. The Swami test loads the study
 * itself so it can also count the figures.
 */
package com.melsanex.platform.study.custom;

import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CustomStudiesTest
{
  static TestSeries run(TestSeries series, Study study, Consumer<Settings> setup)
  {
    TestContext ctx = new TestContext(series);
    ctx.load(study, s -> setup.accept(s.getSettings())).onDataSeriesUpdated(ctx);
    return series;
  }

  @Test
  void deltaAndDifferenceBars()
  {
    // Averages of two 3 and 6
    TestSeries delta = run(TestSeries.closes(1, 2, 4, 8), new DeltaMA(), s -> s.setInteger("period", 2));
    // SMA(2) first exists at bar 2, so bar 2 has no earlier average to subtract; bar 3 gives 6 -
    // 3.
    assertNull(delta.getDouble(2, DeltaMA.Values.DELTA));
    assertEquals(3.0, delta.getDouble(3, DeltaMA.Values.DELTA), 1e-9);
    // The positive delta at bar 3 is colored green under the key "DELTA:3".
    assertEquals(Color.GREEN, delta.colors.get("DELTA:3"));
    TestSeries oc = run(new TestSeries().bar(10, 13, 9, 12, 1), new OpenCloseDelta(), s -> {});
    // Close 12 less open 10.
    assertEquals(2.0, oc.getDouble(0, OpenCloseDelta.Values.DELTA), 1e-9);
    TestSeries hl = run(new TestSeries().bar(1, 2, 0, 1, 1).bar(2, 4, 1, 3, 1).bar(3, 6, 2, 5, 1), new MAHighLow(), s -> s.setInteger("period", 2));
    // Highs 4 and 6 average to 5 and lows 1 and 2 to 1.5, over bars 1 and 2.
    assertEquals(5.0, hl.getDouble(2, MAHighLow.Values.HIGH_MA), 1e-9);
    assertEquals(1.5, hl.getDouble(2, MAHighLow.Values.LOW_MA), 1e-9);
  }

  @Test
  void drunkardWalkComparesTheMoveWithARandomWalk()
  {
    // 10 to 13 over 2 bars against an ATR of 1.5 times sqrt(2)
    TestSeries series = run(TestSeries.closes(10, 11, 13), new DrunkardWalk(), s -> s.setInteger("period", 2));
    // 3 / (1.5 * sqrt 2) = sqrt 2; the move is up, so DOWN is 0.
    assertEquals(Math.sqrt(2), series.getDouble(2, DrunkardWalk.Values.UP), 1e-9);
    assertEquals(0.0, series.getDouble(2, DrunkardWalk.Values.DOWN), 1e-9);
  }

  @Test
  void trueStrengthIndexDoublySmoothsMomentum()
  {
    // Momentum 1, 2, -1, 2: EMA(2) 0.5 then 1.5, of the absolute 1.5 then 11/6; EMA(1) keeps them.
    TestSeries series = run(TestSeries.closes(1, 2, 4, 3, 5), new FibonacciLucasTSI(), s -> {
      s.setInteger("period", 2);
      s.setInteger("period2", 1);
      s.setInteger("period3", 1);
    });
    // 100 * 1.5 / (11/6) = 900/11.
    assertEquals(900 / 11.0, series.getDouble(4, FibonacciLucasTSI.Values.TSI), 1e-9);
  }

  @Test
  void lbrPaintBarsPaintClosesBeyondTheVolatilityBands()
  {
    // ATR 1.5: upper 11 + 1.5, lower 13 - 1.5
    TestSeries series = run(TestSeries.closes(10, 11, 13), new LBRPaintBar(), s -> { s.setInteger("period", 2); s.setInteger("atrPeriod", 2); });
    assertEquals(12.5, series.getDouble(2, LBRPaintBar.Values.UPPER), 1e-9);
    assertEquals(11.5, series.getDouble(2, LBRPaintBar.Values.LOWER), 1e-9);
    // The close 13 is above the upper band of 12.5, so the price bar is painted green.
    assertEquals(Color.GREEN, series.colors.get("price:2"));
  }

  @Test
  void reversingMacdGivesTheNextClosesForAZeroAndAnUnchangedMacd()
  {
    // EMA(1) 4 and EMA(2) 3: a close of 3 brings both to 3, one of 6 takes them to 6 and 5.
    TestSeries series = run(TestSeries.closes(1, 2, 4), new MACDReversing(), s -> { s.setInteger("period", 1); s.setInteger("period2", 2); });
    // Both results go at index 3, one bar past the data. A zero MACD needs x = 3 + 2/3 (x - 3), so
    // x = 3; an unchanged MACD of 1 needs (x - 3) / 3 = 1, so x = 6.
    assertEquals(3.0, series.getDouble(3, MACDReversing.Values.ZERO), 1e-9);
    assertEquals(6.0, series.getDouble(3, MACDReversing.Values.EQUAL), 1e-9);
  }

  @Test
  void swamiStochasticSmoothsEachLookbackWithTheBarBefore()
  {
    TestContext ctx = new TestContext(TestSeries.closes(1, 2, 3, 1));
    SwamiStochastic swami = ctx.load(new SwamiStochastic(), s -> { s.getSettings().setInteger("period", 2); s.getSettings().setInteger("period2", 3); });
    swami.onDataSeriesUpdated(ctx);
    // The close 3 at the top of the three-bar range 1..3 gives 1.
    assertEquals(1.0, ctx.series.getDouble(2, SwamiStochastic.key(3)), 1e-9);
    // 0 at the bottom of the range, averaged with 1 before
    assertEquals(0.5, ctx.series.getDouble(3, SwamiStochastic.key(2)), 1e-9);
    // At bar 3 the close 1 is the bottom of 2, 3, 1, which gives 0, averaged with the 1 before.
    assertEquals(0.5, ctx.series.getDouble(3, SwamiStochastic.key(3)), 1e-9);
    assertEquals(1, swami.getFigures().size());
  }
}
