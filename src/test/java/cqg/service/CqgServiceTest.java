/*
 * Runs CqgService against a local CqgServer that serves a Market object, whose clock moves only
 * when a test calls market.step(). start connects one shared service through ServiceHome. Most
 * tests then read instruments, bars, quotes, depth, orders, positions and balances through the
 * platform's directories and compare them with the Market's own figures. The static state and the
 * Market's accounts carry over from test to test, so tests compare against current Market values
 * or against quantities read first. grantCqg flips a private static flag by reflection; start sets
 * it and stop clears it.
 */
package cqg.service;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.dom.OrderTicket;
import app.license.License;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DOM;
import com.melsanex.platform.sdk.common.DOMListener;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.RestoreGlobalState;
import com.melsanex.platform.ui.draw.TextBox;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.OrderLine;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.CqgServer;
import standin.Market;
import standin.TrailingStopWalk;

/**
 * The CQG connector against its stand-in (standin.CqgServer) on a free port, over the sample market,
 * whose clock the tests step by hand. The licence gate is passed by setting the licence's CQG grant
 * in the test's own call.
 */
@ExtendWith(RestoreGlobalState.class)
class CqgServiceTest
{
  static Market market;
  static CqgServer server;
  static CqgService service;
  static ServiceConnection connection;

  /** The licence's CQG grant, as the licence data holds it. */
  static void grantCqg(boolean granted) throws Exception
  {
    // The flag is private and static, so it is opened by reflection and written with a null
    // target.
    Field f=com.melsanex.platform.common.AppSettings.class.getDeclaredField("cqgEnabled");
    f.setAccessible(true);
    f.setBoolean(null, granted);
  }

  /**
   * Points the connection at the local server's port with the fixed username "demo"; only the name
   * and the password vary between calls.
   */
  static ConnectionInfo login(String name, String password)
  {
    ConnectionInfo info=new ConnectionInfo(ServiceType.CQG, name);
    info.setServer("ws://localhost:"+server.getPort());
    info.setUsername("demo");
    info.setPassword(password);
    return info;
  }

  @BeforeAll
  static void start() throws Exception
  {
    market=Market.sample();
    // Port 0 lets the server pick a free port, which getPort then reports for the connection
    // addresses.
    server=CqgServer.start(market, 0);
    grantCqg(true);
    service=new CqgService();
    // The service is registered first; the server address and credentials are then set on the
    // ConnectionInfo the service reports, before it connects.
    connection=ServiceHome.register(service, new ConnectionInfo(ServiceType.CQG, "cqg-test"));
    ConnectionInfo info=service.getConnectionInfo();
    info.setServer("ws://localhost:"+server.getPort());
    info.setUsername("demo");
    info.setPassword("demo");
    // Most tests depend on this shared connection, so start fails outright if reconnect2 does not
    // succeed.
    assertTrue(service.reconnect2());
  }

  @AfterAll
  static void stop() throws Exception
  {
    // The service is unregistered before the server closes, and the grant is cleared last.
    ServiceHome.unregister(connection);
    server.close();
    grantCqg(false);
  }

  @Test
  void loginIsRefusedUnlicensedAndWithAWrongPasswordAndAcceptedWithTheRightOne() throws Exception
  {
    CqgService other=new CqgService();
    // With the grant off, connecting must fail with E_CQG_API_ACCESS_FEE. The finally block
    // restores the grant even when the assertion fails, because the steps below and the later
    // tests need it.
    grantCqg(false);
    try
    {
      MWException ex=assertThrows(MWException.class, () -> other.connectWith(login("cqg-login", "demo"), true));
      assertTrue(ex.isError(ErrorCodes.E_CQG_API_ACCESS_FEE), "unlicensed: refused before any connection");
    }
    finally
    {
      grantCqg(true);
    }
    // With the grant back on, only the password decides the outcome: "wrong" fails with
    // E_CONNECTION_FAILED and "demo" connects.
    MWException ex=assertThrows(MWException.class, () -> other.connectWith(login("cqg-login", "wrong"), true));
    assertTrue(ex.isError(ErrorCodes.E_CONNECTION_FAILED));
    assertTrue(other.connectWith(login("cqg-login", "demo"), true));
  }

  @Test
  void aSymbolResolvesToTheServersContractAndAnUnknownOneToNothing() throws Exception
  {
    MWInstrument es=service.findInstrument("ES", null, null, null);
    assertNotNull(es);
    assertEquals(InstrumentType.FUTURE, es.getType());
    assertEquals(0.25, es.getMinTick(), 1e-9);
    assertEquals(50, es.getPointValue(), 1e-9);
    // getExpiryDate is an instant, so it is turned into a date in the market's zone before being
    // compared with the contract's expiry date.
    assertEquals(market.instrument("ES").expiry(), LocalDate.ofInstant(es.getExpiryDate().toInstant(), market.zone()));
    assertEquals(InstrumentType.STOCK, service.findInstrument("AAPL", null, null, null).getType());
    assertNull(service.findInstrument("NOSUCH", null, null, null));
  }

  @Test
  void aChartGetsTheServersDailyAndMinuteBars() throws Exception
  {
    MWInstrument aapl=service.findInstrument("AAPL", null, null, null);
    // 86400000 is one day in milliseconds, so the range covers the last 120 days.
    long now=System.currentTimeMillis(), from=now-120L*86400000L;
    List<Market.Bar> days=market.bars("AAPL", Market.Unit.DAY, 1, from, now);
    // The third DataRequest argument is the bar size in minutes: 1440 daily, 10080 weekly, 1 per
    // minute, and 0 for ticks at the tick request.
    List got=ServiceHome.getBars(new DataRequest(null, aapl, 1440, false), from, now);
    assertEquals(days.size(), got.size());
    for (int i=0; i<days.size(); i++) assertEquals(days.get(i).close(), ((Bar)got.get(i)).getClose(), 1e-4);
    // A weekly chart reaching further back stores its days where the daily chart has them
    ServiceHome.getBars(new DataRequest(null, aapl, 10080, false), from-30L*86400000L, now);
    assertEquals(days.size(), ServiceHome.getBars(new DataRequest(null, aapl, 1440, false), from, now).size(), "each day once");

    List<Market.Bar> minutes=market.bars("AAPL", Market.Unit.MINUTE, 1, now-7L*86400000L, now);
    got=ServiceHome.getBars(new DataRequest(null, aapl, 1, false), now-7L*86400000L, now);
    assertEquals(minutes.size(), got.size());
    // The first minute bar's start time must match exactly; the last bar's high is compared within
    // 1e-4.
    assertEquals(minutes.get(0).time(), ((Bar)got.get(0)).getStartTime());
    assertEquals(minutes.get(minutes.size()-1).high(), ((Bar)got.get(got.size()-1)).getHigh(), 1e-4);
  }

  @Test
  void aChartAt15MinutesGetsTheServersMinutesJoined() throws Exception
  {
    MWInstrument aapl=service.findInstrument("AAPL", null, null, null);
    // The cache is cleared so the 15-minute bars come from the server, not from minutes stored by
    // the earlier chart test.
    ServiceHome.clearCache(aapl);
    // from the start of that day: on the file's last weekday that day is a week back, and
    // now less seven days falls inside it, where a connector may start with the bar that holds it
    long now=System.currentTimeMillis(), from=market.dayStart(now-7L*86400000L);
    // assertSameBars compares the Market's own 15-minute bars with the bars the platform builds
    // from the server's minutes.
    assertSameBars(market.bars("AAPL", Market.Unit.MINUTE, 15, from, now), ServiceHome.getBars(new DataRequest(null, aapl, 15, false), from, now));
  }

  @Test
  void aTickRequestGetsTheServersTimeAndSales() throws Exception
  {
    MWInstrument es=service.findInstrument("ES", null, null, null);
    long now=System.currentTimeMillis(), from=now-2L*86400000L;
    List<Market.Trade> trades=market.trades("ES", from, now);
    List got=ServiceHome.getBars(new DataRequest(null, es, 0, false), from, now);
    assertEquals(trades.size(), got.size());
    // Every 97th trade is checked; the price is cast to float because Tick2 keeps it as a float.
    for (int i=0; i<trades.size(); i+=97)
    {
      assertEquals(trades.get(i).time(), ((Tick2)got.get(i)).getTime());
      assertEquals((float)trades.get(i).price(), ((Tick2)got.get(i)).getPrice());
    }
  }

  @Test
  void aWatchedTickerFollowsTheServersQuotes() throws Exception
  {
    LiveTicker msft=LiveTicker.get(service.findInstrument("MSFT", null, null, null));
    List<Float> seen=new ArrayList<>();
    // The listener keeps each distinct last price. It synchronizes on the list because property
    // changes may arrive on another thread while the test reads it.
    msft.addPropertyChangeListener(e -> { synchronized (seen) { if (!seen.contains(msft.getLastPrice())) seen.add(msft.getLastPrice()); } });
    // The subscription's first snapshot must show the current last price before any step.
    waitFor("the snapshot", () -> msft.getLastPrice()==(float)market.quote("MSFT").last());
    for (int i=0; i<8; i++)
    {
      market.step();
      Market.Quote q=market.quote("MSFT");
      // After each step, last, bid and ask must all reach the values of the Market's new quote,
      // captured in q for the lambda.
      waitFor("step "+i, () -> msft.getLastPrice()==(float)q.last() && msft.getBidPrice()==(float)q.bid() && msft.getAskPrice()==(float)q.ask());
    }
    // More than two distinct prices shows that the quotes moved with the steps, not just the
    // snapshot.
    synchronized (seen) { assertTrue(seen.size()>2, "the price moved: "+seen); }
  }

  @Test
  void aDomGetsTheServersDepth() throws Exception
  {
    LiveTicker aapl=LiveTicker.get(service.findInstrument("AAPL", null, null, null));
    List<DOM> books=new CopyOnWriteArrayList<>();
    // The cast picks the DOMListener overload. A CopyOnWriteArrayList lets books be added from the
    // feed's thread while waitFor iterates over them.
    aapl.addListener((DOMListener)books::add);
    market.step();
    Market.Quote q=market.quote("AAPL");
    waitFor("the ladder", () -> ladderIs(books, q));
  }

  @Test
  void anOrderRestsThenFillsAndThePositionAndAccountFollow() throws Exception
  {
    // The server has two accounts, DEMO1 and DEMO2; the test waits until both are known.
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    Account account=account(service, "DEMO1");
    MWInstrument es=service.findInstrument("ES", null, null, null);
    LiveTicker ticker=LiveTicker.get(es);
    double bid=market.quote("ES").bid();

    // A buy limit 5 below the bid cannot fill, so the order rests at the server.
    MWOrder order=OrderDirectory.createLimitOrder(account.getAccountID(), ticker, OrderAction.BUY, TIF.DAY, 2, (float)(bid-5));
    ServiceHome.submitOrder(order, null);
    // The test waits for the order to be active with a chain id before reading the server's copy
    // under getOrderId.
    waitFor("the order working", () -> order.isActive() && order.getChainId()!=null);
    assertEquals(Market.Status.WORKING, market.order(order.getOrderId()).status(), "rests at the server under the server's id");
    assertEquals(bid-5, market.order(order.getOrderId()).limitPrice(), 1e-9);

    // Raising the limit one above the ask makes the order marketable, so the modify fills it.
    order.setAdjustedLimitPrice((float)(market.quote("ES").ask()+1));
    ServiceHome.modifyOrder5(order);
    waitFor("the fill", order::isFilled);
    Market.Order filled=market.order(order.getOrderId());
    assertEquals(filled.fillPrice(), order.getAvgFillPrice(), 1e-4);
    assertEquals(filled.fillPrice(), order.getLastFillPrice(), 1e-4, "the fill's price, which a strategy's P/L takes");
    waitFor("the position", () -> PositionDirectory.findByInstrument(es, account.getAccountID())!=null
        && PositionDirectory.findByInstrument(es, account.getAccountID()).getQuantity()==2);

    // Four steps move the price so the exit realizes some P/L.
    for (int i=0; i<4; i++) market.step();
    MWOrder exit=OrderDirectory.createMarketOrder(account.getAccountID(), ticker, OrderAction.SELL, TIF.DAY, 2);
    ServiceHome.submitOrder(exit, null);
    waitFor("the exit", exit::isFilled);
    double realized=market.account("DEMO1").realizedPnl();
    waitFor("the position closed", () -> PositionDirectory.findByInstrument(es, account.getAccountID())==null
        || PositionDirectory.findByInstrument(es, account.getAccountID()).getQuantity()==0);
    // The expected balance is 100000 plus DEMO1's realized P/L as the Market reports it, which
    // includes P/L from earlier tests on that account.
    waitFor("the balance", () -> Math.abs(account.getBalance()-(100000+realized))<1e-6);
  }

  /** The ticket's GTD with no date picked: the working order takes a new price all the same */
  @Test
  void aGoodTillDateOrderWithoutItsDateTakesANewPrice() throws Exception
  {
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    MWInstrument es=service.findInstrument("ES", null, null, null);
    double bid=market.quote("ES").bid();
    // TIF.GTD with no date set; 20 below the bid keeps the order resting.
    MWOrder order=OrderDirectory.createLimitOrder(account(service, "DEMO1").getAccountID(), LiveTicker.get(es), OrderAction.BUY, TIF.GTD, 1, (float)(bid-20));
    ServiceHome.submitOrder(order, null);
    waitFor("the order working", () -> order.isActive() && order.getChainId()!=null);
    order.setAdjustedLimitPrice((float)(bid-21));
    ServiceHome.modifyOrder5(order);
    // The new limit is checked on the server's copy of the order, not on the local one.
    waitFor("the new price at the server", () -> Math.abs(market.order(order.getOrderId()).limitPrice()-(bid-21))<1e-9);
    // The order is cancelled so that no working order is left on DEMO1.
    ServiceHome.cancelOrder3(order);
  }

  @Test
  void aForexPositionsOpenPnLIsItsPriceChangeTimesItsQuantity() throws Exception
  {
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    Account account=account(service, "DEMO1");
    MWInstrument pair=service.findInstrument("EUR/USD", null, null, null);
    LiveTicker ticker=LiveTicker.get(pair);
    MWOrder buy=OrderDirectory.createMarketOrder(account.getAccountID(), ticker, OrderAction.BUY, TIF.DAY, 10000);
    ServiceHome.submitOrder(buy, null);
    waitFor("the position", () -> PositionDirectory.findByInstrument(pair, account.getAccountID())!=null
        && PositionDirectory.findByInstrument(pair, account.getAccountID()).getQuantity()==10000);
    Position position=PositionDirectory.findByInstrument(pair, account.getAccountID());
    try
    {
      float avg=position.getAvgPrice();
      while (Math.abs(market.quote("EUR/USD").last()-avg)<1e-4 || Math.abs(market.quote("EUR/USD").bid()-avg)<1e-4) market.step();
      Market.Quote q=market.quote("EUR/USD");
      waitFor("the pair's quote", () -> ticker.getBidPrice()==(float)q.bid() && ticker.getAskPrice()==(float)q.ask());
      // within polls for up to 30 seconds and its result is not used; the assertEquals that
      // follows checks the value and gives the message.
      within(30000, () -> Math.abs(position.getUnrealizedPnL()-(ticker.getLastPrice()-avg)*10000.0)<1e-6);
      // For example, an average of 1.1000 and a last of 1.1012 give 0.0012 × 10000 = 12.
      assertEquals((ticker.getLastPrice()-avg)*10000.0, position.getUnrealizedPnL(), 1e-6, "from "+avg+" to "+ticker.getLastPrice());
    }
    finally
    {
      // The exit is in the finally block so the 10000 position is closed even when the assertions
      // fail.
      MWOrder exit=OrderDirectory.createMarketOrder(account.getAccountID(), ticker, OrderAction.SELL, TIF.DAY, 10000);
      ServiceHome.submitOrder(exit, null);
      waitFor("the exit", exit::isFilled);
    }
  }

  /** CQG gives a fill's average price alone: the filled order's line on the chart reads it */
  @Test
  void aFilledOrdersLineOnTheChartReadsItsFillPrice() throws Exception
  {
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    // The trade licence is set for the chart's order lines; the finally block resets the licence
    // to null.
    setTradeLicence();
    Account account=account(service, "DEMO1");
    MWInstrument es=service.findInstrument("ES", null, null, null);
    ChartFx.start();
    ChartFrame frame=ChartFx.open(es, BarSize.getBarSize(1440));
    try
    {
      ChartFx.fx(() -> { frame.getChart().setAccount(account); return null; });
      // A buy limit one above the ask fills at once.
      MWOrder order=OrderDirectory.createLimitOrder(account.getAccountID(), LiveTicker.get(es), OrderAction.BUY, TIF.DAY, 1, (float)(market.quote("ES").ask()+1));
      ServiceHome.submitOrder(order, null);
      waitFor("the fill", order::isFilled);
      Graph g=frame.getChart().getGraph().getMainGraph();
      ChartFx.waitFor(() -> g.getTopFigures().stream().anyMatch(f -> f instanceof OrderLine && ((OrderLine)f).getOrder()==order));
      // The line's label is kept in a private field, read by reflection.
      Field button=OrderLine.class.getDeclaredField("m_mainButton");
      button.setAccessible(true);
      // The TextBox text is read on the FX thread.
      String label=ChartFx.fx(() -> ((TextBox)button.get(g.getTopFigures().stream().filter(f -> f instanceof OrderLine && ((OrderLine)f).getOrder()==order).findFirst().get())).getText());
      // The label is "BOT LMT 1@" followed by the server's fill price, formatted by the
      // instrument.
      assertEquals("BOT LMT 1@"+es.formatValue((float)market.order(order.getOrderId()).fillPrice()), label);
      // A market sell of one closes the position; the test does not wait for it.
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder(account.getAccountID(), LiveTicker.get(es), OrderAction.SELL, TIF.DAY, 1), null);
    }
    finally
    {
      ChartFx.close(frame);
      License.setCurrent(null);
    }
  }

  @Test
  void eachAccountReadsItsOwnBalance() throws Exception
  {
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    Account second=account(service, "DEMO2");
    // DEMO2 starts from 25000; its balance must track that plus the Market's realized P/L for
    // DEMO2.
    waitFor("the second account's balance", () -> Math.abs(second.getBalance()-(25000+market.account("DEMO2").realizedPnl()))<1e-6);
  }

  @Test
  void aComboOrdersStopAndTargetGoWithTheirEntryOnce() throws Exception
  {
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    Account account=account(service, "DEMO2");
    MWInstrument es=service.findInstrument("ES", null, null, null);
    LiveTicker ticker=LiveTicker.get(es);
    // Level 1 is registered so the ticker has a bid for the combo, and it is unregistered at the
    // end.
    service.registerLevel1(ticker);
    waitFor("the quote", () -> ticker.getBidPrice()>0);

    ServiceHome.placeComboOrder(OrderCombo.MKT_SL, ticker, account, OrderAction.BUY, 1, TIF.DAY, null, null);
    List<MWOrder> exits=new ArrayList<>();
    // The exits are the SELL orders on ES for DEMO2 that are in the directory as soon as
    // placeComboOrder returns.
    for (MWOrder o : OrderDirectory.findOrders(es)) if (account.getAccountID().equals(o.getAccountID()) && o.getAction()==OrderAction.SELL) exits.add(o);
    assertEquals(2, exits.size());
    waitFor("the exits working", () -> exits.get(0).isActive() && exits.get(1).isActive());
    // The server must hold exactly three orders for DEMO2; sending an exit twice would raise the
    // count.
    assertEquals(3, market.orders("DEMO2").size(), "the entry, its stop and its target, each placed once");
    service.unregisterLevel1(ticker);
  }

  /** The server keeps a bracket's exits in one group, read back at a reconnect: a fill after it leaves the other exit to the server's cancel */
  @Test
  void aBracketsTargetFilledAfterAReconnectHasItsStopCancelledByTheServerAlone() throws Exception
  {
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    Account account=account(service, "DEMO1");
    LiveTicker ticker=LiveTicker.get(service.findInstrument("ES", null, null, null));
    Position held=PositionDirectory.findByInstrument(ticker.getInstrument(), account.getAccountID());
    // Earlier tests may leave an ES position on DEMO1, so its quantity is read first and the
    // closed check compares with it.
    float before=held==null ? 0 : held.getQuantity();
    Market.Quote q=market.quote("ES");
    MWOrder entry=OrderDirectory.createMarketOrder(account.getAccountID(), ticker, OrderAction.BUY, TIF.DAY, 1);
    // The target is 50 above the ask and the stop 50 below the bid, both GTC, so both stay working
    // until the test moves them.
    MWOrder target=OrderDirectory.createLimitOrder(account.getAccountID(), ticker, OrderAction.SELL, TIF.GTC, 1, (float)(q.ask()+50));
    MWOrder stop=OrderDirectory.createStopOrder(account.getAccountID(), ticker, OrderAction.SELL, TIF.GTC, 1, (float)(q.bid()-50));
    entry.setLimitOrder(target);
    entry.setStopTrailOrder(stop);
    // Entry, stop and target are sent together as one bracket.
    ServiceHome.placeOrder(entry, stop, target, null, null, true, null);
    waitFor("the exits working at the server", () -> entry.isFilled() && market.order(target.getOrderId())!=null && market.order(stop.getOrderId())!=null
        && market.order(target.getOrderId()).status()==Market.Status.WORKING && market.order(stop.getOrderId()).status()==Market.Status.WORKING);
    String targetId=target.getOrderId(), stopId=stop.getOrderId();

    // File > DISCONNECT, then CONNECT, logged in again as the login dialog left it: the orders are read anew from the server
    Field login=com.melsanex.platform.service.BrokerService.class.getDeclaredField("workspaceConnected");
    // workspaceConnected is set by reflection so that connectServices reconnects this service as
    // if after a login, after refreshServices has dropped the connection.
    login.setAccessible(true);
    login.setBoolean(service, true);
    ServiceHome.refreshServices();
    ServiceHome.connectServices(null);
    // The exits are looked up again by the ids saved before the reconnect, and both must come back
    // active.
    waitFor("the exits read back", () -> OrderDirectory.findOrder(targetId)!=null && OrderDirectory.findOrder(targetId).isActive()
        && OrderDirectory.findOrder(stopId)!=null && OrderDirectory.findOrder(stopId).isActive());
    MWOrder after=OrderDirectory.findOrder(targetId);
    // Repricing the target one below the bid makes it fill.
    after.setAdjustedLimitPrice((float)(market.quote("ES").bid()-1));
    java.io.PrintStream err=System.err;
    java.io.ByteArrayOutputStream log=new java.io.ByteArrayOutputStream();
    // System.err is captured in log so the check below can search it for E_CANCEL_ORDER; the
    // finally block restores it.
    System.setErr(new java.io.PrintStream(log, true));
    // the program's tasks (its 20 workers) wait until the server's cancel of the stop is read, so that a cancel of the program's goes after it
    java.util.concurrent.CountDownLatch read=new java.util.concurrent.CountDownLatch(1);
    // Each of the 20 tasks blocks on the latch for at most 10 seconds, so the workers free
    // themselves even if the test fails before the latch is counted down.
    for (int i=0; i<20; i++) com.melsanex.common.CommonContext.addTask((Runnable)() -> { try { read.await(10, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException e) {} });
    try
    {
      ServiceHome.modifyOrder5(after);
      waitFor("the target filled", after::isFilled);
      waitFor("the stop cancelled", () -> market.order(stopId).status()==Market.Status.CANCELLED && OrderDirectory.findOrder(stopId).isCancelled());
      // The workers are released only after the stop's cancel has been read from the server.
      read.countDown();
      waitFor("the position closed", () -> {
        Position pos=PositionDirectory.findByInstrument(ticker.getInstrument(), account.getAccountID());
        return (pos==null ? 0 : pos.getQuantity())==before;
      });
      // the server cancels the stop itself: the program's cancel of it too is refused
      assertFalse(within(2000, () -> log.toString().contains("E_CANCEL_ORDER")), log.toString());
    }
    finally { read.countDown(); System.setErr(err); }
  }

  @Test
  void aTicketWithExitsRefusedByTheServerStaysOpenAndLeavesNoOrder() throws Exception
  {
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    MWInstrument es=service.findInstrument("ES", null, null, null);
    LiveTicker ticker=LiveTicker.get(es);
    service.registerLevel1(ticker);
    waitFor("the quote", () -> ticker.getBidPrice()>0);
    startFx();
    setTradeLicence();
    try
    {
      // An entry at quantity 0, five below the bid, is one the server refuses.
      MWOrder entry=OrderDirectory.createLimitOrder(account(service, "DEMO1").getAccountID(), ticker, OrderAction.BUY, TIF.DAY, 0, ticker.getBidPrice()-5);
      // The ticket is submitted with its exits through a helper from another connector's test
      // class, which returns the ticket.
      OrderTicket ticket=fxcm.FxcmServiceTest.submitWithExits(entry, false, ticker.getBidPrice()+5, ticker.getBidPrice()-10);
      assertTrue(entry.isRejected() && onFx(ticket::isShowing), "the refusal shown, the ticket open");
      onFx(() -> { ticket.close(); return null; });
      // The refused entry must leave no order at quantity 0 in the directory.
      assertEquals(List.of(), OrderDirectory.findOrders(es).stream().filter(o -> o.getQuantity()==0).toList(), "no order left at quantity 0");
    }
    finally
    {
      License.setCurrent(null);
      service.unregisterLevel1(ticker);
    }
  }

  @Test
  void aTrailingExitFromTheTicketStartsAtItsStopAndFillsWhereTheMarketTurnsBackByItsTrail() throws Exception
  {
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    Account account=account(service, "DEMO1");
    MWInstrument es=service.findInstrument("ES", null, null, null);
    LiveTicker ticker=LiveTicker.get(es);
    service.registerLevel1(ticker);
    // The test waits until the ticker's ask equals the Market's, because the ticket derives the
    // trail's stop from it.
    waitFor("the quote", () -> ticker.getAskPrice()==(float)market.quote("ES").ask());
    startFx();
    setTradeLicence();
    try
    {
      MWOrder entry=OrderDirectory.createMarketOrder(account.getAccountID(), ticker, OrderAction.BUY, TIF.DAY, 1);
      onFx(() -> { // the trailing exit's box ticked, its stop as the ticket gives it, submitted
        Parent root=new OrderTicket(entry).getScene().getRoot();
        // The check box is found by its label key LBL_TRAIL_ORDER, and the submit button by
        // BTN_SUBMIT.
        root.lookupAll(".check-box").stream().map(n -> (CheckBox)n).filter(c -> "LBL_TRAIL_ORDER".equals(c.getText())).forEach(CheckBox::fire);
        root.lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_SUBMIT".equals(b.getText())).forEach(Button::fire);
        return null;
      });
      float stop=entry.getStopTrailOrder().getAuxPrice();
      // For example, an ask of 4500.50 with a trail offset of 2 gives a stop of 4498.50.
      assertEquals(ticker.getAskPrice()-es.getTrailOffsetAmount(), stop, 1e-6, "the trail's stop, the trail amount under the price");
      waitFor("the exit trailing at the server", () -> market.orders("DEMO1").stream().anyMatch(o -> o.type()==Market.OrderType.TRAILING_STOP && o.status()==Market.Status.WORKING));
      Market.Order trail=market.orders("DEMO1").stream().filter(o -> o.type()==Market.OrderType.TRAILING_STOP && o.status()==Market.Status.WORKING).findFirst().get();
      // At the server, the trail distance must equal the current bid less that stop.
      assertEquals(market.quote("ES").bid()-stop, trail.trail(), 1e-6, "trails by the distance of its stop from the market");
      TrailingStopWalk.assertFillsWhereTheMarketTurnsBack(market, trail, 2000, 1e-6);
      // The test waits for the ticker's last price to match the Market's before unregistering
      // level 1.
      waitFor("the last quote", () -> ticker.getLastPrice()==(float)market.quote("ES").last());
    }
    finally
    {
      License.setCurrent(null);
      service.unregisterLevel1(ticker);
    }
  }
}
