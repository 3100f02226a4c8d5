/*
 * Exercises the ZalvadexService connector built by ConnectorTable.create. It is logged in once
 * through the login dialog against a ZalvadexServer on a free port over Market.sample. The
 * service, connection and market are static, so every test shares one live session and steps the
 * same market. BeforeAll sets all this up; AfterAll unregisters, clears the DEMO1 and DEMO2
 * balances, closes the server and restores the home folder. Streaming tests register a level 1
 * ticker, step until the connector hears it, and unregister in finally.
 */
package zalvadex;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import app.columns.BalanceFields;
import app.dom.DomPanel;
import app.license.License;
import app.window.BaseDialog;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.Balance;
import com.melsanex.platform.databean.BalanceDirectory;
import com.melsanex.platform.databean.Currency;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.sdk.common.DOMRow;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ConnectorTests.DialogLogin;
import com.melsanex.platform.service.ConnectorTable;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthListener;
import com.melsanex.platform.service.RestoreGlobalState;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.ServiceListener;
import com.melsanex.platform.ui.console.dock.BalancesPanel;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.Market;
import standin.ZalvadexServer;

/**
 * The Zalvadex connector, made from the connector table as the start makes it, against its stand-in on
 * a free port over the sample market, whose clock the tests step. The login goes through the login
 * dialog, which asks for the API key and secret: a wrong secret first, then the right one.
 */
@ExtendWith(RestoreGlobalState.class)
class ZalvadexServiceTest
{
  static Market market;
  static ZalvadexServer server;
  static ZalvadexService service;
  static ServiceConnection connection;
  static String oldHome;
  /**
   * Outcome of the dialog login: the labels shown, the refusal text, whether the login was asked
   * for again, and whether it connected.
   */
  static DialogLogin login;

  @BeforeAll
  static void connect() throws Exception
  {
    startFx();
    oldHome = setHome(Files.createTempDirectory("zalvadex-home").toString());
    market = Market.sample();
    market.step();
    server = ZalvadexServer.start(market, 0);

    // Built through the connector table, so the test also covers how that table makes the service.
    service = (ZalvadexService)ConnectorTable.create(ServiceType.ZALVADEX);
    ConnectionInfo info = new ConnectionInfo(ServiceType.ZALVADEX, "zalvadex-test");
    info.setServer(server.getUrl());
    connection = ServiceHome.register(service, info);
    // The dialog login runs once here, and its record is kept for the first test instead of being
    // redone per test.
    login = connectThroughDialog(connection, "Zalvadex");
  }

  @AfterAll
  static void disconnect() throws Exception
  {
    ServiceHome.unregister(connection);
    // the balances the stand-in gave stay out of the other connectors' tests (the balance total holds them too)
    for (String account : List.of("DEMO1", "DEMO2")) BalanceDirectory.update(List.of(), account);
    server.close();
    setHome(oldHome);
  }

  static MWInstrument bitcoin()
  {
    return service.findInstrument("BTC/USD", null, null, "CRYPTO");
  }

  @Test
  void theLoginAsksForTheApiKeyAndSecretAndOnlyTheRightPairIsAccepted() throws Exception
  {
    assertTrue(login.labels.containsAll(List.of("API Key", "API Secret")), "the dialog asks for " + login.labels);
    assertFalse(login.refusal.isEmpty(), "a wrong secret is refused");
    assertTrue(login.askedAgain, "and the login is asked for again");
    assertTrue(login.connected);
    assertTrue(service.isConnected());
    // The accounts come back in order DEMO1, DEMO2, and DEMO1 holds one USD balance with 100000
    // available.
    assertEquals(List.of("DEMO1", "DEMO2"), service.getAccountIds());
    assertEquals("CRYPTO", ((ZalvadexAccount)service.getAccount("DEMO1")).getExchangeName());
    List<Balance> balances = BalanceDirectory.getByAccount("DEMO1");
    assertEquals(1, balances.size());
    assertEquals("USD", balances.get(0).getCurrency());
    assertEquals(100000, balances.get(0).getAvailable(), 1e-6);
  }

  @Test
  void theBalancesPageShowsTheServersCurrencyAndAmounts() throws Exception
  {
    BalancesPanel panel = onFx(() -> new BalancesPanel(null));
    // The rows are copied into a new list on the FX thread, so the test thread can read them.
    List rows = onFx(() -> new ArrayList(((TableView)((BorderPane)panel.getContent()).getCenter()).getItems()));
    // The row is chosen by account name, or null when absent, which the next assert reports.
    Object row = rows.stream().filter(r -> "DEMO1".equals(BalanceFields.ACCOUNT_NAME.getValue(r))).findFirst().orElse(null);
    assertNotNull(row, "a row for DEMO1 in " + rows);
    assertEquals("USD", BalanceFields.CURRENCY.getValue(row));
    assertEquals(100000, (Double)BalanceFields.AVAILABLE.getValue(row), 1e-6);
    // With the whole 100000 available and none held, the total equals the available amount.
    assertEquals(0, (Double)BalanceFields.HELD.getValue(row), 1e-6);
    assertEquals(100000, (Double)BalanceFields.TOTAL.getValue(row), 1e-6);
  }

  @Test
  void aBalancesRowShowsItsTotalsInTheThreeCurrencies() throws Exception
  {
    BalancesPanel panel = onFx(() -> new BalancesPanel(null));
    TableView table = (TableView)((BorderPane)panel.getContent()).getCenter();
    Object row = onFx(() -> table.getItems().stream().filter(r -> "DEMO1".equals(BalanceFields.ACCOUNT_NAME.getValue(r))).findFirst().get());
    // The USD total is the amount itself; EUR and GBP are compared with Currency.convert, so the
    // check follows whatever rates that method uses.
    assertEquals(100000.0, BalanceFields.TOTAL_USD.getValue(row));
    assertEquals(Currency.convert(100000, "USD", "EUR"), BalanceFields.TOTAL_EUR.getValue(row));
    assertEquals(Currency.convert(100000, "USD", "GBP"), BalanceFields.TOTAL_GBP.getValue(row));
  }

  @Test
  void theSymbolSearchFindsTheStandInsPair()
  {
    List<MWInstrument> found = service.searchInstruments("BTC", null, null, null, null, true);
    MWInstrument btc = found.stream().filter(i -> "BTC/USD".equals(i.getSymbol())).findFirst().orElse(null);
    assertNotNull(btc);
    assertEquals("CRYPTO", btc.getExchange());
    assertEquals(Enums.InstrumentType.CRYPTO_CURRENCY, btc.getType());
    assertEquals("USD", btc.getCurrency());
    assertTrue(service.searchInstruments("XYZ", null, null, null, null, true).isEmpty());
  }

  @Test
  void aDailyChartGetsTheStandInsBars() throws Exception
  {
    MWInstrument btc = bitcoin();
    long now = System.currentTimeMillis();
    // Thirty days back in milliseconds: 30 × 86400000 = 2592000000.
    List bars = ServiceHome.getBars(new DataRequest(null, btc, 1440, false), now - 30 * 86400000L, now);
    List<Market.Bar> expected = market.bars("BTC/USD", Market.Unit.DAY, 1, now - 30 * 86400000L, now);
    assertFalse(expected.isEmpty());
    assertEquals(expected.size(), bars.size(), "every bar, none dropped as invalid");
    Bar last = (Bar)bars.get(bars.size() - 1);
    Market.Bar lastExpected = expected.get(expected.size() - 1);
    assertEquals(lastExpected.time(), last.getStartTime());
    // High, low and close are each compared to within 0.005.
    assertEquals(lastExpected.high(), last.getHigh(), 0.005);
    assertEquals(lastExpected.low(), last.getLow(), 0.005);
    assertEquals(lastExpected.close(), last.getClose(), 0.005);
  }

  /** Steps the market until the connector hears a step within 300 ms: its channels are subscribed by then. */
  private static void stepUntilHeard(String what, java.util.concurrent.Callable<Boolean> heard) throws Exception
  {
    // Steps once on each poll of waitFor; if the check is not heard within 300 ms, the next poll
    // steps again.
    waitFor(what, () -> { market.step(); return within(300, heard); });
  }

  private static boolean mirrors(LiveTicker ticker, Market.Quote q)
  {
    // Last, bid and ask must each be within 0.005 of the quote.
    return Math.abs(ticker.getLastPrice() - q.last()) < 0.005 && Math.abs(ticker.getBidPrice() - q.bid()) < 0.005
        && Math.abs(ticker.getAskPrice() - q.ask()) < 0.005;
  }

  @Test
  void aWatchedPairFollowsTheStreamedTradesAndQuotes() throws Exception
  {
    MWInstrument btc = bitcoin();
    LiveTicker ticker = LiveTicker.get(btc);
    ServiceHome.getRealTimeService(btc).registerLevel1(ticker);
    try {
      stepUntilHeard("a first streamed quote", () -> mirrors(ticker, market.quote("BTC/USD")));
      for (int i = 0; i < 3; i++) {
        Thread.sleep(300); // the channels are subscribed, as the quotes before show
        market.step();
        Market.Quote q = market.quote("BTC/USD");
        // q is taken after the step, so the wait targets this pass's quote.
        waitFor("the streamed quote", () -> mirrors(ticker, q));
      }
    } finally {
      ServiceHome.getRealTimeService(btc).unregisterLevel1(ticker);
    }
  }

  @Test
  void aDisconnectThenConnectBringsTheQuotesBackAndTellsTheListenersOfTheService() throws Exception
  {
    MWInstrument btc = bitcoin();
    LiveTicker ticker = LiveTicker.get(btc);
    // Copy-on-write, because listener calls may arrive from another thread while the test reads
    // the list.
    List<Object> told = new CopyOnWriteArrayList<>();
    ServiceListener listener = told::add;
    ServiceHome.addServiceListener(listener);
    ServiceHome.getRealTimeService(btc).registerLevel1(ticker);
    try {
      stepUntilHeard("a first streamed quote", () -> mirrors(ticker, market.quote("BTC/USD")));
      connection.disconnect(); // File > Disconnect
      assertFalse(service.isConnected());
      assertTrue(ServiceHome.connect(connection), "File > Connect logs in again with the login given");
      Market.Quote polled = market.quote("BTC/USD");
      // The last price must differ from the quote taken right after the reconnect, so a quote left
      // on the ticker from before cannot pass.
      stepUntilHeard("a streamed quote after the reconnect", () -> market.quote("BTC/USD").last() != polled.last() && mirrors(ticker, market.quote("BTC/USD")));
      assertFalse(told.isEmpty());
      // Every notification must carry the connection's default service object itself.
      for (Object changed : told) assertSame(connection.getDefaultService(), changed, "the listeners are told of the service, not null");
    } finally {
      ServiceHome.removeListener(listener);
      ServiceHome.getRealTimeService(btc).unregisterLevel1(ticker);
    }
  }

  @Test
  void theBookShowsTheStandInsLevels() throws Exception
  {
    MWInstrument btc = bitcoin();
    LiveTicker ticker = LiveTicker.get(btc);
    List<List<DOMRow>> asks = new ArrayList<>();
    // Keeps the ask rows of each book update in arrival order.
    DepthListener listener = (DepthBook book) -> asks.add(book.getAskRows());
    ticker.addDepthListener(listener);
    ServiceHome.getRealTimeService(btc).registerLevel1(ticker);
    try {
      // The first book update ends the wait.
      stepUntilHeard("the book channel", () -> !asks.isEmpty());
      market.step();
      Market.Quote q = market.quote("BTC/USD");
      // The latest book must hold five asks, with the best ask equal to the stepped quote's best
      // ask.
      waitFor("the five asks", () -> !asks.isEmpty() && asks.get(asks.size() - 1).size() == 5 && Math.abs(asks.get(asks.size() - 1).get(0).getPrice() - q.asks().get(0).price()) < 0.005);
      List<DOMRow> rows = asks.get(asks.size() - 1);
      for (int i = 0; i < 5; i++) assertEquals(q.asks().get(i).size(), rows.get(i).getSize(), 1e-6, "the size at each ask, best first");
    } finally {
      ticker.removeDepthListener(listener);
      ServiceHome.getRealTimeService(btc).unregisterLevel1(ticker);
    }
  }

  @Test
  void timeAndSalesGetsTheStandInsTrades() throws Exception
  {
    MWInstrument btc = bitcoin();
    long now = System.currentTimeMillis();
    // A bar size of 0 asks for ticks, here over the last 24 hours.
    List ticks = ServiceHome.getBars(new DataRequest(null, btc, 0, false), now - 86400000L, now);
    List<Market.Trade> expected = market.trades("BTC/USD", now - 86400000L, now);
    assertFalse(expected.isEmpty());
    assertEquals(expected.size(), ticks.size());
    Tick2 last = (Tick2)ticks.get(ticks.size() - 1);
    assertEquals(expected.get(expected.size() - 1).price(), last.getPrice(), 0.005);
    // Times are compared in whole seconds through integer division by 1000.
    assertEquals(expected.get(expected.size() - 1).time() / 1000, last.getTime() / 1000);
  }

  @Test
  void aDomOrderIsRefusedWithAMessage() throws Exception
  {
    // The trade license lets the DOM enable its buy button.
    setTradeLicence();
    DomPanel dom = onFx(() -> new DomPanel(bitcoin()));
    // The DOM is placed in an ownerless BaseDialog so its buttons can be looked up in a shown
    // scene.
    BaseDialog window = onFx(() -> { BaseDialog w = new BaseDialog((Stage)null); w.setContent(dom); w.show(); return w; });
    try {
      // The market buy button is found by its text from Messages for BTN_BUY_MKT.
      Button buy = onFx(() -> (Button)window.getScene().getRoot().lookupAll(".button").stream()
          .filter(b -> Messages.getString("BTN_BUY_MKT").equals(((Button)b).getText())).findFirst().get());
      // Waits until the DOM has an account and its buy button is enabled.
      waitFor("the DOM's account", () -> onFx(() -> dom.getAccount() != null && !buy.isDisable()));
      List<MWOrder> before = OrderDirectory.getAllOrders();
      onFx(() -> { buy.fire(); return null; });
      // The refusal must appear as a label whose text is exactly the formatted
      // E_PLACE_ORDER_NO_BROKER message.
      waitFor("the refusal shown", () -> onFx(() -> window.getScene().getRoot().lookupAll("*").stream()
          .anyMatch(n -> n instanceof Labeled && ErrorCodes.E_PLACE_ORDER_NO_BROKER.format().equals(((Labeled)n).getText()))));
      // The order list must equal its earlier snapshot, so no order was kept.
      assertEquals(before, OrderDirectory.getAllOrders(), "no order is left");
    } finally {
      // The window is closed and the DOM destroyed on the FX thread even when an assert fails.
      onFx(() -> { window.close(); dom.destroy(); return null; });
      License.setCurrent(null);
    }
  }
}
