/*
 * Runs the accumulation/distribution studies on one fixed four-bar series and checks hand-worked
 * values of the line, the money flow and the oscillator.
 */
package com.melsanex.platform.study.chaikin;

import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChaikinStudiesTest
{
  /** Close location values 0.5, -1, 0 (no range) and 1 on volumes 100, 200, 50 and 100. */
  static TestContext run(com.melsanex.platform.sdk.study.Study study, int period, int period2)
  {
    // Money-flow volumes are 50, -200, 0 and 100, so the line runs 50, -150, -150, -50.
    TestSeries series = new TestSeries().bar(10, 12, 8, 11, 100).bar(10, 11, 9, 9, 200).bar(10, 10, 10, 10, 50).bar(10, 12, 8, 12, 100);
    TestContext ctx = new TestContext(series);
    // Sets both periods before onLoad, then computes every bar in one update.
    ctx.load(study, s -> { s.getSettings().setInteger("period", period); s.getSettings().setInteger("period2", period2); }).onDataSeriesUpdated(ctx);
    return ctx;
  }

  @Test
  void accumulationDistributionAddsVolumeByCloseLocation()
  {
    TestSeries series = run(new ADLine(), 1, 1).series;
    assertEquals(50.0, series.getDouble(0, ADLine.Values.ADL), 1e-9);
    assertEquals(-150.0, series.getDouble(2, ADLine.Values.ADL), 1e-9);
    assertEquals(-50.0, series.getDouble(3, ADLine.Values.ADL), 1e-9);
    // (50 - 200) / (100 + 200)
    assertEquals(-0.5, run(new ChaikinMoneyFlow(), 2, 1).series.getDouble(1, ChaikinMoneyFlow.Values.CMF), 1e-9);
  }

  @Test
  void chaikinOscillatorIsTheFastLessTheSlowAverageOfTheLine()
  {
    // EMA(1) is the line, -50; EMA(2) starts at -150 and moves 2/3 of the way to -50.
    TestSeries series = run(new ChaikinOscillator(), 1, 2).series;
    // The slow EMA seeds at bar 2 from bars 1 and 2, both -150, and reaches -83.33 at bar 3; -50
    // less that is 100/3.
    assertEquals(100 / 3.0, series.getDouble(3, ChaikinOscillator.Values.OSC), 1e-9);
  }
}
