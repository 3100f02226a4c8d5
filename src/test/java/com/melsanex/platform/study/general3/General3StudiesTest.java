/*
 * Tests ChartmillValueInd, DMIStochastic and TMV on six-bar or four-bar series, with settings
 * small enough to make each value checkable by hand. Each test loads the study into a TestContext
 * with a settings callback and runs one update. It then reads values, price bars and the colors
 * recorded in series.colors. dmSeries is shared by the DMI and TMV tests, so changing its bars
 * changes the expectations of both.
 */
package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.PriceData;
import com.melsanex.platform.sdk.common.X11Colors;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.awt.Color;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class General3StudiesTest
{
  /** Highs, lows and closes whose directional moves and true ranges are worked out below. */
  static TestSeries dmSeries()
  {
    // Bars are open, high, low, close, volume; bars 2 and 4 carry volumes of 200 and 400, and
    // TMV's volume check relies on them.
    return new TestSeries().bar(9, 10, 8, 9, 100).bar(10, 11, 9, 10, 100).bar(11, 12, 10, 11, 200)
        .bar(10, 12, 9, 10, 100).bar(13, 14, 11, 13, 400).bar(11, 13, 10, 11, 100);
  }

  @Test
  void chartmillValueMeasuresPricesFromTheMidpointAverageInRangeUnits()
  {
    // The midpoints are 10, 11, 12 and 14. The true ranges of bars 2 and 3 are 2 and 4, since each
    // previous close lies inside the bar.
    TestSeries series = new TestSeries().bar(10, 11, 9, 10, 1).bar(10, 12, 10, 11, 1).bar(11, 13, 11, 12, 1).bar(12, 16, 12, 15, 1);
    TestContext ctx = new TestContext(series);
    ctx.load(new ChartmillValueInd(), s -> s.getSettings().setInteger("period", 2)).onDataSeriesUpdated(ctx);

    // midpoint average (12 + 14) / 2 = 13, true range average (2 + 4) / 2 = 3
    assertEquals(-1 / 3f, series.getDouble(3, ChartmillValueInd.Values.CMVO), 1e-6);
    // Each value is (price - 13) / 3 for the open 12, the high 16 and the close 15. A tolerance of
    // 1e-6 is used because the expected values are floats.
    assertEquals(1f, series.getDouble(3, ChartmillValueInd.Values.CMVH), 1e-6);
    assertEquals(2 / 3f, series.getDouble(3, ChartmillValueInd.Values.CMVC), 1e-6);
    PriceData pd = (PriceData)series.getValue(3, ChartmillValueInd.Values.PRICE_BAR);
    assertEquals(X11Colors.GREEN, pd.getColor());
    // With a period of 2, bar 2 has no value yet.
    assertNull(series.getDouble(2, ChartmillValueInd.Values.CMVH));
  }

  @Test
  void dmiStochasticStochasticOfTheDmiOscillator()
  {
    // From bar 1 on, +DM is 1, 1, 0, 2, -DM is 0, 0, 1, 0 and the true range is 2, 2, 3, 4. A
    // period of 2 moves each smoothed value halfway toward the new one, which gives 1.25, 0.25 and
    // 3.25 at bar 4.
    TestSeries series = dmSeries();
    TestContext ctx = new TestContext(series);
    ctx.load(new DMIStochastic(), s -> {
      s.getSettings().setInteger("period", 2);
      s.getSettings().setInteger("period2", 2);
      s.getSettings().setInteger("period3", 1);
      s.getSettings().setInteger("period4", 1);
      s.getSettings().setInteger(DMIStochastic.maPeriodKey, 2);
    }).onDataSeriesUpdated(ctx);

    // Smoothed +DM, -DM and TR at bar 4 are 1.25, 0.25 and 3.25
    assertEquals(100 / 3.25, series.getDouble(4, DMIStochastic.Values.DMI_OSC), 1e-9);
    assertEquals(100.0, series.getDouble(4, DMIStochastic.Values.FAST_K), 1e-9);
    assertEquals(0.0, series.getDouble(5, DMIStochastic.Values.DMI_STOCH), 1e-9);
    // The average over 2 of the closes 13 and 11.
    assertEquals(12.0, series.getDouble(5, DMIStochastic.Values.MA), 1e-9);
    assertEquals(Color.BLUE, series.colors.get("DMI_OSC:4"));
    assertEquals(Color.RED, series.colors.get("DMI_OSC:5"));
    assertTrue(series.isComplete(5));
  }

  @Test
  void tmvCombinesCciKeltnerAdxAndVolume()
  {
    TestSeries series = dmSeries();
    TestContext ctx = new TestContext(series);
    ctx.load(new TMV(), s -> {
      for(String key : new String[] { "period", "period2", "vsPeriod", "adxPeriod", "smaPeriod" })
        s.getSettings().setInteger(key, 2);
      s.getSettings().setInteger("vfPeriod", 1);
    }).onDataSeriesUpdated(ctx);

    // The SMA over 2 of the closes 10 and 13.
    assertEquals(11.5, series.getDouble(4, TMV.Values.SMA), 1e-9);
    // typical prices 31/3 and 38/3 around their mean 11.5: 7/6 / (0.015 * 7/6)
    assertEquals(200 / 3.0, series.getDouble(4, TMV.Values.CCI), 1e-9);
    // DX 0 at bar 3 and 100 * 1 / 1.5 at bar 4
    assertEquals(100 / 3.0, series.getDouble(4, TMV.Values.ADX), 1e-9);
    // EMA(2) of the closes 10.5, 10.1667, 12.0556 and ATR (3 + 4) / 2
    double mid = 10.5 + 2 / 3.0 * (10 - 10.5);
    mid = mid + 2 / 3.0 * (13 - mid);
    // The bands sit 7, twice the ATR of 3.5, on either side of the EMA.
    assertEquals(mid + 7, series.getDouble(4, TMV.Values.TOP), 1e-9);
    assertEquals(mid - 7, series.getDouble(4, TMV.Values.BOTTOM), 1e-9);
    // The volume of 400 at bar 4 less the average over 2 of the volumes 100 and 400.
    assertEquals(400 - 250, series.getDouble(4, TMV.Values.VO), 1e-9);
    // ADX rose and the close is above its average: up color
    assertEquals(Color.BLUE, series.colors.get("price:4"));
    // Bar 3 has its DX but no ADX yet.
    assertNull(series.getDouble(3, TMV.Values.ADX));
  }
}
