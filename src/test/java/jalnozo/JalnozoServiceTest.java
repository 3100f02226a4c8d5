/*
 * Tests the Jalnozo connector end to end against a JalnozoServer started in-process over a sample
 * Market. The server and market are statics created once before all tests and stopped after them.
 * Each test gets a new JalnozoService, and the connection its login registers is unregistered
 * after the test. Each check compares what the connector returns (login outcome, instrument
 * lookup, bars, streamed quotes, news) with what the Market reports directly.
 */
package jalnozo;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.News;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.RestoreGlobalState;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.JalnozoServer;
import standin.Market;

/** The Jalnozo connector against its stand-in, started here on a free port. */
@ExtendWith(RestoreGlobalState.class)
class JalnozoServiceTest
{
  /**
   * Tests query this market for expected values and advance it with step() to make the server
   * stream new quotes.
   */
  static Market market;
  static JalnozoServer server;

  JalnozoService service=new JalnozoService();
  ServiceConnection cs;

  @BeforeAll
  static void startStandIn() throws Exception
  {
    market=Market.sample();
    // Port 0 lets the server pick a free port, and login reads the actual URL through getUrl().
    server=JalnozoServer.start(market, 0);
  }

  @AfterAll
  static void stopStandIn()
  {
    server.stop();
  }

  @AfterEach
  void disconnect()
  {
    // Runs after every test. JUnit creates a new instance per test method by default, so cs holds
    // only that test's connection.
    ServiceHome.unregister(cs);
  }

  /**
   * Registers the connection only on the first call, so a second login in the same test, as after
   * a refused password, reuses that connection and its server setting.
   */
  boolean login(String password) throws MWException
  {
    if (cs==null)
    {
      cs=ServiceHome.register(service, new ConnectionInfo(Enums.ServiceType.JALNOZO, null));
      // Points the service at the port the server actually bound at start.
      service.getConnectionInfo().setServer(server.getUrl());
    }
    return service.connectWith(credentials(password), false);
  }

  /**
   * All callers pass a null type, so the lookup is by symbol alone.
   */
  MWInstrument find(String symbol, Enums.InstrumentType type) throws Exception
  {
    assertTrue(login("demo"));
    return service.findInstrument(symbol, type, null, null);
  }

  @Test
  void aWrongPasswordIsRefusedAndTheRightOneConnects() throws Exception
  {
    MWException e=assertThrows(MWException.class, () -> login("wrong"));
    // A refused password gives E_SW_CONNECT_FAILED, while an unreachable server gives
    // E_CONNECTION_FAILED in the next test.
    assertTrue(e.isError(ErrorCodes.E_SW_CONNECT_FAILED));
    assertFalse(cs.isConnected());
    assertTrue(login("demo"));
    assertTrue(cs.isConnected(), "the connection counts as connected");
  }

  @Test
  void aServerThatIsNotRunningGivesTheConnectionError() throws Exception
  {
    cs=ServiceHome.register(service, new ConnectionInfo(Enums.ServiceType.JALNOZO, null));
    // No server from this test was started on this port, so the connect attempt cannot reach one.
    service.getConnectionInfo().setServer("http://localhost:18399");
    MWException e=assertThrows(MWException.class, () -> service.connectWith(credentials("demo"), false));
    assertTrue(e.isError(ErrorCodes.E_CONNECTION_FAILED));
    assertFalse(cs.isConnected());
  }

  @Test
  void theSymbolLookupFindsStocksAndIndexesOfTheStandIn() throws Exception
  {
    assertTrue(login("demo"));
    // The prefix "MS" must match exactly one instrument, MSFT, in the sample market.
    List<MWInstrument> found=service.searchInstruments("MS", null, null, null, null, true);
    assertEquals(1, found.size());
    assertEquals("MSFT", found.get(0).getSymbol());
    assertEquals(Enums.InstrumentType.STOCK, found.get(0).getType());
    assertEquals("Microsoft Corp.", found.get(0).getTitle());
    MWInstrument spx=service.searchInstruments("SPX", null, Enums.InstrumentType.INDEX, null, null, true).get(0);
    // The index comes back with a leading "$" in its symbol even though the search text had none.
    assertEquals("$SPX", spx.getSymbol());
    assertEquals(Enums.InstrumentType.INDEX, spx.getType());
  }

  @Test
  void aChartGetsTheStandInsDailyAndMinuteBars() throws Exception
  {
    MWInstrument aapl=find("AAPL", null);
    ServiceHome.clearCache(aapl);
    // The window runs from the start of the day 40 days ago (40 × 86400000 ms) up to now.
    long to=System.currentTimeMillis(), from=CollectionUtil.startOfDay(to-40L*86400000L);
    List<Market.Bar> days=market.bars("AAPL", Market.Unit.DAY, 1, from, to);
    // An interval of 1440 minutes is one day, so the result is compared with the market's DAY
    // bars.
    List got=ServiceHome.getBars(new DataRequest(null, aapl, 1440, false), from, to);
    assertEquals(days.size(), got.size());
    Market.Bar last=days.get(days.size()-1);
    Bar bar=(Bar)got.get(got.size()-1);
    assertEquals(last.open(), bar.getOpen(), 1e-3);
    assertEquals(last.high(), bar.getHigh(), 1e-3);
    assertEquals(last.low(), bar.getLow(), 1e-3);
    assertEquals(last.close(), bar.getClose(), 1e-3);

    List<Market.Bar> minutes=market.bars("AAPL", Market.Unit.MINUTE, 1, from, to);
    // An interval of 1 requests minute bars, and the first bar's start time must match the
    // market's first minute exactly.
    got=ServiceHome.getBars(new DataRequest(null, aapl, 1, false), from, to);
    assertEquals(minutes.size(), got.size());
    assertEquals(minutes.get(0).time(), ((Bar)got.get(0)).getStartTime());
    assertEquals(minutes.get(0).high(), ((Bar)got.get(0)).getHigh(), 1e-3);
  }

  @Test
  void aSubscribedTickerTakesTheStreamedQuotes() throws Exception
  {
    MWInstrument aapl=find("AAPL", null);
    LiveTicker ticker=LiveTicker.get(aapl);
    service.registerLevel1(ticker);
    for (int i=0; i<5; i++)
    {
      market.step();
      Market.Quote q=market.quote("AAPL");
      // Quotes arrive asynchronously, so the test polls for up to 5000 ms until the ticker's last
      // price matches the stepped quote before checking bid and ask.
      within(5000, () -> Math.abs(ticker.getLastPrice()-q.last())<=1e-3);
      assertEquals(q.last(), ticker.getLastPrice(), 1e-3, "the quote moved");
      assertEquals(q.bid(), ticker.getBidPrice(), 1e-3);
      assertEquals(q.ask(), ticker.getAskPrice(), 1e-3);
    }
    service.unregisterLevel1(ticker);
  }

  @Test
  void theNewsOfASymbolAndItsStoryComeFromTheStandIn() throws Exception
  {
    MWInstrument msft=find("MSFT", null);
    List<News> news=NewsDirectory.loadNewsHistory(LiveTicker.get(msft));
    // The range 0 to Long.MAX_VALUE takes every MSFT news item, so the counts must be equal.
    List<Market.News> served=market.news("MSFT", 0, Long.MAX_VALUE);
    assertEquals(served.size(), news.size());
    assertEquals(served.get(0).headline(), news.get(0).getHeadline());
    assertEquals(served.get(0).text(), NewsDirectory.getStory(news.get(0)));
  }
}
