/*
 * Unit tests for a group of volume and tick studies run over small hand-built TestSeries. Most
 * tests run a study through Runs.run with named settings and read values back by bar index. Bar
 * colours are kept in TestSeries.colors under "VALUE:index" keys. The tick studies first read
 * trades attached through TestInstrument, then take live input through onTick or DOM snapshots
 * through update. Those tests therefore check both the historical pass and the live step on the
 * last bar.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DOMRow;
import com.melsanex.platform.sdk.common.DOMSnapshot;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestInstrument;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.List;

import static com.melsanex.platform.study.general2.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The volume studies written beside the first-commit ones (those are in VolumeStudiesTest).
 */
class VolumeAndTickStudiesTest
{
  /**
   * Builds one flat bar per close, with open, high, low and close all equal, paired with the
   * volume at the same index. volumes needs at least as many entries as closes, or the loop throws
   * ArrayIndexOutOfBoundsException.
   */
  static TestSeries closes(double[] closes, long... volumes)
  {
    TestSeries s = new TestSeries();
    for(int i = 0; i < closes.length; i++) s.bar(closes[i], closes[i], closes[i], closes[i], volumes[i]);
    return s;
  }

  /**
   * Minimal Tick with a fixed price of 10. Only the time, the volume and the ask flag vary; true
   * marks a trade on the ask side.
   */
  static Tick tick(long time, int volume, boolean ask)
  {
    return new Tick() {
      public long getTime() { return time; }
      public float getPrice() { return 10; }
      public int getVolume() { return volume; }
      public boolean isAskTick() { return ask; }
    };
  }

  @Test
  void volumeBarsTakeTheColorOfTheClosesMove()
  {
    TestSeries s = TestSeries.closes(10, 11, 11, 9);
    run(new Volume(), s);
    // TestSeries.closes gives each bar a volume of 100, which VOLUME at bar 3 reads back.
    assertEquals(100, s.getDouble(3, Volume.Values.VOLUME), 1e-9);
    // Bar 2, whose close equals the one before it, is expected green. Bar 3, falling from 11 to 9,
    // is expected red.
    assertEquals(Color.GREEN, s.colors.get("VOLUME:2"));
    assertEquals(Color.RED, s.colors.get("VOLUME:3"));
  }

  @Test
  void openInterestOfEachBar()
  {
    // Open interest is overridden to 10 times the bar index, so bar 1 must read 10.
    TestSeries s = new TestSeries()
    {
      @Override
      public long getOpenInterest(int index) { return 10 * index; }
    }.bar(1, 1, 1, 1, 1).bar(1, 1, 1, 1, 1);
    run(new OpenInterest(), s);
    assertEquals(10, s.getDouble(1, OpenInterest.Values.OI), 1e-9);
  }

  @Test
  void runningVolumeSums()
  {
    double[] c = { 10, 11, 10, 10 };
    TestSeries s = closes(c, 100, 200, 300, 400);
    run(new OnBalanceVolume(), s);
    // OBV adds 200 on the rise to 11 and subtracts 300 on the fall to 10. It leaves the unchanged
    // close at bar 3 alone, giving -100.
    assertEquals(-100, s.getDouble(3, OnBalanceVolume.Values.OBV), 1e-9);
    run(new VolumePriceTrend(), s = closes(c, 100, 200, 300, 400));
    // 200 * 0.1 - 300 / 11
    assertEquals(20 - 300 / 11.0, s.getDouble(2, VolumePriceTrend.Values.VPT), 1e-9);
    run(new MultVoteObv(), s = closes(c, 100, 200, 300, 400));
    // three votes up, then three down
    assertEquals(600 - 900, s.getDouble(2, MultVoteObv.Values.MVOBV), 1e-9);
    run(new VolumeStudyAc(), s = closes(c, 100, 200, 300, 400));
    // Bar 2 fell, so its net volume is minus its whole volume of 300.
    assertEquals(-300, s.getDouble(2, VolumeStudyAc.Values.NET_VOLUME), 1e-9);
  }

  @Test
  void volumeIndexesMoveOnlyOnTheirVolume()
  {
    double[] c = { 100, 110, 121 };
    // Every close is 10% above the one before; volume falls at bar 1 (100 to 50) and rises at bar
    // 2 (50 to 80).
    TestSeries s = closes(c, 100, 50, 80);
    run(new NegativeVolumeIndex(), s, "period", 1);
    // NVI moves only when volume falls: bar 1 takes it from 1000 to 1100 and bar 2 leaves it
    // there.
    assertEquals(1100, s.getDouble(2, NegativeVolumeIndex.Values.NVI), 1e-9);
    run(new PositiveVolumeIndex(), s = closes(c, 100, 50, 80), "period", 1);
    // PVI moves only when volume rises: bar 1 leaves it at 1000 and bar 2 lifts it 10% to 1100.
    assertEquals(1000, s.getDouble(1, PositiveVolumeIndex.Values.PVI), 1e-9);
    assertEquals(1100, s.getDouble(2, PositiveVolumeIndex.Values.PVI), 1e-9);
  }

  @Test
  void negativeVolumeDisparityComparesPercentBs()
  {
    TestSeries s = closes(new double[] { 1, 2, 3 }, 100, 200, 300);
    // The index and the close are compared over 2 bars with bands one standard deviation wide.
    run(new NegVolDisparityInd(), s, "period", 2, NegVolDisparityInd.STD, 1.0);
    // a flat index stands mid band (0.5), the close at its upper band (1)
    assertEquals(0.75, s.getDouble(2, NegVolDisparityInd.Values.NVDI), 1e-9);
  }

  @Test
  void volumeAverageOscillators()
  {
    double[] c = { 10, 11, 12, 11 };
    TestSeries s = closes(c, 100, 100, 200, 100);
    run(new PVO(), s, "period", 1, "period2", 2);
    // With periods 1 and 2 at bar 2, the short average is 200 and the long one is 150, so (200 -
    // 150) / 150 * 100 = 100 / 3.
    assertEquals(100 / 3.0, s.getDouble(2, PVO.Values.PVO), 1e-9);
    run(new VolumeOsc(), s = closes(c, 100, 100, 300, 100), "period", 1, "period2", 2);
    // The short average of 300 less the long average of 200 gives 100, a plain difference rather
    // than a percentage.
    assertEquals(100, s.getDouble(2, VolumeOsc.Values.VO), 1e-9);
    run(new VolumeStudyH(), s = closes(c, 100, 200, 300, 100), "period", 2);
    // The 2-bar average of the volumes 200 and 300.
    assertEquals(250, s.getDouble(2, VolumeStudyH.Values.VOLUME_MA), 1e-9);
    run(new VolumeZoneOsc(), s = closes(c, 100, 100, 200, 100), "period", 2);
    // signed EMA (200 - 100) / 2 over the volume EMA 150 + 2/3 * (100 - 150)
    assertEquals(100 * 50 / (150 - 100 / 3.0), s.getDouble(3, VolumeZoneOsc.Values.VZO), 1e-9);
  }

  @Test
  void volumeAccumulationWeighsTheClosesPlaceInTheRange()
  {
    // Bar 0 closes at its high (weight +1, +100) and bar 1 at its low (weight -1, -300). The sum
    // of -200 over the total volume of 400, times 100, is -50.
    TestSeries s = new TestSeries().bar(10, 10, 8, 10, 100).bar(10, 10, 8, 8, 300);
    run(new VolumeAccumPerCent(), s, "period", 2);
    assertEquals(100 * (100 - 300) / 400.0, s.getDouble(1, VolumeAccumPerCent.Values.VAP), 1e-9);
  }

  @Test
  void vpciMultipliesConfirmationRatioAndMultiplier()
  {
    TestSeries s = closes(new double[] { 10, 20 }, 100, 300);
    run(new Vpci(), s, "period", 1, "period2", 2);
    // VPC 17.5 - 15, VPR 1, VM 300 / 200
    assertEquals(3.75, s.getDouble(1, Vpci.Values.VPCI), 1e-9);
  }

  @Test
  void choppinessComparesTheTrueRangesWithTheRange()
  {
    TestSeries s = TestSeries.closes(10, 12, 11);
    run(new ChoppinessIndex(), s, "period", 2);
    // Over 2 bars the true ranges are 2 and 1 (sum 3), and the high-low span of the closes 12 and
    // 11 is 1. Hence 100 * log10(3 / 1) / log10(2).
    assertEquals(100 * Math.log10(3) / Math.log10(2), s.getDouble(2, ChoppinessIndex.Values.CHOP), 1e-9);
  }

  @Test
  void betterVolumeColorsClimaxAndChurn()
  {
    // Bar 1 carries 200 over a range of 5 and bar 2 carries 50 over a range of 0.5; the period of
    // 2 covers them against the bars before.
    TestSeries s = new TestSeries().bar(10, 11, 9, 10.5, 100).bar(10, 12, 7, 11, 200).bar(10, 10.5, 10, 10, 50);
    run(new BetterVolumeIndicator(), s, "period", 2);
    assertEquals(Color.RED, s.colors.get("VOLUME:1"));
    assertEquals(Color.GREEN, s.colors.get("VOLUME:2"));
  }

  @Test
  void tickStudiesSumTheTradesOfEachBarAndThenTheLiveOnes()
  {
    // t1 is one minute after t0, so the first two trades fall in bar 0 and the last two in bar 1.
    long t0 = TestSeries.T0, t1 = t0 + 60_000;
    TestInstrument instrument = new TestInstrument().trade(t0, 10, 5, true).trade(t0 + 1000, 10, 2, false)
        .trade(t1, 10, 1, true).trade(t1 + 1000, 10, 4, false);
    TestSeries s = TestSeries.closes(10, 10).instrument(instrument);
    DeltaVolume delta = new DeltaVolume();
    TestContext ctx = run(delta, s);
    // Bar 0: ask 5 less bid 2 is 3. Bar 1: ask 1 less bid 4 is -3.
    assertEquals(3, s.getDouble(0, DeltaVolume.Values.DELTA), 1e-9);
    assertEquals(-3, s.getDouble(1, DeltaVolume.Values.DELTA), 1e-9);
    // A live ask tick of 6 inside bar 1 lifts its delta from -3 to 3.
    delta.onTick(ctx, tick(t1 + 2000, 6, true));
    assertEquals(3, s.getDouble(1, DeltaVolume.Values.DELTA), 1e-9);
    run(new CumulativeDelta(), s = TestSeries.closes(10, 10).instrument(instrument));
    assertEquals(3, s.getDouble(0, CumulativeDelta.Values.CUMULATIVE_DELTA), 1e-9);
    // The cumulative delta adds bar 1's -3 to bar 0's 3.
    assertEquals(0, s.getDouble(1, CumulativeDelta.Values.CUMULATIVE_DELTA), 1e-9);
    run(new BidAskVolume(), s = TestSeries.closes(10, 10).instrument(instrument));
    assertEquals(5, s.getDouble(0, BidAskVolume.Values.ASK), 1e-9);
    run(new VolumeStudyD(), s = TestSeries.closes(10, 10).instrument(instrument));
    // Bar 1 holds two trades whatever their sizes.
    assertEquals(2, s.getDouble(1, VolumeStudyD.Values.TRADES), 1e-9);
    ctx = new TestContext(s = TestSeries.closes(10, 10).instrument(instrument));
    // The clock must be set before the study runs, so the context is built by hand rather than
    // through Runs.run; the clock puts the tape 30 seconds into the forming bar.
    ctx.currentTime = t1 + 30_000;
    ctx.load(new SpeedOfTape(), null).onDataSeriesUpdated(ctx);
    // 2 trades over the whole minute, 2 over the 30 seconds of the bar still forming
    assertEquals(2 / 60.0, s.getDouble(0, SpeedOfTape.Values.SPEED), 1e-9);
    assertEquals(2 / 30.0, s.getDouble(1, SpeedOfTape.Values.SPEED), 1e-9);
  }

  @Test
  void domPowerIsTheBidSizeLessTheAskSize()
  {
    TestSeries s = TestSeries.closes(10, 10);
    DOMPower power = new DOMPower();
    // With one level only the best bid (10 at 10) and the best ask (3 at 10.25) count, so the bid
    // at 9.75 is ignored and 10 - 3 = 7.
    run(power, s, DOMPower.LEVELS, 1);
    // Before any snapshot arrives the last bar has no POWER value.
    assertNull(s.getDouble(1, DOMPower.Values.POWER));
    power.update(new DOMSnapshot(0, List.of(new DOMRow(10.25f, 3)), List.of(new DOMRow(10, 10), new DOMRow(9.75f, 5))));
    assertEquals(7, s.getDouble(1, DOMPower.Values.POWER), 1e-9);
  }

  @Test
  void speedGaugeCountsTheTradesOfTheLastSeconds()
  {
    TestSeries s = TestSeries.closes(10, 10);
    SpeedGauge gauge = new SpeedGauge();
    TestContext ctx = run(gauge, s);
    // Ticks at 0, 1 and 2 seconds all fall in the counting window.
    for(int i = 0; i < 3; i++) gauge.onTick(ctx, tick(1000 * i, 1, true));
    assertEquals(3, s.getDouble(1, SpeedGauge.Values.SPEED), 1e-9);
    // A tick at 15 seconds leaves the earlier three out of the count.
    gauge.onTick(ctx, tick(15_000, 1, true));
    assertEquals(1, s.getDouble(1, SpeedGauge.Values.SPEED), 1e-9);
    // Repeated updates keep a single figure rather than adding one per tick.
    assertEquals(1, gauge.getFigures().size());
  }
}
