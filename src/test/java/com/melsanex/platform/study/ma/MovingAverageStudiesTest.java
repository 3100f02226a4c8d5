/*
 * Tests the weighted moving average and VWAP studies by loading each into a TestContext, running
 * one update and reading values by bar index. The VWAP tests register a series at VWAP's bar size
 * in ctx.other before loading, so the study can find the start of each period. The second VWAP
 * test sets that bar size equal to the chart's one-bar size, and the study then produces no value
 * on any bar.
 */
package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MovingAverageStudiesTest
{
  @Test
  void weightedMovingAverageWeighsTheNewestBarMost()
  {
    // The closes equal the bar numbers plus 1, so each weighted sum can be read straight from the
    // indices.
    TestContext ctx = new TestContext(TestSeries.closes(1, 2, 3, 4, 5));
    WeightedMovingAverage wma = ctx.load(new WeightedMovingAverage(), s -> s.getSettings().setInteger("period", 3));
    wma.onDataSeriesUpdated(ctx);

    // (3*4 + 2*3 + 1*2) / 6 and (3*5 + 2*4 + 1*3) / 6
    assertEquals(20 / 6.0, ctx.series.getDouble(3, MABase.Values.MA), 1e-9);
    assertEquals(26 / 6.0, ctx.series.getDouble(4, MABase.Values.MA), 1e-9);
    assertNull(ctx.series.getDouble(2, MABase.Values.MA));
    assertEquals(3, wma.getMinBars());
    // The label joins the unresolved label key with the input and the period.
    assertEquals("LBL_WMA (CLOSE, 3)", wma.getLabel());
  }

  @Test
  void vwapAccumulatesPriceTimesVolumeFromThePeriodStart()
  {
    // Three-minute periods over one-minute bars; the first period start inside the series is bar 3.
    TestSeries series = new TestSeries();
    double[] tp = { 10, 11, 12, 10, 12, 11 };
    long[] vol = { 100, 100, 100, 100, 300, 200 };
    // Equal open, high, low and close make each bar's price just the value in tp.
    for(int i = 0; i < tp.length; i++) series.bar(tp[i], tp[i], tp[i], tp[i], vol[i]);
    TestContext ctx = new TestContext(series);
    BarSize three = BarSize.getBarSize(3);
    // The three-minute series is registered before load, and VWAP looks up its bar size setting
    // there.
    ctx.other.put(three, TestSeries.closes(0, 0).barSize(three));
    VWAP vwap = ctx.load(new VWAP(), s -> s.getSettings().setBarSize("barSize", three));
    vwap.onDataSeriesUpdated(ctx);

    // Bars before the first period start in the series get no VWAP.
    assertNull(series.getDouble(2, VWAP.Values.VWAP));
    assertEquals(10.0, series.getDouble(3, VWAP.Values.VWAP), 1e-9);
    assertEquals(11.5, series.getDouble(4, VWAP.Values.VWAP), 1e-9);
    // From bar 3: (10 * 100 + 12 * 300 + 11 * 200) / (100 + 300 + 200) = 6800 / 600.
    assertEquals(6800 / 600.0, series.getDouble(5, VWAP.Values.VWAP), 1e-9);
  }

  @Test
  void vwapNeedsBarsShorterThanItsTimeframe()
  {
    TestContext ctx = new TestContext(TestSeries.closes(10, 11, 12, 13));
    // The chart's bars are as long as the timeframe, so no bar falls inside a longer period.
    ctx.other.put(BarSize.getBarSize(Enums.BarSizeType.LINEAR, 1), TestSeries.closes(10, 11, 12, 13));
    VWAP vwap = ctx.load(new VWAP(), s -> s.getSettings().setBarSize("barSize", BarSize.getBarSize(1)));
    vwap.onDataSeriesUpdated(ctx);
    for(int i = 0; i < 4; i++) assertNull(ctx.series.getDouble(i, VWAP.Values.VWAP));
  }
}
