/*
 * Runs TDAService end to end against a TdaServer on a free port, over a Market loaded from the
 * sample file plus three option contracts and a TRL stock. The tests advance the market with
 * market.step() and use waitFor to poll until the connector's objects (tickers, orders, positions,
 * accounts, news) match what the Market reports. All tests share one static market, server,
 * service and connection, so orders, positions and subscriptions carry over from one test to the
 * next. The trading tests set a trade licence and clear it in finally, and several of them end
 * with an opposite market order that closes what they opened.
 */
package app.tda;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import app.license.License;
import app.window.DecoratedStage;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.News;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.sdk.common.DOM;
import com.melsanex.platform.sdk.common.DOMListener;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.RestoreGlobalState;

import fxcm.FxcmServiceTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.Market;
import standin.TdaServer;

/**
 * The TD Ameritrade connector against its stand-in (standin.TdaServer) on a free port, over the sample
 * market with three AAPL options added, whose clock the tests step by hand.
 */
@ExtendWith(RestoreGlobalState.class)
class TDAServiceTest
{
  /**
   * Set once by start() and read by every test.
   */
  static Market market;
  static TdaServer server;
  static TDAService service;
  static ServiceConnection connection;

  /**
   * Builds the market file, loads it, starts the server and connects the shared service, so that
   * every test begins already logged in.
   */
  @BeforeAll
  static void start() throws Exception
  {
    // A temporary copy of Market.SAMPLE with lines appended. Market.load reads it before it is
    // deleted.
    Path file=Files.createTempFile("tda-market", ".csv");
    List<String> lines=new ArrayList<>(Files.readAllLines(Market.SAMPLE));
    for (String o : new String[] { "C190", "P190", "C200" })
    {
      // An instrument line with symbol, description, type, exchange, currency, tick, a multiplier
      // of 100 and an expiry, followed by the underlying, the strike from o.substring(1) ("C190"
      // gives "190") and the right from o.charAt(0).
      lines.add("#instrument AAPL270319"+o+",AAPL Mar 2027 "+o+",OPTION,CBOE,USD,0.01,100,20270319,AAPL,"+o.substring(1)+","+o.charAt(0));
      // One daily bar for each option, so the option has prices to quote.
      lines.add("AAPL270319"+o+",20261211,,9.10,9.80,8.70,9.40,1200");
    }
    // a stock that climbs 50 -> 51 and falls to 49, a minute a bar, for the trailing stop
    lines.add("#instrument TRL,Trail Test Inc.,STOCK,NASDAQ,USD,0.01,1");
    // Each entry is a time followed by open, high, low and close, and the symbol and day are
    // prefixed to it. The closes run 50.50, 51.00, 50.00, 49.00.
    for (String bar : new String[] { "0930,50.00,50.50,50.00,50.50", "0931,50.50,51.00,50.50,51.00", "0932,51.00,51.00,50.00,50.00", "0933,50.00,50.00,49.00,49.00" })
      lines.add("TRL,20261211,"+bar+",1000");
    Files.write(file, lines);
    market=Market.load(file);
    Files.delete(file);
    // Port 0 lets the system pick a free port. getUrl() then reports the port it chose.
    server=TdaServer.start(market, 0);
    service=new TDAService();
    // Registering with ServiceHome is what lets the ServiceHome calls in the tests (submitOrder,
    // getBars, closePosition) reach this service.
    connection=ServiceHome.register(service, new ConnectionInfo(ServiceType.TDA, "tda-test"));
    ConnectionInfo info=service.getConnectionInfo();
    info.setServer(server.getUrl());
    info.setUsername("demo");
    info.setPassword("demo");
    // reconnect2 must succeed here, because every test relies on the shared login.
    assertTrue(service.reconnect2());
  }

  /**
   * Unregisters the connection before stopping the server that it talks to.
   */
  @AfterAll
  static void stop() throws Exception
  {
    ServiceHome.unregister(connection);
    server.stop();
  }

  @Test
  void aWrongPasswordIsRefusedAndTheRightOneGivesTheLoginsAccounts() throws Exception
  {
    // A separate TDAService with its own ConnectionInfo, so the refused login leaves the shared
    // connection untouched.
    TDAService other=new TDAService();
    ConnectionInfo info=new ConnectionInfo(ServiceType.TDA, "tda-login");
    info.setServer(server.getUrl());
    other.setConnectionInfo(info);
    assertWrongPasswordRefused(other, ErrorCodes.E_TDA_CONNECT_FAILED);

    assertTrue(service.isConnected2());
    assertEquals(List.of("DEMO1", "DEMO2"), service.getAccountIds());
    assertTrue(service.getAccount("DEMO1").isDefault(), "the associated account");
    // Balances arrive after the login, so the test polls for them instead of asserting them at
    // once.
    waitFor("the balances", () -> service.getAccount("DEMO2").getCashBalance()==25000);
  }

  @Test
  void aSymbolSearchFindsTheStandInsStock()
  {
    // The prefix "AAP" must match AAPL alone among the market's stocks.
    List<MWInstrument> found=service.searchInstruments("AAP", null, InstrumentType.STOCK, null, null, true);
    assertEquals(List.of("AAPL"), found.stream().map(MWInstrument::getSymbol).toList());
    assertEquals("Apple Inc.", found.get(0).getSourceDescription());
    assertNotNull(service.findInstrument("MSFT", null, null, null));
    // findInstrument returns null, not an empty instrument, for a symbol the server does not know.
    assertNull(service.findInstrument("NOSUCH", null, null, null));
  }

  @Test
  void aChartGetsTheStandInsDailyAndMinuteBars() throws Exception
  {
    MWInstrument aapl=service.findInstrument("AAPL", null, null, null);
    // A 60-day window. The assert below that there are more than 30 days keeps the comparison from
    // passing on a near-empty list.
    long now=System.currentTimeMillis(), from=now-60L*86400000L;
    List<Market.Bar> days=market.bars("AAPL", Market.Unit.DAY, 1, from, now);
    List got=service.getHistory(new DataRequest(null, aapl, 1440, true), from, now);
    assertTrue(days.size()>30);
    assertEquals(days.get(days.size()-1).time(), ((Bar)got.get(got.size()-1)).getStartTime());
    // Bar keeps prices as floats, so the market's double is cast before the exact comparison.
    assertEquals((float)days.get(days.size()-1).close(), ((Bar)got.get(got.size()-1)).getClose());

    // from the start of that day: on the file's last weekday that day is a week back, and
    // now less seven days falls inside it, where a connector may start with the bar that holds it
    long from5=market.dayStart(now-7L*86400000L);
    List<Market.Bar> minutes=market.bars("AAPL", Market.Unit.MINUTE, 5, from5, now);
    got=service.getHistory(new DataRequest(null, aapl, 5, true), from5, now);
    assertEquals(minutes.size(), got.size());
    assertEquals(minutes.get(0).time(), ((Bar)got.get(0)).getStartTime());
    assertEquals((float)minutes.get(minutes.size()-1).high(), ((Bar)got.get(got.size()-1)).getHigh());
    // Volume is compared with a tolerance of 1.
    assertEquals(minutes.get(3).volume(), ((Bar)got.get(3)).getVolume(), 1);
  }

  /** A weekly chart: the stand-in's days are joined into weeks, which equal the market's (the sums of their days). */
  @Test
  void aWeeklyChartShowsWeeksThatEqualTheirDays() throws Exception
  {
    MWInstrument aapl=service.findInstrument("AAPL", null, null, null);
    long now=System.currentTimeMillis(), from=now-120L*86400000L;
    // The instrument's weeks must start where the market's do for the bars to line up. The zone is
    // reset in finally so later tests see the instrument without a zone of its own.
    aapl.setTimeZone(java.util.TimeZone.getTimeZone(market.zone())); // its weeks start on Monday where the market's do
    try {
      assertSameBars(market.bars("AAPL", Market.Unit.WEEK, 1, from, now), ServiceHome.getBars(new DataRequest(null, aapl, 10080, false), from, now));
    }
    finally {
      aapl.setTimeZone(null);
    }
  }

  @Test
  void aWatchedTickerFollowsTheStreamedQuotesStampedToday() throws Exception
  {
    LiveTicker msft=LiveTicker.get(service.findInstrument("MSFT", null, null, null));
    service.registerLevel1(msft);
    // Each of the four steps waits until last, bid, ask and day volume all equal that step's quote
    // before the next step moves the market again.
    for (int i=0; i<4; i++)
    {
      market.step();
      Market.Quote q=market.quote("MSFT");
      waitFor("step "+i, () -> msft.getLastPrice()==(float)q.last() && msft.getBidPrice()==(float)q.bid() && msft.getAskPrice()==(float)q.ask()
          && msft.getDayVolume()==q.volume());
    }
    // the streamer stamps a trade with its second of the day: of today, or of Friday at the weekend
    LocalDate day=LocalDate.now();
    while (day.getDayOfWeek()==DayOfWeek.SATURDAY || day.getDayOfWeek()==DayOfWeek.SUNDAY) day=day.minusDays(1);
    long expected=day.atTime(LocalTime.now()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    // The timestamp is the current time of day on that weekday, so a gap of up to five seconds is
    // allowed for the streaming delay.
    assertTrue(Math.abs(msft.getLastTimestamp()-expected)<5000, "the trade's second of the day: "+(msft.getLastTimestamp()-expected));
    assertEquals("NASDAQ", msft.getInstrument().getExchange());
    // The first quote gives MSFT its exchange and so a new key. The count checks that the
    // instrument is not also kept under its old key.
    assertEquals(1, MWInstrument.getAll().stream().filter(i -> i.getSymbol().equals("MSFT")).count(), "filed once, under its new key");
  }

  @Test
  void aStockAddedToAWatchListWhileItsChartIsOpenGetsTheStreamedQuotes() throws Exception
  {
    // the chart's ticker quotes, and its first quote gives the stock its exchange, so a new key
    MWInstrument charted=service.findInstrument("MSFT", null, null, null);
    LiveTicker chart=LiveTicker.get(charted);
    // An empty listener stands for the chart that watches the ticker. registerLevel1 is not
    // called, so the listener alone must start the quotes.
    chart.addPropertyChangeListener(e -> {});
    market.step();
    waitFor("the exchange", () -> "NASDAQ".equals(charted.getExchange()));
    // the watch list adds what its symbol search picks, as GlobalActions.searchAndAddTickers does
    MWInstrument picked=service.searchInstruments("MSFT", null, InstrumentType.STOCK, null, null, true).get(0);
    // A second ticker, made from the search result through MWInstrument.create, for a stock whose
    // key has just changed.
    LiveTicker row=LiveTicker.get(MWInstrument.create(picked));
    row.addPropertyChangeListener(e -> {});
    market.step();
    Market.Quote q=market.quote("MSFT");
    waitFor("the row's quote", () -> row.getLastPrice()==(float)q.last() && row.getBidPrice()==(float)q.bid());
  }

  /** A stock watched again while the streamer opens again without it (it was dropped) gets its quotes: the stream opens once more. */
  @Test
  void aStockWatchedWhileTheStreamOpensAgainWithoutItGetsTheStreamedQuotes() throws Exception
  {
    LiveTicker msft=LiveTicker.get(service.findInstrument("MSFT", null, null, null));
    service.registerLevel1(msft);
    market.step();
    Market.Quote first=market.quote("MSFT");
    waitFor("MSFT on the stream", () -> msft.getLastPrice()==(float)first.last() && msft.getBidPrice()==(float)first.bid());
    // as the streamer posts its request without MSFT, MSFT is watched again, and the change has its time to ask for a new stream
    Handler again=new Handler()
    {
      @Override
      public void publish(LogRecord r)
      {
        if (!r.getMessage().startsWith("POST: ") || r.getMessage().contains("MSFT")) return;
        CollectionUtil.logger.removeHandler(this);
        // A checked exception from the handler is rethrown as IllegalStateException.
        try { service.registerLevel1(msft); Thread.sleep(1000); } catch (Exception e) { throw new IllegalStateException(e); }
      }
      @Override public void flush() { }
      @Override public void close() { }
    };
    CollectionUtil.logger.addHandler(again);
    try
    {
      service.unregisterLevel1(msft);
      // The handler's removal of itself is the sign that the request without MSFT was posted.
      waitFor("the stream opened without MSFT", () -> !List.of(CollectionUtil.logger.getHandlers()).contains(again));
      market.step();
      Market.Quote q=market.quote("MSFT");
      // Passes only if the connector opened the stream again with MSFT after that request.
      waitFor("MSFT's quote", () -> msft.getLastPrice()==(float)q.last() && msft.getBidPrice()==(float)q.bid());
      service.unregisterLevel1(msft);
    }
    finally
    {
      // Removes the handler even if it never fired, so it cannot act in later tests.
      CollectionUtil.logger.removeHandler(again);
    }
  }

  @Test
  void theNewsPageGetsTheStandInsNewsOfAWatchedStockWhenLicensed() throws Exception
  {
    LiveTicker aapl=LiveTicker.get(service.findInstrument("AAPL", null, null, null));
    // NewsDirectory serves the News page, which is licensed, so the licence is set before loading
    // and cleared in finally.
    setTradeLicence(); // the News page is a licensed page
    try
    {
      NewsDirectory.loadNewsHistory(aapl); // as the News page asks for each loaded ticker
      // At least two rows must arrive before the per-story check below runs.
      waitFor("the stand-in's AAPL news", () -> NewsDirectory.getBySymbol("AAPL").size()>=2);
      for (Market.News n : market.news("AAPL", 0, Long.MAX_VALUE))
      {
        // Each story on the server must have a row with the same story id and the same source.
        News row=NewsDirectory.getBySymbol("AAPL").stream().filter(r -> n.id().equals(r.getStoryId())).findFirst().orElse(null);
        assertNotNull(row, "the row of story "+n.id());
        assertEquals(n.source(), row.getSource(), "the Source column");
      }
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  @Test
  void aNewsItemOpensWithItsStory() throws Exception
  {
    LiveTicker msft=LiveTicker.get(service.findInstrument("MSFT", null, null, null));
    setTradeLicence(); // the News page is a licensed page
    try
    {
      NewsDirectory.loadNewsHistory(msft);
      waitFor("the stand-in's MSFT news", () -> !NewsDirectory.getBySymbol("MSFT").isEmpty());
      // as a double-click on the row opens it (NewsViewerWindow)
      Market.News n=market.news("MSFT", 0, Long.MAX_VALUE).get(0);
      // The text fetched for the first row must equal the market's first MSFT story.
      assertEquals(n.text(), NewsDirectory.getStory(NewsDirectory.getBySymbol("MSFT").get(0)));
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  @Test
  void aDomGetsTheStandInsDepth() throws Exception
  {
    LiveTicker aapl=LiveTicker.get(service.findInstrument("AAPL", null, null, null));
    service.registerLevel1(aapl);
    market.step();
    // The test waits for the exchange from the first quote before it asks for depth.
    waitFor("its exchange from the quotes", () -> "NASDAQ".equals(aapl.getInstrument().getExchange()));
    // The listener may be called from another thread while waitFor reads the list, hence a
    // CopyOnWriteArrayList.
    List<DOM> books=new CopyOnWriteArrayList<>();
    aapl.addListener((DOMListener)books::add);
    service.registerLevel2(aapl);
    // Each poll steps the market and checks the received books against that step's quote through
    // ladderIs.
    waitFor("the ladder", () ->
    {
      market.step();
      return ladderIs(books, market.quote("AAPL"));
    });
  }

  @Test
  void anOrderRestsThenFillsAndThePositionsOrdersAndAccountFollow() throws Exception
  {
    // Before the licence is set, trading must be off.
    assertFalse(FeatureFlags.isTradingEnabled(), "the order panels are behind the licence gate");
    setTradeLicence();
    try
    {
      Account account=service.getAccount("DEMO1");
      MWInstrument aapl=service.findInstrument("AAPL", null, null, null);
      LiveTicker ticker=LiveTicker.get(aapl);
      service.registerLevel1(ticker); // as the order panel shows its quote; the stream carries the account's activity
      double bid=market.quote("AAPL").bid();
      // Five below the bid, so the order rests: with a bid of 100 the limit is 95.
      MWOrder order=OrderDirectory.createLimitOrder(account.getAccountID(), ticker, OrderAction.BUY, TIF.DAY, 10, (float)(bid-5));
      ServiceHome.submitOrder(order, null);
      waitFor("the order working", order::isActive);
      Market.Order resting=market.order(order.getOrderId());
      assertEquals(Market.Status.WORKING, resting.status(), "rests at the stand-in under its id");
      assertEquals(bid-5, resting.limitPrice(), 1e-9);

      // resetOrders reloads the working orders, and the order found by its id must keep its
      // quantity and limit.
      service.resetOrders();
      MWOrder reloaded=OrderDirectory.findOrder(resting.id());
      assertEquals(10, reloaded.getQuantity(), 1e-9);
      assertEquals((float)resting.limitPrice(), reloaded.getLimitPrice());

      double realizedBefore=market.account("DEMO1").realizedPnl();
      // Moving the limit one above the ask makes the reloaded order fill at the next step of the
      // market.
      reloaded.setAdjustedLimitPrice((float)(market.quote("AAPL").ask()+1));
      ServiceHome.modifyOrder5(reloaded);
      waitFor("the fill", reloaded::isFilled);
      Market.Order filled=market.order(resting.id());
      assertEquals(filled.fillPrice(), reloaded.getAvgFillPrice(), 1e-4);
      // Positions are keyed as symbol, colon and account id, such as "AAPL:DEMO1".
      waitFor("the position", () -> PositionDirectory.find(ticker.getSymbol()+":DEMO1")!=null
          && PositionDirectory.find(ticker.getSymbol()+":DEMO1").getQuantity()==10);
      Market.Account a=market.account("DEMO1");
      waitFor("the account", () -> account.getCashBalance()==a.cash() && account.getBalance()==a.cash() && account.getAccountValue()!=0);
      assertEquals("USD", account.getCurrency());
      waitFor("the fill on the Trades page", () -> TradeHistoryDirectory.findByOrderId(resting.id())!=null);
      assertEquals(account, TradeHistoryDirectory.findByOrderId(resting.id()).getAccount(), "a trade of a known account, which the page lists");
      // A buy that opens a position realizes nothing, so the account's realized P&L stays where it
      // was.
      assertEquals(realizedBefore, a.realizedPnl(), 1e-9);

      // Fifty above the bid, a GTC sell that only rests, so it can be cancelled.
      MWOrder stop=OrderDirectory.createLimitOrder(account.getAccountID(), ticker, OrderAction.SELL, TIF.GTC, 10, (float)(bid+50));
      ServiceHome.submitOrder(stop, null);
      waitFor("the sell working", stop::isActive);
      ServiceHome.cancelOrder3(stop);
      waitFor("the cancel", stop::isCancelled);
      assertEquals(Market.Status.CANCELLED, market.order(stop.getOrderId()).status());

      TradeHistory fill=TradeHistoryDirectory.findByOrderId(resting.id());
      assertNotNull(fill);
      // The fill time is compared in whole seconds.
      assertEquals(market.order(resting.id()).fillTime()/1000, fill.getExecTime()/1000, "the fill's time, afternoon ones too");
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  @Test
  void aTdaOptionsPnlCountsItsContractSize() throws Exception
  {
    setTradeLicence();
    try
    {
      LocalDate expiry=market.instrument("AAPL270319C200").expiry();
      // Picks, among the service's expirations, the one whose local date equals the option's
      // expiry.
      Long march=service.getExpirations("AAPL", InstrumentType.OPTION, null).stream().filter(t -> LocalDate.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault()).equals(expiry)).findFirst().get();
      LiveTicker ticker=LiveTicker.get(MWInstrument.create(service.getOptionsFiltered("AAPL", InstrumentType.OPTION, null, OptionType.CALL, march, 200.0, false).get(0)));
      service.registerLevel1(ticker);
      market.step();
      waitFor("the option's quote", () -> ticker.getAskPrice()>0);
      // One above the ask, so the buy of two contracts fills.
      ServiceHome.submitOrder(OrderDirectory.createLimitOrder("DEMO1", ticker, OrderAction.BUY, TIF.DAY, 2, ticker.getAskPrice()+1), null);
      waitFor("the position", () -> PositionDirectory.find(ticker.getSymbol()+":DEMO1")!=null && PositionDirectory.find(ticker.getSymbol()+":DEMO1").getQuantity()==2);
      Position p=PositionDirectory.find(ticker.getSymbol()+":DEMO1");
      // the step's own quote: the last before it already differs from the fill at the ask, and a later arrival would move the price under the check
      waitFor("a price away from the fill", () -> { market.step(); float last=(float)market.quote("AAPL270319C200").last(); return within(500, () -> ticker.getLastPrice()==last) && last!=p.getAvgPrice(); });
      // Gives the position up to two seconds to compute its P&L from the new last price.
      within(2000, () -> Math.abs(p.getUnrealizedPnL()-(ticker.getLastPrice()-p.getAvgPrice())*2*100)<0.01);
      // For example, a last price of 9.60 and an average of 9.50 give 0.10 × 2 × 100 = 20.
      assertEquals((ticker.getLastPrice()-p.getAvgPrice())*2*100, p.getUnrealizedPnL(), 0.01, "2 contracts of 100 options");
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  @Test
  void aTicketsExitsReachTheStandInAfterTheEntrysFillAndNeverForACancelledEntry() throws Exception
  {
    startFx();
    setTradeLicence();
    try
    {
      LiveTicker msft=LiveTicker.get(service.findInstrument("MSFT", null, null, null));
      service.registerLevel1(msft);
      double bid=market.quote("MSFT").bid();
      // The count of orders before the test marks where this test's orders begin in market.orders.
      int before=market.orders("DEMO1").size();
      MWOrder cancelled=OrderDirectory.createLimitOrder("DEMO1", msft, OrderAction.BUY, TIF.DAY, 5, (float)(bid-5));
      // Submits an entry with a target 20 above and a stop 20 below the bid. The same is done
      // again for a second entry.
      FxcmServiceTest.submitWithExits(cancelled, false, bid+20, bid-20);
      waitFor("the first entry working", cancelled::isActive);
      ServiceHome.cancelOrder3(cancelled);
      waitFor("its cancel", cancelled::isCancelled);
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO1", msft, OrderAction.BUY, TIF.DAY, 5, (float)(bid-5));
      FxcmServiceTest.submitWithExits(entry, false, bid+20, bid-20);
      waitFor("the entry working", entry::isActive);
      // Only the two entries may reach the server: the cancelled entry's exits must never be sent,
      // and the live entry's exits wait for its fill.
      assertEquals(2, market.orders("DEMO1").size()-before, "the entries alone at the stand-in: "+market.orders("DEMO1"));

      entry.setAdjustedLimitPrice((float)(market.quote("MSFT").ask()+1));
      ServiceHome.modifyOrder5(entry);
      waitFor("the exits working after the fill", () -> entry.getLimitOrder().isActive() && entry.getStopTrailOrder().isActive());
      // The orders after the two entries are the exits that the fill released.
      List<Market.Order> exits=market.orders("DEMO1").subList(before+2, market.orders("DEMO1").size());
      assertEquals(2, exits.size(), "the exits: "+exits);
      assertTrue(exits.stream().allMatch(o -> o.status()==Market.Status.WORKING && o.side()==Market.Side.SELL && o.quantity()==5), "exits: "+exits);
      assertTrue(exits.stream().allMatch(o -> o.tag().startsWith("S;")), "the exits of a long are sells, not short sales: "+exits);
      // Positions > Close Position Now: the position's exits go with it at the stand-in
      waitFor("the position", () -> PositionDirectory.getPosition(msft.getInstrument(), service.getAccount("DEMO1"))==5);
      // Closing the position from the Positions page must also cancel its two exits on the server.
      ServiceHome.closePosition(PositionDirectory.getOpen("DEMO1").stream().filter(p -> p.getInstrument().equals(msft.getInstrument())).findFirst().get());
      for (MWOrder o : new MWOrder[] { entry.getLimitOrder(), entry.getStopTrailOrder() })
        assertEquals(Market.Status.CANCELLED, market.order(o.getOrderId()).status(), "the exit after the close: "+market.order(o.getOrderId()));
      service.unregisterLevel1(msft);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  @Test
  void anExitRefusedAtItsEntrysFillIsShownAndTheOtherIsStillSent() throws Exception
  {
    startFx();
    setTradeLicence();
    // a window for the refusal to show over once the ticket has closed
    Stage console=onFx(() -> { Stage w=new DecoratedStage(null); w.setWidth(600); w.setHeight(400); w.show(); return w; });
    try
    {
      LiveTicker aapl=LiveTicker.get(service.findInstrument("AAPL", null, null, null));
      MWOrder entry=OrderDirectory.createMarketOrder("DEMO1", aapl, OrderAction.BUY, TIF.DAY, 2);
      // the stop exit goes first, and the stand-in refuses it: no stop price
      FxcmServiceTest.submitWithExits(entry, false, market.quote("AAPL").ask()+20, 0);
      waitFor("the limit exit working", () -> entry.getLimitOrder().isActive());
      assertEquals(Market.Status.WORKING, market.order(entry.getLimitOrder().getOrderId()).status());
      // Searches every showing window's labels, on the FX thread, for the error title key.
      waitFor("the refusal shown", () -> onFx(() -> Window.getWindows().stream().filter(Window::isShowing).flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream())
          .anyMatch(n -> "TITLE_E_SUBMIT_ORDER".equals(((Label)n).getText()))));
      ServiceHome.cancelOrder3(entry.getLimitOrder());
      // Cancels the target and sells the two shares, which leaves DEMO1 flat.
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO1", aapl, OrderAction.SELL, TIF.DAY, 2), null);
    }
    finally
    {
      License.setCurrent(null);
      onFx(() -> { console.close(); return null; });
    }
  }

  @Test
  void aFilledOrdersOcaSiblingIsCancelledAtTheStandIn() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker msft=LiveTicker.get(service.findInstrument("MSFT", null, null, null));
      service.registerLevel1(msft); // the stream carries the account's activity
      Market.Quote q=market.quote("MSFT");
      // Two sells linked by createClientOCO: a limit 20 above the ask and a stop 20 below the bid.
      MWOrder limit=OrderDirectory.createLimitOrder("DEMO1", msft, OrderAction.SELL, TIF.GTC, 3, (float)(q.ask()+20));
      MWOrder stop=OrderDirectory.createStopOrder("DEMO1", msft, OrderAction.SELL, TIF.GTC, 3, (float)(q.bid()-20));
      OrderDirectory.createClientOCO(List.of(limit, stop));
      ServiceHome.submitOrder(limit, null);
      ServiceHome.submitOrder(stop, null);
      waitFor("both working", () -> limit.isActive() && stop.isActive());
      // A limit one below the bid fills. Its OCO sibling must then be cancelled on the server, not
      // only in the program.
      limit.setAdjustedLimitPrice((float)(q.bid()-1));
      ServiceHome.modifyOrder5(limit);
      waitFor("the limit's fill", limit::isFilled);
      waitFor("the stop cancelled at the stand-in", () -> market.order(stop.getOrderId()).status()==Market.Status.CANCELLED);
      // Buys back the three shares that the filled sell left short.
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO1", msft, OrderAction.BUY, TIF.DAY, 3), null);
      service.unregisterLevel1(msft);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  /** A bracket whose entry filled, the console's disconnect and connect, then the target's fill: the exits read back keep their group, and the stop is cancelled at the stand-in */
  @Test
  void theTargetsFillAfterTheConsolesDisconnectAndConnectCancelsTheStop() throws Exception
  {
    startFx();
    setTradeLicence();
    try
    {
      LiveTicker msft=LiveTicker.get(service.findInstrument("MSFT", null, null, null));
      service.registerLevel1(msft); // the stream carries the account's activity
      Market.Quote q=market.quote("MSFT");
      // A limit one above the ask, so the entry fills and its exits start working.
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO1", msft, OrderAction.BUY, TIF.DAY, 1, (float)(q.ask()+1));
      FxcmServiceTest.submitWithExits(entry, false, q.ask()+20, q.bid()-20);
      waitFor("both exits working", () -> entry.getLimitOrder().isActive() && entry.getStopTrailOrder().isActive());
      String target=entry.getLimitOrder().getOrderId(), stop=entry.getStopTrailOrder().getOrderId();
      // Disconnects and reconnects as the console does. The connect runs on its own thread because
      // it blocks on a login prompt that logIn answers from this thread.
      ServiceHome.refreshServices();
      Thread connect=new Thread(() -> { try { ServiceHome.connectServices(null); } catch (Exception e) { e.printStackTrace(); } });
      connect.start();
      logIn(service.getSettings().getDisplayName(), "demo"); // its first connect from the workspace asks for the login
      connect.join(60000);
      MWOrder read=OrderDirectory.findOrder(target);
      // After the reconnect the target must be a new object read back from the server.
      assertNotSame(entry.getLimitOrder(), read, "the target read back");
      read.setAdjustedLimitPrice((float)(market.quote("MSFT").bid()-1));
      ServiceHome.modifyOrder5(read);
      waitFor("the target's fill", read::isFilled);
      // The stop is checked by the id noted before the reconnect, since the read-back orders are
      // new objects.
      waitFor("the stop cancelled at the stand-in", () -> market.order(stop).status()==Market.Status.CANCELLED);
      service.unregisterLevel1(msft);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  @Test
  void aTrailingStopFollowsTheBestPriceAndFillsWhereTheMarketTurnsBackByItsOffset() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker trl=LiveTicker.get(service.findInstrument("TRL", null, null, null));
      service.registerLevel1(trl); // the stream carries the account's activity
      // the connector opens its stream again with TRL: its quotes show the new stream, and its activity subscription, are up
      waitFor("a quote of TRL on the stream", () -> { market.step(); Thread.sleep(50); return trl.getLastPrice()>0; });
      MWOrder trail=new MWOrder("DEMO2", trl, OrderAction.SELL, com.melsanex.platform.common.Enums.OrderType.TRAIL);
      trail.setQuantity(1);
      trail.setAuxPrice(0.5f); // the ticket's trailing amount
      trail.setTif(TIF.DAY);
      // Steps at most 20 times until the last is 49, so the stop is placed at the low and the
      // price can then rise.
      for (int i=0; i<20 && market.quote("TRL").last()!=49; i++) market.step(); // the walk's low, before it climbs again
      double best=market.quote("TRL").last();
      ServiceHome.submitOrder(trail, null);
      waitFor("the trailing stop working", trail::isActive);
      String id=trail.getOrderId();
      // With the best price at 49 the stop starts at 48.50.
      assertEquals(best-0.5, market.order(id).stopPrice(), 1e-6, "the stop 0.50 under the last");
      boolean moved=false;
      // Runs at most 40 steps while the order works.
      for (int i=0; i<40 && market.order(id).status()==Market.Status.WORKING; i++)
      {
        market.step();
        double last=market.quote("TRL").last();
        if (market.order(id).status()==Market.Status.WORKING)
        {
          // While the order works, the stop must be 0.50 under the highest last since placement: a
          // rise to 49.60 moves it to 49.10, and a dip does not lower it.
          moved|=last>best;
          best=Math.max(best, last);
          assertEquals(best-0.5, market.order(id).stopPrice(), 1e-6, "the stop follows the best price since it was placed");
        }
        else assertTrue(last<=best-0.5+1e-6, "filled once the market turned back by 0.50 from its best, "+best+", at "+last);
      }
      assertTrue(moved, "the market rose while the stop worked");
      assertEquals(Market.Status.FILLED, market.order(id).status());
      waitFor("the fill in the program", trail::isFilled);
      // Buys back the share that the stop sold.
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO2", trl, OrderAction.BUY, TIF.DAY, 1), null);
      service.unregisterLevel1(trl);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  @Test
  void aWorkingTrailingStopsNewDistanceIsTrailedAndReadBack() throws Exception
  {
    setTradeLicence();
    try
    {
      MWOrder trail=new MWOrder("DEMO2", LiveTicker.get(service.findInstrument("TRL", null, null, null)), OrderAction.SELL, com.melsanex.platform.common.Enums.OrderType.TRAIL);
      trail.setQuantity(1);
      trail.setAuxPrice(0.1f);
      trail.setTif(TIF.DAY);
      ServiceHome.submitOrder(trail, null);
      waitFor("the trailing stop working", trail::isActive);
      // The best price is taken as the stop plus the 0.1 trail.
      double best=market.order(trail.getOrderId()).stopPrice()+0.1;
      trail.setAdjustedAuxPrice(0.15f); // the Orders page's Modify
      ServiceHome.modifyOrder5(trail);
      // Asserted without waitFor, so the server must hold the new stop by the time modifyOrder5
      // returns. For example, a stop of 49.90 means a best of 50.00, and the new stop is 49.85.
      assertEquals(best-0.15, market.order(trail.getOrderId()).stopPrice(), 1e-6, "the stop 0.15 under the best price");
      assertEquals(0.15f, trail.getAuxPrice(), 1e-6, "the distance read back");
      ServiceHome.cancelOrder3(trail);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  @Test
  void aTrailingStopReadAtAReconnectKeepsItsTrailThroughAQuantityModify() throws Exception
  {
    setTradeLicence();
    try
    {
      MWOrder trail=new MWOrder("DEMO2", LiveTicker.get(service.findInstrument("TRL", null, null, null)), OrderAction.SELL, com.melsanex.platform.common.Enums.OrderType.TRAIL);
      trail.setQuantity(1);
      trail.setAuxPrice(1.5f);
      trail.setTif(TIF.DAY);
      ServiceHome.submitOrder(trail, null);
      waitFor("the trailing stop working", trail::isActive);
      // the last under the best price, so the trail is not the stop's distance from it
      for (int i=0; i<12 && market.quote("TRL").last()>market.order(trail.getOrderId()).stopPrice()+1.5-1e-6; i++) market.step();
      service.resetOrders(); // as a reconnect loads the working orders
      MWOrder read=OrderDirectory.findOrder(trail.getOrderId());
      assertEquals(1.5f, read.getAuxPrice(), 1e-6, "the trail read back");
      read.setAdjustedQuantity(2);
      ServiceHome.modifyOrder5(read);
      // After the quantity change, the server's order must still trail by 1.5.
      assertEquals(1.5, market.order(read.getOrderId()).trail(), 1e-6, "the stand-in's trail after a quantity Modify");
      ServiceHome.cancelOrder3(read);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  @Test
  void theOptionChainListsTheStandInsExpiriesStrikesAndOptions() throws Exception
  {
    LocalDate expiry=market.instrument("AAPL270319C190").expiry();
    List<Long> expiries=service.getExpirations("AAPL", InstrumentType.OPTION, null);
    // The service must list one expiration for each distinct expiry among the market's AAPL
    // options.
    assertEquals(market.search("AAPL", Market.Type.OPTION).stream().map(Market.Instrument::expiry).distinct().count(), expiries.size());
    Long march=expiries.stream().filter(t -> LocalDate.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault()).equals(expiry)).findFirst().get();
    // C190, P190 and C200 give the two distinct strikes 190 and 200.
    assertEquals(List.of(190.0, 200.0), service.getStrikes("AAPL", InstrumentType.OPTION, null, march));
    List<MWInstrument> calls=service.getOptionsFiltered("AAPL", InstrumentType.OPTION, null, OptionType.CALL, march, 190.0, false);
    assertEquals(1, calls.size());
    MWInstrument call=calls.get(0);
    // The service's symbol puts an underscore after the underlying, unlike the market's
    // AAPL270319C190.
    assertEquals("AAPL_270319C190", call.getSymbol());
    assertEquals(190.0, call.getStrikePrice(), 1e-9);
    assertEquals(OptionType.CALL, call.getOptionType());

    LiveTicker ticker=LiveTicker.get(MWInstrument.create(call));
    service.registerLevel1(ticker);
    market.step();
    Market.Quote q=market.quote("AAPL270319C190");
    // A quote on the option's ticker shows that the service's symbol maps back to the market's
    // contract.
    waitFor("the option's quote", () -> ticker.getLastPrice()==(float)q.last() && ticker.getBidPrice()==(float)q.bid() && ticker.getAskPrice()==(float)q.ask());
  }
}
