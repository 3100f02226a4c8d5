package com.melsanex.platform.study.ma;

import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class HullAndCrossTest
{
  @Test
  void hullAverageHasNoLagOnALine()
  {
    // Closes i + 1: WMA(2) is i + 2/3 and WMA(4) is i, so the raw value is i + 4/3; its WMA(2) at
    // bar 6 is (2 * 22/3 + 19/3) / 3 = 7, the close.
    TestContext ctx = new TestContext(TestSeries.closes(1, 2, 3, 4, 5, 6, 7));
    ctx.load(new HullMA(), s -> s.getSettings().setInteger("period", 4)).onDataSeriesUpdated(ctx);
    assertNull(ctx.series.getDouble(5, HullMA.Values.HMA));
    assertEquals(7.0, ctx.series.getDouble(6, HullMA.Values.HMA), 1e-9);
    // A period of 3 averages over 1 (the whole part of its root) raw value, 2 * close - WMA(3): 10 - 13/3 at bar 4
    ctx = new TestContext(TestSeries.closes(1, 2, 3, 4, 5));
    ctx.load(new HullMA(), s -> s.getSettings().setInteger("period", 3)).onDataSeriesUpdated(ctx);
    assertEquals(10 - 13 / 3.0, ctx.series.getDouble(4, HullMA.Values.HMA), 1e-9);
  }

  @Test
  void maCrossSignalsTheFastAverageCrossingTheSlow()
  {
    // Fast close against the average of two: 1 < 1.5, then 2 > 1.5
    TestContext ctx = new TestContext(TestSeries.closes(3, 2, 1, 2, 3));
    ctx.load(new MACross(), s -> { s.getSettings().setInteger("period", 1); s.getSettings().setInteger("period2", 2); }).onDataSeriesUpdated(ctx);
    assertEquals(1.5, ctx.series.getDouble(3, MACross.Values.SLOW_MA), 1e-9);
    assertEquals(List.of("3:BUY"), ctx.signals);
  }
}
