/*
 * Runs the FenlaBex connector against a local feed built over a sample market, connecting once
 * before all tests and stopping the feed after them. The tests share the market, server, service
 * and connection as static state. The market changes only when a test calls step, and each check
 * then polls with waitFor until the ticker shows the stepped quote. Instruments are either defined
 * with this connection's ID as their source or found from the feed's definition through
 * findInstrument. The tests run under the RestoreGlobalState extension.
 */
package app.fenlabex;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.News;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.sdk.common.DOM;
import com.melsanex.platform.sdk.common.DOMListener;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.RestoreGlobalState;
import com.melsanex.platform.service.ServiceHome;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.FenlaBexServer;
import standin.Market;

/**
 * The FenlaBex connector against its stand-in feed (standin.FenlaBexServer) on free ports, over the
 * sample market, whose clock the tests step by hand. The feed has no lookup: its instruments are its
 * definition's, or defined here as the connection's, as the program's instrument dialog defines them.
 */
@ExtendWith(RestoreGlobalState.class)
class FenlaBexServiceTest
{
  /**
   * Set once in start and read by every test.
   */
  static Market market;
  static FenlaBexServer server;
  static FenlaBexService service;
  static ServiceConnection connection;

  /**
   * Defines an instrument sourced from this connection; assertSame requires create to keep this
   * very object, so the symbol must not already be defined.
   */
  static LiveTicker define(String symbol, InstrumentType type)
  {
    MWInstrument i=new MWInstrument(symbol, type, null, "USD");
    i.setSource(connection.getConnection().getConnectionID());
    assertSame(i, MWInstrument.create(i));
    return LiveTicker.get(i);
  }

  @BeforeAll
  static void start() throws Exception
  {
    market=Market.sample();
    // Ports given as 0 let the system pick free ports, and getServer then gives the addresses to
    // put into the connection settings.
    server=FenlaBexServer.start(market, 0, 0);
    service=new FenlaBexService();
    connection=ServiceHome.register(service, new ConnectionInfo(ServiceType.FENLABEX, "fenlabex-test"));
    // The address is set after register and before reconnect2, which must return true for the
    // tests to start connected.
    service.getConnectionInfo().setServer(server.getServer());
    assertTrue(service.reconnect2());
  }

  @AfterAll
  static void stop()
  {
    server.stop();
  }

  @Test
  void theFeedIsReachedAtTheSettingsAddressesAndNoFeedFailsTheConnect() throws Exception
  {
    assertTrue(service.isConnected2(), "connected without a login");
    int closed;
    // The socket is bound to a free port and closed at once, which leaves a port with nothing
    // listening; the address list names it twice, so both addresses fail.
    try (ServerSocket s=new ServerSocket(0)) { closed=s.getLocalPort(); }
    FenlaBexService other=new FenlaBexService();
    ConnectionInfo info=new ConnectionInfo(ServiceType.FENLABEX, "fenlabex-none");
    info.setServer("localhost:"+closed+",localhost:"+closed);
    other.setConnectionInfo(info);
    // The connect must throw with the socket-creation error code and leave the second service
    // disconnected.
    MWException e=assertThrows(MWException.class, () -> other.connectWith(info.toCredentials(), false));
    assertTrue(e.isError(ErrorCodes.E_FENLABEX_CREATE_SOCKETS));
    assertFalse(other.isConnected2());
  }

  @Test
  void theSymbolSearchFindsTheDefinitionsInstruments()
  {
    // Exactly one symbol matches @E, and it carries a point value of 50.
    List<MWInstrument> found=service.searchInstruments("@E", null, null, null, null, true);
    assertEquals(List.of("@ES#"), found.stream().map(MWInstrument::getSymbol).toList());
    assertEquals(50, found.get(0).getPointValue(), 1e-9);
    assertEquals(InstrumentType.INDEX, service.findInstrument("SPX.XO", null, null, null).getType());
  }

  @Test
  void aWatchedTickerFollowsTheQuotesRecordsTheTradesAndTakesTheFundamentals() throws Exception
  {
    LiveTicker aapl=define("AAPL", InstrumentType.STOCK);
    service.registerLevel1(aapl);
    // The first update must match the market's current last price, compared as a float the way the
    // ticker holds it.
    waitFor("the summary", () -> aapl.getLastPrice()==(float)market.quote("AAPL").last());
    List<Float> trades=new ArrayList<>();
    // The tick count before stepping lets the last four ticks be taken as the four steps' trades.
    int before=aapl.getTickHistory().size();
    for (int i=0; i<4; i++)
    {
      // After each step, the wait needs last, bid, ask and day volume all to match that step's
      // quote.
      market.step();
      Market.Quote q=market.quote("AAPL");
      trades.add((float)q.last());
      waitFor("step "+i, () -> aapl.getLastPrice()==(float)q.last() && aapl.getBidPrice()==(float)q.bid() && aapl.getAskPrice()==(float)q.ask()
          && aapl.getDayVolume()==q.volume());
    }
    // each quote's trade is recorded as a tick of the ticker (after its last price)
    waitFor("the four trades recorded", () -> aapl.getTickHistory().size()>=before+4);
    List ticks=aapl.getTickHistory();
    List<Float> recorded=new ArrayList<>();
    for (Object t : ticks.subList(ticks.size()-4, ticks.size())) recorded.add(((Tick2)t).getPrice());
    assertEquals(trades, recorded);

    long now=System.currentTimeMillis();
    double high=0;
    // The expected 52-week high is the largest high among the market's daily bars over the last
    // 365 days.
    for (Market.Bar b : market.bars("AAPL", Market.Unit.DAY, 1, now-365L*86400000L, now)) high=Math.max(high, b.high());
    assertEquals((float)high, aapl.getHigh52Week());
    assertTrue(aapl.getAvgVolume()>0);
  }

  @Test
  void afterADisconnectTheFileMenuOffersConnectWhichBringsTheQuotesBack() throws Exception
  {
    LiveTicker spx=LiveTicker.get(service.findInstrument("SPX.XO", null, null, null));
    service.registerLevel1(spx);
    waitFor("a first quote", () -> spx.getLastPrice()==(float)market.quote("SPX").last());
    connection.disconnect(); // File > Disconnect
    assertTrue(ServiceHome.isLoginAllowed(), "File offers Connect, though the feed asks no login");
    // Connect must return true, and a new market step then shows that quotes flow again after the
    // reconnect.
    assertTrue(ServiceHome.connect(connection));
    market.step();
    Market.Quote q=market.quote("SPX");
    waitFor("a quote after the reconnect", () -> spx.getLastPrice()==(float)q.last() && spx.getBidPrice()==(float)q.bid());
    // Ends the level 1 subscription this test began.
    service.unregisterLevel1(spx);
  }

  @Test
  void aWatchedInstrumentTakesItsTypeFromTheFundamentals() throws Exception
  {
    LiveTicker msft=define("MSFT", InstrumentType.UNKNOWN);
    service.registerLevel1(msft);
    // Defined as UNKNOWN, the instrument must reach STOCK from what the feed sends once it is
    // watched.
    waitFor("the stock type", () -> msft.getInstrument().getType()==InstrumentType.STOCK);
    assertEquals(InstrumentType.FUTURE, FenlaBexService.parseInstrumentType("FUTURE"));
    // parseInstrumentType accepts both names and numeric codes, and a code it does not know gives
    // UNKNOWN.
    assertEquals(InstrumentType.CASH, FenlaBexService.parseInstrumentType("16"));
    assertEquals(InstrumentType.UNKNOWN, FenlaBexService.parseInstrumentType("99"));
  }

  @Test
  void aDomGetsTheDepth() throws Exception
  {
    LiveTicker es=LiveTicker.get(service.findInstrument("@ES#", null, null, null));
    service.registerLevel1(es);
    List<DOM> books=new CopyOnWriteArrayList<>();
    // Every DOM delivered is added to a copy-on-write list, so the test can read it while
    // deliveries add to it.
    es.addListener((DOMListener)books::add);
    service.registerLevel2(es);
    waitFor("the ladder", () ->
    {
      // The market is stepped inside the wait, so each poll makes a new quote and gives its book
      // 300 ms to arrive.
      market.step();
      Market.Quote q=market.quote("ES");
      Thread.sleep(300);
      return ladderIs(books, q);
    });
    // the book carries over from one delivery to the next: it shows the five levels a side after each step of the market
    for (int i=0; i<10; i++)
    {
      market.step();
      Market.Quote q=market.quote("ES");
      waitFor("the ladder after a step", () -> ladderIs(books, q));
      // A second check after a pause requires the ladder to still match the step, not just to
      // match for a moment.
      Thread.sleep(300);
      assertTrue(ladderIs(books, q), "the ladder of the step, whole, once delivered");
    }
  }

  @Test
  void theNewsComesFromTheFeed() throws Exception
  {
    // Served news for AAPL from time 0 to now; the wait needs as many FenlaBex items for AAPL as
    // the market served.
    List<Market.News> served=market.news("AAPL", 0, System.currentTimeMillis());
    assertFalse(served.isEmpty());
    waitFor("the news", () -> NewsDirectory.getBySymbol("AAPL").stream().filter(n -> n.getService()==ServiceType.FENLABEX).count()==served.size());
    News first=NewsDirectory.getBySymbol("AAPL").stream().filter(n -> n.getStoryId().equals(served.get(0).id())).findFirst().get();
    assertEquals(served.get(0).headline(), first.getHeadline());
    // Times are compared in whole seconds.
    assertEquals(served.get(0).time()/1000, first.getTime()/1000);
  }

  /** Headlines as the feed registers them, one of them for two symbols (its topics joined by |): each symbol's latest, once. */
  @Test
  void theLatestNewsIsTheLatestHeadlineOfEachSymbol()
  {
    // With times 1000, 2000 and 3000, the latest for NWA is nw2 and the latest for NWB is nw3, so
    // nw2 appears once even though it names both symbols.
    NewsDirectory.register("NWA", "nw1", "A", 1000, "src", "", "", ServiceType.FENLABEX);
    News both=NewsDirectory.register("NWA|NWB", "nw2", "A and B", 2000, "src", "", "", ServiceType.FENLABEX);
    News b=NewsDirectory.register("NWB", "nw3", "B", 3000, "src", "", "", ServiceType.FENLABEX);
    // Filtering on the nw prefix leaves out news that other tests put in the directory.
    assertEquals(List.of(both, b), NewsDirectory.requestLatest().stream().filter(n -> n.getStoryId().startsWith("nw")).toList());
    // NWB's list holds both headlines that name it, nw2 before nw3.
    assertEquals(List.of(both, b), NewsDirectory.getBySymbol("NWB"));
  }
}
