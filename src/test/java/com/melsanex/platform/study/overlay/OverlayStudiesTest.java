/*
 * Checks four overlay studies on hand-built series. Each test loads its study into its own
 * context, computes it once with onDataSeriesUpdated and reads values back by bar and value key.
 * Besides values, the tests check the signals the context records, the figures a study draws, and
 * that two settings keys give the same path object.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.draw.Label;
import com.melsanex.platform.sdk.draw.Marker;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OverlayStudiesTest
{
  @Test
  void wildersAverageSmoothsFromTheSimpleAverage()
  {
    TestContext ctx = new TestContext(TestSeries.closes(1, 2, 3, 4, 5));
    // load hands the study to the callback, which sets the period through its settings, and then
    // returns the study for the single computing call.
    ctx.load(new WildersMovingAverage(), s -> s.getSettings().setInteger("period", 3)).onDataSeriesUpdated(ctx);

    // Bar 2 is empty although three closes exist there: the first value comes at bar 3, from the
    // simple average of bars 1 to 3.
    assertNull(ctx.series.getDouble(2, WildersMovingAverage.Values.WILD));
    // sma(2,3,4) = 3, then 5/3 + 3 * 2/3
    assertEquals(3, ctx.series.getDouble(3, WildersMovingAverage.Values.WILD), 1e-9);
    assertEquals(11 / 3.0, ctx.series.getDouble(4, WildersMovingAverage.Values.WILD), 1e-9);
  }

  @Test
  void buffAveragesSignalTheirCrossings()
  {
    TestContext ctx = new TestContext(TestSeries.closes(10, 10, 10, 10, 13, 7, 7));
    BuffAverage buff = ctx.load(new BuffAverage(), s -> {
      s.getSettings().setInteger("period", 2);
      s.getSettings().setInteger("period2", 3);
    });
    buff.onDataSeriesUpdated(ctx);

    // At bar 4 the fast two-bar line is (10 + 13) / 2 and the slow three-bar line is (10 + 10 +
    // 13) / 3, so fast is above slow.
    assertEquals(11.5, ctx.series.getDouble(4, BuffAverage.Values.FAST_BUFF), 1e-9);
    assertEquals(11.0, ctx.series.getDouble(4, BuffAverage.Values.SLOW_BUFF), 1e-9);
    // At bar 6 the fast line is 7 and the slow is (13 + 7 + 7) / 3 = 9, so fast falls below slow.
    assertEquals(9.0, ctx.series.getDouble(6, BuffAverage.Values.SLOW_BUFF), 1e-9);
    // Equal averages at bar 5 are no crossing.
    assertEquals(List.of("4:BUY", "6:SELL"), ctx.signals);
    // There is one marker per signal, and the first, the buy, sits below the bar.
    assertEquals(2, buff.getFigures().size());
    assertEquals(Enums.Position.BOTTOM, ((Marker)buff.getFigures().get(0)).getPosition());
  }

  @Test
  void projectionBandsShiftPastBarsBySlope()
  {
    TestSeries series = new TestSeries().bar(9, 10, 8, 9, 100).bar(10, 11, 9, 10, 100).bar(11, 12, 10, 11, 100).bar(10, 16, 4, 10, 100);
    TestContext ctx = new TestContext(series);
    ctx.load(new ProBandUL(), s -> s.getSettings().setInteger("period", 3)).onDataSeriesUpdated(ctx);

    // High slope over 11, 12, 16 is 2.5 and low slope over 9, 10, 4 is -2.5:
    // top = max(10, 11 + 2.5, 12 + 5) = 17, bottom = min(8, 9 - 2.5, 10 - 5) = 5
    assertEquals(17.0, series.getDouble(3, ProBandUL.Values.PU), 1e-6);
    assertEquals(5.0, series.getDouble(3, ProBandUL.Values.PL), 1e-6);
    assertEquals(List.of("3:BUY"), ctx.signals);
  }

  @Test
  void volatilityStopExitsALongWhenTheInputFallsThroughTheStop()
  {
    TestContext ctx = new TestContext(TestSeries.closes(0, 0, 100, 100, 90));
    VolatilityStops stops = ctx.load(new VolatilityStops(), s -> {
      s.getSettings().setMAMethod("method", Enums.MAMethod.SMA);
      s.getSettings().setInteger("period", 4);
      s.getSettings().setInteger("period2", 2);
      s.getSettings().setDouble(VolatilityStops.FACTOR_KEY, 1.0);
    });
    stops.onDataSeriesUpdated(ctx);

    // This is the SMA of the last four closes: (0 + 100 + 100 + 90) / 4.
    assertEquals(72.5, ctx.series.getDouble(4, VolatilityStops.Values.MA), 1e-9);
    // highest 100 less 1.0 * ATR (0 + 10) / 2, plotted a bar ahead
    assertEquals(95.0, ctx.series.getDouble(5, VolatilityStops.Values.VSTOP), 1e-9);
    // The sell comes at bar 4, where the close 90 falls under the 95 stop.
    assertEquals(List.of("4:SELL"), ctx.signals);
    assertInstanceOf(Label.class, stops.getFigures().get(0));
    // == checks identity: the default line key returns the very path object stored under the long
    // path key.
    assertTrue(stops.getSettings().getPath("line") == stops.getSettings().getPath(VolatilityStops.LONG_PATH_KEY));
  }
}
