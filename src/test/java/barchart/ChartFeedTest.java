/*
 * Runs the Barchart feed connector against a local server over a sample market and checks level 1
 * quotes, the level 2 book, a reconnect, the watch list string and the clock offset. The market,
 * server, service and connection are static and shared. Connect runs once, and each test steps the
 * market and waits until the feed's data matches the market's quote.
 */
package barchart;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.DOMRow;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.RestoreGlobalState;
import com.melsanex.platform.service.ServiceHome;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.BarChartServer;
import standin.Market;

/** The Barchart feed against its stand-in, started here on a free port over the sample market. */
@ExtendWith(RestoreGlobalState.class)
class ChartFeedTest
{
  static Market market;
  static BarChartServer server;
  /**
   * The connector under test, whose connection info is pointed at the local server in connect.
   */
  static ChartFeed service;
  static ServiceConnection cs;

  @BeforeAll
  static void connect() throws Exception
  {
    market = Market.sample();
    market.step();
    // Port 0 lets the system choose a port, and the port in use is read back from the server for
    // the connection address.
    server = BarChartServer.start(market, 0);
    service = new ChartFeed();
    cs = ServiceHome.register(service, new ConnectionInfo(ServiceType.BARCHART, null));
    service.getConnectionInfo().setServer("localhost:" + server.getPort());

    // A wrong password must fail with E_CONNECTION_FAILED before the demo credentials connect, so
    // every test starts connected.
    assertWrongPasswordRefused(service, ErrorCodes.E_CONNECTION_FAILED);
    assertTrue(service.connectWith(credentials("demo"), false));
  }

  @AfterAll
  static void disconnect() throws Exception
  {
    server.close();
  }

  static MWInstrument find(String symbol)
  {
    // The search must find exactly one instrument; otherwise the message lists all it found.
    List<MWInstrument> found = service.searchInstruments(symbol, null, null, null, null, true);
    assertEquals(1, found.size(), symbol + ": " + found);
    return found.get(0);
  }

  @Test
  void aWatchedInstrumentOfTheSearchFollowsTheFeedsQuotes() throws Exception
  {
    MWInstrument eurUsd = find("^EUR");
    LiveTicker ticker = LiveTicker.get(eurUsd);
    service.registerLevel1(ticker);
    for (int i = 0; i < 3; i++) {
      market.step();
      Market.Quote q = market.quote("EUR/USD");
      // Prices are compared after the instrument's own rounding and volume is compared exactly.
      // Three steps check that the ticker keeps following the feed, not just one quote.
      waitFor("the streamed quote " + q.last() + " reaches the ticker", () -> ticker.getLastPrice() == eurUsd.round(q.last()) && ticker.getBidPrice() == eurUsd.round(q.bid())
          && ticker.getAskPrice() == eurUsd.round(q.ask()) && ticker.getDayVolume() == q.volume());
    }
    assertEquals(eurUsd.round(market.quote("EUR/USD").prevClose()), ticker.getClose());
  }

  @Test
  void aStockWatchedWhileDisconnectedStreamsAfterTheReconnectBesideOneWatchedBefore() throws Exception
  {
    MWInstrument aapl = find("AAPL"), msft = find("MSFT");
    service.registerLevel1(LiveTicker.get(aapl));
    market.step();
    waitFor("AAPL's streamed quote", () -> LiveTicker.get(aapl).getLastPrice() == aapl.round(market.quote("AAPL").last()));
    // MSFT is registered while disconnected, and the reconnect must then stream it. The test ends
    // connected again for the tests after it.
    cs.disconnect();
    service.registerLevel1(LiveTicker.get(msft));
    assertTrue(service.connectWith(credentials("demo"), false));
    market.step();
    Market.Quote q = market.quote("MSFT");
    waitFor("MSFT's streamed quote " + q.last(), () -> LiveTicker.get(msft).getLastPrice() == msft.round(q.last()) && LiveTicker.get(msft).getBidPrice() == msft.round(q.bid()));
  }

  @Test
  void aDomGetsTheFeedsOrderBook() throws Exception
  {
    MWInstrument aapl = find("AAPL");
    LiveTicker ticker = LiveTicker.get(aapl);
    service.registerLevel2(ticker);
    market.step();
    Market.Quote q = market.quote("AAPL");
    waitFor("the five levels a side of " + q.asks() + " " + q.bids(), () -> {
      DepthBook book = service.getDepthBook(ticker);
      // Five ask rows, the best ask price as a float and the fifth bid size must all match the
      // market's book.
      return book != null && book.getAskRows().size() == 5 && book.getAskRows().get(0).getPrice() == (float)q.asks().get(0).price()
          && book.getBidRows().get(4).getSize() == q.bids().get(4).size();
    });
    DOMRow bestBid = service.getDepthBook(ticker).getBidRows().get(0);
    assertEquals((float)q.bid(), bestBid.getPrice());
  }

  @Test
  void theWatchListMarksTheSymbolsWatchedOnlyAsBackups()
  {
    BarChartListener listener = new BarChartListener(service);
    listener.subscribe(List.of(LiveTicker.get(find("AAPL"))));
    listener.subscribeBackup(List.of(LiveTicker.get(find("AAPL")), LiveTicker.get(find("MSFT"))));
    // AAPL, subscribed fully and also as a backup, stays unmarked, while MSFT, only a backup, gets
    // a leading '!'.
    assertEquals("AAPL,!MSFT", listener.getWatchList());
  }

  @Test
  void theFeedsClockSetsTheOffsetLessWholeHours()
  {
    BarChartListener listener = new BarChartListener(service);
    long now = System.currentTimeMillis();
    // Whole hours of the difference are dropped: 3 h 2 min ahead gives an adjusted time 2 min
    // ahead, within 2 s.
    listener.newDDFMessage("T " + (now + 3 * 3600000L + 120000));
    assertEquals(now + 120000, service.getAdjustedTime(), 2000, "a clock three hours and two minutes ahead is two minutes ahead");
    // 3 h 40 min behind (-220 min) comes out as 20 min ahead, so 4 whole hours are taken off
    // rather than 3.
    listener.newDDFMessage("T " + (now - 3 * 3600000L - 2400000));
    assertEquals(now + 1200000, service.getAdjustedTime(), 2000, "three hours and 40 minutes behind is 20 minutes ahead");
    // A message at the current time brings the offset back to about zero for the other tests that
    // share the service.
    listener.newDDFMessage("T " + System.currentTimeMillis());
  }
}
