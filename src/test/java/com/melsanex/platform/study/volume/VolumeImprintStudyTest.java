/*
 * Tests the volume imprint study, which replays an instrument's trades into per-bar price levels
 * (ImprintBar with VolumeLevel rows) and can add a summary profile. Two tests use a two-bar
 * TestContext with six hand-placed trades and wait for the worker through compute before reading
 * study.bars and the figures. The last test opens a real chart over stored ticks, adds the study
 * by its id and reads the levels of the first figure.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestInstrument;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import app.selsarix.StudyFactory;
import app.selsarix.StudyWrapper;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ServiceHome;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VolumeImprintStudyTest
{
  static void compute(VolumeImprintStudy study, TestContext ctx) throws InterruptedException
  {
    study.onDataSeriesUpdated(ctx);
    // The replay runs on the study worker thread; a task scheduled after it runs after it.
    CountDownLatch done = new CountDownLatch(1);
    Util.schedule(done::countDown);
    // Fails the test if the worker has not reached the latch within 10 seconds.
    assertTrue(done.await(10, TimeUnit.SECONDS));
  }

  /**
   * Bar 0 at T0 gets four trades totalling 20 (asks 5 + 10, bids 3 + 2). Bar 1, a minute later,
   * gets two totalling 10 (ask 4, bid 6). Each bar's OHLC matches its trade prices.
   */
  static TestContext twoBars()
  {
    TestInstrument instr = new TestInstrument();
    long t0 = TestSeries.T0, t1 = t0 + 60000;
    instr.trade(t0, 10.00, 5, true);
    instr.trade(t0 + 1, 10.00, 3, false);
    instr.trade(t0 + 2, 10.25, 10, true);
    instr.trade(t0 + 3, 9.75, 2, false);
    instr.trade(t1, 10.50, 4, true);
    instr.trade(t1 + 1, 10.25, 6, false);
    return new TestContext(new TestSeries().bar(10, 10.25, 9.75, 9.75, 20).bar(10.5, 10.5, 10.25, 10.25, 10).instrument(instr));
  }

  @Test
  void replaysTicksIntoPriceLevelsPerBar() throws InterruptedException
  {
    TestContext ctx = twoBars();
    VolumeImprintStudy study = ctx.load(new VolumeImprintStudy(), null);
    compute(study, ctx);
    // A second pass replaces the bars rather than adding the ticks again.
    compute(study, ctx);

    // Bars are keyed by their start time.
    ImprintBar bar0 = (ImprintBar)study.bars.get(TestSeries.T0);
    ImprintBar bar1 = (ImprintBar)study.bars.get(TestSeries.T0 + 60000);
    assertEquals(20, bar0.getVolume());
    // Ask volume 15 less bid volume 5.
    assertEquals(15 - 5, bar0.getDelta());
    assertEquals(9.75f, bar0.getLow());
    assertEquals(9.75f, bar0.getClose());
    // Levels run low to high: 9.75 holds 2, 10.00 holds 5 + 3 = 8 and 10.25 holds 10. Each level
    // spans up to the next price, 0.25 higher.
    List<VolumeLevel> levels = bar0.getLevels();
    assertEquals(3, levels.size());
    assertEquals(10.0f, levels.get(1).getLowPrice());
    assertEquals(10.25f, levels.get(1).getHighPrice());
    assertEquals(8, levels.get(1).getVolume());
    assertTrue(levels.get(2).isPoc());
    // The point of control (10) needs the level below (8) to reach 70% of 20.
    assertArrayEquals(new int[] { 1, 2 }, bar0.getValueRange(0.7));
    // Bar 1 is an ask of 4 less a bid of 6.
    assertEquals(-2, bar1.getDelta());
    assertSame(bar0, bar1.getPreviousBar());
    assertSame(bar1, study.currentBar);
    // One figure per bar, with no summary under the default settings.
    assertEquals(2, study.getFigures().size());
  }

  @Test
  void summaryProfileAddsTheBarsOfItsSpan() throws InterruptedException
  {
    TestContext ctx = twoBars();
    // A day span with the summary on gathers both one-minute bars into a single summary.
    VolumeImprintStudy study = ctx.load(new VolumeImprintStudy(), s -> {
      s.getSettings().setBoolean(VolumeImprintStudy.keyShowSummary, true);
      s.getSettings().setString(VolumeImprintStudy.keySummarySpan, VolumeImprintStudy.keyDay);
    });
    compute(study, ctx);

    // The summary is found by scanning the figures; if none is a summary, summary stays null and
    // the next line throws NullPointerException.
    ImprintBar summary = null;
    for(Figure f : study.getFigures())
      if (((ImprintBarFigure)f).bar.isSummary()) summary = ((ImprintBarFigure)f).bar;
    // Volume 20 + 10 over both bars, and the highest price, 10.5, comes from bar 1.
    assertEquals(30, summary.getVolume());
    assertEquals(10.5f, summary.getHigh());
    // 10.25 holds 10 + 6
    assertEquals(10.25f, summary.getSummaryLevel().getLowPrice());
    // The running delta over both bars: 5, 2, 12, 10, then 14 inside the second bar, 8 at its end
    assertEquals(14, summary.getMaxDelta());
    // Two bar figures plus the summary.
    assertEquals(3, study.getFigures().size());
  }

  /** 31 Dec 2023, a Sunday: the imported ticks lie outside the instrument's trading hours */
  static final long SUNDAY_NOON = 1704024000000L;

  @Test
  void aChartOfImportedTicksGivesEachPriceLevelItsVolume() throws Exception
  {
    app.chart.ChartFx.start();
    // The instrument is registered through MWInstrument.create before its ticks are stored.
    MWInstrument instr = MWInstrument.create(new MWInstrument("IMPRINT", InstrumentType.STOCK, null, "USD"));
    List<Tick2> ticks = new ArrayList<>();
    float[] prices = { 200.14f, 200.15f, 200.20f, 200.14f };
    // Three one-minute bars of four ticks each. The volumes 10, 20, 30 and 40 fall at the prices
    // 200.14, 200.15, 200.20 and 200.14.
    for (int m = 0; m < 3; m++)
      for (int i = 0; i < prices.length; i++) ticks.add(TickFactory.create(prices[i], 10 * (i + 1), SUNDAY_NOON + m * 60000 + i * 1000));
    ServiceHome.storeTicks(instr, ticks);
    app.chart.Chart chart = app.chart.ChartFx.open(instr, BarSize.getBarSize(1)).getChart();
    StudyWrapper sw = app.chart.ChartFx.fx(() -> {
      // The study is added by its id, then its wrapper is taken from the main graph's bar figures.
      // null is returned if none is there, and the wait below then throws.
      GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", "VIMPRINT"), chart.getGraph().getMainGraph(), false);
      for (Object o : chart.getGraph().getMainGraph().getBarFigures()) if (o instanceof StudyWrapper) return (StudyWrapper)o;
      return null;
    });
    // The worker fills the figures asynchronously; three means one per bar.
    app.chart.ChartFx.waitFor(() -> sw.getStudy().getFigures().size() == 3);
    List<String> levels = new ArrayList<>();
    for (VolumeLevel l : ((ImprintBarFigure)sw.getStudy().getFigures().get(0)).bar.getLevels()) levels.add(l.getLowPrice() + ":" + (int)l.getVolume());
    // 200.14 holds 10 + 40 = 50. The float 200.20 prints as "200.2".
    assertEquals(List.of("200.14:50", "200.15:20", "200.2:30"), levels);
  }
}
