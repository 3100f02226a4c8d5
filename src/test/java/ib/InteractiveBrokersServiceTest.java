/*
 * Runs the IB connector end to end against a local gateway that serves a simulated Market,
 * checking that each answer matches the Market's own data. The areas covered are connection,
 * instrument search, bar and tick history, charts, studies, alerts, quotes, depth ladders, orders
 * with their exits, positions and option chains. One Market, gateway, service and registered
 * connection are built once in connect and released in disconnect, so every test shares them,
 * along with the orders, positions and cached data earlier tests leave behind. Many tests stop the
 * market so its trades hold still while they compare the service's answer with the Market's bars
 * or trades, then restart it in finally for the tests after them. UI tests run their steps on the
 * JavaFX thread through ChartFx.fx or onFx, and they clear any licence they set before returning.
 */
package ib;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFrame;
import app.chart2.PriceValue;
import app.chart.ChartFx;
import app.chart.tools.ChartMouseTool;
import app.columns.OrderColumns;
import app.columns.QuoteColumns;
import app.config.StudyConfig;
import app.dom.OrderTicket;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.common.Enums.AlertOperator;
import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.Module;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.CustomColumn;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TimedBar;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.RestoreGlobalState;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DOM;
import com.melsanex.platform.sdk.common.DOMListener;
import com.melsanex.platform.ui.component.MessagePane;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;
import com.melsanex.platform.ui.draw.component.graph.AlertComponent;
import com.melsanex.platform.ui.draw.SeriesPlayer;

import app.license.License;
import app.selsarix.StudyFactory;
import app.selsarix.StudyWrapper;
import app.options.ticket.OptionOrderTicket;

import com.melsanex.platform.ui.console.dock.OptionChainPanel;
import com.melsanex.platform.ui.console.dock.OrdersPanel;
import com.melsanex.platform.ui.scanner.ScanEditDialogTest;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import app.columns.Column;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import fxcm.FxcmServiceTest;

import standin.IbGateway;
import standin.Market;

/** The IB connector against its stand-in gateway over the sample market, as the start connects it. */
@ExtendWith(RestoreGlobalState.class)
class InteractiveBrokersServiceTest
{
  /**
   * Shared by every test. Tests that stop it or change its step interval start it again, or set
   * the interval back to 50 ms, in their finally blocks.
   */
  static Market market;
  /**
   * Started on port 0, and connect reads the port back through port(), so no port number is fixed
   * in the test.
   */
  static IbGateway gateway;
  static InteractiveBrokersService service;
  /**
   * The connection registered with ServiceHome. Tests that disconnect it call ServiceHome.connect
   * again before they end, so later tests find it connected.
   */
  static ServiceConnection cs;

  /**
   * The order matters: the market runs before the gateway that serves it, and the gateway runs
   * before the connection info is built, because the server address needs the gateway's port. The
   * final assertTrue stops the whole class at once if the first connect fails.
   */
  @BeforeAll
  static void connect() throws Exception
  {
    market = Market.sample();
    // Trades every 50 ms. The tick history test relies on this pace to get more than one trade in
    // each second.
    market.setStepMillis(50);
    market.start();
    gateway = IbGateway.start(market, 0);
    service = new InteractiveBrokersService();
    ConnectionInfo info = new ConnectionInfo(ServiceType.IB, "ib-test");
    info.setServer("localhost:" + gateway.port());
    info.setClientId(3);
    // Registering hands the service and its connection info to ServiceHome. The connect call that
    // follows goes through ServiceHome rather than the service directly.
    cs = ServiceHome.register(service, info);
    assertTrue(ServiceHome.connect(cs));
  }

  /**
   * Undoes connect in reverse order. The connection is unregistered before the gateway stops, and
   * the market, which feeds the gateway, stops last.
   */
  @AfterAll
  static void disconnect() throws Exception
  {
    ServiceHome.unregister(cs);
    gateway.stop();
    market.stop();
  }

  /**
   * Resolves a symbol through the connected service, passing null for the last two search
   * criteria. The result is wrapped with MWInstrument.create so tests get the platform's
   * instrument object.
   */
  static MWInstrument find(String symbol, InstrumentType type)
  {
    return MWInstrument.create(service.findInstrument(symbol, type, null, null));
  }

  /**
   * Both demo accounts must be known once connected. DEMO2's cash balance is waited for rather
   * than asserted, because the test allows it to arrive after the connect returns.
   */
  @Test
  void connectsToTheGatewayWithItsAccountsAndIsRefusedWhereNoneListens() throws Exception
  {
    assertTrue(service.isConnected2());
    assertNotNull(service.getAccount("DEMO1"));
    assertNotNull(service.getAccount("DEMO2"));
    waitFor("the ledger of DEMO2", () -> service.getAccount("DEMO2").getCashBalance() == 25000);

    // A second, unregistered service aimed at port 1, where nothing listens. The shared connection
    // is left untouched.
    InteractiveBrokersService other = new InteractiveBrokersService();
    ConnectionInfo info = new ConnectionInfo(ServiceType.IB, "nowhere");
    info.setServer("localhost:1");
    other.setConnectionInfo(info);
    // connectWithLogin must fail with an MWException carrying the IB connect error code, not hang
    // or return normally.
    MWException ex = assertThrows(MWException.class, other::connectWithLogin);
    assertTrue(ex.isError(ErrorCodes.E_IB_CONNECT_FAILED));
  }

  @Test
  void symbolSearchFindsTheGatewaysInstrument()
  {
    // The prefix "AAP" matches exactly one instrument, and both its symbol and its title come from
    // the gateway. An unknown symbol yields an empty list rather than an exception.
    List<MWInstrument> found = service.searchInstruments("AAP", null, InstrumentType.STOCK, null, null, true);
    assertEquals(1, found.size());
    assertEquals("AAPL", found.get(0).getSymbol());
    assertEquals("Apple Inc.", found.get(0).getTitle());
    assertTrue(service.searchInstruments("NOSUCH", null, InstrumentType.STOCK, null, null, true).isEmpty());
  }

  @Test
  void chartGetsTheBarsTheGatewayServes() throws Exception
  {
    MWInstrument es = find("ES", InstrumentType.FUTURE);
    // the market still: the gateway's history up to its own now holds the trades of the market's up to the end
    market.stop();
    // The finally block restarts the market, so a failed assertion does not leave it stopped for
    // the rest of the class.
    try {
      Thread.sleep(1); // the end after the clock's last trade: the market's bars hold only the trades before the end
      // The window asked for runs ten days back from end (10 × 86400000 ms).
      long end = System.currentTimeMillis(), start = end - 10 * 86400000L;
      List bars = service.getHistory(new DataRequest(null, es, 5, false), start, end);
      // The expected bars start one day before the window asked for. The sizes can only match if
      // the service returns that extra day of bars as well.
      List<Market.Bar> expected = market.bars("ES", Market.Unit.MINUTE, 5, start - 86400000L, end);
      assertFalse(expected.isEmpty());
      assertEquals(expected.size(), bars.size());
      Bar last = (Bar)bars.get(bars.size() - 1);
      assertEquals(expected.get(expected.size() - 1).time(), last.getStartTime());
      // The Market's close is a double while Bar.getClose is a float, so the expected close is
      // cast to float before the comparison.
      assertEquals((float)expected.get(expected.size() - 1).close(), last.getClose());
      assertEquals(5, last.getBarSizeValue(), "of the size the chart asked for (the chart draws by it)");
      // The instrument's minimum tick is checked here, after a history request has gone through
      // the service.
      assertEquals(0.25, es.getMinTick());
    }
    finally {
      market.start();
    }
  }

  /** Charts reloading at once (as at Connect) take their history requests' ids from several threads: no two get the same id. */
  @Test
  void requestIdsTakenAtOnceAreDistinct() throws Exception
  {
    // Eight threads each take 100000 ids into their own array, so the only shared call is
    // allocateRequestId.
    int[][] ids = new int[8][100000];
    List<Thread> charts = new ArrayList<>();
    for (int[] taken : ids) charts.add(new Thread(() -> { for (int i = 0; i < taken.length; i++) taken[i] = service.allocateRequestId(); }));
    charts.forEach(Thread::start);
    for (Thread t : charts) t.join();
    // 8 × 100000 = 800000 ids. If any two threads ever got the same id, the distinct count would
    // fall below 800000.
    assertEquals(800000, java.util.Arrays.stream(ids).flatMapToInt(java.util.Arrays::stream).distinct().count());
  }

  /** Bars stored (imported) of a time the gateway holds none of: they are read while connected, as unconnected. */
  @Test
  void storedBarsOfATimeTheGatewayHasNoneOfAreRead() throws Exception
  {
    MWInstrument es = find("ES", InstrumentType.FUTURE);
    BarSize minute = BarSize.getBarSize(1);
    long start = 1262563200000L; // 2010-01-04
    List<Bar> imported = new ArrayList<>();
    // Three 1-minute bars, 60000 ms apart, with closes of 1000, 1001 and 1002.
    for (int i = 0; i < 3; i++) imported.add(new TimedBar(minute, start + i * 60000L, 1001, 999, 1000, 1000 + i, 10, 0, 0, 0));
    ServiceHome.storeBars(es, imported, true);
    // The range asked for ends at start + 180000. The last stored bar starts at start + 120000, so
    // all three fall inside and must come back through the connected service.
    assertEquals(3, ServiceHome.getBars(new DataRequest(null, es, 1, false), start, start + 3 * 60000L).size());
  }

  /**
   * A daily chart scrolled back past its oldest bar: no bar comes twice (the gateway's history runs past the end asked),
   * and before bars stored of a time the gateway holds none of (2015), no error comes up.
   */
  @Test
  void aScrollPastTheOldestBarShowsNoErrorAndNoBarTwice() throws Exception
  {
    ChartFx.start();
    MWInstrument es = find("ES", InstrumentType.FUTURE);
    BarSize daily = BarSize.getBarSize(1440);
    // The first run uses only the gateway's history. The second first stores a daily bar of a time
    // the gateway has no data for, so the scroll reaches a stored bar.
    for (int run = 0; run < 2; run++) {
      if (run == 1) ServiceHome.storeBars(es, List.of(new TimedBar(daily, 1425254400000L, 1001, 999, 1000, 1000, 10, 0, 0, 0)), true);
      ChartFrame frame = ChartFx.open(es, daily);
      CompositeGraph chart = frame.getChart().getGraph();
      // At least four bars must be loaded before the scroll is measured.
      ChartFx.waitFor(() -> chart.getDataModel().getLoadedBars() > 3);
      int loaded = ChartFx.fx(chart.getDataModel()::getLoadedBars);
      // a drag to the right, as far as the bars shown
      ChartFx.fx(() -> chart.scroll(-loaded * chart.getBarWidth(), 0));
      // A MessagePane anywhere in the chart window's scene counts as an error shown over the
      // chart.
      assertFalse(ChartFx.fx(() -> frame.getScene().getRoot().lookupAll("*").stream().anyMatch(n -> n instanceof MessagePane)), "an error over the chart");
      // The loaded count must be the same after the scroll as before it. A bar loaded twice would
      // raise it.
      assertEquals(loaded, chart.getDataModel().getLoadedBars());
      ChartFx.close(frame);
    }
  }

  /** The gateway stamps its tick history in whole seconds: the time and sales lists each trade of a second at its price. */
  @Test
  void theTickHistoryKeepsEveryTradeOfASecond() throws Exception
  {
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
    // the walk's trades of the 3 seconds up to the end, none more than 400 ms after the one before, so that each second of them holds
    // more than one (the tests before this one stop the market a while): the second checked, before the last one up to the end, is one
    long[] end = new long[1];
    // Each attempt takes a fresh end time and checks every gap: from end − 3000 to the first
    // trade, between trades, and from the last trade to end. No gap may exceed 400 ms. For
    // example, trades at end − 2950, −2600 and so on up to end − 300 pass, while a 450 ms gap
    // between two trades fails the attempt.
    waitFor("3 seconds of the walk's trades up to the end", () -> {
      long last = (end[0] = System.currentTimeMillis()) - 3000;
      for (long t : market.trades("AAPL", end[0] - 3000, end[0]).stream().mapToLong(Market.Trade::time).sorted().toArray()) {
        if (t - last > 400) return false;
        last = t;
      }
      return end[0] - last <= 400;
    });
    // Only the last 2 seconds are fetched. Bar size 0 asks for ticks rather than bars.
    List ticks = service.fetchHistory(new DataRequest(null, aapl, 0, false), end[0] - 2000, end[0]);
    // the second before the last one's: the gateway's history ends at a whole second, with that second's trades at its start alone
    long second = ((Tick2)ticks.get(ticks.size() - 1)).getTime() - 1000;
    List<String> rows = new ArrayList<>(), trades = new ArrayList<>();
    for (Object t : ticks) if (((Tick2)t).getTime() == second) rows.add(QuoteColumns.PRICE.format(t));
    // The Market's trades from that second's start up to 999 ms later, formatted to two decimals
    // so they can be compared with the price column's text.
    for (Market.Trade t : market.trades("AAPL", second, second + 999)) trades.add(String.format("%.2f", t.price()));
    assertTrue(trades.size() > 1, "the walk trades every 50 ms");
    // The comparison is of ordered lists of text, so a trade missing, repeated or out of order
    // fails it.
    assertEquals(trades, rows);
  }

  /** A tick history of more than one page (the gateway sends 1000 a request and the whole of its end second, stamped in whole seconds): each trade comes once, in the walk and in the bars before it. */
  @Test
  void aTickHistoryOfSeveralPagesHoldsEachTradeOnce() throws Exception
  {
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
    // A 2 ms step produces far more trades than one page holds within the 3-second sleep that
    // follows.
    market.setStepMillis(2); // more than a page of the walk's trades, some hundreds a second
    Thread.sleep(3000);
    market.stop();
    try {
      // end is cut to a whole second to match the gateway's stamps. start reaches 400 days back so
      // the fetch has to page through the whole of the walk.
      long end = System.currentTimeMillis() / 1000 * 1000, start = end - 400 * 86400000L;
      List<String> rows = new ArrayList<>(), trades = new ArrayList<>();
      for (Object t : service.fetchHistory(new DataRequest(null, aapl, 0, false), start, end))
        if (((Tick2)t).getTime() >= start) rows.add(((Tick2)t).getTime() + " " + QuoteColumns.PRICE.format(t));
      // Each Market trade time is cut to its whole second, as the gateway stamps it. The range
      // runs to end + 999 because the gateway sends the whole of its end second.
      for (Market.Trade t : market.trades("AAPL", start, end + 999)) trades.add(t.time() / 1000 * 1000 + " " + String.format("%.2f", t.price()));
      assertTrue(trades.size() > 2000, "three pages and more");
      assertEquals(trades, rows);
    }
    finally {
      // Restores the class-wide 50 ms step before the market restarts.
      market.setStepMillis(50);
      market.start();
    }
  }

  /** A chart of an instrument none of whose ticks were stored (no Time & Sales of it opened): its menu offers tick bars, of the gateway's ticks. */
  @Test
  void theChartMenuOffersTickBarsOfTheGatewaysInstrument() throws Exception
  {
    ChartFx.start();
    // The CHARTS_PLUS edition is set before the chart opens. The finally block clears it.
    setLicence(Edition.CHARTS_PLUS);
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
    // The cache is cleared so no stored ticks of AAPL remain and the tick bars offered can only
    // come from the gateway.
    ServiceHome.clearCache(aapl);
    ChartFrame frame = ChartFx.open(aapl, BarSize.getBarSize(1));
    try {
      ContextMenu menu = ChartFx.fx(() -> {
        ((ChartMouseTool)frame.getChart().getGraph().getDrawingManager()).showContextMenu(ChartFx.mouse(MouseEvent.MOUSE_CLICKED, MouseButton.SECONDARY, 100, 100));
        return (ContextMenu)Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get();
      });
      // The failure message lists every item's text, so a missing entry shows what the menu held
      // instead.
      assertTrue(menu.getItems().stream().anyMatch(i -> "LBL_TICK_INTERVAL".equals(i.getText())), "the menu: " + menu.getItems().stream().map(i -> i.getText()).toList());
      ChartFx.fx(() -> { menu.hide(); return null; });
    }
    finally {
      License.setCurrent(null);
      ChartFx.close(frame);
    }
  }

  @Test
  void aDailyChartOpenedAfterA15MinuteOneGetsEveryDailyBar() throws Exception
  {
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
    // With the cache cleared, the 15-minute load below is the first data the service holds for
    // AAPL.
    ServiceHome.clearCache(aapl);
    market.stop(); // the market still, as above
    try {
      Thread.sleep(1); // the end after the clock's last trade, as above
      long end = System.currentTimeMillis();
      // The 15-minute bars of the last 7 days are loaded first. The daily bars asked for next must
      // still cover all 120 days, not only what the earlier load left cached.
      ServiceHome.getBars(new DataRequest(null, aapl, 15, false), end - 7 * 86400000L, end);
      assertSameBars(market.bars("AAPL", Market.Unit.DAY, 1, end - 120 * 86400000L, end), ServiceHome.getBars(new DataRequest(null, aapl, 1440, false), end - 120 * 86400000L, end));
    }
    finally {
      market.start();
    }
  }

  /** A weekly chart: the gateway's days are joined into weeks, which equal the market's (the sums of their days). */
  @Test
  void aWeeklyChartShowsWeeksThatEqualTheirDays() throws Exception
  {
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
    ServiceHome.clearCache(aapl);
    // Weekly bars are joined on the instrument's time zone, so it is set to the market's for the
    // comparison and reset to null in finally.
    aapl.setTimeZone(java.util.TimeZone.getTimeZone(market.zone())); // its weeks start on Monday where the market's do
    stopForASecond(market); // the market still, its last trade before the end (not of the end's millisecond, which the gateway's later end holds)
    try {
      long end = System.currentTimeMillis();
      // 10080 is the number of minutes in one week, which makes this a weekly request.
      assertSameBars(market.bars("AAPL", Market.Unit.WEEK, 1, end - 120 * 86400000L, end), ServiceHome.getBars(new DataRequest(null, aapl, 10080, false), end - 120 * 86400000L, end));
    }
    finally {
      aapl.setTimeZone(null);
      market.start();
    }
  }

  /** A live 1-minute chart reloaded: it keeps the bars its trades made, up to the present, and its SMA is of the closes it shows. */
  /** A bar-size change during a replay run loads the new size's bars up to now, as a chart does, and shows those up to the run's time (not none: a load to the end of time overflows the request's duration). */
  @Test
  void aBarSizeChangeDuringARunShowsTheNewSizesBars() throws Exception
  {
    ChartFx.start();
    ChartFrame frame = ChartFx.open(find("AAPL", InstrumentType.STOCK), BarSize.getBarSize(1));
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    try {
      // At least 31 bars must be loaded, so that the bar 20 places before the last exists.
      ChartFx.waitFor(() -> sp.getLoadedBars() > 30);
      app.chart.ReplayBar replay = ChartFx.fx(() -> { frame.setReplayMode(true); return frame.getReplayController(); });
      // The replay starts at the start time of the bar 20 places before the last loaded one.
      long start = ChartFx.fx(() -> sp.getBarList().get(sp.getLoadedBars() - 20).getStartTime());
      ChartFx.fx(() -> { replay.setStartTime(start); replay.pressPower(); return null; });
      // Waits until the replay is running and its load has finished before the bar size changes.
      ChartFx.waitFor(() -> !replay.isDisable() && sp.isActive() && !sp.isLoading());
      ChartFx.fx(() -> { frame.getChart().getGraph().setBarSize(BarSize.getBarSize(5)); return null; });
      ChartFx.waitFor(() -> !sp.isLoading() && sp.getBarSize().getIntervalMinutes() == 5 && sp.hasData());
      // The new size's bars must stop at the replay's time. The one millisecond of slack is
      // allowed at the end.
      assertTrue(ChartFx.fx(() -> sp.getLastBar().getEndTime() <= start + 1), "the 5-minute bars up to the run's time");
    }
    finally {
      ChartFx.close(frame);
    }
  }

  /**
   * A zoom tool drag over the sample's minutes from 12:00 to 13:30 on a 15-minute chart: the chart switches to 1 minute and
   * shows those minutes, not the day's last (the gateway answers the days around the range, every bar of them).
   */
  @Test
  void aZoomDragShowsTheMinutesOfTheRangeDragged() throws Exception
  {
    ChartFx.start();
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
    ServiceHome.clearCache(aapl);
    ChartFrame frame = ChartFx.open(aapl, BarSize.getBarSize(15));
    CompositeGraph chart = frame.getChart().getGraph();
    SeriesPlayer player = chart.getDataModel();
    Graph g = chart.getMainGraph();
    TimeAxis a = g.getTimeAxis();
    try {
      ChartFx.waitFor(player::isDataReady);
      // A width of 7 pixels per bar gives room for the press and release points one pixel outside
      // a bar.
      ChartFx.fx(() -> { chart.setBarWidth(7); return null; });
      ChartFx.waitFor(() -> a.getBarWidth() > 1);
      // the band pressed a pixel left of the 12:00 bar's middle and released a pixel right of the 13:30 bar's
      long[] range = ChartFx.fx(() -> {
        int from = -1;
        List bars = chart.getBars();
        for (int i = 0; i < bars.size() && from < 0; i++)
          if (java.time.Instant.ofEpochMilli(((Bar)bars.get(i)).getStartTime()).atZone(market.zone()).toLocalTime().equals(java.time.LocalTime.NOON)) from = i;
        // x2 is at the bar six places later, the 13:30 bar on a 15-minute chart.
        double x1 = a.getXForIndex(from) - 1, x2 = a.getXForIndex(from + 6) + 1;
        // The dragged range is read 3 pixels inside each end, so each end falls inside the noon
        // and 13:30 bars. The expected difference is 6 × 15 minutes = 5400000 ms.
        long[] dragged = { a.getTimeAt(x1 + 3), a.getTimeAt(x2 - 3) };
        frame.getChart().getManager().toolProperty().set(com.melsanex.platform.common.Enums.Tool.ZOOM_TOOL);
        app.chart.tools.Tool tool = chart.getDrawingManager();
        // The move, the press, four drag steps and the release give the zoom tool the whole
        // gesture, not only its two ends.
        tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_MOVED, MouseButton.PRIMARY, x1, 100));
        tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x1, 100));
        for (int i = 1; i <= 4; i++) tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, x1 + (x2 - x1) * i / 4, 100));
        tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, x2, 100));
        return dragged;
      });
      ChartFx.waitFor(() -> player.getBarSize().getIntervalMinutes() == 1 && player.isDataReady());
      List bars = ChartFx.fx(() -> new ArrayList(chart.getBars()));
      assertEquals(90 * 60000L, range[1] - range[0], "the six 15-minute bars dragged over");
      // A 1-minute chart from 12:00 to 13:30 holds minutes 12:00 through 13:29. Its last bar
      // therefore starts at range[1] − 60000.
      assertEquals(List.of(range[0], range[1] - 60000), List.of(((Bar)bars.get(0)).getStartTime(), ((Bar)bars.get(bars.size() - 1)).getStartTime()), "the first and last minutes loaded");
      assertEquals(range[0], (long)ChartFx.fx(() -> a.getStartTimeAt(a.getStartIndex())), "the first minute shown");
    }
    finally {
      ChartFx.close(frame);
    }
  }

  @Test
  void aReloadedLiveChartKeepsItsBarsAndItsSmaIsOfItsCloses() throws Exception
  {
    ChartFx.start();
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
    ChartFrame frame = ChartFx.open(aapl, BarSize.getBarSize(1));
    CompositeGraph chart = frame.getChart().getGraph();
    SeriesPlayer player = chart.getDataModel();
    StudyWrapper sma = ChartFx.fx(() -> {
      StudyWrapper s = StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "SMA"), chart.getMainGraph(), true);
      // Period 3, so each SMA value is the mean of three closes.
      s.getConfig().getSettings().setInteger("period", 3);
      chart.getMainGraph().addFigure(s);
      return s;
    });
    ChartFx.waitFor(() -> sma.getMainSeries() != null && sma.getMainSeries().hasData());
    // the chart's last bar takes the gateway's trades; one its feed stamps in the next minute closes the bar there
    Bar loaded = ChartFx.fx(player::getLastBar);
    long volume = ChartFx.fx(loaded::getVolume);
    // Waits until a gateway trade reaches the chart: either a new last bar appears or the loaded
    // bar's volume grows.
    ChartFx.waitFor(() -> player.getLastBar() != loaded || loaded.getVolume() > volume);
    Bar closed = ChartFx.fx(() -> {
      Bar b = player.getLastBar();
      // The tick has size 1, is priced at the bar's close and is stamped at the bar's end time.
      LiveTicker.get(aapl).recordTick(TickFactory.create(b.getClose(), 1, b.getEndTime()));
      return b;
    });
    float close = ChartFx.fx(closed::getClose);
    // Waits for a trade at another price, so the closed bar's close differs from the price at
    // which the market stops.
    waitFor("a trade at another price", () -> market.quote("AAPL").last() != close);
    market.stop();
    try {
      boolean[] done = { false };
      // The callback only raises the flag the test waits on. The bars are read once the reload is
      // done.
      ChartFx.fx(() -> { chart.reload(() -> done[0] = true); return null; });
      ChartFx.waitFor(() -> done[0]);
      // its bars are the market's minutes, of every trade up to now
      List<Bar> bars = ChartFx.fx(player::getBarList);
      List<Market.Trade> trades = market.trades("AAPL", 0, Long.MAX_VALUE);
      // The last trade's time cut to its minute. For example, a trade at 60000 × k + 42300 ms
      // belongs to the bar starting at 60000 × k.
      assertEquals(trades.get(trades.size() - 1).time() / 60000 * 60000, bars.get(bars.size() - 1).getStartTime(), "the minute of the last trade");
      assertEquals((float)trades.get(trades.size() - 1).price(), bars.get(bars.size() - 1).getClose(), "its price");
      // The Market's minutes from three minutes before the closed bar onwards. They are compared
      // with the chart's bars from the last one backwards.
      List<Market.Bar> minutes = market.bars("AAPL", Market.Unit.MINUTE, 1, closed.getStartTime() - 180000, Long.MAX_VALUE);
      for (int i = 1; i <= minutes.size(); i++)
        assertEquals((float)minutes.get(minutes.size() - i).close(), bars.get(bars.size() - i).getClose(), "the close of " + minutes.get(minutes.size() - i).time());
      Object key = sma.getStudy().getRuntimeDescriptor().getExportedValues().get(0).getKey();
      // The bar before the last is the last closed one. It must have an SMA even though the
      // forming bar may not.
      assertNotNull(sma.getMainSeries().getDouble(bars.size() - 2, key), "the SMA of the last closed bar");
      for (int i = 3; i < bars.size(); i++) {
        Double v = sma.getMainSeries().getDouble(i, key);
        // Bars without a value are skipped. Each bar with a value must hold the mean of its own
        // close and the two before it, within 1e-4.
        if (v != null) assertEquals((bars.get(i).getClose() + bars.get(i - 1).getClose() + bars.get(i - 2).getClose()) / 3, v, 1e-4, "the SMA of the closes shown at " + i);
      }
    }
    finally {
      market.start();
      ChartFx.close(frame);
    }
  }

  /** A custom column (the 20 day SMA) at the gateway: of the daily closes, today's at the last price, which it follows asking the gateway for no bars. */
  @Test
  void aCustomColumnShowsItsSmaAtTheGatewayAndFollowsTheLastPrice() throws Exception
  {
    LiveTicker ticker = LiveTicker.get(find("AAPL", InstrumentType.STOCK));
    StudyConfig sma = StudyFactory.createConfig(StudyFactory.createStudy(StudyFactory.getStudyInfo("com.melsanex", "SMA")));
    // 1440 minutes makes the study run on daily bars.
    sma.setBarSize(BarSize.getBarSize(1440));
    CustomColumn cc = new CustomColumn("SMA 20");
    cc.setStudy(sma);
    cc.setValueKey("MA");
    CustomColumn.update(cc);
    List<String> asked = new ArrayList<>();
    // Collects every log message starting with the service's history-request text. It is attached
    // only after the first value has been computed, so the initial load's requests are not
    // counted.
    Handler history = new Handler() {
      public void publish(LogRecord r) { if (r.getMessage().startsWith("IBService::getHistoricalData() symbol")) asked.add(r.getMessage()); }
      public void flush() {}
      public void close() {}
    };
    market.stop();
    try {
      List<Market.Bar> days = market.bars("AAPL", Market.Unit.DAY, 1, 0, Long.MAX_VALUE);
      // The sum of the 19 closed days before the last one. The expected 20-day average adds the
      // last day's close, or later the price the test sets, and divides by 20.
      double before = days.subList(days.size() - 20, days.size() - 1).stream().mapToDouble(Market.Bar::close).sum();
      ticker.subscribeCustomProperty(cc.getId(), this);
      waitFor("the column's value", () -> ticker.getProperty(cc.getId()) instanceof Number);
      assertEquals((before + days.get(days.size() - 1).close()) / 20, ((Number)ticker.getProperty(cc.getId())).doubleValue(), 1e-4);
      // the gateway's quote (its last trade, the market stopped) in before the price the test sets, which it would replace
      waitFor("the gateway's last price", () -> ticker.getLastPrice() == (float)days.get(days.size() - 1).close());
      CollectionUtil.logger.addHandler(history);
      float last = (float)days.get(days.size() - 1).close() + 2;
      // Sets the last price 2 above the last day's close. This should raise the column's value by
      // 2 / 20 = 0.1.
      ticker.update(TickType.LAST_PRICE, last);
      waitFor("the value at the last price", () -> Math.abs(((Number)ticker.getProperty(cc.getId())).doubleValue() - (before + last) / 20) < 1e-4);
      // No history request may have been logged while the value followed the new price.
      assertEquals(List.of(), asked);
    }
    finally {
      CollectionUtil.logger.removeHandler(history);
      // Both the unsubscribe and the handler removal happen in finally, so a failed wait leaves
      // neither behind.
      ticker.unsubscribeCustomProperty(cc.getId(), this);
      market.start();
    }
  }

  /** A scan of SMA(20) on daily bars, whose last at the gateway is today's forming one: it lists the stock whose average of the closed days is over the threshold, not the other. */
  @Test
  void aScanAtAServiceWithAFormingBarListsTheInstrumentsThatMeetIt() throws Exception
  {
    ChartFx.start();
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK), msft = find("MSFT", InstrumentType.STOCK);
    double[] sma = new double[2];
    for (int n = 0; n < 2; n++) {
      List<Market.Bar> days = market.bars(n == 0 ? "AAPL" : "MSFT", Market.Unit.DAY, 1, 0, Long.MAX_VALUE);
      // Each stock's SMA(20) is taken over the 20 days before the last one, leaving out the
      // forming day.
      sma[n] = days.subList(days.size() - 21, days.size() - 1).stream().mapToDouble(Market.Bar::close).sum() / 20;
    }
    // The test's licence adds the scanner module to the CHARTS edition. It is cleared in finally.
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    lic.addModule(Module.SCANNER);
    License.setCurrent(lic);
    try {
      // The threshold is halfway between the two averages, so only one stock can be above it. The
      // test expects that stock to be MSFT.
      assertEquals(List.of(msft.getSymbolDisplay()), ScanEditDialogTest.scanOver("IB scan", String.valueOf((sma[0] + sma[1]) / 2), aapl, msft));
    }
    finally { License.setCurrent(null); }
  }

  /** A chart alert of the last price crossing above SMA(2) on a live 1-minute chart, whose forming bar has no SMA: it goes off at the trade that crosses the SMA of the last closed bar. */
  @Test
  void anAlertAgainstAStudysValueGoesOffAtACrossInsideABar() throws Exception
  {
    ChartFx.start();
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
    ChartFrame frame = ChartFx.open(aapl, BarSize.getBarSize(1));
    Graph g = frame.getChart().getGraph().getMainGraph();
    StudyWrapper sma = ChartFx.fx(() -> {
      StudyWrapper s = StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "SMA"), g, true);
      // Period 2, so each value is the mean of two closes.
      s.getConfig().getSettings().setInteger("period", 2);
      g.addFigure(s);
      return s;
    });
    ChartFx.waitFor(() -> sma.getMainSeries() != null && sma.getMainSeries().hasData());
    // The chart's value source bound to this study is what the alert compares against.
    PriceValue target = ChartFx.fx(() -> (PriceValue)g.getValueSources().stream().filter(v -> v instanceof PriceValue && ((PriceValue)v).getStudyWrapper(g) == sma).findFirst().get());
    LiveTicker ticker = LiveTicker.get(aapl);
    market.stop();
    Alert alert = ChartFx.fx(() -> {
      Alert a = new Alert(g, ticker);
      // The alert's input is the last price, and its target is the study's value rather than a
      // fixed price.
      a.setInput(AlertInput.LAST_PRICE.name());
      a.setUseTargetInput(true);
      a.setTargetInput(target.getKey());
      a.setCondition(AlertOperator.CROSSES_ABOVE);
      a.setShowAlert(false);
      a.setPlaySound(false);
      AlertDirectory.register(a);
      g.pasteFigure(new AlertComponent(g, a));
      return a;
    });
    try {
      // The gateway's last price is waited for first, so it cannot arrive later and overwrite the
      // prices the test sets.
      waitFor("the gateway's last price", () -> ticker.getLastPrice() == (float)market.quote("AAPL").last());
      // The SMA at the second-to-last loaded bar, the last closed one.
      double sma2 = ((Number)ChartFx.fx(() -> g.getValueAt(target.getKey(), g.getBarSeries().getLoadedBars() - 2))).doubleValue();
      // Half of the SMA puts the price below it, and double puts it above, which makes a crossing
      // above. For example, with an SMA of 150 the price goes to 75 and then 300.
      ChartFx.fx(() -> { ticker.update(TickType.LAST_PRICE, (float)(sma2 / 2)); return null; });
      ChartFx.fx(() -> { ticker.update(TickType.LAST_PRICE, (float)(sma2 * 2)); return null; });
      assertTrue(ChartFx.fx(() -> alert.getLastActivated() > 0), "gone off at " + sma2 * 2 + " over the SMA " + sma2);
    }
    finally {
      AlertDirectory.remove(alert);
      market.start();
      ChartFx.close(frame);
    }
  }

  /** A trade the gateway makes as a live 1-minute chart reloads, while the FX thread is busy: its forming bar counts it once. */
  @Test
  void aTradeDuringALoadCountsOnceInTheFormingBar() throws Exception
  {
    ChartFx.start();
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
    ChartFrame frame = ChartFx.open(aapl, BarSize.getBarSize(1));
    CompositeGraph chart = frame.getChart().getGraph();
    SeriesPlayer player = chart.getDataModel();
    ChartFx.waitFor(() -> player.getLoadedBars() > 0);
    market.stop();
    try {
      Tick2 before = LiveTicker.get(aapl).getLastTick();
      // the FX thread held, as a busy chart holds it, while the gateway trades and the chart reloads
      Market.Trade made = ChartFx.fx(() -> {
        // market.step() makes exactly the trade this test counts while the market is otherwise
        // stopped.
        market.step();
        List<Market.Trade> l = market.trades("AAPL", 0, Long.MAX_VALUE);
        while (System.currentTimeMillis() <= l.get(l.size() - 1).time()) Thread.onSpinWait(); // the gateway's history holds the trades before its now
        chart.reload(() -> {});
        // Waits on the FX thread itself, for up to 20 seconds, while the chart is loading.
        for (long until = System.currentTimeMillis() + 20000; player.isLoading() && System.currentTimeMillis() < until; ) Thread.sleep(10);
        return l.get(l.size() - 1);
      });
      waitFor("the trade at the chart's ticker", () -> LiveTicker.get(aapl).getLastTick() != before);
      Bar bar = ChartFx.fx(player::getLastBar); // once the chart has taken what the trade handed on
      // The forming bar must be the minute of the trade just made.
      assertEquals(made.time() / 60000 * 60000, bar.getStartTime());
      // The volume must equal the sizes of all the Market's trades since the bar started. The made
      // trade arrives both through the reloaded history and through the live ticker, and a volume
      // above this sum would mean it was counted twice.
      assertEquals(market.trades("AAPL", bar.getStartTime(), Long.MAX_VALUE).stream().mapToLong(Market.Trade::size).sum(), bar.getVolume());
    }
    finally {
      market.start();
      ChartFx.close(frame);
    }
  }

  @Test
  void watchListQuotesMove() throws Exception
  {
    LiveTicker ticker = LiveTicker.get(find("MSFT", InstrumentType.STOCK));
    // Subscribes MSFT's level 1 quotes directly through the service.
    service.registerLevel1(ticker);
    waitFor("a first quote", () -> ticker.getLastPrice() > 0 && ticker.getBidPrice() > 0);
    float first = ticker.getLastPrice();
    // Waits for the last price to move, so the quotes keep coming after the first one.
    waitFor("the last price moves", () -> ticker.getLastPrice() != first);
    assertTrue(ticker.getAskPrice() > ticker.getBidPrice());
  }

  @Test
  void aWatchedStockQuotesAgainAfterADisconnectAndConnect() throws Exception
  {
    LiveTicker ticker = LiveTicker.get(find("AAPL", InstrumentType.STOCK));
    ticker.addPropertyChangeListener(e -> { }); // as its watch list row follows it: an unheard ticker is released
    service.registerLevel1(ticker);
    // A first quote before the disconnect, so the later wait compares against a real price.
    waitFor("a first quote", () -> ticker.getLastPrice() > 0);
    cs.disconnect(); // File > Disconnect
    // The connection reads as down after the disconnect.
    assertFalse(service.isConnected2());
    assertTrue(ServiceHome.connect(cs), "File > Connect");
    float before = ticker.getLastPrice();
    // A new last price after the reconnect shows the subscription was sent again.
    waitFor("a quote after the reconnect", () -> ticker.getLastPrice() != before);
  }

  @Test
  void orderRestsAtTheGatewayThenFillsWithItsPositionAndAccount() throws Exception
  {
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
    Market.Quote q = market.quote("AAPL");
    MWOrder order = new MWOrder("DEMO1", LiveTicker.get(aapl), OrderAction.BUY, OrderType.LMT);
    order.setQuantity(10);
    // 50 below the day's low, so the buy limit cannot fill and rests at the gateway.
    order.setLimitPrice((float)(q.low() - 50));
    order.setTif(TIF.DAY);
    OrderDirectory.createOrder(order);
    ServiceHome.placeOrder(order, this);

    assertTrue(order.isActive(), "resting: " + order);
    assertNotNull(OrderColumns.ORDER_DATE.getValue(order), "the Orders page's Order Date");
    // The newest of DEMO1's gateway orders is taken as the one just placed.
    Market.Order resting = market.orders("DEMO1").get(market.orders("DEMO1").size() - 1);
    assertEquals(Market.Status.WORKING, resting.status());
    assertSame(order, OrderDirectory.findOrder(order.getOrderId()));

    // 50 above the day's high, so the modified buy limit fills.
    order.setLimitPrice((float)(q.high() + 50));
    ServiceHome.modifyOrder5(order);
    waitFor("the fill", order::isFilled);
    assertEquals(Market.Status.FILLED, market.order(resting.id()).status());
    // a position of this id may be found before it holds the fill (an earlier test's, flat): wait for the gateway's quantity
    double held = market.positions("DEMO1").stream().filter(m -> m.symbol().equals("AAPL")).findFirst().get().quantity();
    waitFor("the position holding the fill", () -> PositionDirectory.find("DEMO1:" + aapl.getServiceId()) != null
        && PositionDirectory.find("DEMO1:" + aapl.getServiceId()).getQuantity() == held);
    Position p = PositionDirectory.find("DEMO1:" + aapl.getServiceId());
    // Asserting 10 assumes the position was flat before this fill.
    assertEquals(10, p.getQuantity());
    Account demo1 = service.getAccount("DEMO1");
    // Either the account's net liquidation value equals the gateway's equity, or a nonzero open
    // P&L has arrived.
    waitFor("the account's open P&L", () -> demo1.getNetLiquidationValue() == market.account("DEMO1").equity()
        || demo1.getOpen() != 0);
  }

  @Test
  void aModifiedOrdersRowOnTheOrdersPageShowsItsNewQuantityAndPrice() throws Exception
  {
    startFx();
    OrdersPanel orders = onFx(OrdersPanel::new);
    Stage stage = onFx(() -> { Stage s = new Stage(); s.setScene(new Scene(new BorderPane(orders.getNode()), 900, 400)); s.show(); return s; });
    try {
      TableView active = (TableView)onFx(() -> orders.getNode().lookup(".table-view"));
      MWOrder order = new MWOrder("DEMO1", LiveTicker.get(find("AAPL", InstrumentType.STOCK)), OrderAction.BUY, OrderType.LMT);
      order.setQuantity(2);
      // 50 below the low, so the order keeps working and its row stays on the active page.
      float price = (float)(market.quote("AAPL").low() - 50);
      order.setLimitPrice(price);
      order.setTif(TIF.DAY);
      OrderDirectory.createOrder(order);
      ServiceHome.placeOrder(order, this);
      // Waits for the row to show quantity 2. shownCell returns null until that row is drawn, and
      // "2".equals(null) is simply false.
      waitFor("the working order's row", () -> "2".equals(shownCell(active, order, "adjustedQuantity")));

      order.setAdjustedQuantity(4);
      order.setAdjustedLimitPrice(price + 0.02f);
      ServiceHome.modifyOrder5(order);
      waitFor("the row's new quantity and price", () -> "4".equals(shownCell(active, order, "adjustedQuantity"))
          && Math.abs(Double.parseDouble(shownCell(active, order, "orderPrice").replace(",", "")) - (price + 0.02f)) < 1e-4);
    }
    finally {
      onFx(() -> { orders.destroy(); stage.close(); return null; });
    }
  }

  @Test
  void theDomsPLAddsTheRealisedPartToTheOpenOne() throws Exception
  {
    MWInstrument msft = find("MSFT", InstrumentType.STOCK);
    Account demo2 = service.getAccount("DEMO2");
    // A buy of 2 followed by a sell of 5. Starting from 0, the position goes to 2 and then to −3,
    // and the sell closes the 2 held at a realised profit or loss.
    for (int qty : new int[] { 2, -5 }) {
      MWOrder order = new MWOrder("DEMO2", LiveTicker.get(msft), qty > 0 ? OrderAction.BUY : OrderAction.SELL, OrderType.MKT);
      order.setQuantity(Math.abs(qty));
      order.setTif(TIF.DAY);
      // The target is the directory's position before the order plus the signed quantity. This
      // works whatever earlier tests left held.
      float held = PositionDirectory.getPosition(msft, demo2) + qty;
      OrderDirectory.createOrder(order);
      ServiceHome.placeOrder(order, this);
      waitFor("the position", () -> PositionDirectory.getPosition(msft, demo2) == held);
    }
    Position p = PositionDirectory.find("DEMO2:" + msft.getServiceId());
    double realized = market.positions("DEMO2").stream().filter(m -> m.symbol().equals("MSFT")).findFirst().get().realizedPnl();
    // The sell must have realised a nonzero amount, or the P&L sum would not test the realised
    // part.
    assertNotEquals(0, realized, 1e-9);
    // The DOM's P&L must equal the gateway's realised P&L plus the position's open P&L, within
    // 1e-3.
    assertEquals(realized + p.getUnrealizedPnL(), PositionDirectory.getPL(msft, demo2), 1e-3, "the DOM's P&L, realised and open");
  }

  @Test
  void theLadderKeepsEachLevelOverAMoveOfOneTick() throws Exception
  {
    LiveTicker ticker = LiveTicker.get(find("AAPL", InstrumentType.STOCK));
    List<DOM> books = new CopyOnWriteArrayList<>();
    DOMListener dom = books::add;
    PropertyChangeListener quotes = e -> { };
    market.stop();
    ticker.addPropertyChangeListener(quotes); // as a DOM follows its ticker: an unheard ticker is released
    ticker.addListener(dom);
    try {
      // Each attempt steps the market once and lets 300 ms pass for the book to arrive before
      // comparing it with the quote.
      waitFor("the ladder", () -> { market.step(); Market.Quote q = market.quote("AAPL"); Thread.sleep(300); return ladderIs(books, q); });
      double before;
      // Steps the market until the last price moves by exactly 0.01, one tick. Any larger or
      // smaller move takes another step.
      do { before = market.quote("AAPL").last(); market.step(); } while (Math.abs(Math.abs(market.quote("AAPL").last() - before) - 0.01) > 1e-6);
      Market.Quote q = market.quote("AAPL");
      waitFor("each level of the gateway after a move of one tick", () -> ladderIs(books, q));
    }
    finally {
      ticker.removeListener(dom);
      ticker.removePropertyChangeListener(quotes);
      market.start();
    }
  }

  @Test
  void theLadderAfterADisconnectAndConnectHoldsTheGatewaysLevelsOnly() throws Exception
  {
    LiveTicker ticker = LiveTicker.get(find("MSFT", InstrumentType.STOCK));
    List<DOM> books = new CopyOnWriteArrayList<>();
    DOMListener dom = books::add;
    PropertyChangeListener quotes = e -> { };
    market.stop();
    ticker.addPropertyChangeListener(quotes); // as a DOM follows its ticker: an unheard ticker is released
    ticker.addListener(dom);
    try {
      waitFor("the ladder", () -> { market.step(); Market.Quote q = market.quote("MSFT"); Thread.sleep(300); return ladderIs(books, q); });
      double before = market.quote("MSFT").last();
      cs.disconnect(); // File > Disconnect
      while (Math.abs(market.quote("MSFT").last() - before) < 0.05 - 1e-6) market.step(); // no level of the old ladder is one of the new
      assertTrue(ServiceHome.connect(cs), "File > Connect");
      // Books from before the reconnect are cleared. Only ladders received afterwards are
      // compared.
      books.clear();
      // Each attempt steps the market so that the gateway has depth to send.
      waitFor("a book after the reconnect", () -> { market.step(); Thread.sleep(300); return !books.isEmpty(); });
      Market.Quote q = market.quote("MSFT");
      waitFor("the gateway's levels, and none from before the reconnect", () -> ladderIs(books, q));
    }
    finally {
      ticker.removeListener(dom);
      ticker.removePropertyChangeListener(quotes);
      market.start();
    }
  }

  /** The text a column's cell shows in the row of an item. */
  static String shownCell(TableView table, Object item, String columnId) throws Exception
  {
    return onFx(() -> {
      for (Node n : table.lookupAll(".table-cell")) {
        TableCell c = (TableCell)n;
        if (c.getTableColumn() != null && columnId.equals(c.getTableColumn().getId()) && c.getTableRow() != null && c.getTableRow().getItem() == item)
          return c.getText();
      }
      return null;
    });
  }

  @Test
  void optionChainListsTheGatewaysExpiriesStrikesAndOptions() throws Exception
  {
    List<Long> expiries = service.getExpirations("AAPL", InstrumentType.OPTION, null);
    // Two expiries are expected. The strikes of the first must come back the same from both
    // getOptionsForExpiry and getStrikes.
    assertEquals(2, expiries.size());
    List strikes = service.getOptionsForExpiry("AAPL", InstrumentType.OPTION, null, expiries.get(0));
    assertEquals(List.of(185.0, 190.0, 195.0, 200.0), strikes);
    assertEquals(strikes, service.getStrikes("AAPL", InstrumentType.OPTION, null, expiries.get(0)));
    // A single call at strike 190 in the second expiry. Its symbol and underlying come from the
    // gateway.
    List<MWInstrument> calls = service.getOptionsFiltered("AAPL", InstrumentType.OPTION, null, OptionType.CALL, expiries.get(1), 190.0, false);
    assertEquals(1, calls.size());
    assertEquals("AAPL270219C190", calls.get(0).getSymbol());
    assertEquals("AAPL", calls.get(0).getUnderlying());
  }

  @Test
  void aCallPickedInTheOptionChainOpensTheTicketWhoseOrderFillsAtTheGateway() throws Exception
  {
    startFx();
    setTradeLicence();
    try {
      MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
      OptionChainPanel chain = onFx(() -> {
        OptionChainPanel p = new OptionChainPanel(null);
        Stage stage = new Stage();
        stage.setScene(new Scene(new BorderPane(p.getNode()), 900, 400));
        stage.show();
        return p;
      });
      chain.setUnderlying(aapl);
      TableView table = (TableView)((BorderPane)chain.getContent()).getCenter();
      // Eight rows and two expiries must be loaded before a row is picked.
      waitFor("the chain's strikes", () -> table.getItems().size() == 8 && chain.getExpiries().size() == 2);

      // Row 1 is expected to hold the 190 call, which the strike and type checks below confirm.
      String callSymbol = (String)((OptionChainPanel.Row)table.getItems().get(1)).getProperty("callSymbol");
      LiveTicker call = LiveTicker.get(MWInstrument.get(callSymbol, ServiceType.IB));
      assertEquals(190.0, call.getStrikePrice());
      assertEquals(OptionType.CALL, call.getOptionType());
      // The call's quote is subscribed so the ticket opens with an ask price.
      service.registerLevel1(call);
      waitFor("the call's quote", () -> call.getAskPrice() > 0);

      OptionOrderTicket ticket = onFx(() -> {
        // Selects the call symbol cell of row 1. The double-click below opens the ticket for the
        // selected cell.
        for (Object o : table.getColumns())
          if ("callSymbol".equals(((Column)((TableColumn)o).getUserData()).getId()))
            table.getSelectionModel().select(1, (TableColumn)o);
        // The click count is 2, which makes this a double-click. The ticket is then looked up
        // among the open windows.
        Event.fireEvent(table, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
            false, false, false, false, false, false, false, false, false, true, null));
        for (Window w : Window.getWindows())
          if (w instanceof OptionOrderTicket) return (OptionOrderTicket)w;
        return null;
      });
      assertNotNull(ticket, "the ticket opens");
      onFx(() -> {
        for (Node n : ticket.getScene().getRoot().lookupAll(".button"))
          if (n instanceof Button && "BTN_SUBMIT".equals(((Button)n).getText())) ((Button)n).fire();
        return null;
      });
      // The order counts as filled once any DEMO1 gateway order for the call's symbol reaches
      // FILLED.
      waitFor("the call's order filled at the gateway", () -> market.orders("DEMO1").stream()
          .anyMatch(o -> o.symbol().equals(call.getSymbol()) && o.status() == Market.Status.FILLED));
      // closed after its placing is done, behind the gateway's fill: left focused, a later test's ticket would take it as its owner and close with it
      waitFor("the ticket closed", () -> !onFx(ticket::isShowing));
    }
    finally {
      License.setCurrent(null);
    }
  }

  @Test
  void anOptionChainShowsItsOptionsQuotes() throws Exception
  {
    startFx();
    OptionChainPanel chain = onFx(() -> new OptionChainPanel(null));
    chain.setUnderlying(find("AAPL", InstrumentType.STOCK));
    TableView table = (TableView)((BorderPane)chain.getContent()).getCenter();
    // The chain is ready when it shows 8 rows.
    waitFor("the chain's strikes", () -> table.getItems().size() == 8);
    TableColumn ask = onFx(() -> {
      // The put ask column is found by the id of the column object in its user data.
      for (Object o : table.getColumns()) if ("putAskPrice".equals(((Column)((TableColumn)o).getUserData()).getId())) return (TableColumn)o;
      return null;
    });
    // the cell's value as the table shows it at 195, as it follows the put's quotes
    javafx.beans.value.ObservableValue value = onFx(() -> ask.getCellObservableValue(2));
    waitFor("the put's ask", () -> value.getValue() instanceof Number && ((Number)value.getValue()).floatValue() > 0);
  }

  @Test
  void aTicketRefusedAtTheGatewayTakesTheCorrectedOrder() throws Exception
  {
    startFx();
    setTradeLicence();
    try {
      // A limit price of 0, which the gateway refuses.
      MWOrder order = OrderDirectory.createLimitOrder("DEMO1", LiveTicker.get(find("AAPL", InstrumentType.STOCK)), OrderAction.BUY, TIF.DAY, 2, 0f);
      OrderTicket ticket = onFx(() -> { OrderTicket t = new OrderTicket(order); t.show(); return t; });
      Runnable submit = () -> ticket.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_SUBMIT".equals(b.getText())).findFirst().get().fire();
      onFx(() -> { submit.run(); return null; });
      // The refusal is visible as soon as submit returns, without waiting.
      assertTrue(order.isRejected(), "a limit at 0.00 is refused");
      assertTrue(onFx(ticket::isShowing), "the ticket stays");
      float price = (float)(market.quote("AAPL").low() - 50);
      onFx(() -> {
        Node label = ticket.getScene().getRoot().lookupAll(".label").stream().filter(n -> "LBL_LMT_PRICE".equals(((Label)n).getText())).findFirst().get();
        // The limit spinner is the one in the same grid row as the limit price label, one column
        // to its right.
        Spinner limit = (Spinner)label.getParent().getChildrenUnmodifiable().stream().filter(n -> n instanceof Spinner
            && GridPane.getRowIndex(n).equals(GridPane.getRowIndex(label)) && GridPane.getColumnIndex(n) == GridPane.getColumnIndex(label) + 1).findFirst().get();
        limit.getValueFactory().setValue((double)price);
        return null;
      });
      onFx(() -> { submit.run(); return null; });
      // The corrected order closes the ticket once it is sent.
      assertFalse(onFx(ticket::isShowing), "the corrected order is sent");
      // The newest DEMO1 gateway order must be working at the corrected price, within 0.01.
      Market.Order sent = market.orders("DEMO1").get(market.orders("DEMO1").size() - 1);
      assertEquals(Market.Status.WORKING, sent.status());
      assertEquals(price, sent.limitPrice(), 0.01);
      waitFor("the order working", order::isActive);
      // Cancelled so the resting order does not stay working for later tests.
      ServiceHome.cancelOrder3(order);
    }
    finally {
      License.setCurrent(null);
    }
  }

  @Test
  void anExitsFillCancelsTheOtherOfItsOcaGroupAtTheGateway() throws Exception
  {
    startFx();
    setTradeLicence();
    try {
      LiveTicker aapl = LiveTicker.get(find("AAPL", InstrumentType.STOCK));
      int before = market.orders("DEMO1").size();
      Market.Quote q = market.quote("AAPL");
      MWOrder entry = OrderDirectory.createMarketOrder("DEMO1", aapl, OrderAction.BUY, TIF.DAY, 2);
      // The exits are a limit 50 above the high and a stop 50 below the low. Neither fills at
      // first.
      FxcmServiceTest.submitWithExits(entry, false, q.high() + 50, q.low() - 50);
      // The entry and its two exits make three new gateway orders.
      waitFor("the entry filled, its exits working", () -> market.orders("DEMO1").size() == before + 3);
      // The last STOP order in the list is the stop exit just placed.
      Market.Order stop = market.orders("DEMO1").stream().filter(o -> o.type() == Market.OrderType.STOP).reduce((a, b) -> b).get();
      // Moving the sell limit below the low makes it fill. Its OCA group should then cancel the
      // stop.
      entry.getLimitOrder().setAdjustedLimitPrice((float)(q.low() - 50));
      ServiceHome.modifyOrder5(entry.getLimitOrder());
      waitFor("the stop cancelled at the gateway by the limit's fill", () -> market.order(stop.id()).status() == Market.Status.CANCELLED);
      // With the entry and the limit both filled, DEMO1 holds no AAPL.
      assertEquals(0, market.positions("DEMO1").stream().filter(p -> p.symbol().equals("AAPL")).findFirst().get().quantity());
    }
    finally {
      License.setCurrent(null);
    }
  }

  @Test
  void anEntrysHeldExitsAndTheirGroupOutlastADisconnectAndConnect() throws Exception
  {
    startFx();
    setTradeLicence();
    try {
      LiveTicker aapl = LiveTicker.get(find("AAPL", InstrumentType.STOCK));
      int before = market.orders("DEMO1").size();
      Market.Quote q = market.quote("AAPL");
      // The entry rests 50 below the low, so its exits are still held back when the connection
      // drops.
      MWOrder entry = OrderDirectory.createLimitOrder("DEMO1", aapl, OrderAction.BUY, TIF.DAY, 2, (float)(q.low() - 50));
      FxcmServiceTest.submitWithExits(entry, false, q.high() + 50, q.low() - 60);
      waitFor("the entry working", entry::isActive);
      String limitId = entry.getLimitOrder().getOrderId();
      cs.disconnect(); // File > Disconnect, File > Connect
      assertTrue(ServiceHome.connect(cs));
      // The entry is found again in the directory after the reconnect.
      MWOrder working = OrderDirectory.findOrder(entry.getOrderId());
      working.resolveClosingOrders(); // as its Modify window does
      assertNotNull(working.getLimitOrder(), "the entry's target linked to it again");
      assertNotNull(working.getStopTrailOrder(), "the entry's stop linked to it again");
      // Raising the entry above the high makes it fill, which releases its two exits.
      working.setAdjustedLimitPrice((float)(q.high() + 50));
      ServiceHome.modifyOrder5(working);
      waitFor("the entry filled, its exits working", () -> market.orders("DEMO1").size() == before + 3);
      // The stop is either the second or the third of the three new orders, so the one whose type
      // is STOP is taken.
      Market.Order stop = market.orders("DEMO1").get(before + 2).type() == Market.OrderType.STOP ? market.orders("DEMO1").get(before + 2) : market.orders("DEMO1").get(before + 1);
      // The target is found by the id saved before the disconnect.
      MWOrder limit = OrderDirectory.findOrder(limitId);
      limit.setAdjustedLimitPrice((float)(q.low() - 50));
      ServiceHome.modifyOrder5(limit);
      waitFor("the stop cancelled at the gateway by the limit's fill", () -> market.order(stop.id()).status() == Market.Status.CANCELLED);
    }
    finally {
      License.setCurrent(null);
    }
  }

  /** The entry's Modify window opened before a File > Disconnect, File > Connect, its price changed after: no exit goes out twice, and the target's fill cancels the stop */
  @Test
  void aModifyFromAWindowOpenedBeforeAReconnectSendsNoExitTwice() throws Exception
  {
    startFx();
    setTradeLicence();
    try {
      LiveTicker aapl = LiveTicker.get(find("AAPL", InstrumentType.STOCK));
      int before = market.orders("DEMO1").size();
      Market.Quote q = market.quote("AAPL");
      MWOrder entry = OrderDirectory.createLimitOrder("DEMO1", aapl, OrderAction.BUY, TIF.DAY, 2, (float)(q.low() - 50));
      FxcmServiceTest.submitWithExits(entry, false, q.high() + 50, q.low() - 60);
      waitFor("the entry working", entry::isActive);
      // The Modify window opens before the disconnect, and its change is made only after the
      // reconnect.
      OrderTicket modify = onFx(() -> { OrderTicket t = new OrderTicket(entry); t.show(); return t; });
      cs.disconnect();
      assertTrue(ServiceHome.connect(cs));
      onFx(() -> {
        Node label = modify.getScene().getRoot().lookupAll(".label").stream().filter(n -> "LBL_LMT_PRICE".equals(((Label)n).getText())).findFirst().get();
        ((Spinner)label.getParent().getChildrenUnmodifiable().stream().filter(n -> n instanceof Spinner && GridPane.getRowIndex(n).equals(GridPane.getRowIndex(label))).findFirst().get())
            .getValueFactory().setValue(q.high() + 50);
        modify.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_MODIFY".equals(b.getText())).findFirst().get().fire();
        return null;
      });
      waitFor("the entry filled, its exits working", () -> market.orders("DEMO1").size() >= before + 3);
      // Exactly three new gateway orders. An exit sent twice would make four or more.
      assertEquals(before + 3, market.orders("DEMO1").size(), "the entry and its two exits at the gateway: " + market.orders("DEMO1").subList(before, market.orders("DEMO1").size()));
      MWOrder limit = OrderDirectory.findOrder(entry.getLimitOrder().getOrderId());
      limit.setAdjustedLimitPrice((float)(q.low() - 50));
      ServiceHome.modifyOrder5(limit);
      // All three orders stop working. The entry and target fill, and the stop is cancelled.
      waitFor("the stop cancelled at the gateway by the limit's fill", () -> market.orders("DEMO1").subList(before, before + 3).stream().allMatch(o -> o.status() != Market.Status.WORKING));
    }
    finally {
      License.setCurrent(null);
    }
  }

  @Test
  void anExitRefusedAtTheGatewayIsShownAndTheOtherIsSent() throws Exception
  {
    startFx();
    setTradeLicence();
    // a window for the refusal to show over once the ticket has closed
    Stage console = onFx(() -> { Stage w = new app.window.DecoratedStage(null); w.setWidth(600); w.setHeight(400); w.show(); return w; });
    try {
      LiveTicker aapl = LiveTicker.get(find("AAPL", InstrumentType.STOCK));
      MWOrder entry = OrderDirectory.createMarketOrder("DEMO1", aapl, OrderAction.BUY, TIF.DAY, 2);
      double limit = market.quote("AAPL").high() + 50;
      // the stop exit, sent first, has no stop price
      OrderTicket ticket = FxcmServiceTest.submitWithExits(entry, false, limit, 0);
      assertFalse(onFx(ticket::isShowing), "the ticket closes: its entry is sent");
      waitFor("the limit exit working at the gateway", () -> entry.getLimitOrder().isActive() && market.orders("DEMO1").stream()
          .anyMatch(o -> o.type() == Market.OrderType.LIMIT && Math.abs(o.limitPrice() - limit) < 0.01 && o.status() == Market.Status.WORKING));
      // Searches every showing window for a label whose text is the submit-error title.
      waitFor("the refusal shown", () -> onFx(() -> Window.getWindows().stream().filter(Window::isShowing).flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream())
          .anyMatch(n -> "TITLE_E_SUBMIT_ORDER".equals(((Label)n).getText()))));
      // Cancels the limit and sells the 2 bought, leaving DEMO1 flat for later tests.
      ServiceHome.cancelOrder3(entry.getLimitOrder());
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO1", aapl, OrderAction.SELL, TIF.DAY, 2), null);
    }
    finally {
      License.setCurrent(null);
      onFx(() -> { console.close(); return null; });
    }
  }

  /** Two closes of one position as the Close Position dialog sends them, each in the group named by the position's ticket: the second goes in after the first filled */
  @Test
  void aSecondCloseInThePositionsOcaGroupFillsAfterTheFirst() throws Exception
  {
    LiveTicker aapl = LiveTicker.get(find("AAPL", InstrumentType.STOCK));
    // A group name made unique with nanoTime, so it matches no earlier test's group.
    String ticket = "TICKET_" + System.nanoTime();
    MWOrder first = OrderDirectory.createCloseMarket("DEMO2", aapl, ticket, OrderAction.BUY, TIF.GTC, 1);
    ServiceHome.placeOrder3(first, this);
    waitFor("the first close filled", first::isFilled);
    // The second close reverses the first: a buy of 1 followed by a sell of 1.
    MWOrder second = OrderDirectory.createCloseMarket("DEMO2", aapl, ticket, OrderAction.SELL, TIF.GTC, 1);
    ServiceHome.placeOrder3(second, this);
    // The second close must fill even though it shares its group with an order that has already
    // filled.
    waitFor("the second close filled", second::isFilled);
  }

  @Test
  void aPositionOpenedOutsideTheProgramShowsItsPnlWhereNoWindowWatchesIt() throws Exception
  {
    MWInstrument es = find("ES", InstrumentType.FUTURE);
    // Placed on the Market directly, under its own tag and not through the service, so the program
    // learns of the position only from the gateway.
    market.place("DEMO2", "ES", Market.Side.SELL, Market.OrderType.MARKET, 2, 0, 0, Market.Tif.DAY, "elsewhere");
    waitFor("the position", () -> PositionDirectory.findByInstrument(es, "DEMO2") != null);
    Position p = PositionDirectory.findByInstrument(es, "DEMO2");
    // With no window watching it, the position must still get a nonzero open P&L from market
    // moves.
    waitFor("its P&L as the market moves", () -> p.getUnrealizedPnL() != 0);
  }

  @Test
  void aLegWhoseParentLimitWorksWaitsAtTheGatewayForItsFill() throws Exception
  {
    LiveTicker aapl = LiveTicker.get(find("AAPL", InstrumentType.STOCK));
    int before = market.orders("DEMO2").size();
    // 50 below the low, so the parent rests.
    MWOrder parent = OrderDirectory.createLimitOrder("DEMO2", aapl, OrderAction.BUY, TIF.DAY, 2, (float)(market.quote("AAPL").low() - 50));
    MWOrder child = OrderDirectory.createMarketOrder("DEMO2", aapl, OrderAction.SELL, TIF.DAY, 2);
    // linked as the option ticket links a spread's legs to its first
    parent.addChild(child.getOrderId());
    child.setParentId(parent.getOrderId());
    // The child is listed first, yet it must be held until its parent fills.
    ServiceHome.placeOrders(List.of(child, parent), null);
    assertTrue(parent.isActive() && child.isActive(), "both work: " + parent + " " + child);
    // Only the parent reaches the gateway while it works.
    assertEquals(1, market.orders("DEMO2").size() - before, "the child is held while its parent works");

    // Raising the parent above the high makes it fill, which releases the child.
    parent.setAdjustedLimitPrice((float)(market.quote("AAPL").high() + 50));
    ServiceHome.modifyOrder5(parent);
    waitFor("the child filled after its parent", child::isFilled);
    List<Market.Order> placed = market.orders("DEMO2").subList(before, market.orders("DEMO2").size());
    // The second of the new gateway orders is the child's sell, and it must fill no earlier than
    // the parent.
    assertEquals(Market.Side.SELL, placed.get(1).side(), "the child placed after its parent: " + placed);
    assertTrue(placed.get(1).fillTime() >= placed.get(0).fillTime());
  }
}
