/*
 * Tests three studies that read a second instrument, OTHER, next to a two-bar chart with closes 10
 * and 12. The run helper serves OTHER's prices from a separate two-bar series through the
 * per-instrument lookup. It selects OTHER through the "instrument" setting only when asked to,
 * then runs the study once and returns the chart series holding its values.
 */
package com.melsanex.platform.study.instrument;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.PriceData;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestInstrument;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.awt.Color;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class InstrumentStudiesTest
{
  /**
   * The overriding lookup compares against this shared instance by reference, so the setting must
   * hold this very object.
   */
  static final Instrument OTHER = new TestInstrument();

  /** Chart closes 10 and 12 beside the other instrument's bars 4-6-3-5 and 6-7-5-5. */
  static TestSeries run(Study study, boolean choose)
  {
    TestSeries other = new TestSeries().bar(4, 6, 3, 5, 1).bar(6, 7, 5, 5, 1);
    TestSeries series = new TestSeries()
    {
      @Override
      public Double getDouble(int index, Enums.BarInput input, Instrument instrument)
      {
        // Any instrument other than OTHER falls back to the series' own lookup.
        return instrument == OTHER ? other.getDouble(index, input) : super.getDouble(index, input, instrument);
      }
    };
    series.bar(10, 10, 10, 10, 1).bar(12, 12, 12, 12, 1);
    TestContext ctx = new TestContext(series);
    // With choose false the instrument setting is left as loaded, which leaves Spread with no
    // value on bar 0.
    ctx.load(study, s -> { if (choose) s.getSettings().setInstrument("instrument", OTHER); }).onDataSeriesUpdated(ctx);
    return series;
  }

  @Test
  void spreadAndRatioOfTheChartInstrumentToAnother()
  {
    // The chart close of 10 less OTHER's close of 5 on bar 0.
    assertEquals(5.0, run(new Spread(), true).getDouble(0, Spread.Values.SPREAD), 1e-9);
    // The chart close of 12 over OTHER's close of 5 on bar 1.
    assertEquals(2.4, run(new InstrumentRatio(), true).getDouble(1, InstrumentRatio.Values.RATIO), 1e-9);
    assertNull(run(new Spread(), false).getDouble(0, Spread.Values.SPREAD));
  }

  @Test
  void instrumentGraphDrawsTheOtherInstrumentsBars()
  {
    TestSeries series = run(new InstrumentGraph(), true);
    // OTHER's bar 0 opens at 4 and closes at 5, while bar 1 opens at 6 and closes at 5, so the two
    // bars get the two different colors checked below.
    PriceData up = (PriceData)series.getValue(0, InstrumentGraph.Values.PRICE_BAR), down = (PriceData)series.getValue(1, InstrumentGraph.Values.PRICE_BAR);
    assertEquals(6f, up.getHigh());
    assertEquals(Color.GREEN, up.getColor());
    assertEquals(Color.RED, down.getColor());
    assertEquals(5.0, series.getDouble(1, InstrumentGraph.Values.LOW), 1e-9);
  }
}
