/*
 * Runs the TrueDataService connector end to end against a TrueDataServer on a free port over
 * Market.sample, with market.step advancing prices by hand. setUp points the home folder at a
 * fresh temp directory, starts the server, registers the service and gives it the server URL.
 * connect then logs in and waits until instruments from both master files can be found. Tests
 * compare what the service returns, directly or through ServiceHome, with the Market's bars,
 * quotes and instruments. tearDown removes what the TRUEDATA source added, stops the server and
 * restores the old home.
 */
package truedata;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;

import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Market;
import standin.TrueDataServer;

/**
 * The TrueData connector against its stand-in, started here on a free port over the sample market, whose
 * clock the tests step by hand. The master files are downloaded into a home folder of the test's own.
 */
class TrueDataServiceTest
{
  Market market;
  TrueDataServer server;
  TrueDataService service;
  ServiceConnection cs;
  /**
   * Home folder in force before setUp, put back in tearDown so later tests see it again.
   */
  String oldHome;

  @BeforeEach
  void setUp() throws Exception
  {
    oldHome = setHome(Files.createTempDirectory("truedata").toString());
    market = Market.sample();
    market.step();
    // Port 0 lets the system pick a free port; getUrl below reports the one chosen.
    server = TrueDataServer.start(market, 0);
    service = new TrueDataService();
    cs = ServiceHome.register(service, new ConnectionInfo(Enums.ServiceType.TRUEDATA, null));
    // The URL goes onto the connection info the service holds after registration and before any
    // test logs in.
    service.getConnectionInfo().setServer(server.getUrl());
  }

  @AfterEach
  void tearDown()
  {
    ServiceHome.unregister(cs);
    // The instruments, their stored bars and tickers the master files gave stay out of the other connectors' tests.
    for (MWInstrument i : MWInstrument.getAll()) {
      // Instruments of other sources are left alone; for TRUEDATA ones the stored bars are cleared
      // before the instrument is removed.
      if (i.getSourceType() != Enums.ServiceType.TRUEDATA) continue;
      ServiceHome.clearCache(i);
      MWInstrument.remove(i);
    }
    for (LiveTicker t : LiveTicker.getAllLoaded())
      if (t.getInstrument().getSourceType() == Enums.ServiceType.TRUEDATA) LiveTicker.deleteTicker(t.getInstrument());
    server.stop();
    setHome(oldHome);
  }

  /** Logs in and waits for the master files the login downloads. */
  void connect() throws Exception
  {
    // A refused login fails here at once, instead of waiting out the master file wait below.
    assertTrue(service.connectWith(credentials("demo"), false));
    // an instrument of each: the service takes the first file's list before it reads the second
    waitFor("the master files are downloaded and read", () -> find("RELIANCE") != null && find("ES-I") != null);
  }

  MWInstrument find(String symbol)
  {
    // Looks up by symbol alone with the other criteria left null; the NOSUCH check below shows the
    // result is null when nothing matches.
    return service.findInstrument(symbol, null, null, null);
  }

  static long daysAgo(int days)
  {
    // Epoch millis of local midnight the given number of days before today, in the system zone;
    // daysAgo(0) is the start of today, so daysAgo(0) + 1 falls just after midnight.
    return LocalDate.now().minusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  @Test
  void aWrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception
  {
    // A bad password must be refused with E_CONNECTION_FAILED; the connect that follows shows the
    // same service instance can still log in.
    assertWrongPasswordRefused(service, ErrorCodes.E_CONNECTION_FAILED);

    connect();
    assertTrue(service.isConnected2());
  }

  @Test
  void theSearchFindsTheMasterFilesInstruments() throws Exception
  {
    connect();
    // The prefix REL must match exactly one instrument across both master files.
    List<MWInstrument> found = service.searchInstruments("REL", null, null, null, null, false);
    assertEquals(1, found.size());
    MWInstrument reliance = found.get(0);
    assertEquals("RELIANCE", reliance.getSymbol());
    assertEquals(Enums.InstrumentType.STOCK, reliance.getType());
    assertEquals("NSE", reliance.getExchange());

    MWInstrument es = find("ES");
    assertEquals(Enums.InstrumentType.FUTURE, es.getType());
    // The expiry is compared as a local date, since the instrument holds a Date and the market a
    // LocalDate.
    assertEquals(market.instrument("ES").expiry(), LocalDate.ofInstant(es.getExpiryDate().toInstant(), ZoneId.systemDefault()));
    assertEquals(Enums.InstrumentType.FUTURE, find("ES-I").getType(), "the continuous series of the second master file");
    assertNull(find("NOSUCH"));
  }

  @Test
  void aChartGetsTheStandInsDailyAndMinuteBars() throws Exception
  {
    connect();
    // Bars are stored by symbol: another connector's test in this JVM may have left some of these
    for (String symbol : List.of("RELIANCE", "ES-I", "AAPL")) ServiceHome.clearCache(find(symbol));
    long now = System.currentTimeMillis(), from = daysAgo(30);
    // A bar size of 1440 asks for daily bars; 1 below asks for one-minute bars. Both the service
    // and the market get the same from and now, so their counts compare.
    List bars = ServiceHome.getBars(new DataRequest(null, find("RELIANCE"), 1440, false), from, now);
    List<Market.Bar> expected = market.bars("RELIANCE", Market.Unit.DAY, 1, from, now);
    assertFalse(expected.isEmpty());
    assertEquals(expected.size(), bars.size());
    // Only the last close is compared, to within 0.001.
    assertEquals(expected.get(expected.size() - 1).close(), ((Bar)bars.get(bars.size() - 1)).getClose(), 0.001);

    List series = ServiceHome.getBars(new DataRequest(null, find("ES-I"), 1440, false), from, now);
    List<Market.Bar> front = market.bars("ES", Market.Unit.DAY, 1, from, now);
    // The continuous ES-I series must have as many daily bars as the ES future over the same
    // window.
    assertEquals(front.size(), series.size(), "the continuous series has its front future's days");

    from = daysAgo(7);
    // A week of minute bars spans earlier sessions plus the part of today that has passed.
    List minutes = ServiceHome.getBars(new DataRequest(null, find("AAPL"), 1, false), from, now);
    expected = market.bars("AAPL", Market.Unit.MINUTE, 1, from, now);
    assertFalse(expected.isEmpty());
    assertEquals(expected.size(), minutes.size(), "the earlier days' minutes and today's");
    Bar first = (Bar)minutes.get(0);
    assertEquals(expected.get(0).time(), first.getStartTime());
    assertEquals(expected.get(0).high(), first.getHigh(), 0.001);
    assertEquals(expected.get(0).low(), first.getLow(), 0.001);
  }

  @Test
  void aTickRequestGetsTodaysTradesThenTheNewerOnes() throws Exception
  {
    connect();
    MWInstrument aapl = find("AAPL");
    long now = System.currentTimeMillis();
    // A bar size of 0 asks for ticks, here from just after midnight to now, so only today's trades
    // are requested.
    List ticks = service.fetchHistory(new DataRequest(null, aapl, 0, false), daysAgo(0) + 1, now);
    assertFalse(ticks.isEmpty());
    Tick2 tick = (Tick2)ticks.get(ticks.size() - 1);
    assertEquals(market.quote("AAPL").last(), tick.getPrice(), 0.001, "the last trade");

    market.step();
    market.step();
    // After two steps, the same window must return exactly the two new trades; the earlier ones
    // are not fetched again.
    List newer = service.fetchHistory(new DataRequest(null, aapl, 0, false), daysAgo(0) + 1, System.currentTimeMillis());
    assertEquals(2, newer.size(), "the cursor asks only for the trades made since");
  }

  @Test
  void theOptionChainGetsTheMasterFilesExpiriesStrikesAndOptions() throws Exception
  {
    connect();
    // The option type comes from the underlying's instrument type, so the chain is asked for the
    // kind of options AAPL has.
    Enums.InstrumentType type = find("AAPL").getType().getOptionType();
    List<Long> expiries = service.getExpirations("AAPL", type, null);
    assertEquals(2, expiries.size());
    // The earlier of the two expiries in epoch millis, whose local date must match the expiry of
    // AAPL270115C185.
    Long january = expiries.stream().min(Long::compare).get();
    assertEquals(market.instrument("AAPL270115C185").expiry(), LocalDate.ofInstant(Instant.ofEpochMilli(january), ZoneId.systemDefault()));
    assertEquals(List.of(185.0, 190.0, 195.0, 200.0), service.getStrikes("AAPL", type, null, january));
    // Narrowed to calls at that expiry with strike 190, which must yield a single option.
    List<MWInstrument> calls = service.getOptionsFiltered("AAPL", type, null, Enums.OptionType.CALL, january, 190.0, false);
    assertEquals(1, calls.size());
    assertEquals("AAPL270115C190", calls.get(0).getSymbol());
    assertEquals(Enums.OptionType.CALL, calls.get(0).getOptionType());
    assertEquals("AAPL", calls.get(0).getUnderlying(), "the chain of AAPL finds it");
  }

  @Test
  void aWatchedTickerFollowsThePolledQuotesAlsoAfterAReconnect() throws Exception
  {
    connect();
    MWInstrument reliance = find("RELIANCE");
    LiveTicker ticker = LiveTicker.get(reliance);
    // Registering level 1 starts the quote polling that feeds this ticker.
    ServiceHome.getRealTimeService(reliance).registerLevel1(ticker);
    for (int i = 0; i < 4; i++) {
      // On the third pass the session is dropped and a new login made while the ticker stays
      // registered. Passes 2 and 3 then show the polling carrying on without another
      // registerLevel1.
      if (i == 2) {
        // a new session at the server: the polls resume the subscription
        service.onDisconnect();
        assertTrue(service.connectWith(credentials("demo"), false));
      }
      market.step();
      Market.Quote q = market.quote("RELIANCE");
      // q is taken after each step, so every pass waits for the quote of its own step; last, bid
      // and ask must all match to within 0.001.
      waitFor("the polled quote " + q.bid() + "/" + q.ask() + " " + q.last() + " reaches the ticker", () -> Math.abs(ticker.getLastPrice() - q.last()) < 0.001 && Math.abs(ticker.getBidPrice() - q.bid()) < 0.001
          && Math.abs(ticker.getAskPrice() - q.ask()) < 0.001);
    }
  }
}
