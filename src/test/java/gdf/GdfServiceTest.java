/*
 * Tests the market-data connector end to end against a local server that publishes a simulated
 * market. The class setup steps the market once, starts the server on a free port and registers
 * the service with its address. It then checks that a wrong password is refused before logging in.
 * The static market, server and service are shared by every test, and the server is closed after
 * all of them. Each test asks the connector, directly or through ServiceHome, for instruments,
 * bars, ticks, quotes or option chains. It checks them against what the market object itself
 * reports for the same symbol and range.
 */
package gdf;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.RestoreGlobalState;
import com.melsanex.platform.service.ServiceHome;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.GdfServer;
import standin.Market;

/** The Global Data Feeds connector against its stand-in, started here on a free port over the sample market. */
@ExtendWith(RestoreGlobalState.class)
class GdfServiceTest
{
  /**
   * Shared with the server and every test: any test that calls step moves prices for all later
   * ones, so bar and quote expectations are read from it at comparison time.
   */
  static Market market;
  static GdfServer server;
  static GdfService service;
  static ServiceConnection cs;

  @BeforeAll
  static void connect() throws Exception
  {
    market = Market.sample();
    market.step();
    // Port 0 lets the server bind any free port, which getPort then reports.
    server = GdfServer.start(market, 0);
    service = new GdfService();
    cs = ServiceHome.register(service, new ConnectionInfo(ServiceType.GLOBAL_DATA_FEEDS, null));
    // The address can only be set once the server has started, and it must be set before the first
    // connect.
    service.getConnectionInfo().setServer("ws://localhost:" + server.getPort());

    // The refused login must not leave the service unusable, since the correct login follows on
    // the same instance.
    assertWrongPasswordRefused(service, ErrorCodes.E_CONNECTION_FAILED);
    assertTrue(service.connectWith(credentials("demo"), false));
  }

  @AfterAll
  static void disconnect() throws Exception
  {
    // Closing the server ends its connections once every test has run.
    server.close();
  }

  /** The instrument the server's search finds on the exchange, registered as the program registers a pick. */
  static MWInstrument find(String text, String exchange)
  {
    // A null exchange searches the default exchanges only, as the AAPL check in the search test
    // relies on.
    List<MWInstrument> found = service.searchInstruments(text, null, null, null, exchange, true);
    // Exactly one match is required, and the message lists every match so an ambiguous search
    // shows what it found.
    assertEquals(1, found.size(), text + " on " + exchange + ": " + found);
    return MWInstrument.create(found.get(0));
  }

  @Test
  void theRightPasswordLogsInAndTheServersExchangesAreKnown()
  {
    assertTrue(service.isConnected2());
    assertTrue(com.melsanex.platform.databean.Exchange.exists("NSE"), "the exchanges the server lists");
  }

  @Test
  void theSearchFindsTheServersInstrumentsOnItsExchanges()
  {
    MWInstrument reliance = find("reli", null);
    assertEquals("RELIANCE", reliance.getSymbol());
    assertEquals("NSE", reliance.getExchange());
    assertEquals(InstrumentType.STOCK, reliance.getType());
    assertEquals("RELIANCE", reliance.getServiceId());
    // AAPL is listed on NASDAQ, which is outside the default exchanges, so an unrestricted search
    // for it finds nothing.
    assertTrue(service.searchInstruments("AAP", null, null, null, null, true).isEmpty(), "AAPL is on none of the default exchanges");
    assertEquals(InstrumentType.INDEX, find("SPX", "CBOE").getType());
  }

  @Test
  void aChartGetsTheServersDailyAndMinuteBarsAndItsTicks() throws Exception
  {
    MWInstrument reliance = find("RELIANCE", "NSE");
    // a whole second, as the request carries it, so both hold the same trades of the day
    long now = System.currentTimeMillis() / 1000 * 1000, from = now - 30 * 86400000L;
    // 1440 minutes asks for daily bars.
    List bars = ServiceHome.getBars(new DataRequest(null, reliance, 1440, false), from, now);
    List<Market.Bar> days = market.bars("RELIANCE", Market.Unit.DAY, 1, from, now);
    assertFalse(days.isEmpty());
    assertEquals(days.size(), bars.size());
    Bar last = (Bar)bars.get(bars.size() - 1);
    Market.Bar lastDay = days.get(days.size() - 1);
    // The market dates a day in its own zone and the connector's bar starts in the system zone, so
    // the two calendar dates must agree.
    assertEquals(Instant.ofEpochMilli(lastDay.time()).atZone(market.zone()).toLocalDate(),
        LocalDate.ofInstant(Instant.ofEpochMilli(last.getStartTime()), java.time.ZoneId.systemDefault()), "the day's date in the program's zone");
    // Bars hold floats, so the market's doubles are cast before an exact comparison.
    assertEquals((float)lastDay.close(), last.getClose());
    assertEquals((float)lastDay.high(), last.getHigh());

    MWInstrument aapl = find("AAPL", "NASDAQ");
    // An interval of 5 asks for five-minute bars over ten days.
    List minutes = ServiceHome.getBars(new DataRequest(null, aapl, 5, false), now - 10 * 86400000L, now);
    List<Market.Bar> expected = market.bars("AAPL", Market.Unit.MINUTE, 5, now - 10 * 86400000L, now);
    assertEquals(expected.size(), minutes.size());
    assertEquals(expected.get(3).time(), ((Bar)minutes.get(3)).getStartTime());
    assertEquals((float)expected.get(3).low(), ((Bar)minutes.get(3)).getLow());

    // An interval of 0 asks for ticks. The market's trades are read over exactly the same range,
    // which ends a minute past now, so the two counts compare alike.
    List ticks = ServiceHome.getBars(new DataRequest(null, aapl, 0, false), now - 86400000L, now + 60000);
    List<Market.Trade> trades = market.trades("AAPL", now - 86400000L, now + 60000);
    assertFalse(trades.isEmpty());
    assertEquals(trades.size(), ticks.size());
    assertEquals((float)trades.get(0).price(), ((Tick2)ticks.get(0)).getPrice());
  }

  /** A weekly chart: the server's days (a request above a day asks for days) joined into weeks, which equal the market's. */
  @Test
  void aWeeklyChartShowsWeeksThatEqualTheirDays() throws Exception
  {
    MWInstrument reliance = find("RELIANCE", "NSE");
    // Drops anything already loaded for this instrument, such as the daily bars of the chart test,
    // so the weekly load is built afresh.
    ServiceHome.clearCache(reliance);
    long now = System.currentTimeMillis() / 1000 * 1000, from = now - 120 * 86400000L;
    List<Market.Bar> weeks = market.bars("RELIANCE", Market.Unit.WEEK, 1, from, now);
    // 10080 minutes is 7 × 1440, one week.
    List got = ServiceHome.getBars(new DataRequest(null, reliance, 10080, false), from, now);
    assertEquals(weeks.size(), got.size());
    for (int i = 0; i < weeks.size(); i++) // each week starts on its Monday in the program's zone, as the days are dated there
      assertArrayEquals(new double[] { weeks.get(i).open(), weeks.get(i).high(), weeks.get(i).low(), weeks.get(i).close() },
          new double[] { ((Bar)got.get(i)).getOpen(), ((Bar)got.get(i)).getHigh(), ((Bar)got.get(i)).getLow(), ((Bar)got.get(i)).getClose() }, 1e-3, "week " + i);
  }

  @Test
  void twoLoadsOfTheSameBarsAtOnceEachGetTheServersAnswer() throws Exception
  {
    // a chart's reload and its size change load at once: each asks the same bars
    long now = System.currentTimeMillis() / 1000 * 1000;
    DataRequest r = new DataRequest(null, find("AAPL", "NASDAQ"), 2, false);
    // Two threads let both loads of each round run at the same time.
    ExecutorService two = Executors.newFixedThreadPool(2);
    for (int i = 0; i < 5; i++) {
      // Calls the service directly, without ServiceHome, so both calls reach the connector.
      Callable<List> load = () -> service.getHistory(r, now - 10 * 86400000L, now);
      // invokeAll waits for both loads, and get rethrows a load's exception, which fails the test.
      // Five rounds make an overlap likelier.
      for (Future<List> f : two.invokeAll(List.of(load, load))) assertNotNull(f.get(), "attempt " + i);
    }
    two.shutdown();
  }

  @Test
  void aWatchedInstrumentsQuotesMoveWithTheMarket() throws Exception
  {
    MWInstrument aapl = find("AAPL", "NASDAQ");
    LiveTicker ticker = LiveTicker.get(aapl);
    // Registers through the real-time service that ServiceHome picks for the instrument.
    ServiceHome.getRealTimeService(aapl).registerLevel1(ticker);
    for (int i = 0; i < 3; i++) {
      market.step();
      Market.Quote q = market.quote("AAPL");
      // waitFor keeps checking until all four fields equal the new quote, each cast to float as
      // the ticker stores it.
      waitFor("the pushed quote " + q.last() + " reaches the ticker", () -> ticker.getLastPrice() == (float)q.last() && ticker.getBidPrice() == (float)q.bid() && ticker.getAskPrice() == (float)q.ask()
          && ticker.getDayVolume() == q.volume());
    }
  }

  @Test
  void aWatchedInstrumentsQuotesComeAgainAfterAReconnect() throws Exception
  {
    MWInstrument spx = find("SPX", "CBOE");
    LiveTicker ticker = LiveTicker.get(spx);
    // Registers on the service directly, so the reconnect has to restore this subscription by
    // itself.
    service.registerLevel1(ticker);
    waitFor("the first quote", () -> ticker.getLastPrice() == (float)market.quote("SPX").last());
    // The same login as at connect is put into the connection info that the reconnect uses.
    service.getConnectionInfo().setUsername("demo");
    service.getConnectionInfo().setPassword("demo");
    assertTrue(service.reconnect2());
    for (int i = 0; i < 3; i++) {
      market.step();
      Market.Quote q = market.quote("SPX");
      // No new registration is made, so each quote here must come through the subscription kept
      // across the reconnect.
      waitFor("the quote " + q.last() + " after the reconnect", () -> ticker.getLastPrice() == (float)q.last());
    }
  }

  @Test
  void theOptionChainGetsTheServersExpiriesStrikesAndOptions() throws Exception
  {
    List<Long> expiries = service.getExpirations("AAPL", InstrumentType.OPTION, null);
    // Two expiries are expected; the later chain tests use the second one.
    assertEquals(2, expiries.size());
    assertEquals(List.of(185.0, 190.0, 195.0, 200.0), service.getStrikes("AAPL", InstrumentType.OPTION, null, expiries.get(1)));
    List<MWInstrument> options = service.getOptionsFiltered("AAPL", InstrumentType.OPTION, null, null, expiries.get(1), null, false);
    // Eight options, twice the four strikes of that expiry.
    assertEquals(8, options.size());
    // Looks up, by id and service type, the instrument registered while the chain was loaded, so
    // contains checks that same option.
    MWInstrument call = MWInstrument.get("AAPL270219C190", ServiceType.GLOBAL_DATA_FEEDS);
    assertTrue(options.contains(call));
    assertEquals(OptionType.CALL, call.getOptionType());
    assertEquals(190.0, call.getStrikePrice());
    assertEquals("AAPL", call.getUnderlying());
  }

  @Test
  void anOptionPickedFromASearchKeepsItsPlaceInItsChain() throws Exception
  {
    // The option is found by its own id on CBOE, as a user would pick it.
    MWInstrument call = find("AAPL270219C195", "CBOE");
    // as the option chain asks for its underlying's options (OptionChainPanel.loadOptions)
    List<Long> expiries = service.getExpirations("AAPL", InstrumentType.OPTION, null);
    // The searched option must equal a row of its underlying's chain for the same expiry.
    assertTrue(service.getOptionsFiltered("AAPL", InstrumentType.OPTION, null, null, expiries.get(1), null, false).contains(call));
    assertEquals("AAPL", call.getUnderlying(), "the chain's rows are the options of its underlying");
    assertEquals(OptionType.CALL, call.getOptionType());
    assertEquals(195.0, call.getStrikePrice());
  }
}
