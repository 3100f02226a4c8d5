/*
 * Tests the connector against a simulated Market, served by an in-process server on a port chosen
 * at start (0) and reached by its URL. The tests cover login, accounts, bars and ticks, pushed
 * quotes, and placing, modifying and cancelling orders, some through the JavaFX order ticket.
 * setUp builds a fresh Market, advances it one step, starts the server, registers a new service
 * with ServiceHome and points it at the server's URL; tearDown unregisters and stops the server.
 * Most tests call connect, act through the program's directories or UI, then compare with the
 * Market's own orders, quotes and accounts, polling with waitFor where an update arrives by push.
 * Trading tests set a trading licence and clear it in finally.
 */
package cityindex;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import app.columns.AccountFields;
import app.columns.QuoteColumns;
import app.dom.OrderTicket;
import app.license.License;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.RestoreGlobalState;
import com.melsanex.platform.ui.console.dock.OrdersPanel;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import fxcm.FxcmServiceTest;

import standin.CityIndexServer;
import standin.Market;
import standin.TrailingStopWalk;

/** The City Index connector against its stand-in, started here on a free port over the sample market. */
@ExtendWith(RestoreGlobalState.class)
class CityIndexServiceTest
{
  /**
   * Fresh per test: the market the server serves, which tests also drive directly (step, modify,
   * cancel, place) and read as the expected side.
   */
  Market market;
  CityIndexServer server;
  CityIndexService service;
  /**
   * The registration handle tearDown unregisters; one test replaces it after registering again.
   */
  ServiceConnection cs;

  @BeforeEach
  void setUp() throws Exception
  {
    market = Market.sample();
    market.step();
    server = CityIndexServer.start(market, 0);
    service = new CityIndexService();
    cs = ServiceHome.register(service, new ConnectionInfo(Enums.ServiceType.FOREX, null));
    // The URL is set after registration, on the service's own connection info, since the port is
    // known only once the server has started.
    service.getConnectionInfo().setServer(server.getUrl());
  }

  @AfterEach
  void tearDown()
  {
    ServiceHome.unregister(cs);
    server.stop();
  }

  /**
   * Logs in as demo, asserting success, then reloads so the server's accounts and orders are in
   * the program's directories before a test reads them.
   */
  void connect() throws Exception
  {
    assertTrue(service.connectWith(credentials("demo"), false));
    service.reload();
  }

  /**
   * Looked up on each call rather than kept in a field, since one test removes and re-creates the
   * EUR/USD instrument.
   */
  static MWInstrument eurUsd()
  {
    return MWInstrument.getStrict("EUR/USD", Enums.ServiceType.FOREX);
  }

  @Test
  void aWrongPasswordIsRefusedAndTheRightOneLogsInWithTheAccounts() throws Exception
  {
    // ConnectorTests' helper expects this error code for a bad password; the right one then logs
    // in on the same service.
    assertWrongPasswordRefused(service, ErrorCodes.E_CONNECTION_FAILED);

    connect();
    assertTrue(service.isConnected2());
    // Account ids come back in the order DEMO1, DEMO2.
    assertEquals(List.of("DEMO1", "DEMO2"), service.getAccountIds());
    assertEquals(125000, service.getAccount("DEMO1").getCashBalance(), 0.01, "the client's cash over both accounts");
  }

  @Test
  void theAccountsBalanceIsTheServers() throws Exception
  {
    connect();
    // Summed over both accounts because the DEMO1 balance is the client's total, not that
    // account's alone.
    double cash = market.account("DEMO1").cash() + market.account("DEMO2").cash();
    assertEquals(cash, (Double)AccountFields.BALANCE.getValue(service.getAccount("DEMO1")), 0.01, "the Accounts page's balance: the client's cash");
  }

  @Test
  void theSearchFindsAPairAndItsChartGetsTheStandInsDailyBars() throws Exception
  {
    MWInstrument instr = eurUsd();
    assertNotNull(instr, "the definition's pairs are registered for the symbol search");
    // Checked before connecting, so the pair and its id are known without a login.
    assertEquals("400000001", instr.getServiceId(Enums.ServiceType.FOREX));
    connect();

    long now = System.currentTimeMillis();
    // Both requests cover the same 30 days (30 × 86400000 ms): 1440-minute bars from the program,
    // one-day bars from the market, so the lists line up one to one.
    List bars = ServiceHome.getBars(new DataRequest(null, instr, 1440, false), now - 30 * 86400000L, now);
    List<Market.Bar> expected = market.bars("EUR/USD", Market.Unit.DAY, 1, now - 30 * 86400000L, now);
    assertFalse(expected.isEmpty());
    assertEquals(expected.size(), bars.size());
    Bar last = (Bar)bars.get(bars.size() - 1);
    Market.Bar lastExpected = expected.get(expected.size() - 1);
    assertEquals(lastExpected.time(), last.getStartTime());
    // The tolerance 0.000005 is half of 0.00001, so a close that is off by one in the fifth
    // decimal fails.
    assertEquals(lastExpected.close() + 0.00001, last.getClose(), 0.000005, "the ask side of the day's close");
  }

  @Test
  void aWatchedPairsQuotesMoveWithTheMarket() throws Exception
  {
    connect();
    LiveTicker ticker = LiveTicker.get(eurUsd());
    // Registering the ticker for level 1 subscribes it to pushed prices, so stepping the market
    // reaches it.
    ServiceHome.getRealTimeService(eurUsd()).registerLevel1(ticker);
    // Three steps, each awaiting that step's quote, so each later quote must arrive, not only the
    // first.
    for (int i = 0; i < 3; i++) {
      market.step();
      Market.Quote q = market.quote("EUR/USD");
      waitFor("the pushed quote " + q.bid() + "/" + q.ask() + " reaches the ticker", () -> Math.abs(ticker.getBidPrice() - q.bid()) < 0.000005 && Math.abs(ticker.getAskPrice() - q.ask()) < 0.000005);
    }
  }

  @Test
  void timeAndSalesHasTheTicksPricesAndQuotes() throws Exception
  {
    connect();
    long now = System.currentTimeMillis();
    // Bar size 0 asks for ticks rather than bars, compared with the market's trades over the last
    // 86400000 ms, one day.
    List ticks = ServiceHome.getBars(new DataRequest(null, eurUsd(), 0, false), now - 86400000L, now);
    List<Market.Trade> trades = market.trades("EUR/USD", now - 86400000L, now);
    assertEquals(trades.size(), ticks.size());
    for (int i = 0; i < ticks.size(); i++) {
      Tick2 tick = (Tick2)ticks.get(i);
      // Each trade sits between bid and ask: a trade at 1.04832 gives price and bid 1.04831 and
      // ask 1.04833.
      assertEquals(trades.get(i).price() - 0.00001, tick.getPrice(), 0.000005, "each row's price is its bid");
      assertEquals(tick.getPrice(), tick.getBidPrice(), 1e-9);
      assertEquals(trades.get(i).price() + 0.00001, tick.getAskPrice(), 0.000005);
    }
  }

  @Test
  void timeAndSalesGetsARowFromThePriceStreamAndWritesItsRowsAtThePairsPrecision() throws Exception
  {
    connect();
    MWInstrument instr = eurUsd();
    LiveTicker ticker = LiveTicker.get(instr);
    ServiceHome.getRealTimeService(instr).registerLevel1(ticker); // as the watch list asks
    market.step();
    // formatValue uses the pair's precision, so the wait matches the exact text the Price column
    // shows for the pushed tick.
    String pushed = instr.formatValue(market.quote("EUR/USD").last());
    waitFor("a row of the pushed price " + pushed, () -> ticker.getTickHistory().stream().anyMatch(t -> QuoteColumns.PRICE.format(t).equals(pushed)));

    long now = System.currentTimeMillis();
    try {
      List ticks = ServiceHome.getBars(new DataRequest(null, instr, 0, false), now - 86400000L, now);
      assertFalse(ticks.isEmpty());
      // Every returned tick must format in the Price column exactly as the instrument formats its
      // price.
      for (Object tick : ticks)
        assertEquals(instr.formatValue(((Tick2)tick).getPrice()), QuoteColumns.PRICE.format(tick), "five decimals, as 1.04831");
    } finally {
      ServiceHome.clearCache(instr); // the stored ticks of this test's market
    }
  }

  @Test
  void anOrderRestsThenFillsAndShowsInThePositionsAndTheAccount() throws Exception
  {
    // This licence is what the next assertion needs for trading; License.setCurrent(null) in
    // finally removes it for later tests.
    setTradeLicence();
    try {
      assertTrue(FeatureFlags.isTradingEnabled());
      connect();
      MWInstrument instr = eurUsd();
      LiveTicker ticker = LiveTicker.get(instr);
      double bid = market.quote("EUR/USD").bid();

      // A buy limit 0.01 under the bid, so it rests rather than filling at once.
      MWOrder order = OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 1000, instr.round(bid - 0.01));
      ServiceHome.submitOrder(order, null);
      assertNotNull(order.getOrderId());
      Market.Order resting = market.order(order.getOrderId());
      assertEquals(Market.Status.WORKING, resting.status(), "far under the market, it rests");
      assertFalse(order.isFilled());

      // Moves the resting order's price to 0.05 over the bid, crossing the market, so the server
      // fills it and pushes the fill.
      market.modify(order.getOrderId(), 0, bid + 0.05, 0);
      // the connector marks the order filled before it sets the fill's price
      waitFor("the fill is pushed and the order loaded", () -> order.isFilled() && order.getAvgFillPrice() != 0);
      double fill = market.order(order.getOrderId()).fillPrice();
      assertEquals(fill, order.getAvgFillPrice(), 0.000005);

      // 1000 is the order's quantity; the account is looked up from the service on each poll.
      waitFor("the position shows the fill", () -> PositionDirectory.getPosition(instr, service.getAccount("DEMO1")) == 1000);
      // A further step moves prices, so the equity compared is a newly pushed value, summed over
      // both accounts.
      market.step();
      double equity = market.account("DEMO1").equity() + market.account("DEMO2").equity();
      waitFor("the account shows the pushed equity", () -> Math.abs(service.getAccount("DEMO1").getNetEquity() - equity) < 0.01);
    } finally {
      License.setCurrent(null);
    }
  }

  /**
   * submitWithExits gives a resting entry a limit exit 0.01 over and a stop exit 0.02 under the
   * bid; only the entry reaches the market, its exits held as PRE_SUBMITTED until the fill, after
   * which each is placed once.
   */
  @Test
  void anEntryWithALimitAndAStopFromTheTicketIsPlacedWithThemOnceEachTheExitsWaitingForItsFill() throws Exception
  {
    startFx();
    setTradeLicence();
    try {
      connect();
      MWInstrument instr = eurUsd();
      double bid = market.quote("EUR/USD").bid();
      // Orders DEMO1 already has, so later sizes and sublists count only this test's orders.
      int before = market.orders("DEMO1").size();
      MWOrder entry = OrderDirectory.createLimitOrder("DEMO1", LiveTicker.get(instr), Enums.OrderAction.BUY, Enums.TIF.GTC, 1000, instr.round(bid - 0.01));
      FxcmServiceTest.submitWithExits(entry, false, instr.round(bid + 0.01), instr.round(bid - 0.02));
      assertEquals(Market.Status.WORKING, market.order(entry.getOrderId()).status(), "the entry works");
      assertEquals(1, market.orders("DEMO1").size() - before, "the entry alone in the market, its exits held for its fill");
      for (MWOrder exit : new MWOrder[] { entry.getLimitOrder(), entry.getStopTrailOrder() })
        assertEquals(Enums.OrderStatus.PRE_SUBMITTED, exit.getStatus(), "held, not filled: " + exit);

      market.modify(entry.getOrderId(), 0, bid + 0.05, 0);
      waitFor("the filled entry's exits are placed at their prices and work", () -> entry.getLimitOrder().getStatus() == Enums.OrderStatus.SUBMITTED
          && entry.getStopTrailOrder().getStatus() == Enums.OrderStatus.SUBMITTED);
      // Orders after the entry, from before + 1 on, are the exits placed after the fill.
      List<Market.Order> exits = market.orders("DEMO1").subList(before + 1, market.orders("DEMO1").size());
      assertEquals(2, exits.size(), "placed once each: " + exits);
      // The limit exit is whichever of the two has type LIMIT, since their order in the list is
      // not assumed; its price must be the typed bid + 0.01.
      assertEquals(instr.round(bid + 0.01), market.order(exits.get(0).type() == Market.OrderType.LIMIT ? exits.get(0).id() : exits.get(1).id()).limitPrice(), 0.000005);
    } finally {
      License.setCurrent(null);
    }
  }

  @Test
  void aMarketEntrysExitsAreInTheProgramsOrdersWhileTheyWork() throws Exception
  {
    startFx();
    setTradeLicence();
    try {
      connect();
      MWInstrument instr = eurUsd();
      double bid = market.quote("EUR/USD").bid();
      int before = market.orders("DEMO1").size();
      MWOrder entry = OrderDirectory.createMarketOrder("DEMO1", LiveTicker.get(instr), Enums.OrderAction.BUY, Enums.TIF.GTC, 1000);
      FxcmServiceTest.submitWithExits(entry, false, instr.round(bid + 0.01), instr.round(bid - 0.02));
      // A market entry fills at once, so the entry and both exits reach the market: before + 3.
      waitFor("the filled entry's exits placed", () -> market.orders("DEMO1").size() == before + 3);
      for (Market.Order exit : market.orders("DEMO1").subList(before + 1, before + 3))
        waitFor("the exit working in the program: " + exit, () -> OrderDirectory.findOrder(exit.tag()) != null && OrderDirectory.findOrder(exit.tag()).isActive()
            && OrderDirectory.findOrder(exit.tag()).getParentOrder() == entry);
    } finally {
      License.setCurrent(null);
    }
  }

  @Test
  void aTicketsExitsAsTheyComeGoOutAtThePricesTheyStandForNotAsCountsOfPips() throws Exception
  {
    startFx();
    setTradeLicence();
    try {
      connect();
      MWInstrument instr = eurUsd();
      double bid = market.quote("EUR/USD").bid();
      int before = market.orders("DEMO1").size();
      float price = instr.round(bid - 0.01);
      // Quantity 10000 and a price 0.01 under the bid, so the entry rests until the modify below
      // fills it.
      MWOrder entry = OrderDirectory.createLimitOrder("DEMO1", LiveTicker.get(instr), Enums.OrderAction.BUY, Enums.TIF.GTC, 10000, price);
      onFx(() -> { // the exits' boxes ticked, their values (and pips boxes) as the ticket gives them, submitted
        // The ticket is built but never shown; its controls are found through the scene root and
        // fired directly.
        Parent root = new OrderTicket(entry).getScene().getRoot();
        // Check boxes are matched by their text and fired once each, which ticks both exits.
        root.lookupAll(".check-box").stream().map(n -> (CheckBox)n).filter(c -> List.of("LBL_LIMIT_ORDER", "LBL_STOP_ORDER").contains(c.getText())).forEach(CheckBox::fire);
        root.lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_SUBMIT".equals(b.getText())).forEach(Button::fire);
        return null;
      });
      // Checked right after submit: only the entry is at the market, its exits held for the fill.
      assertEquals(before + 1, market.orders("DEMO1").size(), "the entry placed, its exits held for its fill");
      market.modify(entry.getOrderId(), 0, bid + 0.05, 0);
      waitFor("the filled entry's exits placed", () -> market.orders("DEMO1").size() == before + 3);
      for (Market.Order exit : market.orders("DEMO1").subList(before + 1, before + 3))
        assertEquals(price, exit.type() == Market.OrderType.LIMIT ? exit.limitPrice() : exit.stopPrice(), 0.01, "by the entry's price: " + exit);
    } finally {
      License.setCurrent(null);
    }
  }

  @Test
  void aTrailingExitFromTheTicketTrailsByItsPipsAndFillsWhereTheMarketTurnsBackByThem() throws Exception
  {
    startFx();
    setTradeLicence();
    try {
      connect();
      MWInstrument instr = eurUsd();
      double bid = market.quote("EUR/USD").bid();
      MWOrder entry = OrderDirectory.createLimitOrder("DEMO1", LiveTicker.get(instr), Enums.OrderAction.BUY, Enums.TIF.GTC, 10000, instr.round(bid - 0.01));
      onFx(() -> { // the trailing exit's box ticked, its pips as the ticket gives them, submitted
        Parent root = new OrderTicket(entry).getScene().getRoot();
        // Only the trailing exit is ticked, with the pips the ticket fills in.
        root.lookupAll(".check-box").stream().map(n -> (CheckBox)n).filter(c -> "LBL_TRAIL_ORDER".equals(c.getText())).forEach(CheckBox::fire);
        root.lookupAll(".button").stream().map(b -> (Button)b).filter(b -> "BTN_SUBMIT".equals(b.getText())).forEach(Button::fire);
        return null;
      });
      market.modify(entry.getOrderId(), 0, bid + 0.05, 0);
      waitFor("the filled entry's trailing exit placed", () -> market.orders("DEMO1").stream().anyMatch(o -> o.type() == Market.OrderType.TRAILING_STOP));
      // The trailing exit is recognised among DEMO1's orders by its type TRAILING_STOP.
      Market.Order trail = market.orders("DEMO1").stream().filter(o -> o.type() == Market.OrderType.TRAILING_STOP).findFirst().get();
      // The program keeps the trail as pips in the aux price, negative for a sell, so its absolute
      // value times the point size is the market's distance: with a point of 0.0001, 25 pips give
      // 0.0025.
      assertEquals(Math.abs(entry.getStopTrailOrder().getAuxPrice()) * instr.getPointSize(), trail.trail(), 1e-9, "trails by the pips entered");
      // Walks the market and asserts the trailing stop fills where the price comes back by its
      // trail, to within 1e-9.
      TrailingStopWalk.assertFillsWhereTheMarketTurnsBack(market, trail, 200, 1e-9);
    } finally {
      License.setCurrent(null);
    }
  }

  @Test
  void aWorkingTrailingStopsNewDistanceIsTrailedAndReadBack() throws Exception
  {
    setTradeLicence();
    try {
      connect();
      MWInstrument instr = eurUsd();
      // Built directly as a standalone TRAIL order, with no entry or ticket.
      MWOrder trail = new MWOrder("DEMO1", LiveTicker.get(instr), Enums.OrderAction.SELL, Enums.OrderType.TRAIL);
      trail.setQuantity(1000);
      trail.setAuxPrice(-25); // pips, kept negative for a sell
      trail.setTif(Enums.TIF.GTC);
      ServiceHome.submitOrder(trail, null);
      // The stop the server set for 25 pips, kept for comparison after the modify.
      double stop = market.order(trail.getOrderId()).stopPrice();
      trail.setAdjustedAuxPrice(-15); // the Orders page's Modify
      ServiceHome.modifyOrder5(trail);
      // Narrowing a sell trail from 25 to 15 pips raises its stop by 10 points: with a point of
      // 0.0001, a stop at 1.0475 moves to 1.0485.
      assertEquals(stop + 10 * instr.getPointSize(), market.order(trail.getOrderId()).stopPrice(), 1e-7, "the stop 15 pips under the best price");
      service.reload();
      // The reload re-reads the server's orders, so -15 here comes from the server, still negative
      // for a sell.
      assertEquals(-15, OrderDirectory.findOrder(trail.getOrderId()).getAuxPrice(), 1e-6, "the distance read back");
    } finally {
      License.setCurrent(null);
    }
  }

  @Test
  void anExitsFiveDecimalPriceStaysInTheModifyTicketWhoseQuantityAloneIsChanged() throws Exception
  {
    startFx();
    setTradeLicence();
    try {
      connect();
      MWInstrument instr = eurUsd();
      double bid = market.quote("EUR/USD").bid();
      // bid − 0.01 floored to three decimals, plus 0.00009, so the fifth decimal is 9: a bid of
      // 1.26 gives 1.25009. A price cut to fewer decimals would then fail the checks below.
      double exitPrice = Math.floor((bid - 0.01) * 1000) / 1000 + 0.00009;
      // A sell entry 0.01 over the bid rests; its limit exit lies under the market and its stop
      // over it.
      MWOrder entry = OrderDirectory.createLimitOrder("DEMO1", LiveTicker.get(instr), Enums.OrderAction.SELL, Enums.TIF.GTC, 5000, instr.round(bid + 0.01));
      FxcmServiceTest.submitWithExits(entry, false, exitPrice, instr.round(bid + 0.02));
      // Taken after submit, so it counts the resting entry; the fill later adds only the two
      // exits.
      int before = market.orders("DEMO1").size();

      // the Orders page's Modify of the exit (its entry's ticket); the focus passes through the entry's price, then the exit's
      Platform.runLater(() -> OrderHelper.showOrderDialog(entry.getLimitOrder()));
      // One-element array so the lambda can hand the found root back to the test thread.
      Parent[] root = new Parent[1];
      waitFor("the Modify ticket", () -> onFx(() -> Window.getWindows().stream().filter(w -> w instanceof OrderTicket && w.isShowing()).findFirst()
          .map(w -> root[0] = w.getScene().getRoot()).isPresent()));
      // Spinners in lookup order: 0 is the quantity, 1 the entry's price, 2 the exit's price, as
      // the steps below use them.
      Spinner[] spinners = onFx(() -> root[0].lookupAll(".spinner").toArray(new Spinner[0]));
      // Committing 1 and then 2 plays the focus passing through both price fields; the exit's text
      // must keep all five decimals afterwards.
      onFx(() -> { spinners[1].commitValue(); spinners[2].commitValue(); return null; });
      assertEquals(String.format("%.5f", exitPrice), onFx(() -> spinners[2].getEditor().getText()), "the exit's price, as 1.24999");
      // Only the quantity is edited before Modify is fired.
      onFx(() -> { spinners[0].getEditor().setText("6000"); spinners[0].commitValue(); return null; });
      onFx(() -> { root[0].lookupAll(".button").stream().map(b -> (Button)b).filter(b -> Messages.getString("BTN_MODIFY").equals(b.getText())).forEach(Button::fire); return null; });

      // A price 0.05 under the bid crosses the sell entry, so it fills and its held exits are
      // placed.
      market.modify(entry.getOrderId(), 0, bid - 0.05, 0);
      waitFor("the filled entry's exits placed", () -> market.orders("DEMO1").size() == before + 2);
      // The first LIMIT order after the count taken above is the placed exit; it must carry the
      // new quantity and its own five-decimal price.
      Market.Order placed = market.orders("DEMO1").stream().skip(before).filter(o -> o.type() == Market.OrderType.LIMIT).findFirst().get();
      assertEquals(6000, placed.quantity(), 0.1);
      assertEquals(exitPrice, placed.limitPrice(), 0.000005, "the exit at its own price, not 1.25");
    } finally {
      License.setCurrent(null);
    }
  }

  @Test
  void aFiveDecimalOrdersModifyTicketWhoseQuantityAloneIsChangedSendsItsOwnPrice() throws Exception
  {
    startFx();
    setTradeLicence();
    try {
      connect();
      LiveTicker ticker = LiveTicker.get(eurUsd());
      ServiceHome.getRealTimeService(eurUsd()).registerLevel1(ticker); // as the watch list asks
      // The order is priced at this bid once the pushed bid has reached the ticker.
      double price = market.quote("EUR/USD").bid(); // 5 decimals, as 1.24999
      waitFor("the bid", () -> Math.abs(ticker.getBidPrice() - price) < 0.000005);
      MWOrder order = OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 5000, (float)price); // at the bid, the ticket's default
      ServiceHome.submitOrder(order, null);

      Platform.runLater(() -> OrderHelper.showOrderDialog(order)); // the Orders page's Modify
      Parent[] root = new Parent[1];
      waitFor("the Modify ticket", () -> onFx(() -> Window.getWindows().stream().filter(w -> w instanceof OrderTicket && w.isShowing()).findFirst()
          .map(w -> root[0] = w.getScene().getRoot()).isPresent()));
      // Spinner 1 is the price; it must show five decimals before anything is edited.
      assertEquals(String.format("%.5f", price), onFx(() -> ((Spinner)root[0].lookupAll(".spinner").toArray()[1]).getEditor().getText()), "the price, as 1.24999");
      onFx(() -> {
        // lookup returns the first spinner, the quantity.
        Spinner quantity = (Spinner)root[0].lookup(".spinner");
        quantity.getEditor().setText("6000");
        quantity.commitValue();
        root[0].lookupAll(".button").stream().map(b -> (Button)b).filter(b -> Messages.getString("BTN_MODIFY").equals(b.getText())).forEach(Button::fire);
        return null;
      });
      // Awaiting the new quantity first means the modify has reached the server, so the limit
      // check reads the modified order.
      waitFor("the modified quantity at the server", () -> market.order(order.getOrderId()).quantity() == 6000);
      assertEquals(price, market.order(order.getOrderId()).limitPrice(), 0.000005, "its own price, not 1.25");
    } finally {
      License.setCurrent(null);
    }
  }

  @Test
  void aModifyThatFillsItsEntryAtOnceMovesItsExitsAsTyped() throws Exception
  {
    startFx();
    setTradeLicence();
    try {
      connect();
      MWInstrument instr = eurUsd();
      double bid = market.quote("EUR/USD").bid();
      MWOrder entry = OrderDirectory.createLimitOrder("DEMO1", LiveTicker.get(instr), Enums.OrderAction.BUY, Enums.TIF.GTC, 10000, instr.round(bid - 0.01));
      FxcmServiceTest.submitWithExits(entry, false, instr.round(bid + 0.01), instr.round(bid - 0.02));
      MWOrder target = entry.getLimitOrder(), stop = entry.getStopTrailOrder();

      // the Orders page's Modify: the entry a tick over the ask, the exits at new prices
      float limit = instr.round(bid + 0.02), aux = instr.round(bid - 0.03);
      // One 0.00001 over the ask makes the buy limit marketable, so the modify fills the entry at
      // once.
      entry.setAdjustedLimitPrice(instr.round(market.quote("EUR/USD").ask() + 0.00001));
      target.setAdjustedLimitPrice(limit);
      stop.setAdjustedAuxPrice(aux);
      // The entry, its stop and its target go in one modify call, with the adjusted prices set
      // just above.
      ServiceHome.modifyOrder3(entry, stop, target, null);
      waitFor("the entry filled", entry::isFilled);
      // Working market orders matched by tag: the target at the new limit or the stop at the new
      // stop price, each within 0.000005; exactly two must match.
      waitFor("the exits working at the server as typed", () -> market.orders("DEMO1").stream().filter(o -> o.status() == Market.Status.WORKING)
          .filter(o -> target.getOrderId().equals(o.tag()) && Math.abs(o.limitPrice() - limit) < 0.000005 || stop.getOrderId().equals(o.tag()) && Math.abs(o.stopPrice() - aux) < 0.000005).count() == 2);
      // After the fill, the program's exits carry the typed values as their own prices.
      assertEquals(limit, target.getLimitPrice(), 1e-6);
      assertEquals(aux, stop.getAuxPrice(), 1e-6);
    } finally {
      License.setCurrent(null);
    }
  }

  @Test
  void theOrdersPagesCancelAllCancelsAnEntryWithItsHeldExitsAndAnotherWorkingOrder() throws Exception
  {
    startFx();
    setTradeLicence();
    // Created on the FX thread and destroyed in finally, so the page does not outlive the test.
    OrdersPanel page = onFx(OrdersPanel::new);
    try {
      connect();
      MWInstrument instr = eurUsd();
      double bid = market.quote("EUR/USD").bid();
      MWOrder entry = OrderDirectory.createLimitOrder("DEMO1", LiveTicker.get(instr), Enums.OrderAction.BUY, Enums.TIF.GTC, 1000, instr.round(bid - 0.01));
      FxcmServiceTest.submitWithExits(entry, false, instr.round(bid + 0.01), instr.round(bid - 0.02));
      MWOrder plain = OrderDirectory.createLimitOrder("DEMO1", LiveTicker.get(instr), Enums.OrderAction.BUY, Enums.TIF.GTC, 1000, instr.round(bid - 0.02));
      ServiceHome.submitOrder(plain, null);
      // Four ids: the entry, its two held exits and the plain order.
      List<String> working = List.of(entry.getOrderId(), entry.getLimitOrder().getOrderId(), entry.getStopTrailOrder().getOrderId(), plain.getOrderId());
      assertTrue(working.stream().allMatch(id -> OrderDirectory.findOrder(id).isActive()), "working: " + OrderDirectory.getOpenOrders());

      onFx(() -> { OrderHelper.submitAllOpenOrders(page); return null; }); // its CANCEL_ALL
      // Held exits never reached the market, so all four are checked in the program, and the plain
      // order also at the server.
      waitFor("every working order cancelled: " + working, () -> working.stream().allMatch(id -> OrderDirectory.findOrder(id).isCancelled()));
      assertEquals(Market.Status.CANCELLED, market.order(plain.getOrderId()).status());
    } finally {
      onFx(() -> { page.destroy(); return null; });
      License.setCurrent(null);
    }
  }

  /** Orders saved at a shutdown, one of them cancelled at the server while the program was closed: the start (the login's reload, then orders.json) shows the other alone */
  @Test
  void anOrderTheServerNoLongerHoldsIsNotBroughtBackAtAStart() throws Exception
  {
    setTradeLicence();
    try {
      connect();
      LiveTicker ticker = LiveTicker.get(eurUsd());
      MWOrder[] orders = { OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 10000, 1.04f),
          OrderDirectory.createLimitOrder("DEMO1", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 10000, 1.03f) };
      for (MWOrder o : orders) ServiceHome.submitOrder(o, null);
      // A temporary file plays orders.json.
      java.nio.file.Path saved = java.nio.file.Files.createTempFile("orders", ".json");
      OrderDirectory.write(saved.toFile()); // the shutdown
      // Cancelled at the server between the write and the read, as though while the program was
      // closed.
      market.cancel(orders[0].getOrderId());
      service.reload(); // the start: the login's reload, then orders.json
      // Read after the reload, which is the order the program starts in; the file must not restore
      // the order the server dropped.
      OrderDirectory.read(saved.toFile());
      assertNull(OrderDirectory.findOrder(orders[0].getOrderId()), "the order the server no longer holds");
      assertTrue(OrderDirectory.findOrder(orders[1].getOrderId()).isActive(), "the one it keeps works");
    } finally {
      License.setCurrent(null);
    }
  }

  @Test
  void anOrderLoadedFromTheServerKeepsItsFiveDecimalLimitOnAnEurUsdRegisteredBeforeTheDefinition() throws Exception
  {
    // an EUR/USD without a tick (a symbol the workspace had before), registered before City Index's definition
    ServiceHome.unregister(cs);
    MWInstrument own = eurUsd();
    MWInstrument.remove(own);
    // The replacement is a STOCK-type EUR/USD quoted in USD.
    MWInstrument before = MWInstrument.create(new MWInstrument("EUR/USD", Enums.InstrumentType.STOCK, null, "USD"));
    try {
      // Registering again after the swap makes the definition meet the existing instrument.
      cs = ServiceHome.register(service, new ConnectionInfo(Enums.ServiceType.FOREX, null));
      service.getConnectionInfo().setServer(server.getUrl());

      // Built like the exit price above, so the fifth decimal is 9.
      double limit = Math.floor((market.quote("EUR/USD").bid() - 0.01) * 1000) / 1000 + 0.00009;
      // Placed straight at the market, so the program first sees the order when connect reloads.
      Market.Order placed = market.place("DEMO1", "EUR/USD", Market.Side.BUY, Market.OrderType.LIMIT, 5000, limit, 0, Market.Tif.GTC, null);
      connect();
      MWOrder order = OrderDirectory.findOrder(placed.id());
      // Formatted with whichever instrument the loaded order ended up on.
      assertEquals(String.format("%.5f", limit), order.getInstrument().formatValue(order.getLimitPrice()), "the Modify ticket's limit, as 1.24999");
    } finally {
      // The swap is undone so later tests find the original instrument; tearDown unregisters cs,
      // which now holds the new registration.
      MWInstrument.remove(before);
      MWInstrument.create(own);
    }
  }
}
