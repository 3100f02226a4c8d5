/*
 * Checks WaveTrader's oscillator values and buy signal on four closes, with the two averaging
 * periods set to 1 and 2.
 */
package com.melsanex.platform.premium_study.ta;

import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WaveTraderTest
{
  @Test
  void buysTheOscillatorCrossingAboveZero()
  {
    // Midpoint averages of 1 and 2 bars: 1 - 1.5, then 3 - 2
    TestContext ctx = new TestContext(TestSeries.closes(3, 2, 1, 3));
    ctx.load(new WaveTrader(), s -> { s.getSettings().setInteger("period", 1); s.getSettings().setInteger("period2", 2); }).onDataSeriesUpdated(ctx);
    // Going from −0.5 at bar 2 to 1 at bar 3 crosses zero upward, so the signals list holds a
    // single BUY recorded against index 3.
    assertEquals(-0.5, ctx.series.getDouble(2, WaveTrader.Values.EWO), 1e-9);
    assertEquals(1.0, ctx.series.getDouble(3, WaveTrader.Values.EWO), 1e-9);
    assertEquals(List.of("3:BUY"), ctx.signals);
  }
}
