package app.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;


import app.selsarix.StudyFactory;
import app.selsarix.StudyWrapper;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.dock.DockStation;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.ui.console.Console;
import com.melsanex.platform.ui.console.dock.AccountPanel;
import com.melsanex.platform.ui.console.dock.ActionablePanel;
import com.melsanex.platform.ui.console.dock.ChartDock;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.SeriesPlayer;
import com.melsanex.platform.ui.draw.component.graph.AlertComponent;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Replay shows the stored bars up to its start time, then plays the others in one bar at a time;
 * the chart's studies and the alerts on their values follow.
 */
class ReplayBarTest
{
  static final long HOUR = 3600000L;

  /** The windows open before the test (other classes' in this JVM), which it leaves as they are. */
  private List<javafx.stage.Window> before;

  @BeforeEach
  void noteTheWindows() throws Exception
  {
    ChartFx.start();
    before = ChartFx.fx(() -> new ArrayList<>(javafx.stage.Window.getWindows()));
  }

  /** The chart windows the test opened close after it, ending their runs: a run left going keeps its account listed, by the id the next runs' share. */
  @AfterEach
  void closeTheWindows() throws Exception
  {
    for (javafx.stage.Window w : ChartFx.fx(() -> new ArrayList<>(javafx.stage.Window.getWindows())))
      if (w instanceof ChartFrame && !before.contains(w)) ChartFx.close((ChartFrame)w);
  }

  /** Presses Next once it can be pressed, as a user does: it stays disabled until the bar played before is done. */
  /** The replay's Next button. */
  static javafx.scene.Node nextButton(ReplayBar replay) throws Exception
  {
    return ChartFx.fx(() -> replay.lookupAll(".button").stream()
        .filter(n -> ((javafx.scene.control.Button)n).getTooltip() != null && "TIP_REPLAY_NEXT".equals(((javafx.scene.control.Button)n).getTooltip().getText()))
        .findFirst().get());
  }

  /** Presses Next once it is enabled, as a user would (a press on the disabled button does nothing). */
  static void pressNext(ReplayBar replay) throws Exception
  {
    javafx.scene.Node next = nextButton(replay);
    ChartFx.waitFor(() -> !next.isDisabled());
    ChartFx.fx(() -> { replay.pressNext(); return null; });
  }

  /** Waits until the bar is played and the play has ended (Next enabled again): the chart's studies and alerts have followed it. */
  static void waitPlayed(ReplayBar replay, java.util.function.BooleanSupplier played) throws Exception
  {
    javafx.scene.Node next = nextButton(replay);
    ChartFx.waitFor(played);
    // The play disables its buttons on the FX thread as it begins: once that has run, Next enabled again is the play's end
    ChartFx.fx(() -> null);
    ChartFx.waitFor(() -> !next.isDisabled());
  }

  /** Turns the chart window's replay on and powers it at the fourth bar (start + 3 hours): the three bars before it are shown. */
  static ReplayBar powerAtTheFourthBar(ChartFrame frame) throws Exception
  {
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    ReplayBar replay = ChartFx.fx(() -> {
      frame.setReplayMode(true);
      return frame.getReplayController();
    });
    ChartFx.waitFor(() -> sp.getLoadedBars() == 6);
    ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + 3 * HOUR); replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 3);
    return replay;
  }

  @Test
  void nextPlaysTheFollowingBar() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    MWInstrument instr = ChartFx.store("RPLY", hourly, 10, 11, 12, 13, 14, 15);
    // A chart window in replay mode
    ChartFrame frame = ChartFx.open(instr, hourly);
    Chart chart = frame.getChart();
    ReplayBar replay = powerAtTheFourthBar(frame);
    SeriesPlayer sp = chart.getGraph().getDataModel();
    assertEquals(3, sp.getLoadedBars());

    // A 2-bar average of the closes, and a chart alert on it crossing above 13 (without its window)
    Graph g = chart.getGraph().getMainGraph();
    Alert alert = ChartFx.fx(() -> averageAlert(chart, g));

    pressNext(replay);
    waitPlayed(replay, () -> !replay.isDisable() && sp.getLoadedBars() == 4 && sp.getLastBar().isComplete());
    Bar played = sp.getLastBar();
    assertEquals(4, sp.getLoadedBars());
    assertEquals(ChartFx.START + 3 * HOUR, played.getStartTime());
    assertEquals(12f, played.getOpen());
    assertEquals(14f, played.getHigh());
    assertEquals(11f, played.getLow());
    assertEquals(13f, played.getClose());
    assertEquals(4, chart.getGraph().getMainGraph().getBarModels().size());
    // The average of the played bar, (12 + 13) / 2, is checked against the target
    assertEquals(12.5, alert.getLastValue());
    assertEquals(0, alert.getLastActivated());

    pressNext(replay);
    waitPlayed(replay, () -> sp.getLoadedBars() == 5 && sp.getLastBar().isComplete());
    assertEquals(14f, sp.getLastBar().getClose());
    // (13 + 14) / 2 crossed 13: the alert went off
    assertEquals(13.5, alert.getLastValue());
    assertTrue(alert.getLastActivated() > 0);
  }

  /** A chart alert of a study against a number, made inside a bar, goes off when the bar's close crosses it: the study's first change after the alert is made. */
  @Test
  void aStudyAlertGoesOffAtTheFirstCrossAfterItIsMade() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    MWInstrument instr = ChartFx.store("RPLY_AL1", hourly, 10, 11, 12, 13, 14, 15);
    ChartFrame frame = ChartFx.open(instr, hourly);
    Chart chart = frame.getChart();
    Graph g = chart.getGraph().getMainGraph();
    StudyWrapper sw = ChartFx.fx(() -> {
      StudyWrapper s = StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "ID_BOLLINGER_BANDS"), g, true);
      s.getConfig().getSettings().setInteger("period", 2);
      g.addFigure(s);
      return s;
    });
    ReplayBar replay = powerAtTheFourthBar(frame);
    SeriesPlayer sp = chart.getGraph().getDataModel();
    // the fourth bar opened at 12: the average of the closed bars, (11 + 12) / 2, below 12.25 as the alert is made
    ChartFx.playTick(replay, sp);
    Alert alert = ChartFx.fx(() -> {
      Alert a = new Alert(g, chart.getGraph().getTicker());
      a.setInput("MID:" + sw.getValueId());
      a.setTargetValue(12.25);
      a.setShowAlert(false);
      AlertDirectory.register(a);
      g.pasteFigure(new AlertComponent(g, a));
      return a;
    });
    // its low, high and close 13: (12 + 13) / 2 crossed it
    for (int i = 0; i < 3; i++) ChartFx.playTick(replay, sp);
    assertEquals(12.5, alert.getLastValue());
    assertTrue(alert.getLastActivated() > 0, "gone off as the average crossed 12.25 from 11.5 to 12.5");
  }

  /**
   * An alert on a study value set before replay starts: replay computes the study afresh from its
   * start, and the alert goes off on the played bar whose value crosses it.
   */
  @Test
  void anAlertOnAStudyValueSetBeforeReplayGoesOffWhenReplayCrossesIt() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    MWInstrument instr = ChartFx.store("RPLY_ST", hourly, 10, 11, 12, 13, 14, 15);
    ChartFrame frame = ChartFx.open(instr, hourly);
    Chart chart = frame.getChart();
    Graph g = chart.getGraph().getMainGraph();
    // A 2-bar average of the closes on all the bars, and a chart alert on it crossing 13
    Alert alert = ChartFx.fx(() -> averageAlert(chart, g));
    ReplayBar replay = powerAtTheFourthBar(frame);
    SeriesPlayer sp = chart.getGraph().getDataModel();
    pressNext(replay);
    waitPlayed(replay, () -> !replay.isDisable() && sp.getLoadedBars() == 4 && sp.getLastBar().isComplete());
    assertEquals(0, alert.getLastActivated());
    pressNext(replay);
    waitPlayed(replay, () -> sp.getLoadedBars() == 5 && sp.getLastBar().isComplete());
    // (13 + 14) / 2 crossed 13
    assertEquals(13.5, alert.getLastValue());
    assertTrue(alert.getLastActivated() > 0);
  }

  /** A chart alert on the last price made in replay goes off on the played tick that crosses it. */
  @Test
  void aPriceAlertMadeInReplayGoesOffWhenThePlayedPriceCrossesIt() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    MWInstrument instr = ChartFx.store("RPLY_PX", hourly, 10, 11, 12, 13, 14, 15);
    ChartFrame frame = ChartFx.open(instr, hourly);
    Chart chart = frame.getChart();
    ReplayBar replay = powerAtTheFourthBar(frame);
    SeriesPlayer sp = chart.getGraph().getDataModel();
    // The last price crossing 15.5, as Chart > Create Alert makes it: registered, its line on the chart
    // (the live last price, above it, is not where the replay's cross starts, before or after)
    LiveTicker.get(instr).update(TickType.LAST_PRICE, 20f);
    Graph g = chart.getGraph().getMainGraph();
    Alert alert = ChartFx.fx(() -> {
      Alert a = new Alert(g, chart.getGraph().getTicker());
      a.setInput(AlertInput.LAST_PRICE.name());
      a.setTargetValue(15.5);
      a.setShowAlert(false);
      AlertDirectory.register(a);
      g.pasteFigure(new AlertComponent(g, a));
      return a;
    });
    LiveTicker.get(instr).update(TickType.LAST_PRICE, 21f);
    for (int bars = 4; bars <= 5; bars++) {
      int n = bars;
      pressNext(replay);
      waitPlayed(replay, () -> !replay.isDisable() && sp.getLoadedBars() == n && sp.getLastBar().isComplete());
    }
    // the bar from 13 to 14 reached 15 at most
    assertEquals(0, alert.getLastActivated());
    pressNext(replay);
    waitPlayed(replay, () -> sp.getLoadedBars() == 6 && sp.getLastBar().isComplete());
    // the bar from 14 to 15 went up to 16
    assertTrue(alert.getLastActivated() > 0);
    assertTrue(AlertDirectory.getHistory().get(0).isReplay());
  }

  /** A run after the replay is powered off and on trades at its own prices: at once, at the close of the last bar it shows. */
  @Test
  void aRunAfterAPowerCycleFillsAtItsOwnPrice() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    MWInstrument instr = ChartFx.store("RPLY_PWR", hourly, 10, 11, 12, 13, 14, 15);
    ChartFrame frame = ChartFx.open(instr, hourly);
    Chart chart = frame.getChart();
    ReplayBar replay = powerAtTheFourthBar(frame);
    pressNext(replay);
    // the run played the bar to 13
    waitPlayed(replay, () -> chart.getGraph().getDataModel().getLoadedBars() == 4 && chart.getGraph().getDataModel().getLastBar().isComplete());
    ChartFx.fx(() -> { replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && !replay.isPowered() && chart.getGraph().getDataModel().getLoadedBars() == 6);
    ChartFx.fx(() -> { replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && chart.getGraph().getDataModel().getLoadedBars() == 3);

    Account account = ChartFx.fx(() -> chart.getAccount());
    MWOrder order = OrderDirectory.createMarketOrder(account.getAccountID(), chart.getGraph().getTicker(), OrderAction.BUY, TIF.DAY, 1);
    ServiceHome.submitOrder(order, null);
    assertEquals(12f, order.getAvgFillPrice(), "the close the new run shows, not the run before's last");
    assertEquals(ChartFx.START + 3 * HOUR - 1, order.getLastFillTime(), "the time of that close, as a fill after a played bar's close");
  }

  /** A replay of a 1-minute and a 15-minute chart of one instrument fills at the 1-minute prices: at its start, and after a bar it plays. */
  @Test
  void aReplayAtTwoBarSizesFillsAtTheReplayedTimesPrice() throws Exception
  {
    ChartFx.start();
    BarSize minute = BarSize.getBarSize(1);
    double[] closes = new double[30];
    for (int i = 0; i < closes.length; i++) closes[i] = 10 + i;
    MWInstrument instr = ChartFx.store("RPLY_2S", minute, closes);
    ChartFrame frame = ChartFx.open(instr, minute), other = ChartFx.open(instr, BarSize.getBarSize(15));
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    try {
      ReplayBar replay = ChartFx.replayOnLink1(frame, other);
      ChartFx.waitFor(() -> sp.getLoadedBars() == 30 && other.getChart().getGraph().getDataModel().getLoadedBars() == 2);
      ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + 18 * 60000L); replay.pressPower(); return null; });
      ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 18);
      assertEquals(27f, buy(frame), "the close of 00:17, not that of the 15-minute bar 00:15-00:30");
      pressNext(replay);
      waitPlayed(replay, () -> sp.getLoadedBars() == 19 && sp.getLastBar().isComplete());
      assertEquals(28f, buy(frame), "the close of 00:18, not the 15-minute bar's low, its tick at 00:18:45");
    }
    finally {
      ChartFx.close(frame);
      ChartFx.close(other);
    }
  }

  /** With "step until the price changes" on, Play plays past the trades at the price it began at, to the first trade at another. */
  @Test
  void playUntilThePriceChangesPlaysToTheFirstTradeAtAnotherPrice() throws Exception
  {
    MWInstrument instr = MWInstrument.create(new MWInstrument("RPLY_PTP", InstrumentType.STOCK, null, "USD"));
    List<Tick2> trades = new ArrayList<>();
    for (int i = 0; i < 40; i++) trades.add(TickFactory.create(10f + i / 8 / 100f, 1, ChartFx.START + i * 7000L));
    ServiceHome.storeTicks(instr, trades);
    ChartFrame frame = ChartFx.open(instr, BarSize.getBarSize(BarSizeType.TICK, 10));
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    ReplayBar replay = ChartFx.fx(() -> { frame.setReplayMode(true); return frame.getReplayController(); });
    replay.getSettings().setPlayTillPriceUpdate(true);
    ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + 60000L); replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable());
    ChartFx.playTick(replay, sp);
    Tick2 from = sp.getCurrentTick();
    ChartFx.playTick(replay, sp);
    Tick2 next = trades.stream().filter(t -> t.getTime() > from.getTime() && t.getPrice() != from.getPrice()).findFirst().get();
    assertEquals(next.getTime(), sp.getCurrentTick().getTime(), "the first trade after " + CollectionUtil.formatTime(from.getTime()) + " at another price than " + from.getPrice());
  }

  /** Stores the instrument's trades, one each 7 s for 5 minutes from ChartFx.START, and returns them. */
  static List<Tick2> storeTrades(MWInstrument instr)
  {
    List<Tick2> trades = new ArrayList<>();
    for (int i = 0; i < 43; i++) trades.add(TickFactory.create(10f + i * 5 % 11 / 100f, 1, ChartFx.START + i * 7000L));
    ServiceHome.storeTicks(instr, trades);
    return trades;
  }

  /** A replay of a 1-minute chart beside a 10-tick chart of the same ticks fills at the trade of the replayed time, not at a tick the minute bar makes up. */
  @Test
  void aReplayOrderBesideATickChartFillsAtTheReplayedTrade() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = MWInstrument.create(new MWInstrument("RPLY_TCK", InstrumentType.STOCK, null, "USD"));
    List<Tick2> trades = storeTrades(instr);
    ChartFrame frame = ChartFx.open(instr, BarSize.getBarSize(1)), ticks = ChartFx.open(instr, BarSize.getBarSize(BarSizeType.TICK, 10));
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    try {
      ReplayBar replay = ChartFx.replayOnLink1(frame, ticks);
      ChartFx.waitFor(() -> sp.getLoadedBars() == 5 && ticks.getChart().getGraph().getDataModel().getLoadedBars() == 5);
      ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + 2 * 60000L); replay.pressPower(); return null; });
      ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 2);
      assertEquals(trades.get(17).getPrice(), buy(frame), "the trade before the start, 00:01:59, not the close of the last 10-tick bar shown");
      for (int n = 0; n < 12; n++) {
        ChartFx.playTick(replay, sp);
        long at = sp.getCurrentTick().getTime();
        float traded = 0;
        for (Tick2 t : trades) if (t.getTime() <= at) traded = t.getPrice();
        assertEquals(traded, buy(frame), "the trade at or before " + CollectionUtil.formatTime(at));
      }
    }
    finally {
      ChartFx.close(frame);
      ChartFx.close(ticks);
    }
  }

  /** A 10-tick chart replayed from the trade that ends its second bar shows that bar whole, also after a study's reload at the run's start. */
  @Test
  void aReloadAtATickRunsStartKeepsTheTradeAtItsTime() throws Exception
  {
    MWInstrument instr = MWInstrument.create(new MWInstrument("RPLY_TRL", InstrumentType.STOCK, null, "USD"));
    // a trade each 4 s from 00:00:44: the 20th, at 00:02:00, ends the second bar
    List<Tick2> trades = new ArrayList<>();
    for (int i = 0; i < 40; i++) trades.add(TickFactory.create(10f + i * 5 % 11 / 100f, 1, ChartFx.START + (i + 11) * 4000L));
    ServiceHome.storeTicks(instr, trades);
    ChartFrame frame = ChartFx.open(instr, BarSize.getBarSize(BarSizeType.TICK, 10));
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    ReplayBar replay = ChartFx.fx(() -> { frame.setReplayMode(true); return frame.getReplayController(); });
    ChartFx.waitFor(() -> sp.getLoadedBars() == 4);
    ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + 2 * 60000L); replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 2);
    app.selsarix.StrategyTradingTest.addFromMenu(frame, "SMA");
    ChartFx.waitFor(() -> !sp.isLoading() && sp.getPendingRequests().isEmpty());
    assertEquals(trades.get(19).getPrice() + " 10", ChartFx.fx(() -> sp.getLastBar().getClose() + " " + sp.getLastBar().getVolume()), "the second bar's close and volume");
  }

  /** A study added during a run, as from the chart's menu, reloads the chart with the bars the run has played, and the run goes on from them. */
  @Test
  void aStudyAddedDuringARunKeepsTheRunsBars() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    ChartFrame frame = ChartFx.open(ChartFx.store("RPLY_ADD", hourly, 10, 11, 12, 13, 14, 15), hourly);
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    ReplayBar replay = powerAtTheFourthBar(frame);
    pressNext(replay);
    waitPlayed(replay, () -> sp.getLoadedBars() == 4 && sp.getLastBar().isComplete());
    app.selsarix.StrategyTradingTest.addFromMenu(frame, "SMA");
    ChartFx.waitFor(() -> !sp.isLoading() && sp.getPendingRequests().isEmpty());
    pressNext(replay);
    waitPlayed(replay, () -> sp.getLastBar().getStartTime() == ChartFx.START + 4 * HOUR && sp.getLastBar().isComplete());
    List<Long> starts = new ArrayList<>();
    for (Bar b : sp.getBarList()) starts.add((b.getStartTime() - ChartFx.START) / HOUR);
    assertEquals(List.of(0L, 1L, 2L, 3L, 4L), starts, "the bars' hours");
  }

  /** A bar-size change during a run shows the bars up to the run's time in the new size, and Next plays the bar after them. */
  @Test
  void aBarSizeChangeDuringARunKeepsTheRunAtItsTime() throws Exception
  {
    ChartFx.start();
    BarSize minute = BarSize.getBarSize(1);
    double[] closes = new double[30];
    for (int i = 0; i < closes.length; i++) closes[i] = 10 + i;
    ChartFrame frame = ChartFx.open(ChartFx.store("RPLY_BS", minute, closes), minute);
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    ReplayBar replay = ChartFx.fx(() -> { frame.setReplayMode(true); return frame.getReplayController(); });
    ChartFx.waitFor(() -> sp.getLoadedBars() == 30);
    ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + 18 * 60000L); replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 18);
    for (int n = 19; n <= 20; n++) {
      int bars = n;
      pressNext(replay);
      waitPlayed(replay, () -> sp.getLoadedBars() == bars && sp.getLastBar().isComplete());
    }
    // the run is at 00:19:59: in 2-minute bars up to 00:20, then Next plays 00:20-00:22
    ChartFx.fx(() -> { frame.getChart().getGraph().setBarSize(BarSize.getBarSize(2)); return null; });
    ChartFx.waitFor(() -> !sp.isLoading() && sp.getBarSize().getIntervalMinutes() == 2 && sp.hasData());
    assertEquals(ChartFx.START + 18 * 60000L, sp.getLastBar().getStartTime(), "the last 2-minute bar shown");
    pressNext(replay);
    waitPlayed(replay, () -> sp.getLastBar().getStartTime() == ChartFx.START + 20 * 60000L && sp.getLastBar().isComplete());
    assertEquals(31f, sp.getLastBar().getClose());
  }

  /** A zoom during a run shows the range dragged over, and the run goes on with all the bars it has reached. */
  @Test
  void aZoomDuringARunKeepsTheRunsBars() throws Exception
  {
    ChartFx.start();
    BarSize minute = BarSize.getBarSize(1);
    double[] closes = new double[30];
    for (int i = 0; i < closes.length; i++) closes[i] = 10 + i;
    ChartFrame frame = ChartFx.open(ChartFx.store("RPLY_ZM", minute, closes), minute);
    CompositeGraph chart = frame.getChart().getGraph();
    SeriesPlayer sp = chart.getDataModel();
    ReplayBar replay = ChartFx.fx(() -> { frame.setReplayMode(true); return frame.getReplayController(); });
    ChartFx.waitFor(() -> sp.getLoadedBars() == 30);
    ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + 18 * 60000L); replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 18);
    pressNext(replay);
    waitPlayed(replay, () -> sp.getLoadedBars() == 19 && sp.getLastBar().isComplete());
    // the zoom tool's drag over 00:05-00:09, as it ends (ZoomTool)
    ChartFx.fx(() -> { chart.zoomTo(ChartFx.START + 5 * 60000L, ChartFx.START + 10 * 60000L, minute, 40); return null; });
    ChartFx.waitFor(() -> chart.getBarWidth() == 40 && sp.isDataReady() && sp.getPendingRequests().isEmpty());
    assertEquals(ChartFx.START + 5 * 60000L, sp.getBars().get(sp.getStartIndex()).getStartTime(), "the first bar shown");
    pressNext(replay);
    waitPlayed(replay, () -> sp.getLastBar().getStartTime() == ChartFx.START + 19 * 60000L && sp.getLastBar().isComplete());
    List<Bar> bars = sp.getBarList();
    assertEquals(ChartFx.START + 18 * 60000L, bars.get(bars.size() - 2).getStartTime(), "the bar before the one played after the zoom");
  }

  /** A market BUY of the chart's replay account: the price it filled at. */
  static float buy(ChartFrame frame) throws Exception
  {
    Account account = ChartFx.fx(() -> frame.getChart().getAccount());
    MWOrder order = OrderDirectory.createMarketOrder(account.getAccountID(), frame.getChart().getGraph().getTicker(), OrderAction.BUY, TIF.DAY, 1);
    ServiceHome.submitOrder(order, null);
    assertTrue(order.isFilled());
    return order.getAvgFillPrice();
  }

  /** An Accounts page left open over a power cycle shows the replay account of the run that plays, not the run's before. */
  @Test
  void anOpenAccountsPageShowsTheNewRunsAccountAfterAPowerCycle() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    ChartFrame frame = ChartFx.open(ChartFx.store("RPLY_ACC", hourly, 10, 11, 12, 13, 14, 15), hourly);
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    ReplayBar replay = powerAtTheFourthBar(frame);
    Account before = ChartFx.fx(() -> frame.getChart().getAccount());
    TableView table = ChartFx.fx(() -> (TableView)((BorderPane)new AccountPanel().getContent()).getCenter());
    ChartFx.fx(() -> { replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && !replay.isPowered() && sp.getLoadedBars() == 6);
    ChartFx.fx(() -> { replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 3);
    Account now = ChartFx.fx(() -> frame.getChart().getAccount());
    assertNotSame(before, now);
    ChartFx.waitFor(() -> table.getItems().contains(now) && !table.getItems().contains(before));
  }

  /** Power off takes the ended run's replay account off an open Accounts page. */
  @Test
  void powerOffTakesTheRunsAccountOffTheAccountsPage() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    ChartFrame frame = ChartFx.open(ChartFx.store("RPLY_OFF", hourly, 10, 11, 12, 13, 14, 15), hourly);
    ReplayBar replay = powerAtTheFourthBar(frame);
    Account run = ChartFx.fx(() -> frame.getChart().getAccount());
    TableView table = ChartFx.fx(() -> (TableView)((BorderPane)new AccountPanel().getContent()).getCenter());
    ChartFx.waitFor(() -> table.getItems().contains(run));
    ChartFx.fx(() -> { replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && !replay.isPowered());
    assertFalse(ChartFx.fx(() -> table.getItems().contains(run)));
  }

  /** An order left working at Power off ends with its run: the next run plays through its price, and it does not fill. */
  @Test
  void aRunsWorkingOrderDoesNotFillAfterPowerOff() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    ChartFrame frame = ChartFx.open(ChartFx.store("RPLY_WRK", hourly, 10, 11, 12, 13, 14, 15), hourly);
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    ReplayBar replay = powerAtTheFourthBar(frame);
    Account run = ChartFx.fx(() -> frame.getChart().getAccount());
    // the run holds a position, whose removal at Power off moves the ticker; under the run's 12 the order works
    ServiceHome.submitOrder(OrderDirectory.createMarketOrder(run.getAccountID(), frame.getChart().getGraph().getTicker(), OrderAction.BUY, TIF.DAY, 1), null);
    MWOrder order = OrderDirectory.createLimitOrder(run.getAccountID(), frame.getChart().getGraph().getTicker(), OrderAction.BUY, TIF.DAY, 3, 11.5f);
    ServiceHome.submitOrder(order, null);
    assertFalse(order.isFilled());
    ChartFx.fx(() -> { replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && !replay.isPowered() && sp.getLoadedBars() == 6);
    assertEquals(null, OrderDirectory.findOrder(order.getOrderId()), "the Orders page after Power off");
    // the next run stands at 10, then plays the bar from 10 to 11
    ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + HOUR); replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 1);
    pressNext(replay);
    waitPlayed(replay, () -> sp.getLoadedBars() == 2 && sp.getLastBar().isComplete());
    assertFalse(order.isFilled());
    assertEquals(null, OrderDirectory.findOrder(order.getOrderId()));
  }

  /** A replay linked to LINK_1 plays the charts on LINK_1, its own window's and another's. */
  @Test
  void aReplayLinkedToLink1PlaysTheChartsOnIt() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    MWInstrument instr = ChartFx.store("RPLY_L1", hourly, 10, 11, 12, 13, 14, 15);
    ChartFrame frame = ChartFx.open(instr, hourly), other = ChartFx.open(instr, hourly);
    try {
      ChartFx.replayOnLink1(frame, other);
      powerAtTheFourthBar(frame);
      ChartFx.waitFor(() -> other.getChart().getGraph().getDataModel().getLoadedBars() == 3);
    }
    finally {
      ChartFx.close(frame);
      ChartFx.close(other);
    }
  }

  /** The console's page with a chart of the instrument in its first station, and its replay on (on the FX thread). */
  static ChartDock replayPage(Console console, MWInstrument instr)
  {
    ChartDock page = chartPage(console, instr);
    page.setReplayMode(true);
    return page;
  }

  /** The console's page with a chart of the instrument in its first station, as NEW_CHART_TAB adds it (on the FX thread). */
  static ChartDock chartPage(Console console, MWInstrument instr)
  {
    ChartDock page = (ChartDock)console.getDock().getSelectedHandler();
    DockStation station = page.getStations().get(0);
    page.selectedStationProperty().set(station);
    console.setInstrument(instr);
    ((ActionablePanel)station).applyAction(Action.NEW_CHART_TAB);
    return page;
  }

  /** A console page's replay bar, its charts closed (their stations' x): Power turns it on and it stays usable. */
  @Test
  void powerAfterThePagesChartIsClosedLeavesTheBarUsable() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = ChartFx.store("RPLC", BarSize.getBarSize(60), 10, 11, 12, 13);
    Console console = ChartFx.fx(() -> { Console w = new Console(); w.resetLayout(); w.show(); return w; });
    try {
      ReplayBar replay = ChartFx.fx(() -> {
        ChartDock page = replayPage(console, instr);
        for (DockStation s : page.getStations()) s.closeAllDockables(); // the page's last chart closed too
        return page.getReplayBar();
      });
      ChartFx.fx(() -> { replay.pressPower(); return null; });
      ChartFx.waitFor(() -> !replay.isDisable());
      assertTrue(ChartFx.fx(() -> replay.isPowered()));
      ChartFx.fx(() -> { replay.pressPower(); return null; }); // and off again: its replay account goes
    }
    finally {
      ChartFx.fx(() -> { console.closeWindow(); return null; });
    }
  }

  /** View's replay toggle during a run (the page's close turns it off too) ends the run as Power off does: its working order and account go; nor does Shutdown save a run's order. */
  @Test
  void turningReplayOffEndsItsRunAndItsOrders() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = ChartFx.store("RPLY_VIEW", BarSize.getBarSize(60), 10, 11, 12, 13);
    Console console = ChartFx.fx(() -> { Console w = new Console(); w.resetLayout(); w.show(); return w; });
    try {
      ChartDock page = ChartFx.fx(() -> replayPage(console, instr));
      ReplayBar replay = page.getReplayBar();
      ChartFx.fx(() -> { replay.pressPower(); return null; });
      ChartFx.waitFor(() -> !replay.isDisable() && replay.isPowered());
      Account run = ChartFx.fx(() -> page.getChart().getAccount());
      MWOrder order = OrderDirectory.createLimitOrder(run.getAccountID(), page.getChart().getGraph().getTicker(), OrderAction.BUY, TIF.DAY, 2, 1f);
      ServiceHome.submitOrder(order, null);
      java.io.File saved = java.io.File.createTempFile("orders", ".json");
      saved.deleteOnExit();
      OrderDirectory.write(saved); // as Shutdown saves the orders
      assertFalse(new String(java.nio.file.Files.readAllBytes(saved.toPath())).contains(order.getOrderId()), "the run's order saved");
      ChartFx.fx(() -> { page.setReplayMode(false); return null; }); // View > replay
      assertEquals(null, OrderDirectory.findOrder(order.getOrderId()), "the Orders page after replay is off");
      assertFalse(ServiceHome.getAllAccounts().contains(run), "the run's account listed");
    }
    finally {
      ChartFx.fx(() -> { console.closeWindow(); return null; });
    }
  }

  /** A chart window closed during its replay run ends the run as Power off does: its working order and account go. */
  @Test
  void closingAChartWindowEndsItsReplayRun() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    ChartFrame frame = ChartFx.open(ChartFx.store("RPLY_CLS", hourly, 10, 11, 12, 13, 14, 15), hourly);
    powerAtTheFourthBar(frame);
    Account run = ChartFx.fx(() -> frame.getChart().getAccount());
    MWOrder order = OrderDirectory.createLimitOrder(run.getAccountID(), frame.getChart().getGraph().getTicker(), OrderAction.BUY, TIF.DAY, 1, 11.5f);
    ServiceHome.submitOrder(order, null);
    ChartFx.close(frame);
    assertEquals(null, OrderDirectory.findOrder(order.getOrderId()), "the Orders page after the window's close");
    assertFalse(ServiceHome.getAllAccounts().contains(run), "the run's account listed");
  }

  /** Time & Sales of the instrument follows a run: from its start, and again from a Restart, it lists the replayed trades up to the replayed time, not the live ones. */
  @Test
  void timeAndSalesFollowsARun() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    MWInstrument instr = ChartFx.store("RPLY_TS", hourly, 10, 11, 12, 13, 14, 15);
    LiveTicker live = LiveTicker.get(instr);
    liveTrade(live, 50f);
    app.dom.TimeSalesPanel ts = ChartFx.fx(() -> new app.dom.TimeSalesPanel(instr));
    ChartFrame frame = ChartFx.open(instr, hourly);
    try {
      assertEquals(1, listed(ts, 1).size());
      ReplayBar replay = powerAtTheFourthBar(frame);
      SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
      assertEquals(java.util.List.of(), listed(ts, 0), "at the run's start (no trade stored before it)");
      pressNext(replay);
      waitPlayed(replay, () -> sp.getLoadedBars() == 4 && sp.getLastBar().isComplete());
      liveTrade(live, 51f);
      java.util.List<com.melsanex.platform.databean.Tick2> rows = listed(ts, 4);
      assertEquals(java.util.List.of(13f, 14f, 11f, 12f), rows.stream().map(t -> t.getPrice()).collect(java.util.stream.Collectors.toList()), "the played bar's trades, newest first");
      assertEquals(ChartFx.fx(() -> sp.getCurrentTick().getTime()), rows.get(0).getTime(), "the replayed time");
      ChartFx.fx(() -> { replay.pressRestart(); return null; });
      ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 3);
      assertEquals(java.util.List.of(), listed(ts, 0), "after Restart");
    }
    finally {
      ChartFx.fx(() -> { ts.destroy(); return null; });
      ChartFx.close(frame);
    }
  }

  /** Time & Sales of a custom instrument follows a run, and lists each trade once: at the start those before it, the one at the start when Next plays it. */
  @Test
  void timeAndSalesListsARunsTradesOnceAlsoACustomInstruments() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    MWInstrument instr = ChartFx.store(MWInstrument.create(new MWInstrument("RPLY_TSC", InstrumentType.CUSTOM, null, "USD")), hourly, 10, 11, 12, 13, 14, 15);
    ServiceHome.storeTicks(instr, List.of(TickFactory.create(11.5f, 1, ChartFx.START + 2 * HOUR + 1800000L), TickFactory.create(12f, 1, ChartFx.START + 3 * HOUR)));
    app.dom.TimeSalesPanel ts = ChartFx.fx(() -> new app.dom.TimeSalesPanel(instr));
    ChartFrame frame = ChartFx.open(instr, hourly);
    try {
      ReplayBar replay = powerAtTheFourthBar(frame);
      SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
      assertEquals(List.of(11.5f), prices(listed(ts, 1)), "at the run's start, 03:00");
      pressNext(replay);
      waitPlayed(replay, () -> sp.getLoadedBars() == 4 && sp.getLastBar().isComplete());
      assertEquals(List.of(13f, 14f, 11f, 12f, 11.5f), prices(listed(ts, 5)), "after Next, newest first");
      ChartFx.fx(() -> { replay.pressRestart(); return null; });
      ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 3);
      assertEquals(List.of(11.5f), prices(listed(ts, 1)), "after Restart");
    }
    finally {
      ChartFx.fx(() -> { ts.destroy(); return null; });
      ChartFx.close(frame);
    }
  }

  /** Beside a 10-tick and a 3-range chart of the same trades, Time & Sales lists each trade of a run once, in time order: not once a chart, nor again those of the tick chart's bar begun before the start. */
  @Test
  void timeAndSalesListsARunsTradesOnceBesideChartsOfTrades() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = MWInstrument.create(new MWInstrument("RPLY_TST", InstrumentType.STOCK, null, "USD"));
    List<Tick2> trades = storeTrades(instr);
    app.dom.TimeSalesPanel ts = ChartFx.fx(() -> new app.dom.TimeSalesPanel(instr));
    ChartFrame frame = ChartFx.open(instr, BarSize.getBarSize(1)), ticks = ChartFx.open(instr, BarSize.getBarSize(BarSizeType.TICK, 10)), range = ChartFx.open(instr, BarSize.getBarSize(BarSizeType.RANGE, 3));
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    try {
      ChartFx.fx(() -> { range.setChartLink(com.melsanex.platform.common.Enums.ChartLink.LINK_1); return null; });
      ReplayBar replay = ChartFx.replayOnLink1(frame, ticks);
      ChartFx.waitFor(() -> sp.getLoadedBars() == 5);
      ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + 2 * 60000L); replay.pressPower(); return null; });
      ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 2);
      pressNext(replay);
      waitPlayed(replay, () -> sp.getLoadedBars() == 3 && sp.getLastBar().isComplete());
      int rows = ChartFx.fx(ts::getRows);
      List<Float> want = new ArrayList<>();
      for (int i = 25; i > 25 - rows; i--) want.add(trades.get(i).getPrice()); // the newest to 00:02:55 first
      assertEquals(want, prices(listed(ts, rows)), "each trade to 00:02:59 once");
    }
    finally {
      ChartFx.fx(() -> { ts.destroy(); return null; });
      ChartFx.close(frame);
      ChartFx.close(ticks);
      ChartFx.close(range);
    }
  }

  static List<Float> prices(List<Tick2> rows) { return rows.stream().map(t -> t.getPrice()).collect(java.util.stream.Collectors.toList()); }

  /** Time & Sales' rows once it lists n of them (or those it lists after the wait). */
  static java.util.List<com.melsanex.platform.databean.Tick2> listed(app.dom.TimeSalesPanel ts, int n) throws Exception
  {
    try { ChartFx.waitFor(() -> ReplayControlsTest.rows(ts).size() == n); }
    catch (AssertionError timedOut) { /* the assertion shows them */ }
    return ChartFx.fx(() -> new java.util.ArrayList<>(ReplayControlsTest.rows(ts)));
  }

  /** A trade of a live feed, as it reaches the ticker: its time, then the trade. */
  static void liveTrade(LiveTicker live, float price)
  {
    long now = System.currentTimeMillis();
    live.update(TickType.LAST_TIMESTAMP, now);
    live.recordTick(com.melsanex.platform.databean.TickFactory.create(price, 1, now));
  }

  /** A 2-bar Bollinger middle (the average of the closes) on the graph, and a chart alert on it crossing 13. */
  private static Alert averageAlert(Chart chart, Graph g)
  {
    StudyWrapper sw = StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "ID_BOLLINGER_BANDS"), g, true);
    sw.getConfig().getSettings().setInteger("period", 2);
    g.addFigure(sw);
    Alert a = new Alert(g, chart.getGraph().getTicker());
    a.setInput("MID:" + sw.getValueId());
    a.setTargetValue(13);
    a.setShowAlert(false);
    AlertDirectory.register(a);
    g.pasteFigure(new AlertComponent(g, a));
    return a;
  }
}
