/*
 * Drives the connector end to end against an OecServer on a free port. The server serves a market
 * loaded from a CSV file, and the tests call market.step() to move its prices and make trades. One
 * market, one server and one registered connector are built in start() and shared by every test,
 * so the accounts DEMO1 and DEMO2 and the instruments registered by find carry over from test to
 * test. Each test compares what the program sees, through ServiceHome, LiveTicker, the order and
 * position directories or a chart window, with the server's own view read from market. Window
 * steps run on the FX thread through ChartFx and onFx, and the tests wait on results with waitFor.
 */
package app.oec;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.config.AnalysisCache;
import app.dom.OrderTicket;
import app.instruments.BrokerSearchPane;
import app.license.License;
import app.search.SymbolSearchDialog;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderType;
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
import com.melsanex.platform.ui.draw.SeriesPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Market;
import standin.OecServer;
import standin.TrailingStopWalk;
import com.melsanex.platform.service.RestoreGlobalState;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The OEC connector against its stand-in (standin.OecServer) on a free port, over the sample market with
 * four options on ES added; the tests step the market's clock by hand. Instruments are registered as the
 * program registers a looked-up one.
 */
@ExtendWith(RestoreGlobalState.class)
class OECServiceTest
{
  @TempDir
  static Path dir;
  /**
   * Shared by every test: the market the server serves and the tests step, the server on its free
   * port, the connector, and the connection under which ServiceHome holds it.
   */
  static Market market;
  static OecServer server;
  static OECService service;
  static ServiceConnection connection;

  /**
   * Builds a fresh ConnectionInfo for the running server with the given password, for a connector
   * other than the shared one.
   */
  static ConnectionInfo login(String password)
  {
    ConnectionInfo info=new ConnectionInfo(ServiceType.OEC, "oec-login");
    info.setServer("localhost:"+server.getPort());
    info.setUsername("demo");
    info.setPassword(password);
    return info;
  }

  /**
   * Looks the symbol up through the shared connector and registers the result with
   * MWInstrument.create. It fails with the symbol as the message when the server has no such
   * contract.
   */
  static MWInstrument find(String symbol)
  {
    MWInstrument i=service.findInstrument(symbol, null, null, null);
    assertNotNull(i, symbol);
    return MWInstrument.create(i);
  }

  @BeforeAll
  static void start() throws Exception
  {
    Path file=dir.resolve("market.csv");
    // Each option line is inserted at index 1, after the file's first line. Together they give ES
    // two expiries: February, with calls at 5300 and 5350 and a put at 5300, and March, with one
    // call.
    List<String> lines=new ArrayList<>(Files.readAllLines(Market.SAMPLE));
    lines.add(1, "#instrument ESC5300A,ES Feb 5300 call,OPTION,CME,USD,0.25,50,20270219,ES,5300,C");
    lines.add(1, "#instrument ESP5300A,ES Feb 5300 put,OPTION,CME,USD,0.25,50,20270219,ES,5300,P");
    lines.add(1, "#instrument ESC5350A,ES Feb 5350 call,OPTION,CME,USD,0.25,50,20270219,ES,5350,C");
    lines.add(1, "#instrument ESC5300B,ES Mar 5300 call,OPTION,CME,USD,0.25,50,20270319,ES,5300,C");
    Files.write(file, lines);
    market=Market.load(file);
    // Port 0 lets the system choose a free port, which the tests read back through getPort.
    server=OecServer.start(market, 0);
    // as at a start, no instrument of the market's that another connector made
    for (MWInstrument i : MWInstrument.getAll()) if (market.instrument(i.getSymbol())!=null) MWInstrument.remove(i);
    service=new OECService();
    // Registering with ServiceHome lets the tests' ServiceHome calls reach this connector. Its
    // connection info is then pointed at the server.
    connection=ServiceHome.register(service, new ConnectionInfo(ServiceType.OEC, "oec-test"));
    ConnectionInfo info=service.getConnectionInfo();
    info.setServer("localhost:"+server.getPort());
    info.setUsername("demo");
    info.setPassword("demo");
    // The shared connector must connect before any test runs.
    assertTrue(service.reconnect2());
  }

  @AfterAll
  static void stop() throws Exception
  {
    // The connector is unregistered before the server closes.
    ServiceHome.unregister(connection);
    server.close();
  }

  @Test
  void aWrongPasswordIsRefusedAndTheRightOneAccepted() throws Exception
  {
    OECService other=new OECService();
    // The refused login surfaces as an MWException with E_CONNECTION_FAILED, and the same instance
    // can then connect with the right password.
    MWException ex=assertThrows(MWException.class, () -> other.connectWith(login("wrong"), true));
    assertTrue(ex.isError(ErrorCodes.E_CONNECTION_FAILED));
    assertTrue(other.connectWith(login("demo"), true));
  }

  @Test
  void aSearchAndASymbolFindTheServersContracts() throws Exception
  {
    List<MWInstrument> found=service.searchInstruments("EUR", null, null, null, null, true);
    // The search for "EUR" matches only EUR/USD, as a cash instrument. The same search filtered to
    // futures finds nothing.
    assertEquals(1, found.size());
    assertEquals("EUR/USD", found.get(0).getSymbol());
    assertEquals(InstrumentType.CASH, found.get(0).getType());
    assertTrue(service.searchInstruments("EUR", null, InstrumentType.FUTURE, null, null, true).isEmpty());

    MWInstrument es=service.findInstrument("ES", null, null, null);
    assertEquals(InstrumentType.FUTURE, es.getType());
    assertEquals(0.25, es.getMinTick(), 1e-9);
    assertEquals(50, es.getPointValue(), 1e-9);
    assertEquals(1, es.getPLDivisor(), 1e-9);
    // getExpiryDate gives an instant, so it is compared as a calendar date in the market's zone.
    assertEquals(market.instrument("ES").expiry(), LocalDate.ofInstant(es.getExpiryDate().toInstant(), market.zone()));
    assertEquals(InstrumentType.STOCK, service.findInstrument("MSFT", null, null, null).getType());
    // An unknown symbol gives null rather than an exception.
    assertNull(service.findInstrument("NOSUCH", null, null, null));
  }

  @Test
  void aChartGetsTheServersDailyAndMinuteBars() throws Exception
  {
    MWInstrument aapl=find("AAPL");
    // a whole minute, as the connector asks (it floors a later end), so both hold the same trades of the day
    long now=System.currentTimeMillis()/60000*60000, from=now-120L*86400000L;
    List<Market.Bar> days=market.bars("AAPL", Market.Unit.DAY, 1, from, now);
    // Bar size 1440 asks for daily bars. Their count and each close must match the server's own
    // bars over the same 120 days.
    List got=ServiceHome.getBars(new DataRequest(null, aapl, 1440, false), from, now);
    assertEquals(days.size(), got.size());
    for (int i=0; i<days.size(); i++) assertEquals(days.get(i).close(), ((Bar)got.get(i)).getClose(), 1e-4);

    // from the start of that day: on the file's last weekday that day is a week back, and
    // now less seven days falls inside it, where a connector may start with the bar that holds it
    long from5=market.dayStart(now-7L*86400000L);
    List<Market.Bar> minutes=market.bars("AAPL", Market.Unit.MINUTE, 5, from5, now);
    got=ServiceHome.getBars(new DataRequest(null, aapl, 5, false), from5, now);
    assertEquals(minutes.size(), got.size());
    // The first bar must start where the server's first bar starts, not at an earlier bar.
    assertEquals(minutes.get(0).time(), ((Bar)got.get(0)).getStartTime());
    assertEquals(minutes.get(3).high(), ((Bar)got.get(3)).getHigh(), 1e-4);
    assertEquals(minutes.get(3).low(), ((Bar)got.get(3)).getLow(), 1e-4);
  }

  @Test
  void twoLoadsOfTheSameBarsOrTicksAtOnceEachGetTheServersRows() throws Exception
  {
    // two charts of one symbol and bar size loading at once, and two of its ticks
    DataRequest r=new DataRequest(null, find("AAPL"), 15, false), ticks=new DataRequest(null, find("AAPL"), 0, false);
    long now=System.currentTimeMillis()/60000*60000, from=now-7L*86400000L;
    // The expected counts come straight from the market for the same range.
    int bars=market.bars("AAPL", Market.Unit.MINUTE, 15, from, now).size(), trades=market.trades("AAPL", from, now).size();
    ExecutorService two=Executors.newFixedThreadPool(2);
    Callable<List> load=() -> service.getHistory(r, from, now), loadTicks=() -> service.fetchHistory(ticks, from, now);
    // Two identical loads run together on two threads for three rounds, and each must get the full
    // set of rows. Bars are loaded with getHistory at 15 minutes, ticks with fetchHistory at bar
    // size 0.
    for (int i=0; i<3; i++) for (Future<List> f : two.invokeAll(List.of(load, load))) assertEquals(bars, f.get().size(), "attempt "+i);
    for (int i=0; i<3; i++) for (Future<List> f : two.invokeAll(List.of(loadTicks, loadTicks))) assertEquals(trades, f.get().size(), "ticks, attempt "+i);
    two.shutdown();
  }

  @Test
  void theFormingBarAfterAReloadHoldsEachOfItsTrades() throws Exception
  {
    ChartFx.start();
    MWInstrument aapl=find("AAPL");
    AnalysisCache.clearCache(aapl); // a chart of AAPL is of this connector's instrument, not of another's test
    ChartFrame frame=ChartFx.open(aapl, BarSize.getBarSize(2));
    SeriesPlayer player=frame.getChart().getGraph().getDataModel();
    try
    {
      // The chart has to hold bars before the market moves.
      ChartFx.waitFor(() -> player.getLoadedBars()>0);
      while (System.currentTimeMillis()%60000>50000) Thread.sleep(100);
      market.step();
      List<Market.Trade> l=market.trades("AAPL", 0, Long.MAX_VALUE);
      // The trade the step made is the market's last one.
      Market.Trade made=l.get(l.size()-1);
      waitFor("the trade at the chart's ticker", () -> LiveTicker.get(aapl).getLastTick()!=null && LiveTicker.get(aapl).getLastTick().getTime()==made.time());
      // the bar size picked 2 -> 1 minute: the reload's end, the end of the last 2-minute bar, lies ahead
      ChartFx.fx(() -> { frame.getChart().getGraph().setBarSize(BarSize.getBarSize(1)); return null; });
      // The reload is over once loading has stopped and the last bar is a 1-minute bar.
      ChartFx.waitFor(() -> !player.isLoading() && player.getLastBar()!=null && player.getLastBar().getBarSizeValue()==1);
      Bar bar=ChartFx.fx(player::getLastBar);
      // For example, a trade at 12:34:20.5 gives a bar starting at 12:34:00.
      assertEquals(made.time()/60000*60000, bar.getStartTime());
      // The bar's volume must equal the sizes of all trades from its start onward, so no trade of
      // the forming minute is lost or counted twice across the reload.
      assertEquals(market.trades("AAPL", bar.getStartTime(), Long.MAX_VALUE).stream().mapToLong(Market.Trade::size).sum(), bar.getVolume());
    }
    finally
    {
      ChartFx.close(frame);
      // The cache is cleared again, so later charts of AAPL do not start from this chart's bars.
      AnalysisCache.clearCache(aapl);
    }
  }

  @Test
  void aTickRequestGetsTheServersTimeAndSales() throws Exception
  {
    MWInstrument aapl=find("AAPL");
    // The range is not floored here, because ticks are compared one by one.
    long now=System.currentTimeMillis(), from=now-2L*86400000L;
    List<Market.Trade> trades=market.trades("AAPL", from, now);
    List got=ServiceHome.getBars(new DataRequest(null, aapl, 0, false), from, now);
    assertEquals(trades.size(), got.size());
    // Every 97th trade from index 0 is checked for its time and for its price, which is cast to
    // the float the tick holds.
    for (int i=0; i<trades.size(); i+=97)
    {
      assertEquals(trades.get(i).time(), ((Tick2)got.get(i)).getTime());
      assertEquals((float)trades.get(i).price(), ((Tick2)got.get(i)).getPrice());
    }
  }

  @Test
  void aWatchedTickerFollowsTheServersQuotes() throws Exception
  {
    LiveTicker msft=LiveTicker.get(find("MSFT"));
    List<Float> seen=new ArrayList<>();
    // The listener may run on another thread, so the list is guarded by its own lock. It keeps
    // each distinct last price once.
    msft.addPropertyChangeListener(e -> { synchronized (seen) { if (!seen.contains(msft.getLastPrice())) seen.add(msft.getLastPrice()); } });
    for (int i=0; i<8; i++)
    {
      market.step();
      Market.Quote q=market.quote("MSFT");
      // After each step the test waits until every quote field of the ticker equals the server's
      // quote for that step.
      waitFor("step "+i, () -> msft.getLastPrice()==(float)q.last() && msft.getBidPrice()==(float)q.bid() && msft.getAskPrice()==(float)q.ask()
          && msft.getBidSize()==q.bidSize() && msft.getAskSize()==q.askSize()
          && msft.getHigh()==(float)q.high() && msft.getLow()==(float)q.low() && msft.getOpen()==(float)q.open());
    }
    // More than two distinct prices must have been seen over the eight steps.
    synchronized (seen) { assertTrue(seen.size()>2, "the price moved: "+seen); }
  }

  @Test
  void aDomGetsTheServersDepth() throws Exception
  {
    LiveTicker reliance=LiveTicker.get(find("RELIANCE"));
    List<DOM> books=new CopyOnWriteArrayList<>();
    // a DOM window watches the ticker's quotes and its depth
    reliance.addPropertyChangeListener(e -> {});
    // Depth arrives as DOM snapshots in a copy-on-write list, so ladderIs can read the list while
    // updates keep coming.
    reliance.addListener((DOMListener)books::add);
    // the ladder merges the quote's inside with the depth as they arrive: it is the server's once both have come
    boolean same=false;
    // The loop runs at most ten steps and stops at the first step where within reports the ladder
    // matching within 2000 ms.
    for (int step=0; step<10 && !same; step++)
    {
      market.step();
      Market.Quote q=market.quote("RELIANCE");
      same=within(2000, () -> ladderIs(books, q));
    }
    assertTrue(same, "the ladder is the server's five levels a side");
  }

  @Test
  void theOptionChainOfAFutureHasItsExpiriesStrikesAndSeries() throws Exception
  {
    // ES is looked up and registered before its chain is asked for.
    find("ES");
    List<Long> expiries=service.getExpirations("ES", InstrumentType.FUTURE_OPTION, null);
    // There are two expiries, February and March, and the first is ESC5300A's.
    assertEquals(2, expiries.size());
    assertEquals(market.instrument("ESC5300A").expiry(), LocalDate.ofInstant(java.time.Instant.ofEpochMilli(expiries.get(0)), market.zone()));
    // Strikes of the first expiry only: ESC5300B's 5300 belongs to March, so the list holds 5300
    // and 5350, each once.
    assertEquals(List.of(5300.0, 5350.0), service.getStrikes("ES", InstrumentType.FUTURE_OPTION, null, expiries.get(0)));
    List<MWInstrument> puts=service.getOptionsFiltered("ES", InstrumentType.FUTURE_OPTION, null, OptionType.PUT, expiries.get(0), null, false);
    // ESP5300A is the only put of that expiry.
    assertEquals(1, puts.size());
    assertEquals("ESP5300A", puts.get(0).getSymbol());
    assertEquals(InstrumentType.FUTURE_OPTION, puts.get(0).getType());
  }

  @Test
  void anOrderRestsThenFillsAndThePositionAndAccountFollow() throws Exception
  {
    // The accounts come from the server after the connection is made, so every order test waits
    // until both are known.
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    Account account=account(service, "DEMO1");
    MWInstrument es=find("ES");
    LiveTicker ticker=LiveTicker.get(es);
    double bid=market.quote("ES").bid();

    // A buy at five under the bid stays below the market and rests.
    MWOrder order=OrderDirectory.createLimitOrder(account.getAccountID(), ticker, OrderAction.BUY, TIF.DAY, 2, (float)(bid-5));
    ServiceHome.submitOrder(order, null);
    assertTrue(order.isActive());
    // The server holds the order under the same id the program uses.
    assertEquals(Market.Status.WORKING, market.order(order.getOrderId()).status(), "rests at the server under the server's id");
    assertEquals(bid-5, market.order(order.getOrderId()).limitPrice(), 1e-9);

    // the confirm wakes the order's id after its tag: a modify waiting on the id at once would take that wake-up
    Thread.sleep(200);
    // A limit one over the ask crosses the market, so the modified order fills.
    order.setAdjustedLimitPrice((float)(market.quote("ES").ask()+1));
    ServiceHome.modifyOrder5(order);
    waitFor("the fill", order::isFilled);
    Market.Order filled=market.order(order.getOrderId());
    assertEquals(filled.fillPrice(), order.getAvgFillPrice(), 1e-4);
    waitFor("the position", () -> PositionDirectory.findByInstrument(es, account.getAccountID())!=null
        && PositionDirectory.findByInstrument(es, account.getAccountID()).getQuantity()==2);

    // Four steps let the price move between the entry and the exit.
    for (int i=0; i<4; i++) market.step();
    MWOrder exit=OrderDirectory.createMarketOrder(account.getAccountID(), ticker, OrderAction.SELL, TIF.DAY, 2);
    ServiceHome.submitOrder(exit, null);
    waitFor("the exit", exit::isFilled);
    double realized=market.account("DEMO1").realizedPnl();
    waitFor("the position closed", () -> PositionDirectory.findByInstrument(es, account.getAccountID()).getQuantity()==0);
    // The cash balance has to end at 100000 plus the realized P&L the server records for the
    // account.
    waitFor("the balance", () -> Math.abs(account.getCashBalance()-(100000+realized))<1e-6);
  }

  @Test
  void aBracketsExitsWaitForTheEntryAndOneCancelsTheOther() throws Exception
  {
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    Account account=account(service, "DEMO2");
    LiveTicker ticker=LiveTicker.get(find("ES"));
    Market.Quote q=market.quote("ES");
    MWOrder entry=OrderDirectory.createMarketOrder(account.getAccountID(), ticker, OrderAction.BUY, TIF.DAY, 1);
    MWOrder target=OrderDirectory.createLimitOrder(account.getAccountID(), ticker, OrderAction.SELL, TIF.GTC, 1, (float)(q.ask()+50));
    // The target sits 50 over the ask and the stop 50 under the bid, so neither exit triggers on
    // its own.
    MWOrder stop=OrderDirectory.createStopOrder(account.getAccountID(), ticker, OrderAction.SELL, TIF.GTC, 1, (float)(q.bid()-50));
    entry.setLimitOrder(target);
    entry.setStopTrailOrder(stop);
    // Entry, stop and target are placed as one bracket. The test then checks that the exits work
    // at the server only after the entry has filled.
    ServiceHome.placeOrder(entry, stop, target, null, null, true, null);
    waitFor("the entry filled", entry::isFilled);
    waitFor("the exits working at the server", () -> market.order(target.getOrderId())!=null && market.order(stop.getOrderId())!=null
        && market.order(target.getOrderId()).status()==Market.Status.WORKING && market.order(stop.getOrderId()).status()==Market.Status.WORKING);
    // The target is tied to the entry as its parent.
    assertEquals(entry.getOrderId(), target.getParentId());

    // A sell limit one under the bid crosses the market, so the target fills.
    target.setAdjustedLimitPrice((float)(market.quote("ES").bid()-1));
    java.io.PrintStream err=System.err;
    java.io.ByteArrayOutputStream log=new java.io.ByteArrayOutputStream();
    // System.err is captured so that a refused cancel logged there can be seen.
    System.setErr(new java.io.PrintStream(log, true));
    try
    {
      ServiceHome.modifyOrder5(target);
      waitFor("the target filled", target::isFilled);
      // The stop is cancelled at the server and is also marked cancelled in the program.
      waitFor("the stop cancelled", () -> market.order(stop.getOrderId()).status()==Market.Status.CANCELLED && stop.isCancelled());
      waitFor("the position flat", () -> { // looked up each time: none while a fill's reload of the positions makes them again
        Position pos=PositionDirectory.findByInstrument(ticker.getInstrument(), account.getAccountID());
        return pos!=null && pos.getQuantity()==0;
      });
      // the server cancels the stop itself: the program's cancel of it too is refused
      assertFalse(within(2000, () -> log.toString().contains("E_CANCEL_ORDER")), log.toString());
    }
    finally { System.setErr(err); }
  }

  @Test
  void aModifyThatFillsItsEntryAtOnceMovesItsServerHeldExitsAsTyped() throws Exception
  {
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    Account account=account(service, "DEMO2");
    LiveTicker ticker=LiveTicker.get(find("ES"));
    Market.Quote q=market.quote("ES");
    // An entry twenty under the bid rests, so its exits stay held at the server with it.
    MWOrder entry=OrderDirectory.createLimitOrder(account.getAccountID(), ticker, OrderAction.BUY, TIF.DAY, 1, (float)(q.bid()-20));
    MWOrder target=OrderDirectory.createLimitOrder(account.getAccountID(), ticker, OrderAction.SELL, TIF.GTC, 1, (float)(q.ask()+40));
    MWOrder stop=OrderDirectory.createStopOrder(account.getAccountID(), ticker, OrderAction.SELL, TIF.GTC, 1, (float)(q.bid()-30));
    entry.setLimitOrder(target);
    entry.setStopTrailOrder(stop);
    ServiceHome.placeOrder(entry, stop, target, null, null, true, null);
    waitFor("the exits held at the server", () -> entry.isActive() && target.isActive() && stop.isActive());

    // the Orders page's Modify: the entry over the ask, the exits at new prices
    q=market.quote("ES");
    entry.setAdjustedLimitPrice((float)(q.ask()+1));
    target.setAdjustedLimitPrice((float)(q.ask()+30));
    stop.setAdjustedAuxPrice((float)(q.bid()-10));
    long start=System.currentTimeMillis();
    // Modifying the whole bracket must return within 10 s.
    ServiceHome.modifyOrder3(entry, stop, target, null);
    assertTrue(System.currentTimeMillis()-start<10000, "no wait: "+(System.currentTimeMillis()-start)+" ms");
    waitFor("the entry filled", entry::isFilled);
    // The server's prices are compared with ==, so these doubles must equal the typed prices after
    // those went through a float.
    double limit=q.ask()+30, aux=q.bid()-10;
    waitFor("the exits working at the server as typed", () -> market.order(target.getOrderId())!=null && market.order(stop.getOrderId())!=null
        && market.order(target.getOrderId()).limitPrice()==limit && market.order(stop.getOrderId()).stopPrice()==aux);
    // The program's own exit orders must report the typed prices as well.
    assertEquals(limit, target.getLimitPrice(), 1e-6);
    assertEquals(aux, stop.getAuxPrice(), 1e-6);
  }

  @Test
  void anOrderOnAnInstrumentPickedInAChartWindowsSearchIsPlacedAtOnce() throws Exception
  {
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    ChartFx.start();
    // The chart opens on a stored symbol, and the search then replaces it with MSFT.
    ChartFrame frame=ChartFx.open(ChartFx.store("OECSRCH", BarSize.getBarSize(1440), 10, 11), BarSize.getBarSize(1440));
    try
    {
      // not waited for: the search, shown and waited for, keeps the action from returning
      Platform.runLater(() -> frame.getActionRegistry().perform(Action.SEARCH_INSTRUMENT));
      ChartFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof SymbolSearchDialog));
      // The dialog is fetched on the FX thread.
      SymbolSearchDialog search=onFx(() -> (SymbolSearchDialog)Window.getWindows().stream().filter(w -> w instanceof SymbolSearchDialog).findFirst().get());
      ListView results=onFx(() -> { // the service's tab: MSFT looked up at the server
        // The first tab of the dialog is the connector's search pane.
        BrokerSearchPane pane=(BrokerSearchPane)((TabPane)search.getScene().getRoot().lookup(".tab-pane")).getTabs().get(0).getContent();
        ((TextField)pane.lookup(".text-field")).setText("MSFT");
        // Buttons are matched by their text, BTN_SEARCH.
        pane.lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_SEARCH".equals(b.getText())).forEach(Button::fire);
        return (ListView)pane.getCenter();
      });
      waitFor("MSFT found", () -> !results.getItems().isEmpty());
      // Selecting the first result and pressing OK happen on the FX thread.
      onFx(() -> { results.getSelectionModel().select(0); search.getOkButton().fire(); return null; });
      waitFor("the chart of MSFT", () -> "MSFT".equals(frame.getInstrument2().getSymbol()));
      onFx(() -> null); // the window names it before the FX thread has put the chart's graphs of it in
      MWOrder order=OrderDirectory.createLimitOrder(account(service, "DEMO1").getAccountID(), LiveTicker.get(frame.getInstrument2()), OrderAction.BUY, TIF.DAY, 1, (float)(market.quote("MSFT").bid()-5));
      long start=System.currentTimeMillis();
      ServiceHome.submitOrder(order, null);
      // Submitting must return within 10 s with the order already active.
      assertTrue(System.currentTimeMillis()-start<10000 && order.isActive(), "placed at once: "+(System.currentTimeMillis()-start)+" ms");
    }
    finally
    {
      ChartFx.close(frame);
      // The cache is cleared for the instrument the chart ended on, MSFT.
      AnalysisCache.clearCache(frame.getInstrument2());
    }
  }

  @Test
  void anOrderTheServerCannotTakeIsRejectedWithItsReasons() throws Exception
  {
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    LiveTicker ticker=LiveTicker.get(find("ES"));
    // A market-if-touched buy at 5000, an order type the server refuses.
    MWOrder order=OrderDirectory.createMITOrder(account(service, "DEMO1").getAccountID(), ticker, OrderAction.BUY, TIF.DAY, null, 1, 5000);
    // submitOrder throws and leaves the order marked rejected, with the server's reason.
    assertThrows(MWException.class, () -> ServiceHome.submitOrder(order, null));
    assertTrue(order.isRejected());
    assertTrue(order.getRejectReason().contains("OEC_INVALID_TYPE"), order.getRejectReason());
  }

  @Test
  void aTicketWithExitsTheServerRefusesShowsTheRefusalAtOnce() throws Exception
  {
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    LiveTicker ticker=LiveTicker.get(find("ES"));
    Market.Quote q=market.quote("ES");
    startFx();
    // The ticket needs a trading licence, which is cleared in finally.
    setTradeLicence();
    try
    {
      // Quantity 0 makes the server refuse the order.
      MWOrder entry=OrderDirectory.createLimitOrder(account(service, "DEMO1").getAccountID(), ticker, OrderAction.BUY, TIF.DAY, 0, (float)(q.bid()-5));
      long start=System.currentTimeMillis();
      OrderTicket ticket=fxcm.FxcmServiceTest.submitWithExits(entry, false, q.ask()+20, q.bid()-20); // quantity 0, a target and a stop
      assertTrue(System.currentTimeMillis()-start<10000, "the ticket held the program: "+(System.currentTimeMillis()-start)+" ms");
      assertTrue(entry.isRejected() && entry.getRejectReason().contains("OEC_INVALID_QUANTITY"), entry.getRejectReason());
      // The refused ticket stays open to show the refusal, and is then closed on the FX thread.
      assertTrue(onFx(ticket::isShowing), "the refused ticket stays");
      onFx(() -> { ticket.close(); return null; });
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  @Test
  void aTrailingStopFromTheTicketStartsAtItsStopAndFillsWhereTheMarketTurnsBackByItsTrail() throws Exception
  {
    waitFor("the accounts", () -> service.getAccounts().size()==2);
    MWInstrument es=find("ES");
    LiveTicker ticker=LiveTicker.get(es);
    // Level 1 quotes are registered so the ticket has an ask to start the trailing stop from.
    service.registerLevel1(ticker);
    waitFor("the quote", () -> ticker.getAskPrice()==(float)market.quote("ES").ask());
    startFx();
    setTradeLicence();
    try
    {
      MWOrder order=OrderDirectory.createMarketOrder(account(service, "DEMO2").getAccountID(), ticker, OrderAction.BUY, TIF.DAY, 1);
      onFx(() -> { // the TRAIL type chosen, its stop as the ticket gives it, submitted
        Parent root=new OrderTicket(order).getScene().getRoot();
        // Every combo box that offers TRAIL is set to it, and the submit button is fired.
        root.lookupAll(".combo-box").stream().map(n -> (ComboBox)n).filter(c -> c.getItems().contains(OrderType.TRAIL)).forEach(c -> c.setValue(OrderType.TRAIL));
        root.lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_SUBMIT".equals(b.getText())).forEach(Button::fire);
        return null;
      });
      // For a buy, the stop starts the trail offset above the ask. For example, an ask of 5300
      // with an offset of 2 gives a stop of 5302.
      assertEquals(ticker.getAskPrice()+es.getTrailOffsetAmount(), order.getAuxPrice(), 1e-6, "the trail's stop, the trail amount over the price");
      waitFor("the trailing stop working", order::isActive);
      Market.Order trail=market.order(order.getOrderId());
      assertEquals(Market.OrderType.TRAILING_STOP, trail.type());
      // The server's trail distance equals the instrument's trail offset.
      assertEquals(es.getTrailOffsetAmount(), trail.trail(), 1e-6, "trails by the distance of its stop from the market");
      TrailingStopWalk.assertFillsWhereTheMarketTurnsBack(market, trail, 2000, 1e-6);
      // The ticker has to be current with the server's last price before cleanup.
      waitFor("the last quote", () -> ticker.getLastPrice()==(float)market.quote("ES").last());
    }
    finally
    {
      License.setCurrent(null);
      // The level 1 registration made above is undone.
      service.unregisterLevel1(ticker);
    }
  }
}
