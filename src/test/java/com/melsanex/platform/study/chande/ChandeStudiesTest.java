/*
 * Runs Chande-style oscillators on small hand-made series. run sets period and period2 and returns
 * the same series, so each test reads the outputs straight from it.
 */
package com.melsanex.platform.study.chande;

import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ChandeStudiesTest
{
  static TestSeries run(TestSeries series, Study study, int period, int period2)
  {
    TestContext ctx = new TestContext(series);
    ctx.load(study, s -> { s.getSettings().setInteger("period", period); s.getSettings().setInteger("period2", period2); }).onDataSeriesUpdated(ctx);
    return series;
  }

  @Test
  void aroonCountsTheBarsSinceTheExtremes()
  {
    // Bar 2: high a bar back, low two back; bar 3: high two back, low at the bar
    TestSeries series = run(TestSeries.closes(1, 3, 2, 1), new Aroon(), 2, 2);
    // Up is the share of the period elapsed since the high: one bar back of two is 50.
    assertEquals(50.0, series.getDouble(2, Aroon.Values.UP), 1e-9);
    assertEquals(0.0, series.getDouble(2, Aroon.Values.DOWN), 1e-9);
    assertEquals(100.0, series.getDouble(3, Aroon.Values.DOWN), 1e-9);
    // Bar 1 has no full lookback, so nothing is stored and the read is null.
    assertNull(series.getDouble(1, Aroon.Values.UP));
    assertEquals(-100.0, run(TestSeries.closes(1, 3, 2, 1), new AroonOsc(), 2, 2).getDouble(3, AroonOsc.Values.OSC), 1e-9);
  }

  @Test
  void momentumOscillatorsWeighRisesAgainstFalls()
  {
    // Rise 2, fall 1
    assertEquals(100 / 3.0, run(TestSeries.closes(1, 3, 2), new ChandeMomentum(), 2, 2).getDouble(2, ChandeMomentum.Values.CMO), 1e-9);
    // Up bar +2, down bar -1 from open to close
    java.util.function.Supplier<TestSeries> bars = () -> new TestSeries().bar(10, 12, 10, 12, 1).bar(12, 12, 11, 11, 1).bar(11, 14, 11, 14, 1);
    // The up bar's 2 against the down bar's 1 over two bars gives 100 * 2 / 3 at bar 1.
    assertEquals(200 / 3.0, run(bars.get(), new IMI(), 2, 2).getDouble(1, IMI.Values.IMI), 1e-9);
    // (close - open) -1 and 3 at bars 1 and 2
    assertEquals(1.0, run(bars.get(), new QStick(), 2, 2).getDouble(2, QStick.Values.QSTICK), 1e-9);
  }

  @Test
  void stochasticRsiPlacesTheRsiInItsRange()
  {
    // RSI(2) 50, 75, 50 at bars 2 to 4 (Wilder's averages of rises 1, 0, 1, 0 and falls 0, 1, 0, 0.5)
    TestSeries series = run(TestSeries.closes(1, 2, 1, 2, 1.5), new StochasticRSI(), 2, 2);
    // Wilder's averages at bar 3 are gains 0.75 and losses 0.25, so the RSI is 75.
    assertEquals(75.0, series.getDouble(3, StochasticRSI.Values.RSI), 1e-9);
    // Among the last two RSI values, 50 and 75, the 75 sits at the top and gives 1; at bar 4, 50
    // against 75 is the bottom and gives 0.
    assertEquals(1.0, series.getDouble(3, StochasticRSI.Values.STOCH_RSI), 1e-9);
    assertEquals(0.0, series.getDouble(4, StochasticRSI.Values.STOCH_RSI), 1e-9);
  }
}
