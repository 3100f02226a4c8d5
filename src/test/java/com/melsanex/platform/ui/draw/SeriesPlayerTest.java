package com.melsanex.platform.ui.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.chart.ChartFrame;
import app.chart.ChartFx;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.List;

import org.junit.jupiter.api.Test;

class SeriesPlayerTest
{
  static final long DAY = 86400000L;

  /** A back test's load: the bars from its start up to (not at) its end, and the strategy's minimum bars before the start as history. */
  @Test
  void loadFromAStartKeepsTheMinimumBarsBeforeIt() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("HIST", daily, 10, 11, 12, 13, 14, 15, 16);
    SeriesPlayer player = new SeriesPlayer(instr);
    player.setBarSize(daily);
    List<Bar> bars = player.load(ChartFx.START + 3 * DAY, ChartFx.START + 5 * DAY, 2);
    assertEquals(4, bars.size());
    assertEquals(ChartFx.START + DAY, bars.get(0).getStartTime());
    assertEquals(ChartFx.START + 4 * DAY, bars.get(3).getStartTime());
    assertEquals(ChartFx.START + 3 * DAY, player.getStartTime());
    // Without a start, the count is of the last bars
    assertEquals(3, player.load(0, ChartFx.START + 7 * DAY, 3).size());
    assertEquals(ChartFx.START + 4 * DAY, player.getFirstBar().getStartTime());
  }

  /** A back test's stream of its loaded bars (StrategyBackTester.runSimulation) keeps the range and its start: the test plays those. */
  @Test
  void aBackTestsStreamKeepsTheLoadedRange() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    SeriesPlayer player = new SeriesPlayer(ChartFx.store("STREAM", daily, 10, 11, 12, 13, 14, 15, 16));
    player.setBarSize(daily);
    player.load(ChartFx.START + 3 * DAY, ChartFx.START + 5 * DAY, 2);
    player.startStream();
    ChartFx.waitFor(() -> !player.isLoading());
    assertEquals(4, player.getLoadedBars());
    assertEquals(ChartFx.START + 3 * DAY, player.getStartTime());
  }

  /** A live chart: its last bar takes the ticker's trades in its period, and a trade past it opens the next bar. */
  @Test
  void aLiveChartsLastBarFollowsItsTickersTrades() throws Exception
  {
    ChartFx.start();
    BarSize minute = BarSize.getBarSize(1);
    MWInstrument instr = ChartFx.store("LIVE", minute, 10, 11, 12);
    ChartFrame frame = ChartFx.open(instr, minute);
    Graph price = frame.getChart().getGraph().getMainGraph();
    SeriesPlayer player = frame.getChart().getGraph().getDataModel();
    ChartFx.waitFor(() -> price.getBarModels().size() == 3);
    // trades as a connector records them on the ticker (here on the FX thread, where the chart takes them)
    LiveTicker ticker = LiveTicker.get(instr);
    ChartFx.fx(() -> { ticker.recordTick(TickFactory.create(20f, 5, ChartFx.START + 130000)); return null; });
    Bar last = player.getLastBar();
    assertEquals(3, player.getLoadedBars());
    assertEquals(20f, last.getHigh());
    assertEquals(20f, last.getClose());
    assertEquals(1005f, last.getVolume());
    ChartFx.fx(() -> { ticker.recordTick(TickFactory.create(9f, 7, ChartFx.START + 185000)); ticker.recordTick(TickFactory.create(8f, 2, ChartFx.START + 190000)); return null; });
    Bar next = player.getLastBar();
    assertEquals(ChartFx.START + 180000, next.getStartTime());
    assertEquals(9f, next.getOpen());
    assertEquals(8f, next.getLow());
    assertEquals(9f, next.getVolume());
    ChartFx.waitFor(() -> price.getBarModels().size() == 4);
    ChartFx.fx(() -> { ticker.recordTick(TickFactory.create(9f, 1, ChartFx.START + 245000)); return null; });
    assertTrue(next.isComplete());
    assertEquals(5, player.getLoadedBars());
    ChartFx.close(frame);
  }

  /** A chart of 1000 daily bars of the symbol, once it shows its last ones. */
  static ChartFrame thousandDays(String symbol) throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    double[] closes = new double[1000];
    java.util.Arrays.fill(closes, 10);
    ChartFrame frame = ChartFx.open(ChartFx.store(symbol, daily, closes), daily);
    SeriesPlayer player = frame.getChart().getGraph().getDataModel();
    ChartFx.waitFor(() -> player.getLoadedBars() > 0 && player.getFirstBar().getStartTime() > ChartFx.START + 100 * DAY);
    return frame;
  }

  /** A live chart gone to a day before the bars it loaded (Go To Date) shows a past range: the next trade adds no bar to it. */
  @Test
  void aChartOnAPastRangeTakesNoLiveTrade() throws Exception
  {
    ChartFrame frame = thousandDays("PAST");
    MWInstrument instr = frame.getChart().getInstrument();
    SeriesPlayer player = frame.getChart().getGraph().getDataModel();
    ChartFx.goToDate(frame, java.time.LocalDate.of(2024, 4, 10)); // bar 99
    ChartFx.waitFor(() -> !player.isLoading() && player.getLastBar().getStartTime() < ChartFx.START + 100 * DAY);
    int loaded = player.getLoadedBars();
    Bar last = player.getLastBar();
    LiveTicker ticker = LiveTicker.get(instr);
    ChartFx.fx(() -> { ticker.recordTick(TickFactory.create(20f, 5, System.currentTimeMillis())); return null; });
    ChartFx.fx(() -> null); // what the trade handed on to the chart
    assertEquals(loaded, player.getLoadedBars());
    assertEquals(last, player.getLastBar());
    ChartFx.close(frame);
  }

  /** Go To Date of a past day, then of today (the dialog's default): the chart's bars up to now take the next trade. */
  @Test
  void goToDateBackToTodayTakesLiveTrades() throws Exception
  {
    ChartFrame frame = thousandDays("TODAY");
    SeriesPlayer player = frame.getChart().getGraph().getDataModel();
    ChartFx.goToDate(frame, java.time.LocalDate.of(2024, 1, 10)); // bar 8
    ChartFx.waitFor(() -> !player.isLoading() && player.getLastBar().getStartTime() < ChartFx.START + 10 * DAY);
    ChartFx.goToDate(frame, java.time.LocalDate.now());
    ChartFx.waitFor(() -> !player.isLoading() && player.getLastBar().getStartTime() == ChartFx.START + 999 * DAY);
    int loaded = player.getLoadedBars();
    LiveTicker ticker = LiveTicker.get(frame.getChart().getInstrument());
    ChartFx.fx(() -> { ticker.recordTick(TickFactory.create(20f, 5, System.currentTimeMillis())); return null; });
    ChartFx.fx(() -> null); // what the trade handed on to the chart
    assertEquals(loaded + 1, player.getLoadedBars());
    assertEquals(20f, player.getLastBar().getClose());
    ChartFx.close(frame);
  }

  /** Two charts of an instrument, one playing a replay: the replay's ticks, recorded on the shared ticker, leave the other's last bar as it was. */
  @Test
  void aChartNotInReplayTakesNoReplayTick() throws Exception
  {
    ChartFx.start();
    BarSize minute = BarSize.getBarSize(1);
    MWInstrument instr = ChartFx.store("NOTRPLY", minute, 30, 20, 25, 26);
    ChartFrame live = ChartFx.open(instr, minute), replayed = ChartFx.open(instr, minute);
    SeriesPlayer player = live.getChart().getGraph().getDataModel(), sp = replayed.getChart().getGraph().getDataModel();
    ChartFx.waitFor(() -> player.getLoadedBars() == 4 && sp.getLoadedBars() == 4);
    app.chart.ReplayBar replay = ChartFx.fx(() -> { replayed.setReplayMode(true); return replayed.getReplayController(); });
    ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + 60000); replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 1);
    // the replayed bar 1 (30 to 20) goes down to 19
    for (int i = 0; i < 4; i++) ChartFx.playTick(replay, sp);
    assertEquals(19f, sp.getLastBar().getLow());
    Bar last = player.getLastBar();
    assertEquals(4, player.getLoadedBars());
    assertEquals(24f, last.getLow());
    assertEquals(26f, last.getClose());
    ChartFx.close(replayed);
    ChartFx.close(live);
  }
}
