package com.melsanex.platform.service.rithmic;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.columns.Column;
import app.columns.QuoteColumns;
import app.config.AnalysisCache;
import app.dom.OrderTicket;
import app.dom.TimeSalesPanel;
import app.license.License;

import bars.CountdownBar;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickListener;
import com.melsanex.platform.sdk.common.DOM;
import com.melsanex.platform.sdk.common.DOMListener;
import com.melsanex.platform.sdk.common.DOMRow;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ConnectorTests.DialogLogin;
import com.melsanex.platform.service.ConnectorTable;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthListener;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.TradeRoute;
import com.melsanex.platform.service.rithmic.api.RLimitOrderBook;
import com.melsanex.platform.service.rithmic.api.RLineInfo;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.SeriesPlayer;
import com.melsanex.platform.service.RestoreGlobalState;

import java.beans.PropertyChangeListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import fxcm.FxcmServiceTest;

import standin.Market;
import standin.RithmicServer;

/**
 * The Rithmic connector, made from the connector table as the start makes it, against its stand-in
 * server on a free port over the sample market. The login goes through the login dialog: a wrong
 * password first, then the right one.
 */
@ExtendWith(RestoreGlobalState.class)
class RithmicServiceTest
{
  static Market market;
  static RithmicServer server;
  static RithmicService service;
  static ServiceConnection connection;
  static String oldHome;
  static DialogLogin login;

  @BeforeAll
  static void connect() throws Exception
  {
    startFx();
    oldHome=setHome(Files.createTempDirectory("rithmic-home").toString());
    market=Market.sample();
    market.addAccount("demo", "demo", "DEMO3", 25000, "USD"); // a third account, whose balance no test counts on
    market.setStepMillis(100);
    market.start();
    server=RithmicServer.start(market, 0);

    service=(RithmicService)ConnectorTable.create(ServiceType.RITHMIC);
    ConnectionInfo info=new ConnectionInfo(ServiceType.RITHMIC, "rithmic-test");
    info.setServer("localhost:"+server.getPort());
    info.setUsername("demo");
    connection=ServiceHome.register(service, info);
    login=connectThroughDialog(connection, "Rithmic");
    // the account list comes after the login
    within(30000, () -> service.getAccount("DEMO3")!=null);
  }

  @AfterAll
  static void disconnect() throws Exception
  {
    ServiceHome.unregister(connection);
    server.close();
    market.stop();
    setHome(oldHome);
  }

  static MWInstrument future()
  {
    return service.findInstrument("ES", null, null, "CME");
  }

  /** MSFT's ticker, its quotes registered and a first one in */
  static LiveTicker quotedMsft() throws Exception
  {
    LiveTicker ticker=LiveTicker.get(service.findInstrument("MSFT", null, null, "NASDAQ"));
    ServiceHome.getRealTimeService(ticker.getInstrument()).registerLevel1(ticker);
    waitFor("a first quote", () -> ticker.getBidPrice()>0);
    return ticker;
  }

  @Test
  void theLoginIsAskedForAndOnlyTheRightPasswordAccepted() throws Exception
  {
    assertFalse(login.refusal.isEmpty(), "a wrong password is refused with the server's reason");
    assertTrue(login.askedAgain, "and the login is asked for again");
    assertTrue(login.connected);
    assertTrue(service.isConnected());
    assertNotNull(service.getAccount("DEMO1"), "the user's accounts");
    assertNotNull(service.getAccount("DEMO2"));
    assertEquals(100000, service.getAccount("DEMO1").getCashBalance(), 1e-6);
  }

  @Test
  void symbolSearchFindsTheStandInFutureAndMakesNoInstrumentOfTheText()
  {
    List<MWInstrument> found=service.searchInstruments("E", null, null, null, null, true);
    MWInstrument es=found.stream().filter(i -> "ES".equals(i.getSymbol())).findFirst().orElse(null);
    assertNotNull(es);
    assertEquals("CME", es.getExchange());
    assertEquals(Enums.InstrumentType.FUTURE, es.getType());
    assertEquals(50, es.getPointValue(), 1e-9);
    assertTrue(found.stream().noneMatch(i -> "E".equals(i.getSymbol())), "the text itself is no instrument");
    assertEquals(1, service.searchInstruments("ES", null, null, null, null, true).stream().filter(i -> i == es).count(), "a known instrument is found once");
  }

  @Test
  void aSearchOfAStockWhoseRootNamesNoContractFindsItOnItsExchange()
  {
    List<MWInstrument> found=service.searchInstruments("MSFT", null, null, null, null, true); // its root MS names no contract series
    assertTrue(found.stream().anyMatch(i -> "MSFT".equals(i.getSymbol()) && "NASDAQ".equals(i.getExchange())), "found: "+found);
  }

  @Test
  void aChartOfTheFutureGetsTheStandInBars() throws Exception
  {
    stopForASecond(market);
    try
    {
      long to=System.currentTimeMillis();
      List days=ServiceHome.getBars(new DataRequest(null, future(), 1440, false), to-60*24*3600000L, to);
      List<Market.Bar> daily=market.bars("ES", Market.Unit.DAY, 1, to-60*24*3600000L, to);
      assertTrue(days.size()>=daily.size() && days.size()<=daily.size()+1, "a daily chart: the days of the range, the first whole");
      assertEquals(daily.get(daily.size()-1).close(), ((Bar)days.get(days.size()-1)).getClose(), 1e-6);

      // from the start of that day: on the file's last weekday that day is a week back, and now less seven
      // days falls inside it, where a connector may start with the bar that holds it. The engine is asked a
      // week at a time back from the end, so the range ends within a week of the file's last minute: now,
      // but on that weekday after the day's last minute a minute before it
      List<Market.Bar> file=market.bars("ES", Market.Unit.MINUTE, 1, 0, market.dayStart(to)-1);
      to=Math.min(to, file.get(file.size()-1).time()+7*24*3600000L-60000L);
      long from=market.dayStart(to-7*24*3600000L);
      List<Market.Bar> quarters=market.bars("ES", Market.Unit.MINUTE, 15, from, to);
      List got15=ServiceHome.getBars(new DataRequest(null, future(), 15, false), from, to);
      assertEquals(quarters.size(), got15.size(), "a 15-minute chart: the engine's minutes made into quarter hours");
      assertEquals(quarters.get(0).high(), ((Bar)got15.get(0)).getHigh(), 1e-6);

      List<Market.Bar> minutes=market.bars("ES", Market.Unit.MINUTE, 1, from, to);
      List got=ServiceHome.getBars(new DataRequest(null, future(), 1, false), from, to);
      assertFalse(minutes.isEmpty());
      assertEquals(minutes.size(), got.size());
      Bar last=(Bar)got.get(got.size()-1);
      assertEquals(minutes.get(minutes.size()-1).time(), last.getTime());
      assertEquals(minutes.get(minutes.size()-1).close(), last.getClose(), 1e-6);
    }
    finally
    {
      market.start();
    }
  }

  @Test
  void aTradeDuringALoadCountsOnceInTheFormingBar() throws Exception
  {
    ChartFx.start();
    AnalysisCache.clearCache(future()); // a chart of ES is of this connector's instrument, not of another's test
    ChartFrame frame=ChartFx.open(future(), BarSize.getBarSize(1));
    CompositeGraph chart=frame.getChart().getGraph();
    SeriesPlayer player=chart.getDataModel();
    ChartFx.waitFor(() -> player.getLoadedBars()>0);
    market.stop();
    try
    {
      Tick2 before=LiveTicker.get(future()).getLastTick();
      // the FX thread held while the engine trades and the chart reloads, in the second of the trade
      Market.Trade made=ChartFx.fx(() -> {
        while (System.currentTimeMillis()%1000>500) Thread.sleep(10);
        market.step();
        List<Market.Trade> l=market.trades("ES", 0, Long.MAX_VALUE);
        chart.reload(() -> {});
        for (long until=System.currentTimeMillis()+20000; player.isLoading() && System.currentTimeMillis()<until; ) Thread.sleep(10);
        return l.get(l.size()-1);
      });
      waitFor("the trade at the chart's ticker", () -> LiveTicker.get(future()).getLastTick()!=before);
      Bar bar=ChartFx.fx(player::getLastBar);
      assertEquals(made.time()/60000*60000, bar.getStartTime());
      assertEquals(market.trades("ES", bar.getStartTime(), Long.MAX_VALUE).stream().mapToLong(Market.Trade::size).sum(), bar.getVolume());
    }
    finally
    {
      market.start();
      ChartFx.close(frame);
      AnalysisCache.clearCache(future());
    }
  }

  /**
   * A 10000-volume chart opened after Time & Sales stored the future's ticks (a minute up to then) and the engine traded on:
   * its bars are of the engine's ticks up to its last trade, each bar full but the last, and together they hold every trade.
   */
  @Test
  void aVolumeChartsHistoryIsTheTicksUpToItsLiveTrades() throws Exception
  {
    ChartFx.start();
    AnalysisCache.clearCache(future());
    long stored=System.currentTimeMillis();
    ServiceHome.getBars(new DataRequest(null, future(), 0, false), stored-60000, stored);
    Thread.sleep(2000); // the engine trades on
    stopForASecond(market);
    List<Market.Trade> trades=market.trades("ES", 0, Long.MAX_VALUE);
    ChartFrame frame=ChartFx.open(future(), BarSize.getBarSize(BarSizeType.CONSTANT_VOLUME, 10000));
    SeriesPlayer player=frame.getChart().getGraph().getDataModel();
    try
    {
      ChartFx.waitFor(() -> player.isDataReady() && player.hasData());
      List<Bar> bars=ChartFx.fx(player::getBarList);
      for (Bar b : bars.subList(0, bars.size()-1)) assertTrue(b instanceof CountdownBar && b.isComplete() && b.getVolume()>=10000, "a full bar: "+b);
      long last=bars.get(bars.size()-1).getLastTickTime();
      assertTrue(last>=trades.get(trades.size()-1).time(), "up to the engine's last trade");
      assertEquals(market.trades("ES", bars.get(0).getStartTime(), last).stream().mapToLong(Market.Trade::size).sum(), bars.stream().mapToLong(Bar::getVolume).sum());
    }
    finally
    {
      market.start();
      ChartFx.close(frame);
      AnalysisCache.clearCache(future());
      ServiceHome.clearCache(future()); // the ticks it stored, a day of them
    }
  }

  @Test
  void timeAndSalesGetsTheStandInTrades() throws Exception
  {
    // the engine asks for ticks by the second
    long to=System.currentTimeMillis()/1000*1000, from=to-7*24*3600000L;
    List<Market.Trade> trades=market.trades("ES", from, to);
    List got=ServiceHome.getBars(new DataRequest(null, future(), 0, false), from, to);
    assertTrue(got.size()>=trades.size() && !trades.isEmpty(), "the file's trades and those made since");
    Tick2 first=(Tick2)got.get(0);
    assertEquals(trades.get(0).time(), first.getTime());
    assertEquals(trades.get(0).price(), first.getPrice(), 1e-6);
  }

  /** The trade of a step of the market. */
  static Market.Trade step()
  {
    market.step();
    List<Market.Trade> trades=market.trades("ES", 0, Long.MAX_VALUE);
    return trades.get(trades.size()-1);
  }

  @Test
  void aTradeDuringTimeAndSalesFirstLoadIsListedOnce() throws Exception
  {
    MWInstrument es=future();
    LiveTicker ticker=LiveTicker.get(es);
    TickListener streaming=t -> { }; // the ticker streams before Time & Sales opens
    ticker.addTickListener(streaming);
    ServiceHome.clearCache(es); // no stored ticks: its first load asks the server
    stopForASecond(market);
    TimeSalesPanel[] panel={ null };
    Callable<List<Tick2>> rows=() -> onFx(() -> List.copyOf(((TableView<Tick2>)panel[0].getCenter()).getItems()));
    try
    {
      waitFor("a first quote", () -> ticker.getBidPrice()>0); // the subscription in place at the server, which sends it the trade stepped next
      Market.Trade streamed=step();
      waitFor("the ticker streams", () -> ticker.getLastTick()!=null && ticker.getLastTick().getTime()==streamed.time());
      Market.Trade made;
      synchronized (market) // the server's answer to the load waits for the market
      {
        panel[0]=onFx(() -> new TimeSalesPanel(es));
        // the panel's load has cleared its rows and asks the server (which may still be answering another request)
        waitFor("the load asked", () -> Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().equals(TimeSalesPanel.class.getName()))
            && Arrays.stream(s).anyMatch(f -> f.getClassName().equals(ServiceHome.class.getName()) && f.getMethodName().equals("getTicks"))));
        made=step();
        waitFor("the trade listed", () -> rows.call().stream().anyMatch(t -> t.getTime()==made.time()));
      }
      waitFor("the loaded trades", () -> rows.call().size()>1);
      assertEquals(1, rows.call().stream().filter(t -> t.getTime()==made.time()).count(), "the trade during the load");
    }
    finally
    {
      if (panel[0]!=null) onFx(() -> { panel[0].destroy(); return null; });
      ticker.removeTickListener(streaming);
      ServiceHome.clearCache(es); // the ticks it stored stay out of the other tests
      market.start();
    }
  }

  @Test
  void loadedTimeAndSalesRowsWriteTheirPricesAsTheFutureDoes() throws Exception
  {
    MWInstrument es=future();
    TimeSalesPanel panel=onFx(() -> new TimeSalesPanel(es));
    try
    {
      TableView<Tick2> table=(TableView<Tick2>)panel.getCenter();
      waitFor("the loaded trades", () -> onFx(() -> table.getItems().size())>1);
      Column price=QuoteColumns.PRICE;
      for (Tick2 row : onFx(() -> List.copyOf(table.getItems())))
        assertEquals(es.formatValue(row.getPrice()), price.getFormatter().format(price, row, row.getPrice()), "the row at "+row.getTime());
    }
    finally
    {
      onFx(() -> { panel.destroy(); return null; });
      ServiceHome.clearCache(es); // the ticks it stored stay out of the other tests
    }
  }

  @Test
  void aWatchListsQuoteMovesWithTheStandInAndItsDepthFillsTheBook() throws Exception
  {
    MWInstrument es=future();
    LiveTicker ticker=LiveTicker.get(es);
    PropertyChangeListener watch=e -> { };
    ticker.addPropertyChangeListener(watch); // as a watch list asks its quotes: an unheard ticker is released
    ServiceHome.getRealTimeService(es).registerLevel1(ticker);
    waitFor("a first quote", () -> ticker.getBidPrice()>0 && ticker.getAskPrice()>ticker.getBidPrice());
    float first=ticker.getLastPrice();
    waitFor("the last price moves", () -> ticker.getLastPrice()!=first);
    waitFor("the day's volume", () -> ticker.getDayVolume()==market.quote("ES").volume());

    DepthListener depth=b -> { }; // as a DOM takes the depth: another's late release of it leaves it
    ticker.addDepthListener(depth);
    waitFor("the book's five levels a side", () -> {
      DepthBook book=service.getBook(ticker);
      return book!=null && book.getBidRows().size()==5 && book.getAskRows().size()==5;
    });
    ticker.removeDepthListener(depth);
    ServiceHome.getRealTimeService(es).unregisterLevel1(ticker);
    ticker.removePropertyChangeListener(watch);
  }

  @Test
  void aWholeBookReplacesTheLevelsTheServerRemoved() throws Exception
  {
    MWInstrument es=future();
    LiveTicker ticker=LiveTicker.get(es);
    PropertyChangeListener dom=e -> { };
    ticker.addPropertyChangeListener(dom); // as a DOM follows its ticker and takes its depth: an unheard ticker, or depth, is released
    DepthListener depth=b -> { };
    market.stop(); // no depth change between the books
    ServiceHome.getRealTimeService(es).registerLevel1(ticker);
    ticker.addDepthListener(depth);
    try
    {
      waitFor("the book", () -> service.getBook(ticker)!=null && service.getBook(ticker).getAskRows().size()>=5);
      // two whole books far above and below the market, as the connector asks for every 30 s; the second has none of the first's levels
      float far=(float)Math.floor(ticker.getAskPrice()+100);
      for (float from : new float[] { far, far+10 })
      {
        RLimitOrderBook b=new RLimitOrderBook();
        b.symbol=ticker.getSymbol(ServiceType.RITHMIC);
        b.exchange=es.getExchange(ServiceType.RITHMIC);
        b.askPrices=new double[] { from, from+0.25, from+0.5 };
        b.askSizes=new int[] { 5, 6, 7 };
        b.bidPrices=new double[] { from-200, from-200.25, from-200.5 };
        b.bidSizes=new int[] { 5, 6, 7 };
        // given again until it is seen, as a whole book the server sends meanwhile (the subscription's) replaces it; the ticker
        // delivers it as the service's book thread does (which another test's unsubscribe may have ended)
        waitFor("the book's levels", () -> { service.onLimitOrderBook(b); ticker.notifyBookUpdate(service.getBook(ticker)); return service.getBook(ticker).getAskRows().stream().anyMatch(r -> r.getPrice()==from+0.5); });
      }
      for (List<DOMRow> rows : List.of(service.getBook(ticker).getAskRows(), service.getBook(ticker).getBidRows()))
        for (DOMRow r : rows)
          assertTrue(Math.abs(r.getPrice()-far)>1 && Math.abs(r.getPrice()-(far-200))>1, "a level of the first book stays: "+r.getPrice());
    }
    finally
    {
      ticker.removeDepthListener(depth);
      ServiceHome.getRealTimeService(es).unregisterLevel1(ticker);
      ticker.removePropertyChangeListener(dom);
      market.start();
    }
  }

  @Test
  void aBookAfterAJumpShowsTheServersLevels() throws Exception
  {
    LiveTicker ticker=LiveTicker.get(future());
    List<DOM> books=new CopyOnWriteArrayList<>();
    DOMListener dom=books::add;
    CountDownLatch done=new CountDownLatch(1);
    boolean[] hold={ false };
    // the jump's trade holds the ticker's quotes behind it: its new best bid and ask are on their way while its depth is applied
    TickListener trade=t -> { if (hold[0]) try { done.await(60, TimeUnit.SECONDS); } catch (InterruptedException e) { } };
    market.stop();
    ticker.addTickListener(trade);
    ticker.addListener(dom);
    try
    {
      waitFor("the ladder", () -> ladderIs(books, market.quote("ES")));
      hold[0]=true;
      double before=market.quote("ES").last();
      while (market.quote("ES").last()==before) market.step();
      Market.Quote q=market.quote("ES");
      waitFor("the server's levels after the jump", () -> ladderIs(books, q));
    }
    finally
    {
      done.countDown();
      ticker.removeListener(dom);
      ticker.removeTickListener(trade);
      market.start();
    }
  }

  /** A DOM opened on a streaming ticker subscribes it again, with depth: the ticker then records the server's trades, each once. */
  @Test
  void theTradesFromADomsSubscriptionOnAreEachRecordedOnce() throws Exception
  {
    List<Long> recorded=new CopyOnWriteArrayList<>();
    TickListener timeAndSales=t -> recorded.add(t.getTime());
    DOMListener dom=d -> { };
    PropertyChangeListener watch=e -> { }; // the ticker watched, as Time & Sales watches it: an unheard ticker is released
    LiveTicker taken;
    // taken again when an earlier test's release of it ran between the taking and the watching (LiveTicker.get and doRelease)
    do { taken=LiveTicker.get(future()); taken.addPropertyChangeListener(watch); } while (LiveTicker.get(future())!=taken);
    LiveTicker ticker=taken;
    market.stop();
    ticker.addTickListener(timeAndSales);
    try
    {
      waitFor("a first quote", () -> ticker.getBidPrice()>0); // the subscription in place at the server, which sends it the trades stepped from then on
      Market.Trade before=step();
      waitFor("the trade before the DOM", () -> recorded.contains(before.time()));
      recorded.clear();
      waitFor("no book left from before", () -> service.getBook(ticker)==null);
      ticker.addListener(dom);
      waitFor("the DOM's book, made at its subscription", () -> service.getBook(ticker)!=null && service.getBook(ticker).getAskRows().size()==5);
      Market.Trade after=step();
      waitFor("the trade after the DOM", () -> recorded.contains(after.time()));
      assertEquals(List.of(after.time()), recorded, "the ticks recorded from the DOM's subscription on (the trade before it at "+before.time()+")");
    }
    finally
    {
      ticker.removeListener(dom);
      ticker.removeTickListener(timeAndSales);
      ticker.removePropertyChangeListener(watch);
      market.start();
    }
  }

  @Test
  void theDomsLadderStepsTheTickOfTheFuture() throws Exception
  {
    LiveTicker ticker=LiveTicker.get(future());
    ServiceHome.getRealTimeService(future()).registerLevel1(ticker);
    try
    {
      waitFor("a first quote", () -> ticker.getLastPrice()>0);
      waitFor("the ladder's step is the stand-in's tick of ES", () -> ticker.getTickSize()==0.25);
      assertEquals(0.25, future().getTickSize(), 1e-9, "the instrument's own tick, which it keeps when no price bands are loaded");
    }
    finally
    {
      ServiceHome.getRealTimeService(future()).unregisterLevel1(ticker);
    }
  }

  @Test
  void theOrderTicketsNewOrderOffersTheRoutesOfItsExchange()
  {
    MWOrder order=new MWOrder("DEMO1", LiveTicker.get(future()), Enums.OrderAction.BUY, Enums.OrderType.LMT);
    order.setFromDefaults(); // as the order ticket makes its order
    assertEquals(List.of("STANDIN"), ((List<TradeRoute>)order.getTradeRoutes()).stream().map(TradeRoute::getRoute).toList());
  }

  @Test
  void aLimitOrderRestsAtTheStandInThenFillsAndShowsInThePositionAndAccount() throws Exception
  {
    MWInstrument es=future();
    LiveTicker ticker=LiveTicker.get(es);
    ServiceHome.getRealTimeService(es).registerLevel1(ticker);
    waitFor("a first quote", () -> ticker.getBidPrice()>0);
    // priced off the stand-in's market: the ticker may still hold the quote an earlier test left
    Market.Quote q=market.quote("ES");

    MWOrder order=OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 1, (float)q.bid()-100);
    ServiceHome.submitOrder(order, null);
    Market.Order resting=market.order(order.getOrderId());
    assertNotNull(resting, "the order took the stand-in's number");
    assertEquals(Market.Status.WORKING, resting.status());
    assertEquals(Enums.OrderStatus.SUBMITTED, order.getStatus());
    // the order's line read (its route, then its date; its price is set from it after them): a price changed before that
    // was set back to the line's, and the modify then sent it unchanged
    waitFor("the order's line", () -> order.getTradeRoute()!=null && order.getOrderDate()!=null);
    assertEquals("STANDIN", order.getTradeRoute().getRoute(), "sent on the exchange's route");

    order.setLimitPrice((float)market.quote("ES").ask()+100);
    ServiceHome.modifyOrder5(order);
    waitFor("the fill", order::isFilled);
    Market.Order filled=market.order(order.getOrderId());
    assertEquals(Market.Status.FILLED, filled.status());
    assertEquals(filled.fillPrice(), order.getAvgFillPrice(), 1e-6);

    waitFor("the position", () -> PositionDirectory.find("DEMO1:ES:CME")!=null);
    Position position=PositionDirectory.find("DEMO1:ES:CME");
    assertEquals(1, position.getQuantity(), 1e-6);
    assertEquals(filled.fillPrice(), position.getAvgPrice(), 1e-6);

    ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO1", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 1), null);
    Account account=service.getAccount("DEMO1");
    double realized=market.account("DEMO1").realizedPnl();
    waitFor("the account's realized P&L", () -> account.getClosed()==realized);
    ServiceHome.getRealTimeService(es).unregisterLevel1(ticker);
  }

  /** An alert's TAB_TRADE order (its editor's own new MWOrder) sent at the alert's fire: the stand-in's reports find it, and it ends filled */
  @Test
  void anAlertsOrderIsFilledAtItsFire() throws Exception
  {
    LiveTicker ticker=LiveTicker.get(service.findInstrument("MSFT", null, null, "NASDAQ"));
    MWOrder order=new MWOrder("DEMO3", ticker, Enums.OrderAction.SELL, Enums.OrderType.MKT);
    order.setQuantity(1);
    Alert alert=new Alert(true);
    alert.setInstrument(ticker.getInstrument());
    alert.setShowAlert(false);
    alert.setCondition(Enums.AlertOperator.CROSSES_ABOVE);
    alert.setOrder(order);
    alert.check(1, 2);
    assertTrue(alert.check(3, 2), "the alert went off");
    waitFor("the alert's order filled", order::isFilled);
    assertEquals(Market.Status.FILLED, market.order(order.getOrderId()).status());
    ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO3", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 1), null);
  }

  /** The quantity of the account's open position in the future; 0 when it has none. */
  static double heldInES(String account)
  {
    Position p=PositionDirectory.findByInstrument(future(), account);
    return p==null ? 0 : p.getQuantity();
  }

  @Test
  void twoAccountsPositionsInOneInstrumentAreEachTheirOwn() throws Exception
  {
    LiveTicker ticker=LiveTicker.get(future());
    ServiceHome.getRealTimeService(ticker.getInstrument()).registerLevel1(ticker);
    waitFor("a first quote", () -> ticker.getBidPrice()>0);
    // no other test trades the future in these accounts
    Callable<double[]> held=() -> new double[] { heldInES("DEMO3"), heldInES("DEMO2") };

    ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO3", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 4), null);
    ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 2), null);
    within(30000, () -> java.util.Arrays.equals(held.call(), new double[] {4, 2}));
    assertArrayEquals(new double[] {4, 2}, held.call(), "4 bought in DEMO3, 2 in DEMO2");
    // a partial close of DEMO3's
    ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO3", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 1), null);
    within(30000, () -> java.util.Arrays.equals(held.call(), new double[] {3, 2}));
    assertArrayEquals(new double[] {3, 2}, held.call(), "1 of DEMO3's sold");

    ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO3", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 3), null);
    ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2), null);
    ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
  }

  @Test
  void aTicketWithBothExitsSendsBothAtItsEntrysFill() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker ticker=quotedMsft();
      // priced off the stand-in's market: the ticker may still hold the quote an earlier test left
      Market.Quote q=market.quote("MSFT");
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 2, (float)q.ask()+5);
      OrderTicket ticket=FxcmServiceTest.submitWithExits(entry, false, q.ask()+50, q.bid()-50);
      assertFalse(onFx(ticket::isShowing), "the ticket closed");
      waitFor("both exits working", () -> entry.getLimitOrder().isActive() && entry.getStopTrailOrder().isActive());
      for (MWOrder exit : new MWOrder[] { entry.getLimitOrder(), entry.getStopTrailOrder() })
      {
        assertEquals(Market.Status.WORKING, market.order(exit.getOrderId()).status());
        ServiceHome.cancelOrder3(exit);
      }
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2), null);
      ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  /** An entry that fills at once, its stop already beyond the market: the stop fills as it is sent, and the target held with it is not left working */
  @Test
  void aHeldExitWhoseSiblingFilledAsItWasSentIsNotLeftWorking() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker ticker=quotedMsft();
      Market.Quote q=market.quote("MSFT");
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 2, (float)q.ask()+5);
      FxcmServiceTest.submitWithExits(entry, false, q.ask()+50, q.ask()+20);
      MWOrder target=entry.getLimitOrder();
      waitFor("the stop filled", () -> entry.getStopTrailOrder().isFilled());
      waitFor("the target not left working", () -> !target.isNew() && !target.isActive());
      Market.Order sent=market.order(target.getOrderId());
      assertTrue(sent==null || sent.status()!=Market.Status.WORKING, "the target at the stand-in: "+sent);
      ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  /** A working BUY 1 with held exits, its quantity alone taken to 2 in its Modify window: the exits are saved at 2 (orders.json, read at the start, whose exits are sent at the quantity read) */
  @Test
  void aHeldExitsQuantityFromAModifyIsSaved() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker ticker=quotedMsft();
      Market.Quote q=market.quote("MSFT");
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 1, (float)q.bid()-20);
      FxcmServiceTest.submitWithExits(entry, false, q.ask()+50, q.bid()-50);
      waitFor("the entry working", () -> entry.isActive());
      onFx(() -> {
        OrderTicket modify=new OrderTicket(entry);
        modify.show();
        ((app.window.QuantityControl)modify.getScene().getRoot().lookup(".quantity-control")).setQuantity(2);
        modify.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_MODIFY".equals(b.getText())).findFirst().get().fire();
        return null;
      });
      waitFor("the entry at 2", () -> market.order(entry.getOrderId()).quantity()==2);
      Path saved=Files.createTempFile("orders", ".json");
      OrderDirectory.write(saved.toFile());
      List<Integer> exits=new java.util.ArrayList<>();
      for (Object o : new org.json.JSONArray(Files.readString(saved)).asObjList())
        if (entry.getOrderId().equals(((org.json.JSONObject)o).str("parent"))) exits.add(((org.json.JSONObject)o).getInt("quantity", 0));
      assertEquals(List.of(2, 2), exits, "the held exits' quantities saved");
      ServiceHome.cancelOrder3(entry);
      ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  /** A chart ticket's SELL, its exits ticked and then typed, its entry working: the exits it holds are saved as typed (orders.json, read at the start) */
  @Test
  void aChartTicketsHeldExitsAreSavedAtTheTypedPrices() throws Exception
  {
    setTradeLicence();
    ChartFx.start();
    AnalysisCache.clearCache(future());
    ChartFrame frame=ChartFx.open(future(), BarSize.getBarSize(1));
    try
    {
      LiveTicker ticker=LiveTicker.get(future());
      waitFor("a first quote", () -> ticker.getBidPrice()>0);
      float price=(float)Math.ceil(market.quote("ES").ask())+20;
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2, price);
      onFx(() -> {
        OrderTicket ticket=new OrderTicket(entry, frame.getChart());
        ticket.show();
        for (String exit : new String[] { "LBL_LIMIT_ORDER", "LBL_STOP_ORDER" })
        {
          javafx.scene.control.CheckBox check=(javafx.scene.control.CheckBox)ticket.getScene().getRoot().lookupAll(".check-box").stream().filter(n -> exit.equals(((javafx.scene.control.CheckBox)n).getText())).findFirst().get();
          check.fire();
          ((javafx.scene.control.Spinner)check.getParent().getChildrenUnmodifiable().stream().filter(n -> n instanceof javafx.scene.control.Spinner
              && javafx.scene.layout.GridPane.getRowIndex(n).equals(javafx.scene.layout.GridPane.getRowIndex(check))).findFirst().get()).getValueFactory().setValue(exit.equals("LBL_LIMIT_ORDER") ? price-5.0 : price+3.0);
        }
        ticket.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_SUBMIT".equals(b.getText())).findFirst().get().fire();
        return null;
      });
      waitFor("the entry working", () -> entry.isActive());
      Path saved=Files.createTempFile("orders", ".json");
      OrderDirectory.write(saved.toFile());
      java.util.TreeSet<String> exits=new java.util.TreeSet<>();
      for (Object o : new org.json.JSONArray(Files.readString(saved)).asObjList())
        if (entry.getOrderId().equals(((org.json.JSONObject)o).str("parent")))
          exits.add(((org.json.JSONObject)o).str("type")+" "+((org.json.JSONObject)o).getFloat("limitPrice", 0)+" "+((org.json.JSONObject)o).getFloat("auxPrice", 0));
      assertEquals("[LMT "+(price-5)+" 0.0, STP 0.0 "+(price+3)+"]", exits.toString(), "the held exits saved");
      ServiceHome.cancelOrder3(entry);
    }
    finally
    {
      ChartFx.close(frame);
      AnalysisCache.clearCache(future());
      License.setCurrent(null);
    }
  }

  /** The reconnect reloads the working entry as a new order under its id: its held exits are sent at its fill all the same */
  @Test
  void aTicketsExitsAreSentAtItsEntrysFillAfterTheConsolesDisconnectAndConnect() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker ticker=quotedMsft();
      Market.Quote q=market.quote("MSFT");
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 2, (float)q.bid()-20);
      FxcmServiceTest.submitWithExits(entry, false, q.ask()+50, q.bid()-50);
      String id=entry.getOrderId();
      waitFor("the entry working", () -> market.order(id)!=null && market.order(id).status()==Market.Status.WORKING);

      ServiceHome.refreshServices();
      ServiceHome.connectServices(null);
      waitFor("the entry read back", () -> OrderDirectory.findOrder(id)!=null && OrderDirectory.findOrder(id)!=entry && OrderDirectory.findOrder(id).isActive());
      MWOrder reloaded=OrderDirectory.findOrder(id);
      reloaded.setAdjustedLimitPrice((float)market.quote("MSFT").ask()+5);
      onFx(() -> { // its Modify window, as the Orders page opens it, sent
        OrderTicket modify=new OrderTicket(reloaded);
        modify.show();
        modify.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_MODIFY".equals(b.getText())).findFirst().get().fire();
        return null;
      });
      waitFor("both exits working", () -> entry.getLimitOrder().isActive() && entry.getStopTrailOrder().isActive());
      for (MWOrder exit : new MWOrder[] { entry.getLimitOrder(), entry.getStopTrailOrder() })
      {
        assertEquals(Market.Status.WORKING, market.order(exit.getOrderId()).status());
        ServiceHome.cancelOrder3(exit);
      }
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2), null);
      ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  /** A bracket whose entry filled, the console's disconnect and connect, then the target's fill: the exits the replay makes again keep their group, and the stop is cancelled at the stand-in */
  @Test
  void theTargetsFillAfterTheConsolesDisconnectAndConnectCancelsTheStop() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker ticker=quotedMsft();
      Market.Quote q=market.quote("MSFT");
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 1, (float)q.ask()+5);
      FxcmServiceTest.submitWithExits(entry, false, q.ask()+50, q.bid()-50);
      waitFor("both exits working", () -> entry.getLimitOrder().isActive() && entry.getStopTrailOrder().isActive());
      String target=entry.getLimitOrder().getOrderId(), stop=entry.getStopTrailOrder().getOrderId();
      ServiceHome.refreshServices();
      ServiceHome.connectServices(null);
      waitFor("the exits read back", () -> OrderDirectory.findOrder(target)!=null && OrderDirectory.findOrder(target)!=entry.getLimitOrder() && OrderDirectory.findOrder(stop)!=null && OrderDirectory.findOrder(stop).isActive());
      MWOrder read=OrderDirectory.findOrder(target);
      read.setAdjustedLimitPrice((float)market.quote("MSFT").bid()-1);
      ServiceHome.modifyOrder5(read);
      waitFor("the stop cancelled at the stand-in", () -> market.order(stop).status()==Market.Status.CANCELLED);
      ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  /** A bracket whose entry filled, orders.json saved at the shutdown, a start whose replay comes before the read: the exits take their group from orders.json, and the stop's fill cancels the target at the stand-in */
  @Test
  void theStopsFillAfterAStartCancelsTheTarget() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker ticker=quotedMsft();
      Market.Quote q=market.quote("MSFT");
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 1, (float)q.ask()+5);
      FxcmServiceTest.submitWithExits(entry, false, q.ask()+50, q.bid()-50);
      waitFor("both exits working", () -> entry.getLimitOrder().isActive() && entry.getStopTrailOrder().isActive());
      String target=entry.getLimitOrder().getOrderId(), stop=entry.getStopTrailOrder().getOrderId();
      Path saved=Files.createTempFile("orders", ".json");
      OrderDirectory.write(saved.toFile()); // the shutdown
      for (MWOrder o : new MWOrder[] { entry, entry.getLimitOrder(), entry.getStopTrailOrder() }) OrderDirectory.removeOrder(o); // the start's empty directory
      ServiceHome.refreshServices();
      ServiceHome.connectServices(null);
      waitFor("the exits read back", () -> OrderDirectory.findOrder(target)!=null && OrderDirectory.findOrder(stop)!=null && OrderDirectory.findOrder(stop).isActive());
      OrderDirectory.read(saved.toFile());
      MWOrder read=OrderDirectory.findOrder(stop);
      read.setAdjustedAuxPrice((float)market.quote("MSFT").ask()+1);
      ServiceHome.modifyOrder5(read);
      waitFor("the target cancelled at the stand-in", () -> market.order(target).status()==Market.Status.CANCELLED);
      ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  /** orders.json of a session before the broker's restart holds an exit under the id the broker gives again to an order placed elsewhere: that order takes no group */
  @Test
  void anOrderUnderAnIdTheBrokerGaveAgainTakesNoSavedGroup() throws Exception
  {
    LiveTicker ticker=quotedMsft();
    Market.Order other=market.place("DEMO2", "MSFT", Market.Side.SELL, Market.OrderType.LIMIT, 1, market.quote("MSFT").ask()+50, 0, Market.Tif.DAY, "another platform's");
    waitFor("the order read", () -> OrderDirectory.findOrder(other.id())!=null);
    Path saved=Files.createTempFile("orders", ".json");
    Files.writeString(saved, "[{\"id\":\""+other.id()+"\",\"account\":\"DEMO2\",\"symbol\":\"MSFT\",\"action\":\"SELL\",\"type\":\"LMT\",\"status\":\"SUBMITTED\",\"quantity\":1,"
        +"\"oca\":\"OCO1\",\"parent\":\"1\",\"tag\":\"MW-MSFT.NASDAQ-1-1\"}]");
    OrderDirectory.read(saved.toFile()); // the start, its reload before the read
    assertNull(OrderDirectory.findOrder(other.id()).getOCAId(), "the group of the exit saved under its id");
    market.cancel(other.id());
    ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
  }

  /** The entry's Modify window opened before the console's disconnect and connect, its price changed after: answered at once and shown */
  @Test
  void aModifyFromAWindowOpenedBeforeAReconnectIsAnsweredAtOnce() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker ticker=quotedMsft();
      Market.Quote q=market.quote("MSFT");
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 2, (float)Math.floor(q.bid())-20);
      FxcmServiceTest.submitWithExits(entry, false, q.ask()+50, q.bid()-50);
      String id=entry.getOrderId();
      waitFor("the entry working", () -> market.order(id)!=null && market.order(id).status()==Market.Status.WORKING);
      OrderTicket modify=onFx(() -> { OrderTicket t=new OrderTicket(entry); t.show(); return t; });
      ServiceHome.refreshServices();
      ServiceHome.connectServices(null);
      waitFor("the entry read back", () -> OrderDirectory.findOrder(id)!=null && OrderDirectory.findOrder(id)!=entry && OrderDirectory.findOrder(id).isActive());
      float price=(float)Math.floor(q.bid())-19;
      long start=System.currentTimeMillis();
      onFx(() -> {
        javafx.scene.Node label=modify.getScene().getRoot().lookupAll(".label").stream().filter(n -> "LBL_LMT_PRICE".equals(((javafx.scene.control.Label)n).getText())).findFirst().get();
        ((javafx.scene.control.Spinner)label.getParent().getChildrenUnmodifiable().stream().filter(n -> n instanceof javafx.scene.control.Spinner
            && javafx.scene.layout.GridPane.getRowIndex(n).equals(javafx.scene.layout.GridPane.getRowIndex(label))).findFirst().get()).getValueFactory().setValue((double)price);
        modify.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_MODIFY".equals(b.getText())).findFirst().get().fire();
        return null;
      });
      assertTrue(System.currentTimeMillis()-start<10000, "no wait for the order's timeout: "+(System.currentTimeMillis()-start)+" ms");
      assertFalse(onFx(modify::isShowing), "the window closed, no refusal shown");
      assertEquals(price, market.order(id).limitPrice(), 1e-3);
      assertEquals(price, OrderDirectory.findOrder(id).getLimitPrice(), 1e-3, "the change shown");
      ServiceHome.cancelOrder3(OrderDirectory.findOrder(id));
      ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  /** A working entry with no exits, both ticked in its Modify window with a price that fills it: they are held and sent at its fill */
  @Test
  void exitsTickedInAWorkingOrdersModifyWindowAreSentAtItsFill() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker ticker=quotedMsft();
      Market.Quote q=market.quote("MSFT");
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 2, (float)q.bid()-20);
      ServiceHome.submitOrder(entry, null);
      waitFor("the entry working", () -> entry.isActive());
      entry.setAdjustedLimitPrice((float)market.quote("MSFT").ask()+5);
      onFx(() -> {
        OrderTicket modify=new OrderTicket(entry);
        modify.show();
        for (String exit : new String[] { "LBL_LIMIT_ORDER", "LBL_STOP_ORDER" })
        {
          javafx.scene.control.CheckBox check=(javafx.scene.control.CheckBox)modify.getScene().getRoot().lookupAll(".check-box").stream().filter(n -> exit.equals(((javafx.scene.control.CheckBox)n).getText())).findFirst().get();
          check.fire();
          ((javafx.scene.control.Spinner)check.getParent().getChildrenUnmodifiable().stream().filter(n -> n instanceof javafx.scene.control.Spinner
              && javafx.scene.layout.GridPane.getRowIndex(n).equals(javafx.scene.layout.GridPane.getRowIndex(check))).findFirst().get()).getValueFactory().setValue(exit.equals("LBL_LIMIT_ORDER") ? q.ask()+50 : q.bid()-50);
        }
        modify.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_MODIFY".equals(b.getText())).findFirst().get().fire();
        return null;
      });
      waitFor("both exits working", () -> entry.getLimitOrder().isActive() && entry.getStopTrailOrder().isActive());
      for (MWOrder exit : new MWOrder[] { entry.getLimitOrder(), entry.getStopTrailOrder() }) ServiceHome.cancelOrder3(exit);
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2), null);
      ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  /** A working entry's exits as a start brings them back from orders.json, new under its id and held by nothing: held again, they are sent at its fill */
  @Test
  void heldExitsBroughtBackAtAStartAreSentAtTheirEntrysFill() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker ticker=quotedMsft();
      Market.Quote q=market.quote("MSFT");
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 2, (float)q.bid()-20);
      ServiceHome.submitOrder(entry, null);
      waitFor("the entry working", () -> entry.isActive());
      MWOrder[] exits={ OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2, (float)q.ask()+50),
          OrderDirectory.createStopOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2, (float)q.bid()-50) };
      for (MWOrder exit : exits) exit.setParentId(entry.getOrderId());
      ServiceHome.resumeHeldExits(); // as the start does after reading orders.json
      entry.setAdjustedLimitPrice((float)market.quote("MSFT").ask()+5);
      ServiceHome.modifyOrder5(entry);
      waitFor("both exits working", () -> exits[0].isActive() && exits[1].isActive());
      for (MWOrder exit : exits) ServiceHome.cancelOrder3(exit);
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2), null);
      ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  /** An entry that filled while the program was closed, its fill read by the start's connect before orders.json: the held exits read back are sent at the start */
  @Test
  void heldExitsOfAnEntryFilledWhileClosedAreSentAtAStartWhoseReloadComesBeforeTheRead() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker ticker=quotedMsft();
      Market.Quote q=market.quote("MSFT");
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 2, (float)q.bid()-20);
      ServiceHome.submitOrder(entry, null);
      waitFor("the entry working", () -> entry.isActive());
      MWOrder[] exits={ OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2, (float)q.ask()+50),
          OrderDirectory.createStopOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2, (float)q.bid()-50) };
      Path saved=Files.createTempFile("orders", ".json");
      for (MWOrder exit : exits) exit.setParentId(entry.getOrderId());
      OrderDirectory.write(saved.toFile()); // the shutdown
      for (MWOrder exit : exits) OrderDirectory.removeOrder(exit);
      entry.setAdjustedLimitPrice((float)market.quote("MSFT").ask()+5);
      ServiceHome.modifyOrder5(entry);
      waitFor("the entry filled", () -> entry.isFilled());
      boolean[] reported={ false };
      com.melsanex.platform.service.OrderListener fill=new com.melsanex.platform.service.OrderListener()
      {
        @Override public void orderFilled(MWOrder o) { if (o!=entry && o.is(entry.getOrderId())) reported[0]=true; }
      };
      OrderDirectory.addListener(fill);
      ServiceHome.refreshServices(); // the start: the connect's reload tells the fill, then orders.json is read
      ServiceHome.connectServices(null);
      waitFor("the reload's fill", () -> reported[0]);
      OrderDirectory.removeListener(fill);
      OrderDirectory.read(saved.toFile());
      MWOrder[] back={ OrderDirectory.findOrder(exits[0].getOrderId()), OrderDirectory.findOrder(exits[1].getOrderId()) };
      ServiceHome.resumeHeldExits();
      waitFor("both exits working", () -> back[0].isActive() && back[1].isActive());
      for (MWOrder exit : back) ServiceHome.cancelOrder3(exit);
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2), null);
      ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  /** Held exits read back at a start before the reload lists their working entry (its account listed, its orders not yet replayed): the entry comes back with them, and they are sent at its fill */
  @Test
  void heldExitsReadBeforeTheReloadListsTheirEntryAreSentAtItsFill() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker ticker=quotedMsft();
      Market.Quote q=market.quote("MSFT");
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 2, (float)q.bid()-20);
      ServiceHome.submitOrder(entry, null);
      waitFor("the entry working", () -> entry.isActive());
      MWOrder[] exits={ OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2, (float)q.ask()+50),
          OrderDirectory.createStopOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2, (float)q.bid()-50) };
      Path saved=Files.createTempFile("orders", ".json");
      for (MWOrder exit : exits) exit.setParentId(entry.getOrderId());
      OrderDirectory.write(saved.toFile()); // the shutdown
      for (MWOrder o : new MWOrder[] { entry, exits[0], exits[1] }) OrderDirectory.removeOrder(o); // the start: the entry not yet replayed
      OrderDirectory.read(saved.toFile());
      ServiceHome.resumeHeldExits();
      MWOrder read=OrderDirectory.findOrder(entry.getOrderId());
      MWOrder[] back={ OrderDirectory.findOrder(exits[0].getOrderId()), OrderDirectory.findOrder(exits[1].getOrderId()) };
      assertTrue(read!=null && back[0]!=null && back[1]!=null, "the entry and its held exits read back");
      read.setAdjustedLimitPrice((float)market.quote("MSFT").ask()+5);
      ServiceHome.modifyOrder5(read);
      waitFor("both exits working", () -> back[0].isActive() && back[1].isActive());
      for (MWOrder exit : back) ServiceHome.cancelOrder3(exit);
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2), null);
      ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  /** Cancel on a held exit's ticket at a new price: the exit stays held at the price it had when the ticket opened, and goes at it at its entry's fill */
  @Test
  void cancelOnAHeldExitsTicketLeavesItHeldAtItsPriceUntilItsEntrysFill() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker ticker=quotedMsft();
      Market.Quote q=market.quote("MSFT");
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 2, (float)q.bid()-20);
      FxcmServiceTest.submitWithExits(entry, false, q.ask()+50, q.bid()-50);
      waitFor("the entry working", () -> entry.isActive());
      MWOrder target=entry.getLimitOrder();
      float price=target.getLimitPrice()-5;
      target.setAdjustedLimitPrice(price); // as dragged on its line, which leaves a held exit's new price pending
      onFx(() -> { OrderTicket ticket=new OrderTicket(target); ticket.show(); target.setAdjustedLimitPrice(price-5); /* as typed in it */ ticket.getCancelButton().fire(); return null; });
      assertSame(target, OrderDirectory.findOrder(target.getOrderId()), "the target in the directory");
      assertEquals(Enums.OrderStatus.NEW, target.getStatus(), "the target held");
      assertEquals(price, target.getAdjustedLimitPrice(), 1e-6, "the target's price, as its label and its entry's Modify window show it");
      entry.setAdjustedLimitPrice((float)market.quote("MSFT").ask()+5);
      ServiceHome.modifyOrder5(entry);
      waitFor("both exits working", () -> target.isActive() && entry.getStopTrailOrder().isActive());
      assertEquals(price, market.order(target.getOrderId()).limitPrice(), 1e-4, "the target at the server");
      for (MWOrder exit : new MWOrder[] { target, entry.getStopTrailOrder() }) ServiceHome.cancelOrder3(exit);
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2), null);
      ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  /** Submit on a held exit's ticket at a new price: the exit stays held, takes it in (its line drawn at it), and goes once, at that price, at its entry's fill */
  @Test
  void submitOnAHeldExitsTicketKeepsItHeldAtItsNewPriceUntilItsEntrysFill() throws Exception
  {
    setTradeLicence();
    try
    {
      LiveTicker ticker=quotedMsft();
      Market.Quote q=market.quote("MSFT");
      MWOrder entry=OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 2, (float)q.bid()-20);
      FxcmServiceTest.submitWithExits(entry, false, q.ask()+50, q.bid()-50);
      waitFor("the entry working", () -> entry.isActive());
      MWOrder target=entry.getLimitOrder();
      float price=(float)Math.floor(q.ask()+40);
      target.setAdjustedLimitPrice(price); // as typed in its ticket
      onFx(() -> {
        OrderTicket ticket=new OrderTicket(target);
        ticket.show();
        ticket.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_SUBMIT".equals(b.getText())).findFirst().get().fire();
        return null;
      });
      assertEquals(Enums.OrderStatus.NEW, target.getStatus(), "the target held");
      assertEquals(price, target.getTriggerPrice(), 1e-6, "the target's own price, at which its line and its entry's bracket are drawn");
      entry.setAdjustedLimitPrice((float)market.quote("MSFT").ask()+5);
      ServiceHome.modifyOrder5(entry);
      waitFor("both exits working", () -> target.isActive() && entry.getStopTrailOrder().isActive());
      assertEquals(price, market.order(target.getOrderId()).limitPrice(), 1e-6, "the target at the server");
      for (MWOrder exit : new MWOrder[] { target, entry.getStopTrailOrder() }) ServiceHome.cancelOrder3(exit);
      ServiceHome.submitOrder(OrderDirectory.createMarketOrder("DEMO2", ticker, Enums.OrderAction.SELL, Enums.TIF.DAY, 2), null);
      ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
    }
    finally
    {
      License.setCurrent(null);
    }
  }

  /** The server's line of a working order it did not change (as a reload after a fill or a reconnect sends) leaves the edit of its Modify window. */
  @Test
  void aLineOfTheOrderAsTheServerHoldsItKeepsTheEditOfItsModifyWindow() throws Exception
  {
    LiveTicker ticker=quotedMsft();
    MWOrder order=OrderDirectory.createLimitOrder("DEMO2", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 1, (float)(Math.floor(market.quote("MSFT").bid())-19.9));
    ServiceHome.submitOrder(order, null);
    waitFor("the order working", () -> market.order(order.getOrderId())!=null && market.order(order.getOrderId()).status()==Market.Status.WORKING);
    Market.Order held=market.order(order.getOrderId());
    order.setAdjustedLimitPrice(order.getLimitPrice()+1);
    RLineInfo line=new RLineInfo();
    line.orderNum=held.id();
    line.status="O";
    line.symbol="MSFT";
    line.exchange="NASDAQ";
    line.accountId="DEMO2";
    line.buySellType="B";
    line.orderType="LMT";
    line.quantityToFill=1;
    line.priceToFill=held.limitPrice();
    service.onLineUpdate(line);
    assertEquals(order.getLimitPrice()+1, order.getAdjustedLimitPrice(), 1e-3, "the price typed in its Modify window");
    ServiceHome.cancelOrder3(order);
    ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
  }

  @Test
  void aWorkingOrderIsReadBackAfterTheConsolesDisconnectAndConnect() throws Exception
  {
    LiveTicker ticker=LiveTicker.get(future());
    ServiceHome.getRealTimeService(ticker.getInstrument()).registerLevel1(ticker);
    waitFor("the quote", () -> ticker.getBidPrice()>0);
    MWOrder order=OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 1, ticker.getBidPrice()-100);
    ServiceHome.submitOrder(order, null);
    String id=order.getOrderId();
    assertEquals(Market.Status.WORKING, market.order(id).status());

    ServiceHome.refreshServices();
    ServiceHome.connectServices(null);
    waitFor("the working order read back", () -> OrderDirectory.findOrder(id)!=null && OrderDirectory.findOrder(id).isActive());
    ServiceHome.cancelOrder3(OrderDirectory.findOrder(id));
    ServiceHome.getRealTimeService(ticker.getInstrument()).unregisterLevel1(ticker);
  }
}
