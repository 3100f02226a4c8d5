/*
 * Drives TordaRiaService against a TordaRiaServer started on a free port over a sample Market,
 * through the platform's own entry points. These are ServiceHome registration and connect, the
 * login dialog, the symbol search dialog, chart history, the DOM panel, and order submission,
 * modification and cancel. The market and server are static and shared by every test, so orders
 * and positions placed in one test stay in the market for those after it. The market is stepped by
 * hand wherever a test needs a quote to move. After each test, disconnect unregisters the
 * connection kept in cs and clears the licence.
 */
package tordaria;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import app.columns.Column;
import app.columns.OrderColumns;
import app.dom.DomPanel;
import app.instruments.BrokerSearchPane;
import app.search.SearchOptions;
import app.search.SymbolSearchDialog;
import app.license.AppSettings;
import app.license.License;
import app.ui.fonts.UIUtil;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.OrderListener;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.RestoreGlobalState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.Market;
import standin.TordaRiaServer;

/** The TordaRia connector (the DRIVE_WEALTH service) against its stand-in, started here on a free port. */
@ExtendWith(RestoreGlobalState.class)
class TordaRiaServiceTest
{
  static Market market;
  static TordaRiaServer server;

  @TempDir
  Path home;

  ServiceConnection cs;

  @BeforeAll
  static void startStandIn() throws Exception
  {
    // One sample market backs the server for every test in the class; port 0 lets the server take
    // a free port, which getUrl reports.
    market=Market.sample();
    server=TordaRiaServer.start(market, 0);
    // startFx, from ConnectorTests, runs once here before any test puts up a window.
    startFx();
  }

  @AfterAll
  static void stopStandIn()
  {
    server.stop();
  }

  @AfterEach
  void disconnect()
  {
    // cs is set by connected() or by the workspace test; unregistering it keeps one test's
    // connection from staying registered into the next.
    ServiceHome.unregister(cs);
    // Clears any licence set by setTradeLicence, so the DOM test's check that an unlicensed user
    // cannot trade holds whatever ran before.
    License.setCurrent(null);
  }

  /** The connector registered directly over a connection to the stand-in, logged in as demo. */
  TordaRiaService connected() throws Exception
  {
    TordaRiaService service=new TordaRiaService();
    // The service is registered with no workspace and pointed at the server's URL before
    // connectWith logs in with the demo credentials; a refusal fails the test at once.
    cs=ServiceHome.register(service, new ConnectionInfo(Enums.ServiceType.DRIVE_WEALTH, null));
    service.getConnectionInfo().setServer(server.getUrl());
    assertTrue(service.connectWith(credentials("demo"), false));
    return service;
  }

  /**
   * Collects every node under p depth-first, each parent before its children, by recursing into
   * each child that is itself a Parent.
   */
  static void walk(Parent p, List<Node> nodes)
  {
    for (Node n : p.getChildrenUnmodifiable())
    {
      nodes.add(n);
      if (n instanceof Parent) walk((Parent)n, nodes);
    }
  }

  /** Types the password into the open login dialog and presses Connect; the dialog's message, or null once it closed. */
  static String login(String password) throws Exception
  {
    logIn("TordaRia", password);
    // Reads the dialog on the FX thread: a dialog still open after Connect means the login was
    // refused, and its message is returned.
    return onFx(() -> loginDialog("TordaRia")==null ? null : loginMessage("TordaRia"));
  }

  @Test
  void theStartRegistersTheWorkspaceServiceAndConnectsItOnceTheLoginIsRight() throws Exception
  {
    // setHome returns the previous home, which the finally block restores so later tests see the
    // usual settings.
    String old=setHome(home.toString());
    try
    {
      // The properties file points DRIVE_WEALTH at this server's URL, and loadSettings reads it so
      // the workspace's service connects there.
      Files.writeString(home.resolve("melsanex.properties"), "server.DRIVE_WEALTH="+server.getUrl()+"\n");
      AppSettings.loadSettings();
      Workspace ws=new Workspace("Broker");
      ws.setService(Enums.ServiceType.DRIVE_WEALTH);
      ServiceHome.registerService(ws);
      // The primary service is the connection made for the workspace; it is kept in cs so
      // disconnect unregisters it.
      cs=ServiceHome.getPrimaryService();
      AtomicReference<Exception> failed=new AtomicReference<>();
      // connectServices blocks until the login is done, so it runs on its own thread while the
      // test types into the dialog; any exception is kept for the check after join.
      Thread start=new Thread(() -> { try { ServiceHome.connectServices(null); } catch (Exception e) { failed.set(e); } });
      start.start();

      assertNotNull(login("wrong"), "a wrong password is refused and the login asked again");
      assertFalse(cs.isConnected());
      assertNull(login("demo"), "the right one closes the dialog");
      // join waits at most 20 seconds; if the thread is still running, the checks below fail
      // rather than the test hanging.
      start.join(20000);
      assertNull(failed.get());
      assertTrue(cs.getService() instanceof TordaRiaService);
      assertTrue(cs.isConnected());
      assertEquals(List.of("DEMO1", "DEMO2"), cs.getService().getAccountIds(), "the stand-in's accounts");
      Column balance=null;
      // Finds the accounts column whose id is balance; if none matches, balance stays null and the
      // next line fails.
      for (Object c : ServiceHome.getAccountColumns()) if ("balance".equals(((Column)c).getId())) balance=(Column)c;
      assertEquals(market.account("DEMO1").cash(), (Double)balance.getValue(Account.get("DEMO1")), 1e-6, "the accounts panel's balance is the stand-in's cash");
    }
    finally
    {
      setHome(old);
    }
  }

  @Test
  void aSymbolSearchFindsTheStandInsStocksAndAChartGetsTheirBars() throws Exception
  {
    TordaRiaService service=connected();
    // The dialog is built and shown on the FX thread; the broker pane is found by walking the
    // scene, then its text field and the button labelled BTN_SEARCH inside it.
    SymbolSearchDialog search=onFx(() -> { SymbolSearchDialog d=new SymbolSearchDialog(true, new SearchOptions()); d.show(); return d; });
    ListView results=onFx(() ->
    {
      List<Node> nodes=new ArrayList<>();
      walk(search.getScene().getRoot(), nodes);
      BrokerSearchPane pane=(BrokerSearchPane)nodes.stream().filter(n -> n instanceof BrokerSearchPane).findFirst().get();
      nodes.clear();
      walk(pane, nodes);
      ((TextField)nodes.stream().filter(n -> n instanceof TextField).findFirst().get()).setText("AA");
      for (Node n : nodes) if (n instanceof Button && Messages.getString("BTN_SEARCH").equals(((Button)n).getText())) ((Button)n).fire();
      return (ListView)pane.getCenter();
    });
    // Results arrive after the search returns, so the test polls for up to five seconds.
    within(5000, () -> !results.getItems().isEmpty());
    // Exactly one result is expected for AA, and the selection below must be AAPL as a stock.
    assertEquals(1, results.getItems().size(), "the symbol search asks the connected service");
    onFx(() -> { results.getSelectionModel().select(0); search.onSelectionConfirmed(); return null; });
    MWInstrument aapl=(MWInstrument)search.getSelection().get(0);
    assertEquals("AAPL", aapl.getSymbol());
    assertEquals(Enums.InstrumentType.STOCK, aapl.getType());
    assertTrue(service.searchInstruments("ES", null, null, null, null, true).isEmpty(), "a future is no stock");
    assertEquals("MSFT", service.searchInstruments(null, "Microsoft", null, null, null, true).get(0).getSymbol());

    // Clearing the cache makes getBars ask the server instead of reusing bars loaded for AAPL by
    // an earlier test.
    ServiceHome.clearCache(aapl);
    // For example, a now of 1234567 ms gives to = 1234000 and from 40 days before it, so the
    // market is asked for the same range the server sees.
    long to=System.currentTimeMillis()/1000*1000, from=to-40L*86400000L; // whole seconds, as the connector asks the server
    List<Market.Bar> served=market.bars("AAPL", Market.Unit.DAY, 1, from, to);
    // A bar size of 1440 minutes asks for daily bars; they are compared with the served daily bars
    // by count and by the last bar's time, high, low and close.
    List got=ServiceHome.getBars(new DataRequest(null, aapl, 1440, false), from, to);
    assertFalse(served.isEmpty());
    assertEquals(served.size(), got.size());
    Market.Bar last=served.get(served.size()-1);
    Bar bar=(Bar)got.get(got.size()-1);
    assertEquals(last.time(), bar.getStartTime());
    assertEquals(last.high(), bar.getHigh(), 1e-3);
    assertEquals(last.low(), bar.getLow(), 1e-3);
    assertEquals(last.close(), bar.getClose(), 1e-3);
    // A size of 5 asks for 5-minute bars, checked here only by count.
    assertEquals(market.bars("AAPL", Market.Unit.MINUTE, 5, from, to).size(), ServiceHome.getBars(new DataRequest(null, aapl, 5, false), from, to).size(), "5-minute bars");
  }

  @Test
  void aChartAtASizeTheServerDoesNotServeGetsThatSizeJoinedFromTheMinutes() throws Exception
  {
    TordaRiaService service=connected();
    MWInstrument aapl=service.searchInstruments("AAPL", null, null, null, null, true).get(0);
    ServiceHome.clearCache(aapl);
    // from the start of that day: on the file's last weekday that day is a week back, and
    // now less seven days falls inside it, where a connector may start with the bar that holds it
    long to=System.currentTimeMillis(), from=market.dayStart(to-7L*86400000L);
    // assertSameBars compares the connector's 15-minute bars with the market's own 15-minute bars
    // over the same range.
    assertSameBars(market.bars("AAPL", Market.Unit.MINUTE, 15, from, to), ServiceHome.getBars(new DataRequest(null, aapl, 15, false), from, to));
  }

  @Test
  void aHistoryOfNoBarsIsEmptyAndNoError() throws Exception
  {
    TordaRiaService service=connected();
    MWInstrument aapl=service.searchInstruments("AAPL", null, null, null, null, true).get(0);
    // to lies one day before the market's first 5-minute bar, so the week asked for holds no bars
    // at all.
    long to=market.bars("AAPL", Market.Unit.MINUTE, 5, 0, Long.MAX_VALUE).get(0).time()-86400000L;
    java.io.PrintStream err=System.err;
    java.io.ByteArrayOutputStream printed=new java.io.ByteArrayOutputStream();
    // System.err is captured while getHistory runs, to prove the empty answer is not logged as an
    // error; the finally block restores it even if the assertion fails.
    System.setErr(new java.io.PrintStream(printed, true));
    try
    {
      assertTrue(service.getHistory(new DataRequest(null, aapl, 15, false), to-7L*86400000L, to).isEmpty());
    }
    finally
    {
      System.setErr(err);
    }
    assertFalse(printed.toString().contains("TordaRiaService.getHistory"), "the server's {\"data\":\"\"} is no error: "+printed);
  }

  @Test
  void anOrderFromTheDomFillsOnlyBehindTheLicenceAndALimitRestsUntilTheQuoteReachesIt() throws Exception
  {
    TordaRiaService service=connected();
    MWInstrument aapl=service.searchInstruments("AAPL", null, null, null, null, true).get(0);
    Account account=service.getAccount("DEMO2");
    // The DomPanel is made on the FX thread, and fromJSON sets DEMO2 as its account.
    DomPanel dom=onFx(() -> new DomPanel(aapl));
    Stage stage=onFx(() ->
    {
      dom.fromJSON(new JSONObject("{\"accountID\":\"DEMO2\"}"));
      Stage s=new Stage();
      s.setScene(new Scene(dom, 800, 600));
      s.show();
      return s;
    });
    try
    {
      Button buy=onFx(() ->
      {
        dom.updateButtons();
        List<Node> nodes=new ArrayList<>();
        walk(dom, nodes);
        for (Node n : nodes) if (n instanceof Button && Messages.getString("BTN_BUY_MKT").equals(((Button)n).getText())) return (Button)n;
        return null;
      });
      // Before setTradeLicence the buy-market button is disabled; if no button with that label
      // were found, buy would be null and this line would throw.
      assertTrue(buy.isDisable(), "no trading for an unlicensed user");

      setTradeLicence();
      // updateButtons runs again under the licence before fire sends the market order, both on the
      // FX thread.
      UIUtil.runAndWait(() -> { dom.updateButtons(); buy.fire(); });
      // The fill reaches the positions only after the call returns, so the test polls for up to
      // ten seconds.
      within(10000, () -> PositionDirectory.getPosition(aapl, account)!=0);
      double qty=market.positions("DEMO2").get(0).quantity();
      assertTrue(qty>0, "the market order filled at the stand-in");
      assertEquals(qty, PositionDirectory.getPosition(aapl, account), 1e-6, "and the positions show it");

      // For example, an ask of 150.237 gives 150.137, rounded to cents as 150.14, which is below
      // the ask, so the buy limit rests.
      double limit=Math.round((market.quote("AAPL").ask()-0.10)*100)/100.0;
      MWOrder order=OrderDirectory.createLimitOrder("DEMO2", LiveTicker.get(aapl), Enums.OrderAction.BUY, Enums.TIF.DAY, 5, (float)limit);
      ServiceHome.submitOrder(order, null);
      assertFalse(order.isFilled(), "a buy limit under the market rests");
      assertEquals(Market.Status.WORKING, market.order(order.getOrderId()).status());
      // The market moves only when stepped; at most 2000 steps run, stopping once the order leaves
      // WORKING.
      for (int i=0; i<2000 && market.order(order.getOrderId()).status()==Market.Status.WORKING; i++) market.step();
      within(10000, order::isFilled);
      assertTrue(order.isFilled(), "it fills once the quote reaches it, and the program hears so");
      // Every listed AAPL order, the market order as well as the limit, must show its account
      // name, symbol and date in the order columns.
      for (MWOrder o : OrderDirectory.findOrders(aapl))
        for (Column c : List.of(OrderColumns.ACCOUNT_NAME, OrderColumns.SYMBOL, OrderColumns.ORDER_DATE))
          assertFalse(c.format(o).isBlank(), "the row of the "+o.getType()+" order shows its "+c.getId());
      // The poll that hears of the fill publishes the positions it read before it asked for the order
      within(10000, () -> PositionDirectory.getPosition(aapl, account)==qty+5);
      assertEquals(qty+5, PositionDirectory.getPosition(aapl, account), 1e-6);
    }
    finally
    {
      UIUtil.runAndWait(() -> { stage.close(); dom.destroy(); });
    }
  }

  @Test
  void aStopLimitOrderRestsAtTheServerWithItsStopAndLimit() throws Exception
  {
    TordaRiaService service=connected();
    MWInstrument aapl=service.searchInstruments("AAPL", null, null, null, null, true).get(0);
    setTradeLicence();
    // Half again above the ask, rounded to cents: an ask of 100 gives 150.00, far above the
    // market, so the buy stop stays working.
    float stop=(float)(Math.round(market.quote("AAPL").ask()*150)/100.0);
    // The order's single price is used as both its stop and its limit, which the two assertions
    // below check.
    MWOrder order=OrderDirectory.createStopLimitOrder("DEMO2", LiveTicker.get(aapl), Enums.OrderAction.BUY, Enums.TIF.DAY, 5, stop);
    ServiceHome.submitOrder(order, null);
    Market.Order placed=market.order(order.getOrderId());
    assertEquals(Market.OrderType.STOP_LIMIT, placed.type(), "not a market order");
    assertEquals(Market.Status.WORKING, placed.status());
    assertEquals(stop, placed.stopPrice(), 1e-3);
    assertEquals(stop, placed.limitPrice(), 1e-3);
    // Cancelling leaves nothing working at the server for the tests after this one.
    ServiceHome.cancelOrder3(order);
  }

  @Test
  void anOrderModifiedWhileThePollRunsThenCancelledLeavesNoOrderListed() throws Exception
  {
    TordaRiaService service=connected();
    MWInstrument aapl=service.searchInstruments("AAPL", null, null, null, null, true).get(0);
    setTradeLicence();
    // Half the ask, rounded to cents, keeps the limit far below the market, so the order rests
    // through every modify.
    float limit=(float)(Math.round((market.quote("AAPL").ask()*0.5)*100)/100.0);
    MWOrder order=OrderDirectory.createLimitOrder("DEMO2", LiveTicker.get(aapl), Enums.OrderAction.BUY, Enums.TIF.DAY, 50, limit);
    ServiceHome.submitOrder(order, null);
    List<MWOrder> created=new java.util.concurrent.CopyOnWriteArrayList<>();
    OrderListener l=new OrderListener() { @Override public void orderCreated(MWOrder o) { created.add(o); } };
    OrderDirectory.addListener(l);
    java.util.concurrent.atomic.AtomicBoolean polling=new java.util.concurrent.atomic.AtomicBoolean(true);
    // pingServer runs in a tight loop on its own thread, so its polls overlap the modifies below.
    Thread poll=new Thread(() -> { while (polling.get()) service.pingServer(); });
    poll.start();
    try
    {
      // Each modify is a replace at the server (the old id cancelled, a new one placed), as 1002 to 1003
      for (int i=1; i<=10; i++)
      {
        // Each pass raises the quantity by one and lowers the limit by a cent: pass 3 gives 53 at
        // the limit less 0.03.
        order.setAdjustedQuantity(50+i);
        order.setAdjustedLimitPrice(limit-i*0.01f);
        ServiceHome.modifyOrder5(order);
      }
    }
    finally
    {
      polling.set(false);
      poll.join();
      OrderDirectory.removeListener(l);
    }
    // The market cancels the order under the id it now carries, and one more ping lets the service
    // hear of it.
    market.cancel(order.getOrderId());
    service.pingServer();
    assertTrue(order.isCancelled(), "the replacement cancelled at the server is cancelled here");
    // created holds each order the directory reported as created during the modifies; none of them
    // may still be active.
    for (MWOrder o : created) assertFalse(o.isActive(), "no second order "+o.getOrderId()+" stays listed");
    assertTrue(OrderDirectory.getOpenOrders(aapl).isEmpty());
  }
}
