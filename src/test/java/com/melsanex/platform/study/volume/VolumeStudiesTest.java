/*
 * Tests for volume studies, each loaded into a TestContext with its settings applied in a lambda
 * and computed by one onDataSeriesUpdated call. Values are read back per bar, bar colours from
 * TestSeries.colors under "VALUE:index" keys, and fired signals from ctx.signals as "index:SIDE".
 * Most expected values are traced by hand in the comments beside them.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VolumeStudiesTest
{
  @Test
  void tfsOscillatorAveragesSignedVolumeInMillions()
  {
    // Bars 0 and 2 close up, bar 1 closes down and bar 3 is a doji. Signed volumes in millions are
    // therefore +1, -2, +3 and 0.
    TestSeries series = new TestSeries().bar(10, 11, 10, 11, 1_000_000).bar(11, 11, 10, 10, 2_000_000)
        .bar(10, 12, 10, 12, 3_000_000).bar(12, 12, 12, 12, 1_000_000);
    TestContext ctx = new TestContext(series);
    ctx.load(new TFSVolumeOscillator(), s -> s.getSettings().setInteger("period", 2)).onDataSeriesUpdated(ctx);

    // With a period of 2 the first value lands on bar 2.
    assertNull(series.getDouble(1, TFSVolumeOscillator.Values.TFSVO));
    // (-2 + 3) / 2 over bars 1 and 2.
    assertEquals(0.5, series.getDouble(2, TFSVolumeOscillator.Values.TFSVO), 1e-9);
    // the doji adds nothing but counts in the divisor
    assertEquals(1.5, series.getDouble(3, TFSVolumeOscillator.Values.TFSVO), 1e-9);
    assertEquals(Color.GREEN, series.colors.get("TFSVO:2"));
  }

  @Test
  void elasticAverageStartsAtTheInputAndMovesByVolumeShare()
  {
    // Closes 1, 1, 1, 10, 20, with a period of 2 and a multiplier of 2.
    TestContext ctx = new TestContext(TestSeries.closes(1, 1, 1, 10, 20));
    ctx.load(new ElasticVolumeWeightedMovingAverage(), s -> {
      s.getSettings().setInteger("period", 2);
      s.getSettings().setDouble(ElasticVolumeWeightedMovingAverage.multiplierKey, 2.0);
    }).onDataSeriesUpdated(ctx);

    assertNull(ctx.series.getDouble(2, ElasticVolumeWeightedMovingAverage.Values.EVWMA));
    // The average is empty through bar 2 and starts at bar 3 from that bar's close of 10.
    assertEquals(10.0, ctx.series.getDouble(3, ElasticVolumeWeightedMovingAverage.Values.EVWMA), 1e-9);
    // (100 * 20 + (200 - 100) * 10) / 200
    assertEquals(15.0, ctx.series.getDouble(4, ElasticVolumeWeightedMovingAverage.Values.EVWMA), 1e-9);
  }

  @Test
  void elasticAverageWithItsDefaultsStaysWithinTheCloses()
  {
    TestSeries series = new TestSeries();
    // Sixty bars alternate closes of 200 and 210 inside a 199 to 212 range. Every tenth bar trades
    // 5000 instead of 500.
    for (int i = 0; i < 60; i++) series.bar(200 + i % 2, 212, 199, 200 + 10 * (i % 2), i % 10 == 9 ? 5000 : 500);
    TestContext ctx = new TestContext(series);
    ctx.load(new ElasticVolumeWeightedMovingAverage(), null).onDataSeriesUpdated(ctx);

    // From bar 41 on, the average must stay between the two closes.
    for (int i = 41; i < 60; i++) {
      double evwma = series.getDouble(i, ElasticVolumeWeightedMovingAverage.Values.EVWMA);
      assertTrue(evwma >= 200 && evwma <= 210, "bar " + i + ": " + evwma);
    }
  }

  @Test
  void herrickIndexScalesTheMidpointMoveByVolume()
  {
    TestSeries series = new TestSeries().bar(100, 101, 99, 100, 1000).bar(100, 102, 100, 102, 1000).bar(102, 102, 98, 99, 500);
    TestContext ctx = new TestContext(series);
    HerrickPayoffIndex hpi = ctx.load(new HerrickPayoffIndex(), null);
    hpi.onDataSeriesUpdated(ctx);
    // The value is read through the key of the first exported value instead of a Values constant.
    Object hpic = hpi.getRuntimeDescriptor().getExportedValues().get(0).getKey();

    // bar 1 (K only): 1 * 100 * 1000 * (1 + 2/2/100); bar 2: -1 * 100 * 500 * (1 - 3/2/100)
    assertNull(series.getDouble(1, hpic));
    assertEquals(-49250.0, series.getDouble(2, hpic), 1e-6);
    assertEquals(Color.RED, series.colors.get("HPIC:2"));
  }

  @Test
  void upsideDownsideVolumeSignalsCrossingsOfItsGuide()
  {
    TestSeries series = new TestSeries();
    // Bars 1 and 3 rise; bars 2, 4 and 5 fall.
    double[] c = { 10, 11, 10, 12, 11, 10 };
    long[] v = { 100, 100, 100, 300, 100, 400 };
    for(int i = 0; i < c.length; i++) series.bar(c[i], c[i], c[i], c[i], v[i]);
    TestContext ctx = new TestContext(series);
    ctx.load(new UpSideDownSideVolume(), s -> s.getSettings().setInteger("period", 2)).onDataSeriesUpdated(ctx);

    // Over bars 2 and 3, the up volume of 300 over the down volume of 100.
    assertEquals(3.0, series.getDouble(3, UpSideDownSideVolume.Values.UDVOL), 1e-9);
    // Over bars 4 and 5 nothing rose, so 0 over 500.
    assertEquals(0.0, series.getDouble(5, UpSideDownSideVolume.Values.UDVOL), 1e-9);
    assertEquals(List.of("5:BUY"), ctx.signals);
  }

  @Test
  void upsideDownsideVolumeHasNoRatioWithoutFallingBars()
  {
    TestContext ctx = new TestContext(TestSeries.closes(10, 11, 12, 13));
    ctx.load(new UpSideDownSideVolume(), s -> s.getSettings().setInteger("period", 2)).onDataSeriesUpdated(ctx);
    // With no down volume the ratio is NaN rather than infinite, and no signal fires.
    assertEquals(Double.NaN, ctx.series.getDouble(3, UpSideDownSideVolume.Values.UDVOL));
    assertEquals(List.of(), ctx.signals);
  }

  @Test
  void accumulationOscillatorWeighsVolumeByTheDistanceFromTheMidpoint()
  {
    // Every bar spans 8 to 10, midpoint 9 and half range 1. The closes 10, 9 and 8.5 give weights
    // +1, 0 and -0.5 on a volume of 1000.
    TestSeries series = new TestSeries().bar(9, 10, 8, 10, 1000).bar(9, 10, 8, 9, 1000).bar(9, 10, 8, 8.5, 1000);
    TestContext ctx = new TestContext(series);
    ctx.load(new VolumeAccOscillator(), null).onDataSeriesUpdated(ctx);

    assertEquals(1000.0, series.getDouble(0, VolumeAccOscillator.Values.VACOSC), 1e-9);
    assertEquals(0.0, series.getDouble(1, VolumeAccOscillator.Values.VACOSC), 1e-9);
    // Each bar stands alone rather than adding to the one before: bar 1 reads 0, not 1000.
    assertEquals(-500.0, series.getDouble(2, VolumeAccOscillator.Values.VACOSC), 1e-9);
  }

  @Test
  void volumeRateOfChangeSignalsZeroCrossings()
  {
    TestSeries series = new TestSeries();
    // Flat bars whose only change is volume: 100, 100, 300, 50, 100.
    for(long v : new long[] { 100, 100, 300, 50, 100 }) series.bar(10, 10, 10, 10, v);
    TestContext ctx = new TestContext(series);
    ctx.load(new VolumeRateOfChange(), s -> s.getSettings().setInteger("period", 2)).onDataSeriesUpdated(ctx);

    // The expected values match 100 * (v - v two bars back) / (v + v two bars back). Bar 2 gives
    // (300 - 100) / 400 * 100 = 50, and bar 3 gives (50 - 100) / 150 * 100 = -100 / 3.
    assertEquals(50.0, series.getDouble(2, VolumeRateOfChange.Values.VOL_ROC), 1e-9);
    assertEquals(-100 / 3.0, series.getDouble(3, VolumeRateOfChange.Values.VOL_ROC), 1e-9);
    assertEquals(Color.RED, series.colors.get("VOL_ROC:3"));
    assertEquals(List.of("3:BUY"), ctx.signals);
  }
}
