/*
 * Runs the connector made by ConnectorTable end to end against a local FxcmServer. The server is
 * fed by a Market loaded from a generated CSV. The tests check the dialog login, instrument
 * search, bars, ticks and quotes, then orders with their limit and stop exits, positions, cash and
 * trade rows. connect runs once before all tests and shares its results through static fields: the
 * market, the server, the Session2 service and its registered connection. restart replaces the
 * service and connection, and tests that run afterwards use the new ones. Trading tests set a
 * trade licence and clear it in finally blocks, and tests that step prices by hand stop the market
 * and start it again when done.
 */
package fxcm;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.dom.ClosePositionDialog;
import app.dom.OrderTicket;
import app.license.License;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ConnectorTests.DialogLogin;
import com.melsanex.platform.service.ConnectorTable;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.console.dock.OrdersPanel;
import com.melsanex.platform.ui.draw.SeriesPlayer;
import com.melsanex.platform.ui.console.DockableWindow;

import fxcmservice.Session2;

import java.beans.PropertyChangeListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.FxcmServer;
import standin.Market;
import standin.TrailingStopWalk;
import com.melsanex.platform.service.RestoreGlobalState;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The FXCM connector, made from the connector table as the start makes it, against its stand-in on a
 * free port (the master server and its one host), over a market of its own symbols: a pair with daily
 * and minute bars and an index CFD with daily bars. The login goes through the login dialog: a wrong
 * password first, then the right one.
 */
@ExtendWith(RestoreGlobalState.class)
public class FxcmServiceTest
{
  /**
   * Static state built once in connect and shared by every test; service and connection are
   * reassigned by restart.
   */
  static Market market;
  static FxcmServer server;
  static Session2 service;
  static ServiceConnection connection;
  /**
   * The home path in effect before connect, which disconnect puts back so the temporary home does
   * not outlive the class.
   */
  static String oldHome;
  /**
   * The result of the dialog login made in connect, kept so the login test can later read the
   * refusal, the second prompt and the outcome.
   */
  static DialogLogin login;

  @BeforeAll
  static void connect() throws Exception
  {
    // The JavaFX toolkit is started before anything that shows the login dialog or builds
    // controls.
    startFx();
    Path home = Files.createTempDirectory("fxcm-home");
    // setHome returns the previous home, which is kept for disconnect; the market CSV is written
    // into the same temporary directory.
    oldHome = setHome(home.toString());
    market = Market.load(marketFile(home.resolve("market.csv")));
    // With the step interval set, the started market moves on its own; tests that need fixed
    // prices stop it and call step themselves.
    market.setStepMillis(100);
    market.start();
    // Port 0 lets the server take a free port; its actual address is read back later through
    // getUrl.
    server = FxcmServer.start(market, 0);

    // The connector is made through ConnectorTable and cast to Session2 for the calls the tests
    // make directly on it.
    service = (Session2)ConnectorTable.create(ServiceType.FXCM);
    ConnectionInfo info = new ConnectionInfo(ServiceType.FXCM, "fxcm-test");
    info.setServer(server.getUrl());
    info.setUsername("demo");
    // register ties the service to the connection info; connectThroughDialog then logs in through
    // the dialog, and its record is kept in login.
    connection = ServiceHome.register(service, info);
    login = connectThroughDialog(connection, "FXCM");
  }

  /** NZD/CHF: 30 days of daily bars up to the weekday before today and that day's minute bars; UK100 and USOil: daily bars. */
  static Path marketFile(Path file) throws Exception
  {
    // The header names the columns; the lines starting with # declare the three instruments and
    // two accounts for the user demo, DEMO1 with 100000 and DEMO2 with 25000. The pair's 0.00001
    // is the min tick the search test expects.
    List<String> lines = new ArrayList<>(List.of("Symbol,Date,Time,Open,High,Low,Close,Volume",
        "#instrument NZD/CHF,New Zealand Dollar / Swiss Franc,FOREX,FX,CHF,0.00001,1",
        "#instrument UK100,UK 100 index,INDEX,FX,GBP,0.1,1",
        "#instrument USOil,US crude oil,INDEX,FX,USD,0.01,1",
        "#account demo,demo,DEMO1,100000,USD", "#account demo,demo,DEMO2,25000,USD"));
    List<LocalDate> days = new ArrayList<>();
    // Walks back from yesterday, skips Saturdays and Sundays, and inserts at index 0, so the list
    // runs oldest first. Run on a Monday, the last entry is the Friday before.
    for (LocalDate day = LocalDate.now().minusDays(1); days.size() < 30; day = day.minusDays(1))
      if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) days.add(0, day);
    for (int d = 0; d < 30; d++) {
      String date = days.get(d).toString().replace("-", "");
      // The pair's open swings by sin(d) between 0.518 and 0.522, with high and low 0.003 either
      // side and close 0.001 above. For d = 0 that gives 0.52000, 0.52300, 0.51700, 0.52100 and
      // volume 1000. Locale.ROOT keeps a dot as the decimal point under any default locale.
      double p = 0.52 + 0.002 * Math.sin(d);
      lines.add(String.format(Locale.ROOT, "NZD/CHF,%s,,%.5f,%.5f,%.5f,%.5f,%d", date, p, p + 0.003, p - 0.003, p + 0.001, 1000 + d));
      lines.add(String.format(Locale.ROOT, "UK100,%s,,%.1f,%.1f,%.1f,%.1f,%d", date, 8000.0 + 10 * d, 8030.0 + 10 * d, 7980.0 + 10 * d, 8010.0 + 10 * d, 500 + d));
      lines.add(String.format(Locale.ROOT, "USOil,%s,,%.2f,%.2f,%.2f,%.2f,%d", date, 70.0 + 0.1 * d, 70.5 + 0.1 * d, 69.5 + 0.1 * d, 70.2 + 0.1 * d, 800 + d));
      // Only the last day, d = 29, which is the weekday before today, gets minute bars as well.
      if (d == 29)
        for (int m = 0; m < 240; m++) {
          // 240 minute bars from 09:00 to 12:59, with hour 9 + m / 60 and minute m % 60, so m = 75
          // gives time 1015. The price swings 0.0005 about 0.52 with a period of about 44 minutes.
          double q = 0.52 + 0.0005 * Math.sin(m / 7.0);
          lines.add(String.format(Locale.ROOT, "NZD/CHF,%s,%02d%02d,%.5f,%.5f,%.5f,%.5f,%d", date, 9 + m / 60, m % 60, q, q + 0.0002, q - 0.0002, q + 0.0001, 10 + m));
        }
    }
    // Files.write returns the path it wrote, which Market.load then reads.
    return Files.write(file, lines);
  }

  @AfterAll
  static void disconnect() throws Exception
  {
    // The server stops before the market it serves, and then the original home is restored.
    server.stop();
    market.stop();
    setHome(oldHome);
  }

  static MWInstrument pair()
  {
    // Looks the pair up by symbol alone each time. Several tests compare a position's instrument
    // to it with ==, so they expect the same object back on every call.
    return service.findInstrument("NZD/CHF", null, null, null);
  }

  @Test
  void theLoginIsAskedForAndOnlyTheRightPasswordAccepted()
  {
    // The refusal, the second prompt and the connection were all recorded during connect; this
    // test only reads those records.
    assertFalse(login.refusal.isEmpty(), "a wrong password is refused");
    assertTrue(login.askedAgain, "and the login is asked for again");
    assertTrue(login.connected);
    assertTrue(service.isConnected());
    assertNotNull(service.getAccount("DEMO1"), "the user's accounts");
    assertNotNull(service.getAccount("DEMO2"));
    assertEquals(market.account("DEMO1").cash(), service.getAccount("DEMO1").getCashBalance(), 1e-6, "its cash");
  }

  @Test
  void symbolSearchFindsTheStandInPairAndCfd()
  {
    // The prefix search may return more than the pair, so the exact symbol is picked out of the
    // results.
    List<MWInstrument> found = service.searchInstruments("NZD", null, null, null, null, true);
    MWInstrument pair = found.stream().filter(i -> "NZD/CHF".equals(i.getSymbol())).findFirst().orElse(null);
    assertNotNull(pair);
    // The CSV declares the pair FOREX, yet the connector must report it as CASH with its own
    // exchange name; UK100, declared INDEX, must come back as a CFD.
    assertEquals(Enums.InstrumentType.CASH, pair.getType());
    assertEquals("FXCM", pair.getExchange());
    assertEquals(0.00001, pair.getMinTick(), 1e-12);
    MWInstrument index = service.searchInstruments("UK", null, null, null, null, true).stream()
        .filter(i -> "UK100".equals(i.getSymbol())).findFirst().orElse(null);
    assertNotNull(index);
    assertEquals(Enums.InstrumentType.CFD, index.getType());
  }

  @Test
  void aChartGetsTheStandInBarsOfEachSize() throws Exception
  {
    // The market is paused so that its own bars and those the service returns are built from the
    // same data; the finally block starts it again.
    stopForASecond(market);
    try {
      long to = System.currentTimeMillis();
      // A 60-day window at 86400000 ms a day reaches back past all 30 daily bars.
      List<Market.Bar> daily = market.bars("NZD/CHF", Market.Unit.DAY, 1, to - 60 * 86400000L, to);
      // Size 1440 is a day in minutes. Both the count and the last close must match the market's,
      // and the close is taken as the bid/ask midpoint.
      List days = ServiceHome.getBars(new DataRequest(null, pair(), 1440, false), to - 60 * 86400000L, to);
      assertEquals(daily.size(), days.size());
      assertEquals(daily.get(daily.size() - 1).close(), ((Bar)days.get(days.size() - 1)).getClose(), 1e-5, "the midpoint of bid and ask");

      long from = to - 7 * 86400000L;
      // Repeats the check for 15-minute and 1-minute bars over the last 7 days, which hold the
      // last day's 240 minute bars. The bar count and the last bar's start time, high and close
      // must match the market's own grouping.
      for (int size : new int[] { 15, 1 }) {
        List<Market.Bar> bars = market.bars("NZD/CHF", Market.Unit.MINUTE, size, from, to);
        List got = ServiceHome.getBars(new DataRequest(null, pair(), size, false), from, to);
        assertEquals(bars.size(), got.size(), size + " minutes");
        Bar last = (Bar)got.get(got.size() - 1);
        assertEquals(bars.get(bars.size() - 1).time(), last.getTime());
        assertEquals(bars.get(bars.size() - 1).high(), last.getHigh(), 1e-5);
        assertEquals(bars.get(bars.size() - 1).close(), last.getClose(), 1e-5);
      }
    }
    finally {
      market.start();
    }
  }

  /** A chart scrolled back past its oldest bar asks for bars the stand-in has none of: the empty answer comes at once, and a drag's next steps ask no more. */
  @Test
  void repeatedScrollsPastTheOldestBarReturnAtOnce() throws Exception
  {
    SeriesPlayer player = new SeriesPlayer(pair());
    player.setBarSize(BarSize.getBarSize(1440));
    // load asks for up to 100 daily bars ending now; the count it returns is what the scroll must
    // leave unchanged.
    int loaded = player.load(0, System.currentTimeMillis(), 100).size();
    long start = System.currentTimeMillis();
    // Scrolling 10 bars further back than were loaded asks for history the server lacks. The call
    // must return within 10000 ms and add no bars.
    player.scroll(-loaded - 10, 0);
    assertTrue(System.currentTimeMillis() - start < 10000, "returned after " + (System.currentTimeMillis() - start) + " ms");
    assertEquals(loaded, player.getLoadedBars());
    for (int i = 0; i < 5; i++) { // as a drag's steps: the service has no bars before the first
      long step = System.currentTimeMillis();
      // Each later small scroll must return within 500 ms, so the player must not wait on the
      // service again for history it was already told is missing.
      player.scroll(-3, 0);
      assertTrue(System.currentTimeMillis() - step < 500, "a repeated scroll returned after " + (System.currentTimeMillis() - step) + " ms");
    }
    player.destroy();
  }

  @Test
  void timeAndSalesGetsTheStandInTicks() throws Exception
  {
    long to = System.currentTimeMillis(), from = to - 3600000L;
    // A DataRequest without a bar size asks for ticks, here over the last hour; each element is a
    // Tick2.
    List ticks = ServiceHome.getBars(new DataRequest(null, pair()), from, to);
    // The trades are read after the ticks and end at a fresh now, so their span covers every tick
    // the service returned.
    List<Market.Trade> trades = market.trades("NZD/CHF", from, System.currentTimeMillis());
    assertFalse(ticks.isEmpty());
    Tick2 last = (Tick2)ticks.get(ticks.size() - 1);
    // Times are compared in whole seconds, after dividing the milliseconds by 1000, and prices to
    // 1e-5.
    assertTrue(trades.stream().anyMatch(t -> t.time() / 1000 == last.getTime() / 1000 && Math.abs(t.price() - last.getPrice()) < 1e-5));
  }

  /**
   * A restart: the connector made again from the table and logged in, its instruments known from the store; the ticker strip's
   * instruments are the server's, as at the first login. Later tests go on with this connection.
   */
  @Test
  void theTickerStripListsTheServersInstrumentsAfterARestart() throws Exception
  {
    // Before the restart, the ticker strip holds the three instruments in the CSV's order: the
    // pair, UK100 and USOil.
    List first = AppSettings.getInstruments();
    assertEquals(List.of(pair(), MWInstrument.get("UK100", ServiceType.FXCM), MWInstrument.get("USOil", ServiceType.FXCM)), first);
    restart();
    // After the restart the strip fills in asynchronously, so waitFor polls until it equals the
    // list saved before.
    waitFor("the server's instruments in the ticker strip", () -> AppSettings.getInstruments().equals(first));
  }

  /** The connection made again, as at a restart: later tests go on with it. */
  static void restart() throws Exception
  {
    // Unregisters the old connection first, then repeats connect's steps with a fresh service on
    // the same server URL and user. The static fields are replaced, so every test run afterwards
    // works through the new service.
    ServiceHome.unregister(connection);
    service = (Session2)ConnectorTable.create(ServiceType.FXCM);
    ConnectionInfo info = new ConnectionInfo(ServiceType.FXCM, "fxcm-test");
    info.setServer(server.getUrl());
    info.setUsername("demo");
    connection = ServiceHome.register(service, info);
    assertTrue(connectThroughDialog(connection, "FXCM").connected);
  }

  @Test
  void aWatchListsQuoteMovesWithTheStandIn() throws Exception
  {
    MWInstrument pair = pair();
    LiveTicker ticker = LiveTicker.get(pair);
    PropertyChangeListener watch = e -> {};
    ticker.addPropertyChangeListener(watch); // as a watch list asks its quotes: an unheard ticker is released
    // The real-time feed for the pair must be the very Session2 object now registered, not another
    // service.
    AbstractService feed = ServiceHome.getRealTimeService(pair);
    assertSame(service, feed);
    feed.registerLevel1(ticker);
    // Waits for a usable first quote, with a positive bid under the ask, and then for the bid to
    // change, which shows that updates keep arriving from the running market.
    waitFor("a first quote", () -> ticker.getBidPrice() > 0 && ticker.getAskPrice() > ticker.getBidPrice());
    float first = ticker.getBidPrice();
    waitFor("the bid moves", () -> ticker.getBidPrice() != first);
    // The 0.001 tolerance allows for the running market moving between the ticker's last update
    // and this read.
    assertEquals(market.quote("NZD/CHF").bid(), ticker.getBidPrice(), 0.001);
    ticker.removePropertyChangeListener(watch); // as a watch list ends: the feed goes with the ticker's last listener
  }

  @Test
  void anFxcmQuoteMovesItsChartsFormingBar() throws Exception
  {
    ChartFx.start();
    ChartFrame frame = ChartFx.open(pair(), BarSize.getBarSize(1));
    SeriesPlayer player = frame.getChart().getGraph().getDataModel();
    try {
      ChartFx.waitFor(() -> player.getLoadedBars() > 0);
      // Stopping the market and stepping once fixes a single new quote, which gives the chart's
      // forming bar a known target.
      market.stop();
      market.step();
      Market.Quote q = market.quote("NZD/CHF");
      // The expected close is the bid/ask midpoint rounded by the instrument, as the chart's bars
      // use it.
      float mid = pair().round((float)((q.bid() + q.ask()) / 2)); // as its bars and history ticks plot it
      // The bar start is the quote time floored to the minute, so 10:15:42.300 gives 10:15:00.000.
      // The last bar is read on the FX thread through ChartFx.fx on each retry.
      within(20000, () -> ChartFx.fx(player::getLastBar).getStartTime() == q.time() / 60000 * 60000 && ChartFx.fx(player::getLastBar).getClose() == mid);
      Bar bar = ChartFx.fx(player::getLastBar);
      assertEquals(q.time() / 60000 * 60000, bar.getStartTime());
      assertEquals(mid, bar.getClose());
    }
    finally {
      market.start();
      ChartFx.close(frame);
    }
  }

  @Test
  void anOrderRestsAtTheStandInThenFillsAndShowsInThePositionAndAccount() throws Exception
  {
    // Clearing the licence first shows that trading is off without one. setTradeLicence then turns
    // it on, and the finally block clears it so no later test inherits it.
    License.setCurrent(null);
    assertFalse(FeatureFlags.isTradingEnabled(), "trading is behind the licence gate");
    setTradeLicence();
    try {
      assertTrue(FeatureFlags.isTradingEnabled());
      MWInstrument pair = pair();
      LiveTicker ticker = quotedPair();

      // A buy limit 0.01 under the bid cannot fill at once, so it must rest: WORKING at the market
      // and SUBMITTED locally.
      MWOrder order = OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 10000, ticker.getBidPrice() - 0.01f);
      ServiceHome.submitOrder(order, null);
      // The market is searched by the local order id, so finding it shows the order now carries
      // the server's id.
      Market.Order resting = market.order(order.getOrderId());
      assertNotNull(resting, "the order took the stand-in's id");
      assertEquals(Market.Status.WORKING, resting.status());
      assertEquals(Market.OrderType.LIMIT, resting.type());
      assertEquals(Enums.OrderStatus.SUBMITTED, order.getStatus());

      // Moving the limit 0.01 over the ask makes the order marketable, so the modify leads to a
      // fill at the market's fill price.
      order.setAdjustedLimitPrice(ticker.getAskPrice() + 0.01f);
      ServiceHome.modifyOrder5(order);
      waitFor("the fill", order::isFilled);
      Market.Order filled = market.order(order.getOrderId());
      assertEquals(Market.Status.FILLED, filled.status());
      assertEquals(filled.fillPrice(), order.getAvgFillPrice(), 1e-5);

      // The position shows up asynchronously after the fill; it is matched by instrument identity
      // with ==.
      waitFor("the position", () -> PositionDirectory.getOpen("DEMO1").stream().anyMatch(p -> p.getInstrument() == pair));
      Position position = PositionDirectory.getOpen("DEMO1").stream().filter(p -> p.getInstrument() == pair).findFirst().get();
      assertEquals(10000, position.getQuantity(), 1e-6);
      assertEquals(filled.fillPrice(), position.getAvgPrice(), 1e-5);

      // A market sell of quantity 0 must fail in submitOrder with MWException and also leave the
      // order marked rejected.
      MWOrder nothing = OrderDirectory.createMarketOrder("DEMO1", ticker, Enums.OrderAction.SELL, Enums.TIF.GTC, 0);
      assertThrows(MWException.class, () -> ServiceHome.submitOrder(nothing, null), "an order of no quantity is refused");
      assertTrue(nothing.isRejected());

      // Selling the same 10000 flattens the position. The market cash is read only after the
      // close, and the account must then converge to it.
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO1", ticker, Enums.OrderAction.SELL, Enums.TIF.GTC, 10000), null);
      waitFor("the position closed", () -> !position.isOpen());
      Account account = service.getAccount("DEMO1");
      double cash = market.account("DEMO1").cash();
      waitFor("the cash", () -> Math.abs(account.getCashBalance() - cash) < 1e-6);
      service.unregisterLevel1(ticker);
    }
    finally {
      License.setCurrent(null);
    }
  }

  /** A CFD's open P&L at the connector is the server's at the same price, and its close books at the server what the connector shows. */
  @Test
  void aCfdsOpenPnlIsTheServersAndItsCloseRealisesTheSame() throws Exception
  {
    setTradeLicence();
    MWInstrument cfd = MWInstrument.get("UK100", ServiceType.FXCM);
    LiveTicker ticker = LiveTicker.get(cfd);
    PropertyChangeListener watch = e -> {};
    ticker.addPropertyChangeListener(watch); // as the Positions page watches it: an unheard ticker is released
    try {
      // Sells 15 UK100 and steps the market until the last is at least 0.01 from the fill,
      // checking the open P&L against the server's there.
      Position position = openedAtTheServersPnl(ticker, Enums.OrderAction.SELL, 15, 0.01, 0.01);

      // The server cash is read before the closing buy, so the change it then shows is what the
      // close realised.
      double cash = market.account("DEMO1").cash();
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 15), null);
      waitFor("the position closed", () -> !position.isOpen());
      // The realised P&L uses the average close minus the average open with the short's signed
      // quantity -15.
      double realised = cfd.calcPnL(position.getAvgClosePrice() - position.getAvgPrice(), -15f);
      assertEquals(realised, position.getPnl(), 0.01, "the realised P&L of the close at " + position.getAvgClosePrice());
      assertEquals(cash + realised, market.account("DEMO1").cash(), 0.01, "the server's cash");
    }
    finally {
      // The market was stopped inside openedAtTheServersPnl, and starting it here undoes that.
      market.start();
      service.unregisterLevel1(ticker);
      ticker.removePropertyChangeListener(watch);
      License.setCurrent(null);
    }
  }

  /**
   * The ticker quoted, a market order of the quantity on DEMO1 filled, and the market (stopped: started again by the
   * caller) stepped until its last is more than minMove from the fill: the position's open P&L is the server's.
   */
  static Position openedAtTheServersPnl(LiveTicker ticker, Enums.OrderAction action, int quantity, double minMove, double priceTolerance) throws Exception
  {
    MWInstrument instr = ticker.getInstrument();
    String symbol = instr.getSymbol();
    // Registers level 1 directly on the service; the callers later unregister the ticker
    // themselves.
    service.registerLevel1(ticker);
    waitFor("a first quote", () -> ticker.getBidPrice() > 0);
    ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO1", ticker, action, Enums.TIF.GTC, quantity), null);
    waitFor("the position", () -> PositionDirectory.getOpen("DEMO1").stream().anyMatch(p -> p.getInstrument() == instr));
    Position position = PositionDirectory.getOpen("DEMO1").stream().filter(p -> p.getInstrument() == instr).findFirst().get();
    // The market is stopped here and left stopped, and the caller's finally block starts it again.
    market.stop();
    while (Math.abs(market.quote(symbol).last() - position.getAvgPrice()) < minMove) market.step();
    // Once the last is at least minMove from the entry, so the open P&L is clearly non-zero, the
    // ticker must show that last within priceTolerance before the P&L is recomputed.
    double last = market.quote(symbol).last();
    waitFor("the server's price", () -> Math.abs(ticker.getLastPrice() - last) < priceTolerance);
    // Recomputes the unrealised P&L explicitly so that the figure compared reflects the ticker's
    // new last.
    position.updateUnrealizedPnL();
    // The server's position for the same symbol in DEMO1 supplies the reference open P&L.
    Market.Position held = market.positions("DEMO1").stream().filter(p -> p.symbol().equals(symbol)).findFirst().get();
    assertEquals(held.openPnl(), position.getUnrealizedPnL(), 0.01, "the open P&L of " + action + " " + quantity + " @" + position.getAvgPrice() + " at " + last);
    return position;
  }

  /** The pair's ticker, quoted by the service (unregistered by its caller). */
  static LiveTicker quotedPair() throws Exception
  {
    LiveTicker ticker = LiveTicker.get(pair());
    service.registerLevel1(ticker);
    waitFor("a first quote", () -> ticker.getBidPrice() > 0);
    return ticker;
  }

  /** The Orders page in a window of its own, a docking window as the console's pages are in. */
  static OrdersPanel showOrdersPage() throws Exception
  {
    // The panel and its DockableWindow are both built on the FX thread. The 900 by 400 window is
    // shown so the table lays out row cells that lookups can find.
    OrdersPanel orders = onFx(OrdersPanel::new);
    onFx(() -> { DockableWindow s = new DockableWindow(); s.setScene(new Scene(new BorderPane(orders.getNode()), 900, 400)); s.show(); return s; });
    return orders;
  }

  static void closeOrdersPage(OrdersPanel orders) throws Exception
  {
    // The panel is destroyed before the window holding its node is hidden.
    onFx(() -> { orders.destroy(); orders.getNode().getScene().getWindow().hide(); return null; });
  }

  /** USOil at a login that knows it already: the poller gives it FXCM's P/L divisor 0.1 (its pip cost's) beside its point value 10. */
  @Test
  void usOilsOpenPnlAtASecondLoginIsTheServersAndItsCloseRealisesAtThePointValue() throws Exception
  {
    // Restarts first so that the login meets an instrument already known, then checks the P/L
    // divisor 0.1 set on USOil.
    restart();
    setTradeLicence();
    MWInstrument oil = MWInstrument.get("USOil", ServiceType.FXCM);
    assertEquals(0.1, oil.getPLDivisor(), 1e-9);
    LiveTicker ticker = LiveTicker.get(oil);
    PropertyChangeListener watch = e -> {};
    ticker.addPropertyChangeListener(watch);
    try {
      // Buys 3, waits for the last to move at least 0.05 from the fill, and requires the ticker to
      // follow within 0.001.
      Position position = openedAtTheServersPnl(ticker, Enums.OrderAction.BUY, 3, 0.05, 0.001);

      double cash = market.account("DEMO1").cash();
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO1", ticker, Enums.OrderAction.SELL, Enums.TIF.GTC, 3), null);
      waitFor("the position closed", () -> !position.isOpen());
      // Waits until the service's cash equals the market's, so the difference below is read after
      // the close is booked.
      waitFor("the account's cash", () -> Math.abs(service.getAccount("DEMO1").getCashBalance() - market.account("DEMO1").cash()) < 1e-6);
      // The cash change at the server must equal calcPnL of the price difference for quantity 3,
      // to 0.01.
      assertEquals(market.account("DEMO1").cash() - cash, oil.calcPnL(position.getAvgClosePrice() - position.getAvgPrice(), 3f), 0.01,
          "what the close realised at the server, as the program counts it");
    }
    finally {
      market.start();
      service.unregisterLevel1(ticker);
      ticker.removePropertyChangeListener(watch);
      License.setCurrent(null);
    }
  }

  @Test
  void anOrderResentAfterARefusalIsListed() throws Exception
  {
    setTradeLicence();
    OrdersPanel orders = showOrdersPage();
    try {
      // The first .table-view inside the panel is taken as the table of active orders.
      TableView active = (TableView)onFx(() -> orders.getNode().lookup(".table-view"));
      LiveTicker ticker = quotedPair();
      MWOrder order = OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 0, ticker.getBidPrice() - 0.01f);
      assertThrows(MWException.class, () -> ServiceHome.submitOrder(order, null), "an order of no quantity is refused");
      waitFor("the refused order's row gone", () -> onFx(() -> !active.getItems().contains(order)));

      // The same MWOrder object that was refused is given quantity 10000 and sent again; it must
      // then work at the server and reappear in the table.
      order.setAdjustedQuantity(10000);
      ServiceHome.submitOrder(order, null);
      assertEquals(Market.Status.WORKING, market.order(order.getOrderId()).status());
      waitFor("the resent order's row", () -> onFx(() -> active.getItems().contains(order)));
      service.unregisterLevel1(ticker);
    }
    finally {
      closeOrdersPage(orders);
      License.setCurrent(null);
    }
  }

  @Test
  void aPlacedOrderOffersNoTransmit() throws Exception
  {
    setTradeLicence();
    OrdersPanel orders = showOrdersPage();
    try {
      TableView active = (TableView)onFx(() -> orders.getNode().lookup(".table-view"));
      LiveTicker ticker = quotedPair();
      // The limit is created as 0 and given its price, 0.01 under the bid, through
      // setAdjustedLimitPrice before the order is sent.
      MWOrder order = OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 10000, 0);
      order.setAdjustedLimitPrice(ticker.getBidPrice() - 0.01f);
      ServiceHome.submitOrder(order, null);
      assertEquals(Market.Status.WORKING, market.order(order.getOrderId()).status());
      // lookupAll only finds row cells that have been rendered, so this waits for a row that shows
      // the order.
      waitFor("the order's row", () -> onFx(() -> active.lookupAll(".table-row-cell").stream().anyMatch(r -> ((TableRow)r).getItem() == order)));

      List<String> items = onFx(() -> {
        TableRow row = (TableRow)active.lookupAll(".table-row-cell").stream().filter(r -> ((TableRow)r).getItem() == order).findFirst().get();
        // Firing CONTEXT_MENU_REQUESTED on the row opens its menu. The showing ContextMenu is
        // found among all windows, hidden, and its item texts are returned for the checks.
        Event.fireEvent(row, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 100, 100, false, null));
        ContextMenu menu = (ContextMenu)Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get();
        menu.hide();
        return menu.getItems().stream().map(MenuItem::getText).collect(Collectors.toList());
      });
      assertTrue(items.contains("CANCEL_ORDER"), "the working order's menu: " + items);
      assertFalse(items.contains("TRANSMIT_ORDER"), "a placed order is not transmitted again: " + items);
      service.unregisterLevel1(ticker);
    }
    finally {
      closeOrdersPage(orders);
      License.setCurrent(null);
    }
  }

  @Test
  void anEntryWithALimitAndAStopFromTheTicketIsPlacedWithThemOnceEach() throws Exception
  {
    setTradeLicence();
    try {
      LiveTicker ticker = quotedPair();
      // Orders are counted from the size before submission, so the sublist holds only the orders
      // this test placed.
      int before = market.orders("DEMO1").size();
      float entryPrice = ticker.getBidPrice() - 0.01f;
      MWOrder entry = OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 10000, entryPrice);
      // The limit exit is set 0.01 over the ask and the stop 0.004 under the entry, both given as
      // prices rather than pips.
      OrderTicket ticket = submitWithExits(entry, false, ticker.getAskPrice() + 0.01, entryPrice - 0.004);
      assertFalse(onFx(ticket::isShowing), "the ticket closed on the confirmation");
      List<Market.Order> placed = market.orders("DEMO1").subList(before, market.orders("DEMO1").size());
      assertEquals(1, placed.size(), "the entry, its two exits held for its fill: " + placed);
      assertEquals(Market.Status.WORKING, market.order(entry.getOrderId()).status(), "the entry works");
      assertFalse(entry.getLimitOrder().isAdjusted() || entry.getStopTrailOrder().isAdjusted(), "the exits sent are not offered to transmit again");
      assertSame(entry, entry.getLimitOrder().getParentOrder(), "the exits are tied to their entry");
      assertSame(entry, entry.getStopTrailOrder().getParentOrder());
      for (MWOrder o : new MWOrder[] { entry.getLimitOrder(), entry.getStopTrailOrder(), entry }) ServiceHome.cancelOrder3(o);
      service.unregisterLevel1(ticker);
    }
    finally {
      License.setCurrent(null);
    }
  }

  @Test
  void aTrailingExitFromTheTicketTrailsByItsStopsDistanceFromTheMarketAndFillsWhereTheMarketTurnsBackByIt() throws Exception
  {
    setTradeLicence();
    market.stop(); // the test steps the market
    try {
      LiveTicker ticker = quotedPair();
      MWOrder entry = OrderDirectory.createMarketOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 10000);
      onFx(() -> { // the trailing exit's box ticked, its stop as the ticket gives it, submitted
        Parent root = new OrderTicket(entry).getScene().getRoot();
        // The ticket is built but never shown; its trail check box and submit button are found by
        // their text keys and fired.
        root.lookupAll(".check-box").stream().map(n -> (CheckBox)n).filter(c -> "LBL_TRAIL_ORDER".equals(c.getText())).forEach(CheckBox::fire);
        root.lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_SUBMIT".equals(b.getText())).forEach(Button::fire);
        return null;
      });
      // A market entry fills at once, and only after that is its trailing exit placed working at
      // the server.
      waitFor("the filled entry's trailing exit placed", () -> market.orders("DEMO1").stream().anyMatch(o -> o.type() == Market.OrderType.TRAILING_STOP && o.status() == Market.Status.WORKING));
      Market.Order trail = market.orders("DEMO1").stream().filter(o -> o.type() == Market.OrderType.TRAILING_STOP && o.status() == Market.Status.WORKING).findFirst().get();
      // The expected stop is the fill less getTrailOffsetPips points. For example, a fill of
      // 0.52000 with point 0.0001 and 10 pips gives 0.51900, and with a bid of 0.51990 the trail
      // distance is 0.00090.
      double pip = pair().getPointSize(), stop = market.order(entry.getOrderId()).fillPrice() - pip * pair().getTrailOffsetPips();
      assertEquals(market.quote(trail.symbol()).bid() - stop, trail.trail(), 1e-9, "trails by the distance of its stop, the trail offset under the fill, from the market");
      TrailingStopWalk.assertFillsWhereTheMarketTurnsBack(market, trail, 400, 1e-9);
      service.unregisterLevel1(ticker);
    }
    finally {
      License.setCurrent(null);
      market.start();
    }
  }

  @Test
  void aTrailOrderFromTheTicketIsSentTrailingAndFillsWhereTheMarketTurnsBack() throws Exception
  {
    setTradeLicence();
    market.stop(); // the test steps the market
    try {
      LiveTicker ticker = quotedPair();
      // the ticket's stop is the preset's ticks above the ask it shows: the ask the stopped market holds
      waitFor("the stopped market's ask", () -> Math.abs(ticker.getAskPrice() - market.quote("NZD/CHF").ask()) < 1e-6);
      MWOrder order = OrderDirectory.createMarketOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 10000);
      onFx(() -> { // the TRAIL type chosen, its stop as the ticket gives it, submitted
        Parent root = new OrderTicket(order).getScene().getRoot();
        // Chooses TRAIL in the combo box that offers it and submits; the stop the ticket worked
        // out ends up in the order's aux price.
        root.lookupAll(".combo-box").stream().map(n -> (ComboBox)n).filter(c -> c.getItems().contains(Enums.OrderType.TRAIL)).forEach(c -> c.setValue(Enums.OrderType.TRAIL));
        root.lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_SUBMIT".equals(b.getText())).forEach(Button::fire);
        return null;
      });
      waitFor("the order working", order::isActive);
      Market.Order trail = market.order(order.getOrderId());
      assertEquals(Market.OrderType.TRAILING_STOP, trail.type(), "sent trailing: " + trail);
      // A buy trail's distance is its stop minus the ask, so a stop of 0.52050 over an ask of
      // 0.52010 gives 0.00040.
      assertEquals(order.getAuxPrice() - market.quote(trail.symbol()).ask(), trail.trail(), 1e-6, "trails by its stop's distance above the ask");
      TrailingStopWalk.assertFillsWhereTheMarketTurnsBack(market, trail, 400, 1e-9);
      // Sells 10000 to flatten the long that the filled trail opened.
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO1", ticker, Enums.OrderAction.SELL, Enums.TIF.GTC, 10000), null);
      service.unregisterLevel1(ticker);
    }
    finally {
      License.setCurrent(null);
      market.start();
    }
  }

  @Test
  void anEntrysHeldTrailingExitShowsTrailingInItsModifyWindowBeforeTheFill() throws Exception
  {
    setTradeLicence();
    try {
      LiveTicker ticker = quotedPair();
      MWOrder entry = OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 10000, ticker.getBidPrice() - 0.01f);
      // One lookup for the trail check box serves both the submitting ticket and a second ticket
      // on the same entry, which plays its Modify window.
      Function<Parent, CheckBox> trail = root -> root.lookupAll(".check-box").stream().map(n -> (CheckBox)n).filter(c -> "LBL_TRAIL_ORDER".equals(c.getText())).findFirst().get();
      onFx(() -> { // the trailing exit's box ticked, submitted
        Parent root = new OrderTicket(entry).getScene().getRoot();
        trail.apply(root).fire();
        root.lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_SUBMIT".equals(b.getText())).forEach(Button::fire);
        return null;
      });
      waitFor("the entry working", entry::isActive);
      // its Modify window while the entry works
      assertTrue(onFx(() -> trail.apply(new OrderTicket(entry).getScene().getRoot()).isSelected()), "the held exit trails: " + entry.getStopTrailOrder().getType());
      ServiceHome.cancelOrder3(entry);
      service.unregisterLevel1(ticker);
    }
    finally {
      License.setCurrent(null);
    }
  }

  /** The entry's ticket, its limit and stop exits checked and set as a user does (in pips or prices), submitted. */
  public static OrderTicket submitWithExits(MWOrder entry, boolean pips, double limit, double stop) throws Exception
  {
    // The ticket is shown before its controls are looked up, and each step runs on the FX thread
    // through onFx.
    OrderTicket ticket = onFx(() -> { OrderTicket t = new OrderTicket(entry); t.show(); return t; });
    // The limit and then the stop get the same steps. The exit's check box is ticked, the other
    // check box in its GridPane row is fired until it matches pips, and the value goes into that
    // row's spinner.
    for (String exit : new String[] { "LBL_LIMIT_ORDER", "LBL_STOP_ORDER" }) {
      double value = exit.equals("LBL_LIMIT_ORDER") ? limit : stop;
      onFx(() -> {
        CheckBox check = (CheckBox)ticket.getScene().getRoot().lookupAll(".check-box").stream().filter(n -> exit.equals(((CheckBox)n).getText())).findFirst().get();
        check.fire();
        // the row's pips box, checked for pips
        check.getParent().getChildrenUnmodifiable().stream().filter(n -> n instanceof CheckBox && n != check && GridPane.getRowIndex(n).equals(GridPane.getRowIndex(check))
            && ((CheckBox)n).isSelected() != pips).forEach(n -> ((CheckBox)n).fire());
        ((Spinner)check.getParent().getChildrenUnmodifiable().stream().filter(n -> n instanceof Spinner && GridPane.getRowIndex(n).equals(GridPane.getRowIndex(check))).findFirst().get())
            .getValueFactory().setValue(value);
        return null;
      });
    }
    // Pressing BTN_SUBMIT sends the entry with both exits; the ticket is returned so callers can
    // see whether it closed.
    onFx(() -> { ticket.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_SUBMIT".equals(b.getText())).findFirst().get().fire(); return null; });
    return ticket;
  }

  @Test
  void anEntrysExitsInPipsAreHeldUnfilledWhileItWorks() throws Exception
  {
    setTradeLicence();
    try {
      LiveTicker ticker = quotedPair();
      int before = market.orders("DEMO1").size();
      MWOrder entry = OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 10000, ticker.getBidPrice() - 0.01f);
      // Exits of 50 pips for the limit and 40 pips for the stop.
      submitWithExits(entry, true, 50, 40);
      List<Market.Order> placed = market.orders("DEMO1").subList(before, market.orders("DEMO1").size());
      assertEquals(1, placed.size(), "the entry alone at the market, no exit filled: " + placed);
      assertEquals(Market.Status.WORKING, placed.get(0).status(), "the entry works");
      assertEquals(Enums.OrderStatus.SUBMITTED, entry.getLimitOrder().getStatus(), "the limit waits");
      // Given in pips, the held stop keeps -40 as its aux price, an offset from a fill that has
      // not yet happened rather than a price.
      assertEquals(-40f, entry.getStopTrailOrder().getAuxPrice(), "the stop waits, 40 pips below the fill");
      ServiceHome.cancelOrder3(entry);
      // Cancelling the unfilled entry must also cancel both of its held exits.
      assertTrue(entry.getLimitOrder().isCancelled() && entry.getStopTrailOrder().isCancelled(), "the exits end with their unfilled entry");
      service.unregisterLevel1(ticker);
    }
    finally {
      License.setCurrent(null);
    }
  }

  @Test
  void aMarketFillLeavesAnotherEntrysHeldExitsActive() throws Exception
  {
    setTradeLicence();
    try {
      LiveTicker ticker = quotedPair();
      MWOrder entry = OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 10000, ticker.getBidPrice() - 0.01f);
      submitWithExits(entry, true, 50, 40);
      // A separate market buy fills and opens a position. The other entry's held exits must not be
      // treated as tied to that fill.
      MWOrder buy = OrderDirectory.createMarketOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 10000);
      ServiceHome.submitOrder(buy, null);
      waitFor("the fill", buy::isFilled);
      assertTrue(entry.getLimitOrder().isActive() && entry.getStopTrailOrder().isActive(), "the exits the server holds stay active");
      ServiceHome.cancelOrder3(entry);
      // Cleans up by cancelling the entry and selling back the 10000 bought.
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO1", ticker, Enums.OrderAction.SELL, Enums.TIF.GTC, 10000), null);
      service.unregisterLevel1(ticker);
    }
    finally {
      License.setCurrent(null);
    }
  }

  @Test
  void anEntryRefusedForItsPriceLeavesNoExitPlaced() throws Exception
  {
    setTradeLicence();
    try {
      LiveTicker ticker = quotedPair();
      int before = market.orders("DEMO1").size();
      MWOrder entry = OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 10000, 0); // its price left at 0
      // The zero price gets the entry refused, so the exits priced around the market must never be
      // placed working.
      OrderTicket ticket = submitWithExits(entry, false, ticker.getAskPrice() + 0.01, ticker.getBidPrice() - 0.01);
      assertTrue(entry.isRejected(), "the entry refused");
      List<Market.Order> placed = market.orders("DEMO1").subList(before, market.orders("DEMO1").size());
      assertTrue(placed.stream().noneMatch(o -> o.status() == Market.Status.WORKING), "no exit placed for the refused entry: " + placed);
      onFx(() -> { ticket.close(); return null; });
      service.unregisterLevel1(ticker);
    }
    finally {
      License.setCurrent(null);
    }
  }

  @Test
  void anEntrysHeldExitsAreKeptOverAReconnectAndCancelledWithThePositionItOpens() throws Exception
  {
    setTradeLicence();
    try {
      LiveTicker ticker = quotedPair();
      int before = market.orders("DEMO1").size();
      MWOrder entry = OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 10000, ticker.getBidPrice() - 0.01f);
      submitWithExits(entry, true, 50, 40);
      waitFor("the entry working", entry::isActive);
      connection.disconnect(); // File > Disconnect, File > Connect
      assertTrue(ServiceHome.connect(connection));
      // After reconnecting, the entry is found again by id and must come back with both exits
      // attached.
      waitFor("the entry listed again with its exits", () -> OrderDirectory.findOrder(entry.getOrderId()) != null
          && OrderDirectory.findOrder(entry.getOrderId()).getLimitOrder() != null && OrderDirectory.findOrder(entry.getOrderId()).getStopTrailOrder() != null);
      MWOrder listed = OrderDirectory.findOrder(entry.getOrderId());
      // The reloaded order object is the one modified. A limit 0.01 over the ask fills it, which
      // must send its two sell exits.
      listed.setAdjustedLimitPrice(ticker.getAskPrice() + 0.01f);
      ServiceHome.modifyOrder5(listed);
      // skip(before) ignores orders from earlier tests; exactly two working sells, the exits, are
      // expected.
      waitFor("long 10000, the exits working", () -> PositionDirectory.getPosition(pair(), service.getAccount("DEMO1")) == 10000
          && market.orders("DEMO1").stream().skip(before).filter(o -> o.side() == Market.Side.SELL && o.status() == Market.Status.WORKING).count() == 2);
      connection.disconnect(); // and again with the exits placed
      assertTrue(ServiceHome.connect(connection));
      waitFor("the position listed again", () -> PositionDirectory.getPosition(pair(), service.getAccount("DEMO1")) == 10000);
      // A ClosePositionDialog on the position summary at market, confirmed with BTN_MODIFY, must
      // flatten the 10000 and cancel both exits.
      ClosePositionDialog dialog = onFx(() -> new ClosePositionDialog(PositionDirectory.getSummary(pair(), "DEMO1"), Enums.OrderType.MKT));
      onFx(() -> { dialog.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_MODIFY".equals(b.getText())).findFirst().get().fire(); return null; });
      waitFor("flat, the exits cancelled", () -> PositionDirectory.getPosition(pair(), service.getAccount("DEMO1")) == 0
          && market.orders("DEMO1").stream().skip(before).noneMatch(o -> o.status() == Market.Status.WORKING));
      double cash = market.account("DEMO1").cash();
      waitFor("the cash", () -> Math.abs(service.getAccount("DEMO1").getCashBalance() - cash) < 1e-6);
      service.unregisterLevel1(ticker);
    }
    finally {
      License.setCurrent(null);
    }
  }

  @Test
  void theClosePositionDialogFromASummaryCancelsTheExitsOfWhatItClosesAndKeepsAnOrderPlacedApart() throws Exception
  {
    setTradeLicence();
    try {
      LiveTicker ticker = quotedPair();
      int before = market.orders("DEMO1").size();
      // Two market buys with 50/40 pip exits give 20000 long with four sell exits. Adding the
      // separate sell limit makes five working sells.
      for (int i = 0; i < 2; i++) // two tickets, each with a limit and a stop exit
        submitWithExits(OrderDirectory.createMarketOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 10000), true, 50, 40);
      MWOrder apart = OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.SELL, Enums.TIF.GTC, 10000, ticker.getAskPrice() + 0.01f);
      ServiceHome.submitOrder(apart, null);
      waitFor("long 20000, four exits working", () -> PositionDirectory.getPosition(pair(), service.getAccount("DEMO1")) == 20000
          && market.orders("DEMO1").stream().skip(before).filter(o -> o.side() == Market.Side.SELL && o.status() == Market.Status.WORKING).count() == 5);
      ClosePositionDialog dialog = onFx(() -> new ClosePositionDialog(PositionDirectory.getSummary(pair(), "DEMO1"), Enums.OrderType.MKT));
      onFx(() -> { dialog.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_MODIFY".equals(b.getText())).findFirst().get().fire(); return null; });
      waitFor("flat", () -> PositionDirectory.getPosition(pair(), service.getAccount("DEMO1")) == 0);
      // Every non-market sell placed in this test, apart from the separate order, must end
      // cancelled; the market sells are the close itself.
      for (Market.Order o : market.orders("DEMO1").subList(before, market.orders("DEMO1").size()))
        if (o.side() == Market.Side.SELL && o.type() != Market.OrderType.MARKET && !o.id().equals(apart.getOrderId()))
          assertEquals(Market.Status.CANCELLED, o.status(), "an exit cancelled: " + o);
      assertEquals(Market.Status.WORKING, market.order(apart.getOrderId()).status(), "the order placed apart still works");
      ServiceHome.cancelOrder3(apart);
      service.unregisterLevel1(ticker);
    }
    finally {
      License.setCurrent(null);
    }
  }

  /** At the pip the ticket counts in: a pair's (ten ticks) and a CFD's (1, USOil's hundred ticks). */
  @Test
  void aMarketOrdersExitsInPipsArePlacedWithThePositionItsFillOpens() throws Exception
  {
    setTradeLicence();
    try {
      // Runs for the pair with 10000 and for USOil with 3; each pass cancels its exits and sells
      // back what it bought.
      for (MWInstrument instr : new MWInstrument[] { pair(), MWInstrument.get("USOil", ServiceType.FXCM) }) {
        LiveTicker ticker = LiveTicker.get(instr);
        service.registerLevel1(ticker);
        waitFor("a first quote", () -> ticker.getBidPrice() > 0);
        int before = market.orders("DEMO1").size(), quantity = instr == pair() ? 10000 : 3;
        submitWithExits(OrderDirectory.createMarketOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, quantity), true, 50, 40);
        // Three new orders are expected, read in order: the filled entry, then its two exits.
        waitFor("the exits at the server", () -> market.orders("DEMO1").size() == before + 3);
        List<Market.Order> placed = market.orders("DEMO1").subList(before, before + 3);
        double fill = placed.get(0).fillPrice(), pip = instr.getPointSize();
        assertNotEquals(placed.get(1).type(), placed.get(2).type(), "a limit and a stop");
        for (Market.Order exit : placed.subList(1, 3)) {
          boolean limit = exit.type() == Market.OrderType.LIMIT;
          assertEquals(Market.Side.SELL, exit.side());
          assertEquals(Market.Status.WORKING, exit.status());
          // For example, a fill at 0.52000 with point 0.0001 puts the limit at 0.52500 and the
          // stop at 0.51600.
          assertEquals(limit ? fill + 50 * pip : fill - 40 * pip, limit ? exit.limitPrice() : exit.stopPrice(), 1e-9, instr + ": 50 pips above the fill, 40 below");
          // The exits are cancelled directly at the market before the position is sold back.
          market.cancel(exit.id());
        }
        ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO1", ticker, Enums.OrderAction.SELL, Enums.TIF.GTC, quantity), null);
        service.unregisterLevel1(ticker);
      }
    }
    finally {
      License.setCurrent(null);
    }
  }

  @Test
  void theTradesRowsOfAReverseAndACloseShowThePositionsAndQuantities() throws Exception
  {
    setTradeLicence();
    try {
      MWInstrument pair = pair();
      LiveTicker ticker = quotedPair();
      // BUY 10000, a reverse (SELL 16000) and a close (BUY 6000) in DEMO2
      long[] held = { 10000, -6000, 0 };
      for (int i = 0; i < held.length; i++) {
        // qty is the change from the previous holding: 10000, then -16000, then 6000.
        long qty = held[i] - (i == 0 ? 0 : held[i - 1]);
        Thread.sleep(1100); // the server's times are in seconds: each order's rows come a second after the last
        ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO2", ticker, qty > 0 ? Enums.OrderAction.BUY : Enums.OrderAction.SELL, Enums.TIF.GTC, (int)Math.abs(qty)), null);
        long now = held[i];
        waitFor("the position " + now, () -> PositionDirectory.getPosition(pair, service.getAccount("DEMO2")) == now);
      }
      // The reverse books both a close of 10000 and an open of -6000, so three orders give four
      // rows.
      waitFor("the four rows", () -> TradeHistoryDirectory.getByInstrument(pair).stream().filter(t -> "DEMO2".equals(t.getAccountId())).count() == 4);
      // The rows are put in TradeHistory's natural order, and the second-long pauses keep each
      // order's rows after the last's.
      List<TradeHistory> rows = TradeHistoryDirectory.getByInstrument(pair).stream().filter(t -> "DEMO2".equals(t.getAccountId())).sorted().collect(Collectors.toList());
      assertEquals(List.of(10000, 0, -6000, 0), rows.stream().map(t -> t.positionProperty().getValue()).collect(Collectors.toList()), "the Position column");
      assertEquals(List.of(10000, 10000, 6000, 6000), rows.stream().map(TradeHistory::getQuantity).collect(Collectors.toList()), "the Quantity column");
      assertEquals(List.of(true, false, true, false), rows.stream().map(TradeHistory::isEntry).collect(Collectors.toList()), "the opens and the closes");
      // Row 2 is the short opened by the reverse, and its entry price must be its own price.
      assertEquals(rows.get(2).getPrice(), rows.get(2).getEntryPrice(), 1e-9, "an open's entry price is its own");
      // A close's pips: for a buy, entry minus price; for a sell, price minus entry; divided by
      // the point size. A long closed by a sell at 0.52030 from 0.52000 with point 0.0001 gives 3.
      for (TradeHistory close : List.of(rows.get(1), rows.get(3)))
        assertEquals((close.isBuy() ? close.getEntryPrice() - close.getPrice() : close.getPrice() - close.getEntryPrice()) / pair.getPointSize(), close.getPips(), 0.01, "the close row's pips");
      assertNotEquals(0, rows.get(1).getPips() + rows.get(3).getPips(), 1e-9);
      service.unregisterLevel1(ticker);
    }
    finally {
      License.setCurrent(null);
    }
  }
}
