package app.selsarix;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.chart.ReplayBar;
import app.chart2.StudyGraph;
import app.config.AnalysisCache;
import app.config.StudyConfig;
import app.license.License;

import com.melsanex.platform.common.Enums.BackTestType;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ReplayData;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.DataSettings;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.StrategyAnalysis;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.databean.ofa.OFAEnums.VPVariable;
import com.melsanex.platform.databean.ofa.OFASettings;
import com.melsanex.platform.databean.ofa.OFAStrategy;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.OrderListener;
import com.melsanex.platform.service.RestoreGlobalState;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.study.StudyBase.Signals;
import com.melsanex.platform.ui.component.ProgressDialog;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.SeriesPlayer;
import com.melsanex.platform.ui.draw.component.DrawComponent;
import com.melsanex.platform.ui.draw.component.graph.OrderLine;
import com.melsanex.platform.ui.strategy_analysis.StrategyBackTester;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

import org.json.JSONObject;

import overlay.StrategyPanel;

import studies.OFAStudy;
import studies.StrategyStudy;

import ib.InteractiveBrokersService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import ofa.OfaBuySellTool;
import ofa.OfaVpaTool;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.IbGateway;
import standin.Market;

/** Strategies on a chart of the IB connector's instrument, trading on its stand-in gateway over the sample market. */
@ExtendWith(RestoreGlobalState.class)
public class StrategyTradingTest
{
  static Market market;
  static IbGateway gateway;
  static ServiceConnection cs;
  static InteractiveBrokersService service;

  @BeforeAll
  static void connect() throws Exception
  {
    ChartFx.start();
    setTradeLicence();
    market = Market.sample();
    market.setStepMillis(50);
    market.start();
    gateway = IbGateway.start(market, 0);
    service = new InteractiveBrokersService();
    ConnectionInfo info = new ConnectionInfo(ServiceType.IB, "strategy-test");
    info.setServer("localhost:" + gateway.port());
    cs = ServiceHome.register(service, info);
    assertTrue(ServiceHome.connect(cs));
  }

  @AfterAll
  static void disconnect() throws Exception
  {
    // This class's OFA strategy ends with its service: it follows no later test's orders, and no later shutdown's history holds it
    ChartFx.fx(() -> { for (Object o : new java.util.ArrayList<>(OFAStrategy.getActiveStrategies())) ((OFAStrategy)o).destroy(); OFAStrategy.getClosedStrategies().clear(); return null; });
    ServiceHome.unregister(cs);
    gateway.stop();
    market.stop();
    License.setCurrent(null);
  }

  /** A chart of the symbol's daily bars. */
  static ChartFrame chart(String symbol) throws Exception
  {
    MWInstrument instr = MWInstrument.create(service.findInstrument(symbol, InstrumentType.STOCK, null, null));
    return ChartFx.open(instr, BarSize.getBarSize(1440));
  }

  @Test
  void anActivatedStrategysSignalReachesTheGateway() throws Exception
  {
    ChartFrame frame = chart("MSFT");
    Graph g = frame.getChart().getGraph().getMainGraph();
    StudyWrapper sw = ChartFx.fx(() -> {
      StudyWrapper s = StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "ID_STRATEGY_A"), g);
      g.addFigure(s);
      return s;
    });
    ChartFx.waitFor(() -> sw.getMainSeries() != null && sw.getMainSeries().hasData());
    String account = ServiceHome.getDefaultAccountIdForInstrument(sw.getPrimaryInstrument());
    int before = market.orders(account).size();
    ChartFx.fx(() -> { sw.activateStrategy(); sw.queueSignal(Signals.BUY); sw.barClosed(null); return null; });
    waitFor("the strategy's buy at the gateway", () -> market.orders(account).size() > before);
    Market.Order o = market.orders(account).get(before);
    assertEquals("MSFT", o.symbol());
    assertEquals(Market.Side.BUY, o.side());
    assertEquals(1, o.quantity());
    ChartFx.close(frame);
  }

  @Test
  void aReloadOfAnActiveStrategysChartSendsNoOrder() throws Exception
  {
    ChartFrame frame = chart("AAPL");
    addFromMenu(frame, "ID_STRATEGY_A");
    StudyWrapper sw = panel(frame).getStrategy();
    ChartFx.waitFor(() -> sw.getMainSeries() != null && sw.getMainSeries().hasData());
    String account = ServiceHome.getDefaultAccountIdForInstrument(sw.getPrimaryInstrument());
    int before = market.orders(account).size();
    // The chart's bars loaded again at one minute: the crosses of its past bars are no trades
    BarSize minute = BarSize.getBarSize(1);
    ChartFx.fx(() -> { sw.activateStrategy(); frame.getChart().getGraph().setBarSize(minute); return null; });
    ChartFx.waitFor(() -> minute.equals(sw.getMainSeries().getBarSize()) && sw.getMainSeries().hasData());
    assertEquals(List.of(), ChartFx.fx(() -> ((BaseOrderContext)sw.getOrderContext()).getAllOrders()));
    assertEquals(before, market.orders(account).size());
    ChartFx.close(frame);
  }

  /** A trade as a connector hands it on: the ticker's time of the last trade, then the trade (on the FX thread) */
  static void trade(LiveTicker ticker, long time) throws Exception
  {
    ChartFx.fx(() -> { ticker.update(com.melsanex.platform.service.TickType.LAST_TIMESTAMP, time); ticker.recordTick(com.melsanex.platform.databean.TickFactory.create(20f, 1, time)); return null; });
  }

  /** The strategy's cross at the last bar, its minute over when the chart reloads (2 minutes, then 1 again) and no trade since: the next trade closes that bar, and the strategy acts */
  @Test
  void aStrategyActsAtACrossWhoseBarWasFormingWhenAReloadBegan() throws Exception
  {
    double[] closes = new double[60];
    java.util.Arrays.fill(closes, 10);
    closes[59] = 20; // its 10-bar average crosses over its 20-bar one at the last bar
    BarSize minute = BarSize.getBarSize(1);
    MWInstrument instr = ChartFx.store("RELOADX", minute, closes);
    ChartFrame frame = ChartFx.open(instr, minute);
    addFromMenu(frame, "ID_STRATEGY_A");
    StudyWrapper sw = panel(frame).getStrategy();
    CompositeGraph chart = frame.getChart().getGraph();
    ChartFx.waitFor(() -> sw.getMainSeries() != null && sw.getMainSeries().hasData());
    long last = ChartFx.START + 59 * 60000;
    trade(LiveTicker.get(instr), last + 30000);
    ChartFx.fx(() -> { sw.activateStrategy(); chart.setBarSize(BarSize.getBarSize(2)); return null; });
    ChartFx.waitFor(() -> !chart.getDataModel().isLoading() && chart.getDataModel().getBarSize().getIntervalMinutes() == 2);
    ChartFx.fx(() -> { chart.setBarSize(minute); return null; });
    ChartFx.waitFor(() -> !chart.getDataModel().isLoading() && minute.equals(sw.getMainSeries().getBarSize()) && chart.getDataModel().getLastBar().getStartTime() == last);
    assertEquals(List.of(), ChartFx.fx(() -> ((BaseOrderContext)sw.getOrderContext()).getAllOrders()));
    trade(LiveTicker.get(instr), last + 66000);
    assertEquals(1, ChartFx.fx(() -> ((BaseOrderContext)sw.getOrderContext()).getAllOrders()).size());
    ChartFx.close(frame);
  }

  /** StrategyA added to the replayed chart from its menu and activated; the replay stepped once, until the strategy has an order */
  static StudyWrapper activateStrategyAAndStep(ChartFrame frame, ReplayBar replay) throws Exception
  {
    addFromMenu(frame, "ID_STRATEGY_A");
    StudyWrapper sw = panel(frame).getStrategy();
    ChartFx.waitFor(() -> sw.getMainSeries() != null && sw.getMainSeries().hasData());
    ChartFx.fx(() -> { sw.activateStrategy(); replay.pressNext(); return null; });
    ChartFx.waitFor(() -> !((BaseOrderContext)sw.getOrderContext()).getAllOrders().isEmpty());
    return sw;
  }

  /** A strategy on a chart in replay trades the run's account, which fills its order at the replayed price of its cross; after Power off, the account it traded before */
  @Test
  void aStrategyOnAReplayedChartTradesTheReplayAccount() throws Exception
  {
    double[] closes = new double[40];
    java.util.Arrays.fill(closes, 10);
    java.util.Arrays.fill(closes, 30, 40, 20); // its 10-bar average crosses over its 20-bar one at 00:30
    BarSize minute = BarSize.getBarSize(1);
    MWInstrument instr = ChartFx.store("RPLYSTRAT", minute, closes);
    ChartFrame frame = ChartFx.open(instr, minute);
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    String live = ServiceHome.getDefaultAccountIdForInstrument(instr);
    ReplayBar replay = ChartFx.fx(() -> { frame.setReplayMode(true); return frame.getReplayController(); });
    ChartFx.waitFor(() -> sp.getLoadedBars() == 40);
    ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + 30 * 60000L); replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 30);
    StudyWrapper sw = activateStrategyAAndStep(frame, replay);
    MWOrder order = ((OrderImpl)((BaseOrderContext)sw.getOrderContext()).getAllOrders().get(0)).getMWOrder();
    assertEquals(ChartFx.fx(() -> frame.getChart().getAccount().getAccountID()), order.getAccountID());
    ChartFx.waitFor(order::isFilled);
    assertEquals(20f, order.getAvgFillPrice(), "the close of 00:30, at which it crossed, not the bar's high played before it");
    ChartFx.fx(() -> { replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && !replay.isPowered());
    assertEquals(live, sw.getStrategyId());
    ChartFx.close(frame);
  }

  /** A strategy on the 5-minute chart of a replay that plays a 1-minute chart of the symbol beside it fills at the 5-minute bar's close, which the 1-minute chart has not reached yet */
  @Test
  void aStrategyOnACoarserReplayedChartFillsAtItsClose() throws Exception
  {
    double[] closes = new double[160];
    java.util.Arrays.fill(closes, 10);
    java.util.Arrays.fill(closes, 150, 160, 20); // the 5-minute bars' 10-bar average crosses over their 20-bar one at 02:30
    MWInstrument instr = ChartFx.store("RPLYCOARSE", BarSize.getBarSize(1), closes);
    ChartFrame frame = ChartFx.open(instr, BarSize.getBarSize(5)), finer = ChartFx.open(instr, BarSize.getBarSize(1));
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    try {
      ReplayBar replay = ChartFx.replayOnLink1(frame, finer);
      ChartFx.waitFor(() -> sp.getLoadedBars() == 32);
      ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + 150 * 60000L); replay.pressPower(); return null; });
      ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 30);
      StudyWrapper sw = activateStrategyAAndStep(frame, replay);
      MWOrder order = ((OrderImpl)((BaseOrderContext)sw.getOrderContext()).getAllOrders().get(0)).getMWOrder();
      ChartFx.waitFor(order::isFilled);
      assertEquals(20f, order.getAvgFillPrice(), "the close of 02:30-02:35, not the 1-minute chart's tick of 02:32:30 played before it");
    }
    finally {
      ChartFx.close(frame);
      ChartFx.close(finer);
    }
  }

  /** A back test from before the instrument's first bar: the gateway has no bars before it (its error 162), and the range's bars are tested. */
  @Test
  void aBackTestFromBeforeTheFirstBarTradesTheGatewaysBars() throws Exception
  {
    MWInstrument instr = MWInstrument.create(service.findInstrument("MSFT", InstrumentType.STOCK, null, null));
    long first = market.bars("MSFT", Market.Unit.DAY, 1, 0, System.currentTimeMillis()).get(0).time();
    StudyConfig model = new StudyConfig(StudyFactory.getStudyInfo("com.melsanex", "ID_STRATEGY_A"));
    model.initialize();
    StrategyAnalysis analysis = new StrategyAnalysis(StudyFactory.createStudy(model.getStudyInfo()), model, BackTestType.BACKTEST);
    analysis.setDataSettings(new DataSettings(BarSize.getBarSize(1440), BarData.PRICE, ReplayData.BAR, first - 86400000L, System.currentTimeMillis()));
    analysis.getInstruments().add(instr);
    new StrategyBackTester(analysis).run(ChartFx.fx(ProgressDialog::new));
    assertFalse(analysis.getBackTestReports().get(0).getExecutions().isEmpty());
  }

  /** At a fill the gateway sends the positions and the account's summary again; the chart keeps its bars. */
  @Test
  void aFillReloadsNoChart() throws Exception
  {
    ChartFrame frame = chart("MSFT");
    SeriesPlayer model = frame.getChart().getGraph().getDataModel();
    ChartFx.waitFor(() -> model.hasData() && !model.isLoading());
    List bars = model.getBars();
    MWInstrument msft = frame.getChart().getInstrument();
    MWOrder order = new MWOrder(ServiceHome.getDefaultAccountIdForInstrument(msft), LiveTicker.get(msft), OrderAction.BUY, OrderType.MKT);
    order.setQuantity(1);
    order.setTif(TIF.DAY);
    OrderDirectory.createOrder(order);
    ServiceHome.placeOrder(order, this);
    waitFor("the fill", order::isFilled);
    assertFalse(within(3000, () -> model.getBars() != bars), "the chart loaded its bars again");
    ChartFx.close(frame);
  }

  /** File > Disconnect leaves a live chart's bars as they are; Connect loads them up to date. */
  @Test
  void aDisconnectKeepsALiveChartsBars() throws Exception
  {
    ChartFrame frame = chart("MSFT");
    SeriesPlayer model = frame.getChart().getGraph().getDataModel();
    ChartFx.waitFor(() -> model.hasData() && !model.isLoading());
    List bars = model.getBars();
    try {
      cs.disconnect(); // File > Disconnect
      assertFalse(within(3000, () -> model.getBars() != bars), "the chart loaded its bars again");
    }
    finally {
      assertTrue(ServiceHome.connect(cs), "File > Connect");
    }
    waitFor("the chart's load at Connect", () -> model.getBars() != bars);
    ChartFx.close(frame);
  }

  /** The chart's strategy panel (null when none). */
  static StrategyPanel panel(ChartFrame frame) throws Exception
  {
    return ChartFx.fx(() -> (StrategyPanel)frame.getScene().getRoot().lookupAll(".chart-overlay").stream().filter(n -> n instanceof StrategyPanel).findFirst().orElse(null));
  }

  /** The text of the panel's children, in their order (on the FX thread). */
  static String texts(StrategyPanel panel)
  {
    StringBuilder b = new StringBuilder();
    for (Node n : panel.getChildren()) b.append(((Labeled)n).getText()).append('|');
    return b.toString();
  }

  /** What Strategy > ADD_STRATEGY does with the strategy picked, then OK in its settings window */
  public static void addFromMenu(ChartFrame frame, String id) throws Exception
  {
    ChartFx.fx(() -> {
      GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", id), frame.getChart().getGraph().getMainGraph(), false);
      for (Window w : new java.util.ArrayList<>(Window.getWindows()))
        for (Node n : w.getScene().getRoot().lookupAll(".button")) if ("BTN_OK".equals(((Button)n).getText())) ((Button)n).fire();
      return null;
    });
  }

  @Test
  void aStrategyAddedFromTheMenuIsActivatedFromItsPanelAndAFillUpdatesIt() throws Exception
  {
    ChartFrame frame = chart("AAPL");
    addFromMenu(frame, "ID_STRATEGY_A");
    StrategyPanel panel = panel(frame);
    assertNotNull(panel, "the strategy's panel over the chart");
    StudyWrapper sw = panel.getStrategy();
    ChartFx.waitFor(() -> sw.getMainSeries() != null && sw.getMainSeries().hasData());
    assertTrue(ChartFx.fx(() -> texts(panel)).contains("INACTIVE|"));
    ChartFx.fx(() -> { panel.getChildren().stream().filter(n -> n instanceof Button).forEach(n -> ((Button)n).fire()); return null; });
    assertTrue(sw.isStrategyActive());
    assertTrue(ChartFx.fx(() -> texts(panel)).contains("|ACTIVE|"));
    ChartFx.fx(() -> { sw.queueSignal(Signals.BUY); sw.barClosed(null); return null; });
    // The fill updates the panel: the strategy's position
    ChartFx.waitFor(() -> texts(panel).contains("|1.0|"));
    ChartFx.fx(() -> { panel.getChildren().stream().filter(n -> n instanceof Button).forEach(n -> ((Button)n).fire()); return null; });
    assertFalse(sw.isStrategyActive());
    ChartFx.close(frame);
  }

  /** Edit > SELECT_ALL then DELETE keeps an active strategy of its own pane, as removeStrategy does, and takes it off with its pane and panel once inactive. */
  @Test
  void selectAllAndDeleteLeaveAStrategyAsItsRemovalDoes() throws Exception
  {
    ChartFrame frame = chart("RELIANCE");
    addFromMenu(frame, "ID_RSI_WITH_RSI_STRATEGY");
    CompositeGraph chart = frame.getChart().getGraph();
    StrategyPanel panel = panel(frame);
    StudyWrapper sw = panel.getStrategy();
    ChartFx.waitFor(() -> sw.getMainSeries() != null && sw.getMainSeries().hasData());
    for (boolean active : new boolean[] { true, false }) {
      ChartFx.fx(() -> {
        panel.getChildren().stream().filter(n -> n instanceof Button).forEach(n -> ((Button)n).fire());
        frame.getChartPanel().getActionSet().perform(com.melsanex.platform.common.Enums.Action.SELECT_ALL);
        frame.getChartPanel().getActionSet().perform(com.melsanex.platform.common.Enums.Action.DELETE);
        return null;
      });
      assertEquals(active, sw.isStrategyActive());
      if (active) assertNotNull(sw.getConfig(), "the active strategy kept whole");
      assertEquals(active ? 2 : 1, (int)ChartFx.fx(() -> chart.getGraphs().size()), "the strategy's pane kept while active");
      assertEquals(active ? panel : null, panel(frame));
    }
    ChartFx.close(frame);
  }

  /** The Object Viewer's Delete keeps an active strategy of the price pane, as removeStrategy does, and takes it off with its panel once inactive. */
  @Test
  void theObjectViewersDeleteLeavesAStrategyAsItsRemovalDoes() throws Exception
  {
    ChartFrame frame = chart("AAPL");
    addFromMenu(frame, "ID_STRATEGY_A");
    CompositeGraph chart = frame.getChart().getGraph();
    StrategyPanel panel = panel(frame);
    StudyWrapper sw = panel.getStrategy();
    ChartFx.waitFor(() -> sw.getMainSeries() != null && sw.getMainSeries().hasData());
    for (boolean active : new boolean[] { true, false }) {
      ChartFx.fx(() -> { panel.getChildren().stream().filter(n -> n instanceof Button).forEach(n -> ((Button)n).fire()); return null; });
      app.chart.AnalysisComponentsTest.deleteInObjectViewer(chart, f -> f == sw);
      assertEquals(active, sw.isStrategyActive());
      assertEquals(active, (boolean)ChartFx.fx(() -> chart.getMainGraph().getStudies().contains(sw)), "the active strategy kept, the inactive one gone from the pane's studies");
      assertEquals(active ? panel : null, panel(frame));
    }
    ChartFx.close(frame);
  }

  @Test
  void aRestoredChartWindowHoldsItsStrategyOnce() throws Exception
  {
    ChartFrame frame = chart("AAPL");
    addFromMenu(frame, "ID_STRATEGY_A");
    String saved = ChartFx.fx(() -> frame.getChart().getGraph().toJSON());
    ChartFx.close(frame);
    ChartFrame again = chart("AAPL");
    CompositeGraph chart = again.getChart().getGraph();
    List strategies = ChartFx.fx(() -> {
      chart.loadFromJSON(new JSONObject(saved), true);
      return chart.getMainGraph().getAnalysisComponents().stream().filter(f -> f instanceof StrategyStudy).toList();
    });
    assertEquals(List.of(panel(again).getStrategy()), strategies);
    ChartFx.close(again);
  }

  @Test
  void aRestoredChartHoldsItsNonOverlayStrategyWithItsPanel() throws Exception
  {
    ChartFrame frame = chart("RELIANCE");
    addFromMenu(frame, "ID_RSI_WITH_RSI_STRATEGY");
    // Saved with its analysis, as Shutdown saves them, which a new start reads again
    CompositeGraph first = frame.getChart().getGraph();
    String saved = ChartFx.fx(() -> { first.getAnalysis().save(first); return first.toJSON(); });
    ChartFx.close(frame);
    AnalysisCache.clearCache(first.getInstrument());
    ChartFrame again = chart("RELIANCE");
    CompositeGraph chart = again.getChart().getGraph();
    List strategies = ChartFx.fx(() -> {
      chart.loadFromJSON(new JSONObject(saved), true);
      return chart.getGraphs().stream().filter(g -> g instanceof StudyGraph).map(g -> ((StudyGraph)g).getStudyWrapper()).toList();
    });
    StudyWrapper sw = panel(again).getStrategy();
    assertEquals(java.util.Collections.singletonList(sw), strategies);
    assertEquals("ID_RSI_WITH_RSI_STRATEGY", sw.getStudyInfo().getID());
    ChartFx.close(again);
  }

  @Test
  void aStrategysTradeLotsComeBackFromItsSavedAnalysis() throws Exception
  {
    ChartFrame frame = chart("AAPL");
    CompositeGraph chart = frame.getChart().getGraph();
    String saved = ChartFx.fx(() -> {
      StrategyStudy s = chart.addStrategy((StrategyStudy)StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "ID_STRATEGY_A"), chart.getMainGraph()));
      s.getStudyConfig().getSettings().setTradeLots(3);
      return chart.toJSON();
    });
    ChartFx.close(frame);
    ChartFrame again = chart("AAPL");
    ChartFx.fx(() -> { again.getChart().getGraph().loadFromJSON(new JSONObject(saved), true); return null; });
    StudyWrapper sw = panel(again).getStrategy();
    ChartFx.waitFor(() -> sw.getMainSeries() != null && sw.getMainSeries().hasData());
    String account = ServiceHome.getDefaultAccountIdForInstrument(sw.getPrimaryInstrument());
    int before = market.orders(account).size();
    ChartFx.fx(() -> { sw.activateStrategy(); sw.queueSignal(Signals.BUY); sw.barClosed(null); return null; });
    waitFor("the restored strategy's buy at the gateway", () -> market.orders(account).size() > before);
    assertEquals(3, market.orders(account).get(before).quantity());
    ChartFx.close(again);
  }

  @Test
  void anOfaBuyClickOnASelectedVolumeProfilePlacesAnEntryWhoseStopFollowsItsFill() throws Exception
  {
    // The OFA settings put the stop at the order flow study's POC
    Files.write(new File(Workspace.findDir("ofa.json"), "ofa.json").toPath(), "{\"stopVariable\":\"POC\",\"stopValue\":0}".getBytes("UTF-8"));
    OFASettings.load();
    ChartFrame frame = chart("MSFT");
    CompositeGraph chart = frame.getChart().getGraph();
    Graph g = chart.getMainGraph();
    String account = ServiceHome.getDefaultAccountIdForInstrument(chart.getInstrument());
    int before = market.orders(account).size();
    // The VPA tool's profile over ten bars before the last (which the gateway's trades go into), selected as the tool leaves it
    OFAStudy vp = ChartFx.fx(() -> {
      List bars = g.getBarModels();
      double x0 = g.getXForTime(((Bar)bars.get(bars.size() - 11)).getStartTime()), x1 = g.getXForTime(((Bar)bars.get(bars.size() - 2)).getStartTime());
      OfaVpaTool vpa = new OfaVpaTool(chart, false);
      vpa.handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x0, 100));
      vpa.handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x1, 100));
      return (OFAStudy)chart.selectedFigureProperty().get();
    });
    float high = ChartFx.fx(() -> vp.resolveValue(VPVariable.HIGH, 0)), poc = ChartFx.fx(() -> vp.resolveValue(VPVariable.POC, 0));
    assertTrue(poc > 0 && poc < high, poc + " " + high);
    // a buy above the profile and the day's high, which the market does not reach
    float above = Math.max(high, (float)market.quote("MSFT").high()) + 1;
    ChartFx.fx(() -> { new OfaBuySellTool(chart, true).handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 300, g.getYForPrice(above))); return null; });
    assertEquals(before + 1, market.orders(account).size(), "the stop waits for the entry's fill");
    Market.Order entry = market.orders(account).get(before);
    assertEquals(Market.Side.BUY, entry.side());
    assertEquals(Market.OrderType.STOP, entry.type());
    assertEquals(above, entry.stopPrice(), 0.011);
    // the market reaches it
    market.modify(entry.id(), 0, 0, market.quote("MSFT").low());
    waitFor("the stop at the gateway", () -> market.orders(account).size() >= before + 2);
    Market.Order stop = market.orders(account).get(before + 1);
    assertTrue(stop.time() >= market.order(entry.id()).fillTime(), "placed after the entry's fill");
    assertEquals(Market.Side.SELL, stop.side());
    assertEquals(Market.OrderType.STOP, stop.type());
    assertEquals(poc, stop.stopPrice(), 1e-4);
    assertEquals(market.order(entry.id()).quantity(), stop.quantity(), "the entry's size as it filled");
    ChartFx.close(frame);
  }

  @Test
  void anOfaBuysSizeRisksItsPercentOfTheAccountsBalance() throws Exception
  {
    // The default OFA settings: a stop 10 ticks under the entry, 1% of the balance at risk
    Files.deleteIfExists(new File(Workspace.findDir("ofa.json"), "ofa.json").toPath());
    OFASettings.load();
    ChartFrame frame = chart("MSFT");
    CompositeGraph chart = frame.getChart().getGraph();
    Graph g = chart.getMainGraph();
    String account = ServiceHome.getDefaultAccountIdForInstrument(chart.getInstrument());
    int before = market.orders(account).size();
    float above = (float)market.quote("MSFT").last() * 2;
    ChartFx.fx(() -> { new OfaBuySellTool(chart, true).handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 300, g.getYForPrice(above))); return null; });
    double size = service.getAccount(account).getBalance() * 0.01 / 0.10;
    assertEquals(size, market.orders(account).get(before).quantity(), size / 100);
    ChartFx.close(frame);
  }

  /** An OFA sell's entry moved before its fill, on its chart, then at the gateway as it fills: the stop held until the fill follows it and goes out over the entry, for the size the move gave, without holding up the gateway's events */
  @Test
  void aMovedOfaEntrysStopGoesOutAtItsNewPrice() throws Exception
  {
    // The OFA settings put a sell's stop 500 ticks over its entry, and take open risk from the balance: a move sizes the entry down
    Files.write(new File(Workspace.findDir("ofa.json"), "ofa.json").toPath(), "{\"stopValue\":500,\"subtractOpenRisk\":true}".getBytes("UTF-8"));
    OFASettings.load();
    // Strategies that earlier tests left open would count their risk too: the entry's own alone is counted
    ChartFx.fx(() -> { for (Object o : new java.util.ArrayList<>(OFAStrategy.getActiveStrategies())) ((OFAStrategy)o).destroy(); return null; });
    ChartFrame frame = chart("MSFT");
    CompositeGraph chart = frame.getChart().getGraph();
    Graph g = chart.getMainGraph();
    String account = ServiceHome.getDefaultAccountIdForInstrument(chart.getInstrument());
    int before = market.orders(account).size();
    // a sell under the day's low, which the market does not reach
    float below = (float)Math.round(market.quote("MSFT").low() - 3), moved = below - 1;
    ChartFx.fx(() -> { new OfaBuySellTool(chart, false).handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 300, g.getYForPrice(below))); return null; });
    Market.Order entry = market.orders(account).get(before);
    java.util.function.Supplier<OrderLine> line = () -> (OrderLine)g.getTopFigures().stream().filter(f -> f instanceof OrderLine && ((OrderLine)f).getOrder().isActive() && ((OrderLine)f).getOrder().getAuxPrice() == below).findFirst().orElse(null);
    ChartFx.waitFor(() -> line.get() != null && Math.abs(line.get().getCenterY2() - g.getYForPrice(below)) < 2);
    MWOrder order = line.get().getOrder();
    double size = entry.quantity();
    // Its line pressed on its button, dragged a dollar down and dropped
    ChartFx.fx(() -> {
      double x = line.get().getButtonX() - 5, y = line.get().getCenterY2(), y2 = g.getYForPrice(moved);
      for (Object[] e : new Object[][] { { MouseEvent.MOUSE_PRESSED, y }, { MouseEvent.MOUSE_DRAGGED, y2 }, { MouseEvent.MOUSE_RELEASED, y2 } })
        chart.getDrawingManager().handle(g, ChartFx.mouse((javafx.event.EventType<MouseEvent>)e[0], MouseButton.PRIMARY, x, (double)e[1]));
      return null;
    });
    waitFor("the entry moved and resized at the gateway and in the program", () -> Math.abs(market.order(entry.id()).stopPrice() - moved) < 0.5 && order.getAuxPrice() == (float)market.order(entry.id()).stopPrice() && market.order(entry.id()).quantity() < size);
    // then to the market at the gateway, which fills it
    market.modify(entry.id(), 0, 0, market.quote("MSFT").high());
    assertTrue(within(10000, () -> market.orders(account).size() >= before + 2), "the stop at the gateway well within IB's 30 s wait for a modify's reply");
    assertEquals(market.order(entry.id()).stopPrice() + 5, market.orders(account).get(before + 1).stopPrice(), 1e-4, "500 ticks over the entry");
    assertEquals(market.order(entry.id()).quantity(), market.orders(account).get(before + 1).quantity());
    ChartFx.close(frame);
  }

  /** An OFA sell's held stop, its line dragged on its chart before the entry fills: the stop that goes out at the fill is the one the strategy shows and counts */
  @Test
  void aDraggedHeldOfaStopGoesOutAtTheStrategysPrice() throws Exception
  {
    // The OFA settings put a sell's stop 200 ticks over its entry
    Files.write(new File(Workspace.findDir("ofa.json"), "ofa.json").toPath(), "{\"stopValue\":200}".getBytes("UTF-8"));
    OFASettings.load();
    ChartFrame frame = chart("MSFT");
    CompositeGraph chart = frame.getChart().getGraph();
    Graph g = chart.getMainGraph();
    String account = ServiceHome.getDefaultAccountIdForInstrument(chart.getInstrument());
    int before = market.orders(account).size();
    // The market held still at a trade over the day's low while the entry, a sell a little under it, waits: the walk comes back under it
    market.stop();
    try {
      while (market.quote("MSFT").last() - market.quote("MSFT").low() < 0.5) market.step();
      waitFor("the last trade in the program", () -> LiveTicker.get(chart.getInstrument()).getLastPrice() == (float)market.quote("MSFT").last());
      float below = (float)market.quote("MSFT").last() - 0.2f;
      OFAStrategy strategy = ChartFx.fx(() -> {
        new OfaBuySellTool(chart, false).handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 300, g.getYForPrice(below)));
        return (OFAStrategy)OFAStrategy.getActiveStrategies().get(OFAStrategy.getActiveStrategies().size() - 1);
      });
      Market.Order entry = market.orders(account).get(before);
      float stopPrice = ChartFx.fx(() -> strategy.getStopPrice());
      java.util.function.Supplier<OrderLine> line = () -> (OrderLine)g.getTopFigures().stream().filter(f -> f instanceof OrderLine && ((OrderLine)f).getOrder().isNew() && ((OrderLine)f).getOrder().getAuxPrice() == stopPrice).findFirst().orElse(null);
      ChartFx.waitFor(() -> line.get() != null && Math.abs(line.get().getCenterY2() - g.getYForPrice(stopPrice)) < 2);
      waitFor("the entry working in the program", () -> OrderDirectory.getOpenOrders().stream().anyMatch(o -> o.getAuxPrice() == (float)entry.stopPrice()));
      MWOrder stop = line.get().getOrder();
      // The held stop's line pressed on its button, dragged a dollar down and dropped
      ChartFx.fx(() -> {
        double x = line.get().getButtonX() - 5, y = line.get().getCenterY2(), y2 = g.getYForPrice(stopPrice - 1);
        for (Object[] e : new Object[][] { { MouseEvent.MOUSE_PRESSED, y }, { MouseEvent.MOUSE_DRAGGED, y2 }, { MouseEvent.MOUSE_RELEASED, y2 } })
          chart.getDrawingManager().handle(g, ChartFx.mouse((javafx.event.EventType<MouseEvent>)e[0], MouseButton.PRIMARY, x, (double)e[1]));
        return null;
      });
      assertTrue(Math.abs(stop.getAdjustedAuxPrice() - (stopPrice - 1)) < 0.5, "dragged to " + stop.getAdjustedAuxPrice());
      // The market walks on until it fills the entry
      for (int i = 0; i < 20000 && market.order(entry.id()).fillTime() == 0; i++) { market.step(); Thread.sleep(2); }
      waitFor("the stop at the gateway", () -> market.orders(account).size() >= before + 2);
      assertEquals(ChartFx.fx(() -> strategy.getStopPrice()), market.orders(account).get(before + 1).stopPrice(), 1e-4, "the stop the strategy shows");
    }
    finally {
      market.start();
    }
    ChartFx.close(frame);
  }

  /** The FX thread is busy with the chart, as while it paints the OFA buy's arrow, when the entry fills: the fill lays none of the chart's drawings out under it */
  @Test
  void anOfaEntrysFillLaysTheChartsDrawingsOutOnTheFxThread() throws Exception
  {
    Files.deleteIfExists(new File(Workspace.findDir("ofa.json"), "ofa.json").toPath());
    OFASettings.load();
    ChartFrame frame = chart("MSFT");
    CompositeGraph chart = frame.getChart().getGraph();
    Graph g = chart.getMainGraph();
    String account = ServiceHome.getDefaultAccountIdForInstrument(chart.getInstrument());
    int before = market.orders(account).size();
    float above = (float)market.quote("MSFT").last() * 2;
    Figure arrow = ChartFx.fx(() -> {
      new OfaBuySellTool(chart, true).handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 300, g.getYForPrice(above)));
      return g.getAllFigures().stream().filter(f -> f instanceof markers.ArrowUpMarker).findFirst().get();
    });
    java.lang.reflect.Field lines = DrawComponent.class.getDeclaredField("lines");
    lines.setAccessible(true);
    // Heard after the chart: the entry's fill, then the stop's change as it is sent
    CountDownLatch filled = new CountDownLatch(1), sent = new CountDownLatch(1);
    OrderListener heard = new OrderListener() {
      public void orderFilled(MWOrder o) { filled.countDown(); }
      public void orderModified(MWOrder o) { if (filled.getCount() == 0) sent.countDown(); }
    };
    OrderDirectory.addListener(heard);
    try {
      assertTrue(ChartFx.fx(() -> {
        Object shape = ((List)lines.get(arrow)).get(0);
        market.modify(market.orders(account).get(before).id(), 0, 0, market.quote("MSFT").low());
        assertTrue(filled.await(10, TimeUnit.SECONDS) && sent.await(10, TimeUnit.SECONDS), "the entry's fill and its stop");
        return ((List)lines.get(arrow)).get(0) == shape;
      }), "the arrow was laid out again off the FX thread");
    }
    finally {
      OrderDirectory.removeListener(heard);
    }
    ChartFx.close(frame);
  }

  /** A working limit's line dragged down on its chart: the order at the gateway takes the price it is dropped at, and no other order is placed */
  @Test
  void aWorkingOrdersLineDraggedOnItsChartModifiesTheOrder() throws Exception
  {
    ChartFrame frame = chart("MSFT");
    CompositeGraph chart = frame.getChart().getGraph();
    Graph g = chart.getMainGraph();
    MWInstrument instr = chart.getInstrument();
    String account = ServiceHome.getDefaultAccountIdForInstrument(instr);
    int before = market.orders(account).size();
    float price = (float)market.quote("MSFT").low() - 1;
    MWOrder order = ChartFx.fx(() -> OrderDirectory.createLimitOrder(account, LiveTicker.get(instr), OrderAction.BUY, TIF.DAY, 1, price));
    ChartFx.fx(() -> { ServiceHome.submitOrder(order, null); return null; });
    waitFor("the order working at the gateway", () -> market.orders(account).size() == before + 1 && order.isActive());
    OrderLine line = ChartFx.fx(() -> (OrderLine)g.getTopFigures().stream().filter(f -> f instanceof OrderLine && ((OrderLine)f).getOrder() == order).findFirst().get());
    ChartFx.waitFor(() -> Math.abs(line.getCenterY2() - g.getYForPrice(price)) < 2);
    // Pressed on its button, dragged a dollar down and dropped
    ChartFx.fx(() -> {
      double x = line.getButtonX() - 5, y = line.getCenterY2(), y2 = g.getYForPrice(price - 1);
      for (Object[] e : new Object[][] { { MouseEvent.MOUSE_PRESSED, y }, { MouseEvent.MOUSE_DRAGGED, (y + y2) / 2 }, { MouseEvent.MOUSE_DRAGGED, y2 }, { MouseEvent.MOUSE_RELEASED, y2 } })
        chart.getDrawingManager().handle(g, ChartFx.mouse((javafx.event.EventType<MouseEvent>)e[0], MouseButton.PRIMARY, x, (double)e[1]));
      return null;
    });
    waitFor("the order at the gateway at the price it was dropped at (to a pixel's)", () -> Math.abs(market.orders(account).get(before).limitPrice() - (price - 1)) < 0.5);
    assertEquals(before + 1, market.orders(account).size(), "no other order placed");
    ChartFx.close(frame);
  }

  /** The FX thread is busy with the chart when a working order's cancel comes: the cancel removes its line and lays the chart out after, on the FX thread */
  @Test
  void aCancelLaysTheChartOutOnTheFxThread() throws Exception
  {
    ChartFrame frame = chart("MSFT");
    Graph g = frame.getChart().getGraph().getMainGraph();
    MWInstrument instr = frame.getChart().getGraph().getInstrument();
    MWOrder order = ChartFx.fx(() -> OrderDirectory.createLimitOrder(ServiceHome.getDefaultAccountIdForInstrument(instr), LiveTicker.get(instr), OrderAction.BUY, TIF.DAY, 1, (float)market.quote("MSFT").low() / 2));
    ChartFx.fx(() -> { ServiceHome.submitOrder(order, null); return null; });
    java.util.function.BooleanSupplier shown = () -> g.getTopFigures().stream().anyMatch(f -> f instanceof OrderLine && ((OrderLine)f).getOrder() == order);
    ChartFx.waitFor(() -> shown.getAsBoolean() && order.isActive());
    // Heard after the chart
    CountDownLatch cancelled = new CountDownLatch(1);
    OrderListener heard = new OrderListener() { public void orderCancelled(MWOrder o) { if (o == order) cancelled.countDown(); } };
    OrderDirectory.addListener(heard);
    try {
      assertTrue(ChartFx.fx(() -> {
        ServiceHome.cancelOrderReporting(order, null);
        assertTrue(cancelled.await(10, TimeUnit.SECONDS), "the cancel");
        // The line would leave the chart a second after the cancel
        within(3000, () -> !shown.getAsBoolean());
        return shown.getAsBoolean();
      }), "the line was removed and the chart laid out off the FX thread");
    }
    finally {
      OrderDirectory.removeListener(heard);
    }
    ChartFx.waitFor(() -> !shown.getAsBoolean());
    ChartFx.close(frame);
  }
}
