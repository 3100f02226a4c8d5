/*
 * Checks that TpoStudy, given an hourly series in a TestContext, splits each hour's trades into
 * 30-minute periods and builds one profile per hour, with its price levels, point of control,
 * value-area ranges, opening range and initial balance. The trades come from a TestInstrument. The
 * study is updated once, and the test waits for a task handed to Util.schedule to run before it
 * reads study.profiles, which are keyed by each hour's start time.
 */
package app.study.tools;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestInstrument;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TpoStudyTest
{
  /**
   * One minute in milliseconds, the step used for all trade times.
   */
  static final long MIN = 60000;

  @Test
  void buildsAProfileOfThirtyMinutePeriodsPerHour() throws InterruptedException
  {
    long t0 = TestSeries.T0;
    // First hour: 10.00 (5) and 10.25 (3) in its first minutes, 10.50 (2) at 10 min, 10.25 (4) at
    // 31 min, 9.75 (1) at 40 min. The second hour has only 11.00 (1) at 61 min. The first profile
    // therefore has four levels, from 9.75 to 10.50, and 10.25 holds 3+4=7.
    TestInstrument instr = new TestInstrument()
        .trade(t0, 10.00, 5, true).trade(t0 + MIN, 10.25, 3, false).trade(t0 + 10 * MIN, 10.50, 2, true)
        .trade(t0 + 31 * MIN, 10.25, 4, true).trade(t0 + 40 * MIN, 9.75, 1, false)
        .trade(t0 + 61 * MIN, 11.00, 1, true);
    TestContext ctx = new TestContext(TestSeries.closes(10, 10).instrument(instr));
    BarSize hour = BarSize.getBarSize(60);
    // The hourly series is put in ctx.other so the study finds it once its TIMEFRAME setting is
    // the 60-minute bar size.
    ctx.other.put(hour, TestSeries.closes(10, 11).barSize(hour).instrument(instr));
    // The clock is set past both hours, so every trade lies in the past when the study updates.
    ctx.currentTime = t0 + 120 * MIN;
    TpoStudy study = ctx.load(new TpoStudy(), s -> s.getSettings().setBarSize(TpoStudy.TIMEFRAME, hour));
    study.onDataSeriesUpdated(ctx);
    CountDownLatch done = new CountDownLatch(1);
    Util.schedule(done::countDown);
    assertTrue(done.await(10, TimeUnit.SECONDS));

    // The profile of the first hour, keyed by its start t0.
    TpoProfile p = (TpoProfile)study.profiles.get(t0);
    List<PriceLevel> levels = p.getLevels();
    assertEquals(4, levels.size());
    // 10.25 traded in periods A and B
    assertEquals(List.of(0, 1), levels.get(2).getTpos());
    assertEquals(7, levels.get(2).getVolume());
    assertSame(levels.get(2), p.getPocLevel());
    // 5 TPOs: the POC's 2, then a tie up and down goes up, then down
    assertArrayEquals(new int[] { 1, 3 }, p.getTimeRange(0.7));
    // 15 traded: the POC's 7 and the 5 below reach 70%
    assertArrayEquals(new int[] { 1, 2 }, p.getPriceRange(0.7));
    // The opening range takes only the trades at t0 and one minute later, not the 10.50 at ten
    // minutes, while the initial balance below spans the hour's full 9.75 to 10.50.
    assertEquals(10.25f, p.getOrHigh());
    assertEquals(10.00f, p.getOrLow());
    assertEquals(10.50f, p.getIbrHigh());
    assertEquals(9.75f, p.getIbrLow());
    assertEquals(10.25f, p.getMidPrice());
    // The second hour, which holds the 11.00 trade, is the current profile.
    assertSame(study.profiles.get(t0 + 60 * MIN), study.currentProfile);
    assertEquals(2, study.getFigures().size());
  }
}
