/*
 * Checks band and channel studies by running each one on a short series and comparing values at
 * single bars, and the signals, with numbers worked by hand. Each test builds a series and hands
 * it, with a settings callback, to run. run loads the study into a fresh context, computes it once
 * over all bars and returns the context, and the test reads values back by bar index and value
 * key. run and rising are static so that the other overlay tests can share them. Because the
 * closes-only bars have no range, ATR widths stay whole numbers.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Bands and channels about an average or between extremes. */
class ChannelStudiesTest
{
  /** Loads the study on the series with the settings, computes it and returns the context. */
  static <T extends Study> TestContext run(TestSeries series, T study, Consumer<Settings> setup)
  {
    // Each call builds its own context, so the signals list the caller reads holds only this
    // study's signals.
    TestContext ctx = new TestContext(series);
    // load passes the study to the callback, which applies the setup to the study's settings, and
    // then returns the study. One onDataSeriesUpdated call then computes every bar, and tests read
    // the results from ctx.series.
    ctx.load(study, s -> setup.accept(s.getSettings())).onDataSeriesUpdated(ctx);
    return ctx;
  }

  /** Closes 1 to 5 without range: every true range after the first is 1. */
  static TestSeries rising() { return TestSeries.closes(1, 2, 3, 4, 5); }

  /**
   * All three ATR-based studies get one shared setup and must agree at bar 2, the first bar with a
   * full two-bar ATR.
   */
  @Test
  void channelsHangTheFactorTimesTheAverageTrueRangeAboutAnAverage()
  {
    // At bar 2 the average of 2 and 3 is 2.5 and the ATR of 2 bars is 1: the bands are 4.5 and 0.5.
    Consumer<Settings> setup = s -> {
      s.setInteger("period", 2);
      s.setInteger("atrPeriod", 2);
      s.setDouble("factor", 2.0);
      s.setMAMethod("method", Enums.MAMethod.SMA);
    };
    TestSeries atr = run(rising(), new ATRChannel(), setup).series;
    assertEquals(4.5, atr.getDouble(2, ATRChannel.Values.TOP), 1e-9);
    assertEquals(2.5, atr.getDouble(2, ATRChannel.Values.MID), 1e-9);
    assertEquals(0.5, atr.getDouble(2, ATRChannel.Values.BOTTOM), 1e-9);
    // Bar 1 has a two-bar average of 1.5 but no band yet: the first band appears only at bar 2.
    assertNull(atr.getDouble(1, ATRChannel.Values.TOP));
    // Keltner and STARC give the same 4.5 and 0.5 as the ATR channel with this setup, so each one
    // hangs the factor times the ATR about the simple average here.
    TestSeries keltner = run(rising(), new KeltnerChannel(), setup).series;
    assertEquals(4.5, keltner.getDouble(2, KeltnerChannel.Values.TOP), 1e-9);
    assertEquals(0.5, keltner.getDouble(2, KeltnerChannel.Values.BOTTOM), 1e-9);
    TestSeries starc = run(rising(), new StarcBands(), setup).series;
    assertEquals(4.5, starc.getDouble(2, StarcBands.Values.TOP), 1e-9);
    assertEquals(0.5, starc.getDouble(2, StarcBands.Values.BOTTOM), 1e-9);
    // Fibonacci ratios of the ATR: 2.5 + 1.618 and 2.5 - 4.236
    TestSeries fib = run(rising(), new BollingerBandsFib(), s -> s.setInteger("period", 2)).series;
    assertEquals(4.118, fib.getDouble(2, BollingerBandsFib.Values.TOP1), 1e-9);
    assertEquals(-1.736, fib.getDouble(2, BollingerBandsFib.Values.BOTTOM3), 1e-9);
    // Chandelier: highest high 3 less 1 ATR, lowest low 2 plus 1 ATR
    TestSeries chandelier = run(rising(), new ChandelierExits(), s -> { s.setInteger("period", 2); s.setDouble("factor", 1.0); }).series;
    // Each bar's high and low equal its close, so over bars 1 and 2 the highest high is 3 and the
    // lowest low is 2.
    assertEquals(2.0, chandelier.getDouble(2, ChandelierExits.Values.LONG_EXIT), 1e-9);
    assertEquals(3.0, chandelier.getDouble(2, ChandelierExits.Values.SHORT_EXIT), 1e-9);
  }

  /**
   * The setup sets both a percent and a shift, and each study reads only the one it uses.
   */
  @Test
  void envelopesSitAFixedPartOrDistanceFromTheAverage()
  {
    Consumer<Settings> setup = s -> {
      s.setInteger("period", 2);
      s.setDouble("percent", 10.0);
      s.setDouble("shift", 1.0);
      s.setMAMethod("method", Enums.MAMethod.SMA);
    };
    // The SMA of 2 and 3 is 2.5, so 10 percent above and below gives 2.75 and 2.25.
    TestSeries env = run(rising(), new Envelopes(), setup).series;
    assertEquals(2.75, env.getDouble(2, Envelopes.Values.TOP), 1e-9);
    assertEquals(2.25, env.getDouble(2, Envelopes.Values.BOTTOM), 1e-9);
    // MAEnvelope is read through the Envelopes value keys and gives the same top.
    TestSeries maEnv = run(rising(), new MAEnvelope(), setup).series;
    assertEquals(2.75, maEnv.getDouble(2, Envelopes.Values.TOP), 1e-9);
    // UniChannel takes the shift of 1.0 as a fixed distance: 2.5 + 1 and 2.5 - 1.
    TestSeries uni = run(rising(), new UniChannel(), setup).series;
    assertEquals(3.5, uni.getDouble(2, UniChannel.Values.TOP), 1e-9);
    assertEquals(1.5, uni.getDouble(2, UniChannel.Values.BOTTOM), 1e-9);
    // Displaced by the shift of 1 (read as an integer): bar 2's values stand at bar 3
    TestSeries disp = run(rising(), new MovAvgDispEnv(), s -> { setup.accept(s); s.setInteger("shift", 1); }).series;
    assertEquals(2.75, disp.getDouble(3, MovAvgDispEnv.Values.TOP), 1e-9);
    assertNull(disp.getDouble(2, MovAvgDispEnv.Values.TOP));
    // A shift of -1 moves values back a bar, so bar 2's average of 2 and 3 is plotted at bar 1.
    TestSeries dma = run(rising(), new DisplacedMovingAverage(), s -> { s.setInteger("period", 2); s.setInteger("shift", -1); }).series;
    assertEquals(2.5, dma.getDouble(1, DisplacedMovingAverage.Values.DMA), 1e-9);
    // On closes-only bars each bar's pivot is its close, so the two-bar average at bar 2 is (2 +
    // 3) / 2.
    TestSeries ppa = run(rising(), new PivotPointAverage(), s -> s.setInteger("period", 2)).series;
    assertEquals(2.5, ppa.getDouble(2, PivotPointAverage.Values.PPA), 1e-9);
  }

  @Test
  void channelsBetweenExtremesIncludeOrLeaveOutTheBar()
  {
    // Donchian includes bar 2: the highest of bars 1 and 2 is 3, the lowest is 2, and the midpoint
    // is 2.5.
    TestSeries donchian = run(rising(), new DonchianChannel(), s -> s.setInteger("period", 2)).series;
    assertEquals(3.0, donchian.getDouble(2, DonchianChannel.Values.TOP), 1e-9);
    assertEquals(2.5, donchian.getDouble(2, DonchianChannel.Values.MID), 1e-9);
    // The price channel leaves out the current bar, so at bar 2 it spans bars 0 and 1, giving 2
    // and 1.
    TestSeries price = run(rising(), new PriceChannel(), s -> s.setInteger("period", 2)).series;
    assertEquals(2.0, price.getDouble(2, PriceChannel.Values.TOP), 1e-9);
    assertEquals(1.0, price.getDouble(2, PriceChannel.Values.BOTTOM), 1e-9);
    // The tether line is the midpoint of the two-bar high and low with bar 2 included: (3 + 2) /
    // 2.
    TestSeries tether = run(rising(), new TFSTetherLine(), s -> s.setInteger("period", 2)).series;
    assertEquals(2.5, tether.getDouble(2, TFSTetherLine.Values.TETHER), 1e-9);
  }

  @Test
  void bollingerBandsBuyAnInputClosingBackAboveTheBottomBand()
  {
    TestContext ctx = run(TestSeries.closes(5, 5, 5, 5, 1, 5), new BollingerBands(), s -> { s.setInteger("period", 4); s.setDouble("stdDev", 1.0); });
    // Bar 4: 5, 5, 5, 1 average 4 with deviation sqrt(3)
    assertEquals(4.0, ctx.series.getDouble(4, BollingerBands.Values.MID), 1e-9);
    // The deviation is the population one: squared gaps 1, 1, 1 and 9 over 4 give 3, so the bottom
    // is about 2.27.
    assertEquals(4 - Math.sqrt(3), ctx.series.getDouble(4, BollingerBands.Values.BOTTOM), 1e-9);
    // Bar 4's close of 1 is below the bottom of about 2.27, and bar 5's close of 5 is back above
    // the band, which gives the only signal.
    assertEquals(List.of("5:BUY"), ctx.signals);
  }

  @Test
  void kirshenbaumBandsUseTheStandardErrorOfTheRegression()
  {
    // EMA(2) at bar 3 is 2.5 + 2/3 * (4 - 2.5) = 3.5; the line through 3, 2, 4 leaves squared
    // errors 1.5, so the error is sqrt(1.5 / (3 - 2)) and twice it sqrt(6).
    TestSeries series = run(TestSeries.closes(1, 3, 2, 4), new KirshenbaumBands(), s -> {
      s.setInteger("period", 2);
      s.setInteger("period2", 3);
      s.setDouble("factor", 2.0);
    }).series;
    assertEquals(3.5 + Math.sqrt(6), series.getDouble(3, KirshenbaumBands.Values.TOP), 1e-9);
  }

  @Test
  void accelerationBandsWidenWithTheBarsRange()
  {
    // high 11, low 9: width 4 * 2 / 20 = 0.4, so 11 * 1.4 and 9 * 0.6
    TestSeries series = new TestSeries().bar(10, 11, 9, 10, 1).bar(10, 11, 9, 10, 1).bar(10, 11, 9, 10, 1);
    run(series, new AccelerationBands(), s -> s.setInteger("period", 2));
    // Three equal bars keep every average at the bar's own high 11, low 9 and close 10, so the
    // two-bar period changes nothing.
    assertEquals(15.4, series.getDouble(2, AccelerationBands.Values.TOP), 1e-6);
    assertEquals(10.0, series.getDouble(2, AccelerationBands.Values.MID), 1e-6);
    assertEquals(5.4, series.getDouble(2, AccelerationBands.Values.BOTTOM), 1e-6);
  }

  @Test
  void movingAverageSupportResistanceBuysACloseAboveTheAverageOfHighs()
  {
    TestContext ctx = run(TestSeries.closes(3, 2, 1, 2, 3), new MovAvgSuppRes(), s -> s.setInteger("period", 2));
    // At bar 3 the resistance is the mean of the highs 1 and 2 of bars 2 and 3, and the close 2 is
    // above it. At bar 2 the close 1 was below the same 1.5, so bar 3 is the crossing.
    assertEquals(1.5, ctx.series.getDouble(3, MovAvgSuppRes.Values.RESISTANCE), 1e-9);
    assertEquals(List.of("3:BUY"), ctx.signals);
  }
}
