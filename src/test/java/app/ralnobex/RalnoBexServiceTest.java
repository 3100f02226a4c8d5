/*
 * Runs the RalnoBexService connector end to end against a RalnoBexServer serving a sample Market:
 * login, token refresh, search, bars, streamed quotes and chart trades, orders and their groups,
 * option chains and a trailing exit. Each test gets a fresh market and server, and a service
 * registered with ServiceHome and pointed at that server. Connecting takes two threads:
 * ServiceHome.connect blocks on one while this one presses the login dialog's Connect and plays
 * the browser through the server's authorize pages. Tests then step the market and wait for its
 * quotes, fills and balances to reach tickers, charts, directories and accounts; teardown removes
 * the global orders, instruments and tickers they added.
 */
package app.ralnobex;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.config.AnalysisCache;
import app.dom.OrderTicket;
import app.license.License;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickListener;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.SeriesPlayer;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Instant;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Market;
import standin.RalnoBexServer;
import standin.TrailingStopWalk;
import com.melsanex.platform.service.RestoreGlobalState;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The RalnoBex connector against its stand-in, started here on a free port over the sample market; it connects as
 * the start does (the login dialog), and the test is the browser the connector sends to the login page.
 */
@ExtendWith(RestoreGlobalState.class)
class RalnoBexServiceTest
{
  /**
   * The simulated market the server serves; each step() moves its quotes and trades and can fill
   * resting orders.
   */
  Market market;
  RalnoBexServer server;
  RalnoBexService service;
  /**
   * The value ServiceHome.register returns for the service; connect, disconnect and unregister all
   * go through it.
   */
  ServiceConnection cs;

  @BeforeAll
  static void fx()
  {
    startFx();
  }

  @BeforeEach
  void setUp() throws Exception
  {
    market = Market.sample();
    market.step();
    // Port 0 lets the system pick a free port, so the URL is read back from the server.
    server = RalnoBexServer.start(market, 0);
    service = new RalnoBexService();
    // Registered as TRADE_STATION, the source type that tearDown uses to find this connector's
    // instruments and tickers.
    cs = ServiceHome.register(service, new ConnectionInfo(ServiceType.TRADE_STATION, null));
    // Points every request and the login page at the local server rather than at a real one.
    service.getConnectionInfo().setServer(server.getUrl());
  }

  @AfterEach
  void tearDown()
  {
    // The connection is closed before it is unregistered, and the server stops only after both.
    cs.disconnect();
    ServiceHome.unregister(cs);
    // each test's market numbers its orders from 1001 again: the last test's orders go
    OrderDirectory.removeByAccount("DEMO1");
    OrderDirectory.removeByAccount("DEMO2");
    // the instruments and tickers the stand-in gave stay out of the other connectors' tests
    for (MWInstrument i : MWInstrument.getAll())
      if (i.getSourceType() == ServiceType.TRADE_STATION) MWInstrument.remove(i);
    for (LiveTicker t : LiveTicker.getAllLoaded())
      if (t.getInstrument().getSourceType() == ServiceType.TRADE_STATION) LiveTicker.deleteTicker(t.getInstrument());
    server.stop();
  }

  /** Connects as the start does, on a thread of its own: the login dialog opens and its Connect is pressed. */
  FutureTask<Boolean> startConnect() throws Exception
  {
    // ServiceHome.connect does not return until the browser login has reached the connector, so it
    // runs on its own thread while this one drives the dialog; the task's value is connect's
    // result.
    FutureTask<Boolean> connect = new FutureTask<>(() -> ServiceHome.connect(cs));
    new Thread(connect).start();
    // A one-element array lets the polling lambda hand the button it found back out.
    Button[] button = new Button[1];
    waitFor("the login dialog with its Connect button", () -> (button[0] = connectButton()) != null);
    // The button is fired on the FX thread, where JavaFX controls must be used.
    Platform.runLater(button[0]::fire);
    return connect;
  }

  static Button connectButton()
  {
    try {
      // Windows and their scene graphs are read on the FX thread as well.
      return onFx(() -> {
        for (Window w : Window.getWindows()) {
          // A window with no scene has no buttons to search.
          if (w.getScene() == null) continue;
          // A match needs the BTN_CONNECT text and an enabled button, so a disabled one keeps the
          // wait going.
          for (Node n : w.getScene().getRoot().lookupAll(".button"))
            if (n instanceof Button && "BTN_CONNECT".equals(((Button)n).getText()) && !n.isDisabled()) return (Button)n;
        }
        // Null, like a failed lookup below, tells waitFor to poll again.
        return null;
      });
    } catch (Exception e) { return null; }
  }

  /**
   * What the user's browser does: it opens the login page the connector sent it to, sends the user and password,
   * and follows the redirect to the connector's listener. The status of the login.
   */
  int logIn(String password) throws Exception
  {
    // The connector's private redirectUri is read by reflection; it is set only once the connector
    // has started its login and opened its listener.
    Field field = RalnoBexService.class.getDeclaredField("redirectUri");
    field.setAccessible(true);
    waitFor("the browser sent to the login page", () -> field.get(service) != null);
    String redirect = (String)field.get(service);
    // HTTP/1.1 with redirects turned off, so the 302 and its Location can be checked and then
    // followed by hand.
    HttpClient browser = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NEVER).build();
    // The same encoded client_id and redirect_uri go to both the page request and the form post.
    String params = "client_id=" + enc(RalnoBexService.CLIENT_ID) + "&redirect_uri=" + enc(redirect);
    // A GET of /authorize with response_type=code returns the login page.
    HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create(server.getUrl() + "/authorize?response_type=code&" + params)).build(),
        HttpResponse.BodyHandlers.ofString());
    assertTrue(page.body().contains("password"), "the login page asks for the password");
    // The form post carries user demo and the given password.
    HttpResponse<String> login = browser.send(HttpRequest.newBuilder(URI.create(server.getUrl() + "/authorize"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(params + "&username=demo&password=" + enc(password))).build(), HttpResponse.BodyHandlers.ofString());
    String location = login.headers().firstValue("Location").orElse(null);
    // Only an accepted login (302) is followed; a refused one returns its status without reaching
    // the connector's listener.
    if (login.statusCode() == 302) {
      // The redirect must lead to the connector's own listener.
      assertTrue(location.startsWith(redirect), location);
      // Following the redirect delivers the login to the connector, whose page reports success.
      HttpResponse<String> done = browser.send(HttpRequest.newBuilder(URI.create(location)).build(), HttpResponse.BodyHandlers.ofString());
      assertTrue(done.body().contains("Login Successful"), done.body());
    }
    // 302 when the password is accepted, 401 when it is refused.
    return login.statusCode();
  }

  /**
   * Form-encodes a value as UTF-8.
   */
  static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

  /**
   * The successful login path: fails unless connect reports true within 30 seconds.
   */
  void connect() throws Exception
  {
    FutureTask<Boolean> connect = startConnect();
    assertEquals(302, logIn("demo"));
    assertTrue(connect.get(30, TimeUnit.SECONDS));
  }

  MWInstrument find(String symbol, InstrumentType type)
  {
    // The trailing nulls leave exchange and currency open; the result is wrapped by
    // MWInstrument.create.
    return MWInstrument.create(service.findInstrument(symbol, type, null, null));
  }

  @Test
  void aWrongPasswordIsRefusedAtTheLoginPageAndTheRightOneLogsInWithTheAccounts() throws Exception
  {
    FutureTask<Boolean> connect = startConnect();
    // A wrong password is refused at the login page itself.
    assertEquals(401, logIn("wrong"));
    // The pause gives the connector time to finish if a code had reached it; it must still be
    // waiting.
    Thread.sleep(300);
    assertFalse(connect.isDone(), "no code reached the connector: it still waits for the login");
    assertEquals(302, logIn("demo"));
    assertTrue(connect.get(30, TimeUnit.SECONDS));
    assertTrue(service.isConnected2());
    assertEquals("demo", service.getUsername());
    assertEquals(List.of("DEMO1", "DEMO2"), service.getAccountIds());
    // Balances arrive after connect returns, hence the wait for DEMO2's 25000 cash.
    waitFor("the balances of DEMO2", () -> service.getAccount("DEMO2").getCashBalance() == 25000);

    // The token is read straight from the service's authToken field.
    String token = service.authToken.getAccessToken();
    service.refreshToken();
    assertNotEquals(token, service.authToken.getAccessToken(), "the refresh gets a new token");
    // Exactly one MSFT stock is found with the refreshed token.
    assertEquals(1, service.searchInstruments("MSFT", null, InstrumentType.STOCK, null, null, true).size(), "requests go on with it");
  }

  @Test
  void afterADisconnectAndConnectTheAccountsPageReadsTheBalances() throws Exception
  {
    connect();
    waitFor("the balances of DEMO2", () -> service.getAccount("DEMO2").getCashBalance() == 25000);
    cs.disconnect();
    // the browser waits for the second login's listener
    Field redirect = RalnoBexService.class.getDeclaredField("redirectUri");
    redirect.setAccessible(true);
    // Without this reset, logIn would read the first connection's redirect at once instead of
    // waiting for the new one.
    redirect.set(service, null);
    connect();
    // the Accounts page lists Account.getAll()
    Account shown = Account.getAll().stream().filter(a -> a.getAccountID().equals("DEMO2")).findFirst().get();
    // Both balance and cash must show on the same account object the Accounts page lists.
    waitFor("the Accounts page's balance and cash of DEMO2", () -> shown.getBalance() == 25000 && shown.getCashBalance() == 25000);
  }

  @Test
  void theSearchFindsAStockAndItsChartGetsTheStandInsBars() throws Exception
  {
    connect();
    // A partial symbol finds exactly one stock, AAPL.
    List<MWInstrument> found = service.searchInstruments("AAP", null, InstrumentType.STOCK, null, null, true);
    assertEquals(1, found.size());
    MWInstrument aapl = MWInstrument.create(found.get(0));
    assertEquals("AAPL", aapl.getSymbol());
    // An unknown symbol yields an empty list, not null.
    assertTrue(service.searchInstruments("NOSUCH", null, InstrumentType.STOCK, null, null, true).isEmpty());

    long now = System.currentTimeMillis();
    // A bar size of 1440 minutes asks for daily bars over the last 30 days.
    List bars = ServiceHome.getBars(new DataRequest(null, aapl, 1440, false), now - 30 * 86400000L, now);
    // a range that runs into today the connector asks up to the day before by the program's clock (from a weekend,
    // Friday), which the stand-in answers with its days (of its own zone) up to that date's end, and then the last
    // days by count, which the stand-in answers up to now, the day forming too
    List<Market.Bar> expected = market.bars("AAPL", Market.Unit.DAY, 1, now - 30 * 86400000L, now);
    assertFalse(expected.isEmpty());
    // The connector may give one day more than the market's own range, never fewer.
    assertTrue(bars.size() >= expected.size() && bars.size() <= expected.size() + 1, "the days asked for (the first whole): " + bars.size());
    // Bars are matched from the newest back; dates compare in each side's own zone and closes as
    // floats.
    for (int i = 1; i <= expected.size(); i++) {
      Market.Bar e = expected.get(expected.size() - i);
      Bar b = (Bar)bars.get(bars.size() - i);
      assertEquals(Instant.ofEpochMilli(e.time()).atZone(market.zone()).toLocalDate(), Instant.ofEpochMilli(b.getStartTime()).atZone(aapl.resolveTimeZone().toZoneId()).toLocalDate());
      assertEquals((float)e.close(), b.getClose());
    }

    // Five-minute bars over the last 7 days.
    List fives = ServiceHome.getBars(new DataRequest(null, aapl, 5, false), now - 7 * 86400000L, now);
    // up to now too, the bar forming last
    List<Market.Bar> asked5 = market.bars("AAPL", Market.Unit.MINUTE, 5, now - 7 * 86400000L, now);
    assertFalse(fives.isEmpty());
    Bar lastFive = (Bar)fives.get(fives.size() - 1);
    // Only the newest bar is compared: its start time and close must equal the market's.
    assertEquals(asked5.get(asked5.size() - 1).time(), lastFive.getStartTime(), "a 5-minute bar starts when the stand-in's does");
    assertEquals((float)asked5.get(asked5.size() - 1).close(), lastFive.getClose());
  }

  @Test
  void aWatchedStocksQuotesMoveWithTheMarket() throws Exception
  {
    connect();
    LiveTicker ticker = LiveTicker.get(find("MSFT", InstrumentType.STOCK));
    // The subscription's snapshot is the only source of the 52-week high, so a positive value
    // means it arrived.
    service.registerLevel1(ticker);
    waitFor("the subscription's snapshot, with the 52-week range only it gives", () -> ticker.getHigh52Week() > 0);
    // Three steps, each quote waited for; bid, ask and last must all match as floats, and the
    // message shows both sides.
    for (int i = 0; i < 3; i++) {
      market.step();
      Market.Quote q = market.quote("MSFT");
      waitFor("the streamed quote " + q.bid() + "/" + q.ask() + "/" + q.last() + " reaches the ticker: " + ticker.getBidPrice() + "/" + ticker.getAskPrice() + "/" + ticker.getLastPrice(), () -> ticker.getBidPrice() == (float)q.bid() && ticker.getAskPrice() == (float)q.ask() && ticker.getLastPrice() == (float)q.last());
    }
  }

  @Test
  void aStreamedQuoteWhoseDayVolumeGrewIsATradeOnTheChart() throws Exception
  {
    connect();
    // BarSize.getBarSize(1) opens a one-minute chart.
    ChartFx.start();
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
    AnalysisCache.clearCache(aapl); // a chart of AAPL is of this connector's instrument, not of another's test
    ChartFrame frame = ChartFx.open(aapl, BarSize.getBarSize(1));
    SeriesPlayer player = frame.getChart().getGraph().getDataModel();
    // heard after the chart, which takes each trade on the FX thread
    List<Tick2> got = new CopyOnWriteArrayList<>();
    TickListener trades = t -> got.add((Tick2)t);
    // The listener is added after the chart opens, so it hears trades after the chart's own
    // listener.
    LiveTicker.get(aapl).addTickListener(trades);
    try {
      ChartFx.waitFor(() -> player.getLoadedBars() > 0);
      // the stream's first quote gives the day volume that its next ones grow from
      Market.Trade[] made = new Market.Trade[1];
      // Each poll steps the market, takes its newest trade and allows 200 ms for it to stream in;
      // it ends once a tick of that price and size has arrived.
      waitFor("a streamed quote with the market's trade", () -> {
        market.step();
        List<Market.Trade> l = market.trades("AAPL", 0, Long.MAX_VALUE);
        made[0] = l.get(l.size() - 1);
        Thread.sleep(200);
        return got.stream().anyMatch(t -> t.getPrice() == (float)made[0].price() && t.getVolume() == made[0].size());
      });
      // The chart's last bar is read on the FX thread and must close at that trade's price.
      assertEquals((float)made[0].price(), ChartFx.fx(() -> player.getLastBar().getClose()), "the chart's last bar takes it");
      // the walk starts its day again: the new day's first quote, its day volume below the last one's, is a trade of that volume
      for (long volume = 0; market.quote("AAPL").volume() > volume; market.step()) volume = market.quote("AAPL").volume();
      List<Market.Trade> l = market.trades("AAPL", 0, Long.MAX_VALUE);
      Market.Trade first = l.get(l.size() - 1);
      // Both the ticker's day volume and the newest heard tick must match the new day's first
      // trade.
      waitFor("the new day's first trade", () -> LiveTicker.get(aapl).getDayVolume() == first.volume()
          && got.get(got.size() - 1).getPrice() == (float)first.price() && got.get(got.size() - 1).getVolume() == first.size());
    }
    finally {
      // The listener, chart and cache are released even when an assertion fails.
      LiveTicker.get(aapl).removeTickListener(trades);
      ChartFx.close(frame);
      AnalysisCache.clearCache(aapl);
    }
  }

  @Test
  void theFormingBarAfterALoadHoldsEachOfItsTrades() throws Exception
  {
    connect();
    ChartFx.start();
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
    AnalysisCache.clearCache(aapl);
    while (System.currentTimeMillis() % 60000 > 45000) Thread.sleep(100);
    // trades of this minute before the chart's first load
    market.step();
    market.step();
    // The wait above keeps at least 15 seconds of the minute, so trades before and after the load
    // fall into one minute bar.
    ChartFrame frame = ChartFx.open(aapl, BarSize.getBarSize(1));
    CompositeGraph chart = frame.getChart().getGraph();
    SeriesPlayer player = chart.getDataModel();
    try {
      ChartFx.waitFor(() -> player.getLoadedBars() > 0);
      // A day volume equal to the market's shows the stream's first quote has arrived.
      waitFor("the stream's first quote", () -> LiveTicker.get(aapl).getDayVolume() == market.quote("AAPL").volume());
      // Kept to detect a new tick by identity, not by value.
      Tick2 before = LiveTicker.get(aapl).getLastTick();
      // a streamed trade and a reload in the same second, the FX thread held as a busy chart holds it; then one after
      ChartFx.fx(() -> {
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(10);
        // The step happens while the FX thread is held, so its streamed trade arrives during the
        // reload.
        market.step();
        // A reload with an empty callback; the loop below holds the FX thread for up to 20 seconds
        // while it loads.
        chart.reload(() -> {});
        for (long until = System.currentTimeMillis() + 20000; player.isLoading() && System.currentTimeMillis() < until; ) Thread.sleep(10);
        return null;
      });
      // A different last tick object means the trade reached the ticker.
      waitFor("the trade at the chart's ticker", () -> LiveTicker.get(aapl).getLastTick() != before);
      Tick2 during = LiveTicker.get(aapl).getLastTick();
      market.step();
      waitFor("the next trade at the chart's ticker", () -> LiveTicker.get(aapl).getLastTick() != during);
      // The chart's last bar is read on the FX thread.
      Bar bar = ChartFx.fx(player::getLastBar);
      // Exactly one market bar from this start shows the chart's last bar is the market's newest
      // minute.
      List<Market.Bar> minute = market.bars("AAPL", Market.Unit.MINUTE, 1, bar.getStartTime(), Long.MAX_VALUE);
      assertEquals(1, minute.size(), "the chart's last bar is the stand-in's last");
      // Its volume must equal the market's, so trades before, during and after the reload are all
      // counted.
      assertEquals(minute.get(0).volume(), bar.getVolume());
    }
    finally {
      ChartFx.close(frame);
      AnalysisCache.clearCache(aapl);
    }
  }

  @Test
  void anOrderRestsIsModifiedThenFillsAndShowsInThePositionsAndTheAccount() throws Exception
  {
    connect();
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
    // Before a trade licence is set no instrument is tradable.
    assertFalse(ServiceHome.isInstrumentTradable(aapl), "an unlicensed user enters no order");
    setTradeLicence();
    try {
      assertTrue(ServiceHome.isInstrumentTradable(aapl));
      LiveTicker ticker = LiveTicker.get(aapl);
      double bid = market.quote("AAPL").bid();
      // A limit 20 under the bid, rounded by the instrument, rests in the market.
      MWOrder order = OrderDirectory.createLimitOrder("DEMO1", ticker, OrderAction.BUY, TIF.DAY, 10, aapl.round((float)(bid - 20)));
      ServiceHome.submitOrder(order, null);
      // The market already holds the order as WORKING when submitOrder returns.
      assertEquals(Market.Status.WORKING, market.order(order.getOrderId()).status(), "far under the market, it rests");
      assertFalse(order.isFilled());

      // Raised 20 over the bid, the limit crosses the ask and fills at once at the server.
      order.setLimitPrice(aapl.round((float)(bid + 20)));
      ServiceHome.modifyOrder5(order);
      assertEquals(Market.Status.FILLED, market.order(order.getOrderId()).status(), "raised through the ask, it fills");
      // the poll sets the order's status before its fill price
      waitFor("the order poll shows the fill", () -> order.isFilled() && order.getAvgFillPrice() != 0);
      // The poll's fill price must equal the market's, as a float.
      assertEquals((float)market.order(order.getOrderId()).fillPrice(), order.getAvgFillPrice());

      waitFor("the position shows the fill", () -> PositionDirectory.getPosition(aapl, service.getAccount("DEMO1")) == 10);
      // A step moves prices, so the equity compared below is freshly computed.
      market.step();
      double equity = market.account("DEMO1").equity();
      waitFor("the account shows the equity", () -> Math.abs(service.getAccount("DEMO1").getEquity() - equity) < 0.01);
    } finally {
      // The licence is cleared for the tests that follow.
      License.setCurrent(null);
    }
  }

  @Test
  void anOcoGroupRestsAtTheStandInAndTheFillOfOneCancelsTheOther() throws Exception
  {
    // Here the licence is set before connecting, unlike the test above.
    setTradeLicence();
    try {
      connect();
      MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
      LiveTicker ticker = LiveTicker.get(aapl);
      double bid = market.quote("AAPL").bid();
      MWOrder near = OrderDirectory.createLimitOrder("DEMO1", ticker, OrderAction.BUY, TIF.GTC, 5, aapl.round((float)(bid - 20)));
      MWOrder far = OrderDirectory.createLimitOrder("DEMO1", ticker, OrderAction.BUY, TIF.GTC, 5, aapl.round((float)(bid - 30)));
      // Both orders go as one OCO group and must share a non-null OCA id.
      ServiceHome.placeOCOOrders(List.of(near, far), null);
      assertEquals(Market.Status.WORKING, market.order(near.getOrderId()).status());
      assertEquals(Market.Status.WORKING, market.order(far.getOrderId()).status());
      assertNotNull(near.getOCAId());
      assertEquals(near.getOCAId(), far.getOCAId());

      // The fill is made at the market directly, so the connector learns of it only through its
      // poll.
      market.modify(near.getOrderId(), 0, bid + 20, 0);
      waitFor("the order poll shows the fill", near::isFilled);
      waitFor("and the other order of the group cancelled", far::isCancelled);
      // The cancel of the other order is also done at the server, not only shown locally.
      assertEquals(Market.Status.CANCELLED, market.order(far.getOrderId()).status());
    } finally {
      License.setCurrent(null);
    }
  }

  @Test
  void aCombosStopAndTargetRestAsOneGroupAndTheTargetsFillCancelsTheStop() throws Exception
  {
    connect();
    MWInstrument aapl = find("AAPL", InstrumentType.STOCK);
    LiveTicker ticker = LiveTicker.get(aapl);
    service.registerLevel1(ticker);
    // A live bid gives the combo's market entry a price to work from.
    waitFor("the quote", () -> ticker.getBidPrice() > 0);
    setTradeLicence();
    try {
      // A market entry with a stop and target attached, bought 5 on DEMO1.
      ServiceHome.placeComboOrder(Enums.OrderCombo.MKT_SL, ticker, service.getAccount("DEMO1"), OrderAction.BUY, 5, TIF.GTC, null, null);
      MWOrder stop = null, target = null;
      // Of AAPL's orders, the stop and the limit are picked out as stop and target.
      for (MWOrder o : OrderDirectory.findOrders(aapl)) if (o.isStop()) stop = o; else if (o.isLimit()) target = o;
      // Effectively final copies for use in the lambdas below.
      MWOrder stopOrder = stop, targetOrder = target;
      // Stop and target become active only once the entry has filled.
      waitFor("the stop and target sent at the entry's fill", () -> stopOrder.isActive() && targetOrder.isActive());
      assertEquals(Market.Status.WORKING, market.order(stop.getOrderId()).status());

      // The target sells, so moving its limit 20 under the bid fills it.
      market.modify(target.getOrderId(), 0, market.quote("AAPL").bid() - 20, 0);
      waitFor("the stop cancelled with the target's fill", stopOrder::isCancelled);
      assertEquals(Market.Status.CANCELLED, market.order(stop.getOrderId()).status());
    } finally {
      License.setCurrent(null);
    }
  }

  @Test
  void theOptionChainListsTheStandInsExpiriesStrikesAndOptions() throws Exception
  {
    connect();
    List<Long> expiries = service.getExpirations("AAPL", InstrumentType.OPTION, null);
    // Two expiries; the strikes listed are those of the first.
    assertEquals(2, expiries.size());
    assertEquals(List.of(185.0, 190.0, 195.0, 200.0), service.getStrikes("AAPL", InstrumentType.OPTION, null, expiries.get(0)));
    // Calls of the second expiry at strike 190, one only.
    List<MWInstrument> calls = service.getOptionsFiltered("AAPL", InstrumentType.OPTION, null, OptionType.CALL, expiries.get(1), 190.0, false);
    assertEquals(1, calls.size());
    assertEquals("AAPL270219C190", calls.get(0).getSymbol());
    assertEquals(190.0, calls.get(0).getStrikePrice());
  }

  @Test
  void aTrailingExitFromTheTicketTrailsByItsStopsDistanceFromTheMarketAndFillsWhereTheMarketTurnsBackByIt() throws Exception
  {
    connect();
    LiveTicker ticker = LiveTicker.get(find("AAPL", InstrumentType.STOCK));
    service.registerLevel1(ticker);
    // Waits until the ticker's bid equals the market's exactly, so the ticket starts from the
    // current quote.
    waitFor("the quote", () -> ticker.getBidPrice() == (float)market.quote("AAPL").bid());
    setTradeLicence();
    try {
      // A market buy of 10 that the ticket submits with a trailing exit.
      MWOrder entry = OrderDirectory.createMarketOrder("DEMO1", ticker, OrderAction.BUY, TIF.DAY, 10);
      // The ticket is built and clicked on the FX thread: the trail box ticked, then Submit fired.
      onFx(() -> { // the trailing exit's box ticked, its stop as the ticket gives it, submitted
        Parent root = new OrderTicket(entry).getScene().getRoot();
        root.lookupAll(".check-box").stream().map(n -> (CheckBox)n).filter(c -> "LBL_TRAIL_ORDER".equals(c.getText())).forEach(CheckBox::fire);
        root.lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_SUBMIT".equals(b.getText())).forEach(Button::fire);
        return null;
      });
      MWOrder exit = entry.getStopTrailOrder();
      // The exit gets an order id and reaches the market only after the entry fills.
      waitFor("the exit sent at the entry's fill", () -> exit.getOrderId() != null && market.order(exit.getOrderId()) != null);
      Market.Order trail = market.order(exit.getOrderId());
      assertEquals(Market.OrderType.TRAILING_STOP, trail.type(), "a trailing stop: " + trail);
      // The trail amount must equal the bid minus the exit's stop price, within 1e-4.
      assertEquals(market.quote("AAPL").bid() - exit.getAuxPrice(), trail.trail(), 1e-4, "trails by the distance of its stop from the market");
      TrailingStopWalk.assertFillsWhereTheMarketTurnsBack(market, trail, 2000, 1e-6);
    } finally {
      License.setCurrent(null);
    }
  }
}
