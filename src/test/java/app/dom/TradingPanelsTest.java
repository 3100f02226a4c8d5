/*
 * Drives the order ticket, the Orders, Positions, Trades and Accounts pages and the DOM against a
 * local OecServer serving Market.sample(), and the tests move prices themselves with
 * market.step(). connect logs one OECService in for the whole class. Each test then checks the
 * market's own record of orders and accounts against what the panels' tables show, reading the
 * tables on the FX thread through onFx. Orders, positions and fills in DEMO1 carry over from one
 * test to the next, so the closing-fill test first cancels and flattens whatever is left in ES.
 */
package app.dom;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import app.columns.AccountFields;
import app.columns.Column;
import app.columns.SummaryColumns;
import app.listeners.PositionListener;
import app.oec.OECService;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderCursor;
import com.melsanex.platform.common.Enums.OrderExpiry;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.PositionSummary;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.RestoreGlobalState;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.dock.AccountPanel;
import com.melsanex.platform.ui.console.dock.OrdersPanel;
import com.melsanex.platform.ui.console.dock.PositionsPanel;
import com.melsanex.platform.ui.console.dock.TradeHistoryPanel;
import com.sun.javafx.scene.SceneHelper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.Market;
import standin.OecServer;

/** The DOM, positions and trades panels trading on the OEC connector's stand-in over the sample market, stepped by hand. */
@ExtendWith(RestoreGlobalState.class)
class TradingPanelsTest
{
  /**
   * Tests read quotes, orders and account cash straight from this market, and its step() is the
   * only thing that moves prices.
   */
  static Market market;
  static OecServer server;
  static OECService service;

  @BeforeAll
  static void connect() throws Exception
  {
    startFx();
    market=Market.sample();
    // With port 0 the server takes whatever port is free, and getPort() then gives the address the
    // service connects to.
    server=OecServer.start(market, 0);
    service=new OECService();
    // The service is registered under ServiceType.OEC, and its connection info is then pointed at
    // the local server with the demo login.
    ServiceHome.register(service, new ConnectionInfo(ServiceType.OEC, "trading-panels"));
    ConnectionInfo info=service.getConnectionInfo();
    info.setServer("localhost:"+server.getPort());
    info.setUsername("demo");
    info.setPassword("demo");
    assertTrue(service.reconnect2());
    // The accounts arrive after the login, so this wait must finish before any test calls
    // account(service, "DEMO1") or account(service, "DEMO2").
    waitFor("the accounts", () -> service.getAccounts().size()==2);
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.close();
  }

  static MWInstrument find(String symbol)
  {
    // The symbol is looked up at the service, with null for the other three arguments, and the
    // result is wrapped as an MWInstrument.
    return MWInstrument.create(service.findInstrument(symbol, null, null, null));
  }

  /** Shows a panel in a window of its own. */
  static Stage show(javafx.scene.Node panel) throws Exception
  {
    // The panel gets a real scene in a 900 by 400 window, so its skin builds its tables and cells,
    // which lookups and rendered-cell reads depend on.
    return onFx(() -> { Stage s=new Stage(); s.setScene(new Scene(new BorderPane(panel), 900, 400)); s.show(); return s; });
  }

  /** Buys at the market in DEMO1: the filled order. */
  static MWOrder buy(MWInstrument instr, int quantity) throws Exception
  {
    return trade(instr, OrderAction.BUY, quantity);
  }

  static MWOrder trade(MWInstrument instr, OrderAction action, int quantity) throws Exception
  {
    // Each order is a DAY market order in DEMO1, and this call returns only once the order reports
    // filled, so callers can read its fill price at once.
    MWOrder order=OrderDirectory.createMarketOrder(account(service, "DEMO1").getAccountID(), LiveTicker.get(instr), action, TIF.DAY, quantity);
    ServiceHome.submitOrder(order, null);
    waitFor("the fill", order::isFilled);
    return order;
  }

  /** Asserts that a table's row shows each of the columns named. */
  static void assertCells(TableView table, Object row, String... ids) throws Exception
  {
    for (String id : ids) {
      String text=onFx(() -> {
        // This finds the column whose user data is a Column with this id and formats the row
        // through it. If no column matches, the result is null and the assert below fails.
        for (Object c : table.getColumns()) if (((TableColumn)c).getUserData() instanceof Column && ((Column)((TableColumn)c).getUserData()).getId().equals(id)) return ((Column)((TableColumn)c).getUserData()).format(row);
        return null;
      });
      assertFalse(text==null || text.isBlank(), "the row shows its "+id);
    }
  }

  /** The Orders page in a window of its own, and its Active Orders table. */
  static TableView activeOrders(OrdersPanel panel) throws Exception
  {
    show(panel.getNode());
    // The first .table-view found under the page's node is taken to be the Active Orders table.
    return (TableView)onFx(() -> panel.getNode().lookup(".table-view"));
  }

  /** A press and release where the node is shown, as the window hands them on: the node under the pointer takes them. */
  static void click(Node node) throws Exception
  {
    onFx(() -> {
      // The scene coordinates place the event at the node's centre, and the screen coordinates
      // fill the event's screen fields for the same point.
      Point2D p=node.localToScene(node.getLayoutBounds().getWidth()/2, node.getLayoutBounds().getHeight()/2);
      Point2D s=node.localToScreen(node.getLayoutBounds().getWidth()/2, node.getLayoutBounds().getHeight()/2);
      // SceneHelper.processMouseEvent passes each event through the scene's own picking, so the
      // events reach whatever node lies under that point. primaryButtonDown is true only on the
      // press.
      for (javafx.event.EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED))
        SceneHelper.processMouseEvent(node.getScene(), new MouseEvent(type, p.getX(), p.getY(), s.getX(), s.getY(), MouseButton.PRIMARY, 1,
            false, false, false, false, type==MouseEvent.MOUSE_PRESSED, false, false, false, false, true, null));
      return null;
    });
  }

  @Test
  void aTicketsOrderIsConfirmedAtOnceWithTheOrdersPageOpen() throws Exception
  {
    OrdersPanel orders=onFx(OrdersPanel::new);
    TableView active=activeOrders(orders);
    try {
      // The limit is 5 below the bid, so the order rests as WORKING at the market and does not
      // fill.
      MWOrder order=OrderDirectory.createLimitOrder(account(service, "DEMO1").getAccountID(), LiveTicker.get(find("ES")), OrderAction.BUY, TIF.DAY, 1,
          (float)(market.quote("ES").bid()-5));
      OrderTicket ticket=onFx(() -> { OrderTicket t=new OrderTicket(order); t.show(); return t; });
      long start=System.currentTimeMillis();
      // The Submit button is found by its localized text and fired on the FX thread, so the
      // ticket's handling of it has finished by the time this call returns.
      onFx(() -> { ClosePositionDialogTest.find(ticket.getScene().getRoot(), Messages.getString("BTN_SUBMIT")).fire(); return null; });
      assertFalse(onFx(ticket::isShowing), "the ticket closed on the confirmation");
      assertTrue(System.currentTimeMillis()-start<10000, "no wait for the order's timeout");
      assertEquals(Market.Status.WORKING, market.order(order.getOrderId()).status());
      waitFor("the working order's row", () -> onFx(() -> active.getItems().contains(order)));
    }
    finally {
      // The page is destroyed and its window hidden even when an assert fails, so it does not
      // outlive the test.
      onFx(() -> { orders.destroy(); orders.getNode().getScene().getWindow().hide(); return null; });
    }
  }

  @Test
  void theModifyTicketsExpiryListShowsTheOrdersExpiryAsADate() throws Exception
  {
    MWOrder order=OrderDirectory.createLimitOrder(account(service, "DEMO1").getAccountID(), LiveTicker.get(find("ES")), OrderAction.BUY, TIF.DAY, 1,
        (float)(market.quote("ES").bid()-5));
    // Thirty days in milliseconds is 30 × 24 × 3,600,000 = 2,592,000,000. That is past int range,
    // which is why the arithmetic starts from the long 30L.
    long expiry=System.currentTimeMillis()+30L*24*3600000;
    order.setExpiryDate(expiry);
    ServiceHome.submitOrder(order, null);
    waitFor("the order working at the server", () -> market.order(order.getOrderId())!=null);
    OrderTicket ticket=onFx(() -> { OrderTicket t=new OrderTicket(order); t.show(); return t; });
    try {
      ListCell shown=onFx(() -> {
        // The expiry combo box is the one whose items include OrderExpiry.ONE_DAY. Its button cell
        // is the .list-cell whose direct parent is the combo box, which tells it apart from the
        // cells of the popup list.
        for (Node n : ticket.getScene().getRoot().lookupAll(".combo-box"))
          if (((ComboBox)n).getItems().contains(OrderExpiry.ONE_DAY))
            for (Node c : n.lookupAll(".list-cell")) if (c.getParent()==n) return (ListCell)c;
        return null;
      });
      waitFor("the expiry shown", () -> onFx(() -> shown.getText()!=null));
      // The cell's first ten characters must be the expiry as yyyy-MM-dd in the default time zone,
      // and the full text goes into the failure message.
      assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(expiry)), onFx(() -> shown.getText().substring(0, 10)), shown.getText());
    }
    finally {
      onFx(() -> { ticket.close(); return null; });
      // The order was left working at the server, so it is cancelled there as well as closing the
      // ticket.
      ServiceHome.cancelOrder3(order);
    }
  }

  @Test
  void anOrderTheServerRejectsOrThatIsDoneLeavesActiveOrders() throws Exception
  {
    OrdersPanel orders=onFx(OrdersPanel::new);
    TableView active=activeOrders(orders);
    try {
      // With a limit price of 0f, the submit below must throw MWException and mark the order
      // rejected. The row is expected as soon as the order is created, before any submit.
      MWOrder order=OrderDirectory.createLimitOrder(account(service, "DEMO1").getAccountID(), LiveTicker.get(find("ES")), OrderAction.BUY, TIF.DAY, 1, 0f);
      waitFor("the new order's row", () -> onFx(() -> active.getItems().contains(order)));
      assertThrows(MWException.class, () -> ServiceHome.submitOrder(order, null));
      assertTrue(order.isRejected());
      waitFor("the rejected order gone", () -> onFx(() -> !active.getItems().contains(order)));

      MWOrder filled=buy(find("ES"), 1);
      waitFor("the filled order gone", () -> onFx(() -> !active.getItems().contains(filled)));
      // A modify notice for a filled order's id is sent, to check that the page does not put a
      // done order back in the table on such an event.
      OrderDirectory.orderModified(filled.getOrderId());
      assertFalse(onFx(() -> active.getItems().contains(filled)), "a filled order told as modified stays out");
    }
    finally {
      onFx(() -> { orders.destroy(); orders.getNode().getScene().getWindow().hide(); return null; });
    }
  }

  @Test
  void aTicketClosedWithCancelLeavesNoOrder() throws Exception
  {
    OrdersPanel orders=onFx(OrdersPanel::new);
    TableView active=activeOrders(orders);
    try {
      List<MWOrder> before=OrderDirectory.getAllOrders();
      onFx(() -> { OrderHelper.openNewOrderDialog(LiveTicker.get(find("ES")), OrderAction.BUY, null); return null; });
      // The draft is the one order that openNewOrderDialog added, found by comparing the directory
      // with the list taken before the call.
      MWOrder draft=OrderDirectory.getAllOrders().stream().filter(o -> !before.contains(o)).findFirst().get();
      waitFor("the draft's row while the ticket is open", () -> onFx(() -> active.getItems().contains(draft)));
      // openNewOrderDialog returns nothing, so the ticket is found as the showing OrderTicket
      // among all open windows.
      OrderTicket ticket=onFx(() -> (OrderTicket)Window.getWindows().stream().filter(w -> w instanceof OrderTicket && w.isShowing()).findFirst().get());
      onFx(() -> { ClosePositionDialogTest.find(ticket.getScene().getRoot(), Messages.getString("BTN_CANCEL")).fire(); return null; });
      assertFalse(onFx(ticket::isShowing));
      assertNull(OrderDirectory.findOrder(draft.getOrderId()), "the draft is taken back");
      waitFor("the draft's row gone", () -> onFx(() -> !active.getItems().contains(draft)));
    }
    finally {
      onFx(() -> { orders.destroy(); orders.getNode().getScene().getWindow().hide(); return null; });
    }
  }

  @Test
  void anOrderTheServerRejectsKeepsTheTicketOpenWithTheServersReason() throws Exception
  {
    // This uses the same limit of 0f that the rejection test above relies on. Here the Submit
    // button is fired instead of calling submitOrder directly.
    MWOrder order=OrderDirectory.createLimitOrder(account(service, "DEMO1").getAccountID(), LiveTicker.get(find("ES")), OrderAction.BUY, TIF.DAY, 1, 0f);
    OrderTicket ticket=onFx(() -> { OrderTicket t=new OrderTicket(order); t.show(); return t; });
    try {
      onFx(() -> { ClosePositionDialogTest.find(ticket.getScene().getRoot(), Messages.getString("BTN_SUBMIT")).fire(); return null; });
      assertTrue(order.isRejected());
      assertTrue(onFx(ticket::isShowing), "the ticket stays");
      // The reason is trimmed so surrounding whitespace cannot stop the match with a label's text.
      // It must not be empty, since an empty reason would be contained in every label.
      String reason=order.getRejectReason().trim();
      assertFalse(reason.isEmpty());
      // Every Labeled node in the ticket is searched, so the reason may be shown by any label or
      // button text.
      waitFor("the ticket showing "+reason, () -> onFx(() -> ticket.getScene().getRoot().lookupAll("*").stream()
          .anyMatch(n -> n instanceof Labeled && ((Labeled)n).getText()!=null && ((Labeled)n).getText().contains(reason))));
    }
    finally {
      onFx(() -> { ticket.close(); return null; });
    }
  }

  @Test
  void theAccountsBalanceIsTheServers() throws Exception
  {
    Account account=account(service, "DEMO2");
    // AccountFields.BALANCE is read on the FX thread and must equal the market's cash for DEMO2 to
    // within 1e-6.
    assertEquals(market.account("DEMO2").cash(), (double)onFx(() -> (Double)AccountFields.BALANCE.getValue(account)), 1e-6);
  }

  @Test
  void aLimitOrderFromTheDomWorksAtTheServerForTheDay() throws Exception
  {
    Account account=account(service, "DEMO1");
    MWInstrument es=find("ES");
    DomPanel dom=onFx(() -> {
      DomPanel d=new DomPanel(es);
      // The row count, the lock and the account are set through fromJSON, as a saved layout would
      // set them, which ties this DOM to DEMO1.
      d.fromJSON(new JSONObject("{\"rows\":21,\"locked\":false,\"accountID\":\""+account.getAccountID()+"\"}"));
      return d;
    });
    // A BUY_LIMIT 5 below the bid rests at the market, where it must carry tif DAY and status
    // WORKING.
    MWOrder order=new DomMouseHandler(dom).sendOrder(OrderCursor.BUY_LIMIT, (float)(market.quote("ES").bid()-5));
    waitFor("the order working at the server", () -> market.order(order.getOrderId())!=null);
    assertEquals(Market.Tif.DAY, market.order(order.getOrderId()).tif());
    assertEquals(Market.Status.WORKING, market.order(order.getOrderId()).status());
  }

  @Test
  void thePositionsPanelListsThePositionAndItsProfitFollowsThePrice() throws Exception
  {
    MWInstrument msft=find("MSFT");
    PositionsPanel panel=onFx(PositionsPanel::new);
    Stage stage=show(panel.getNode());
    try {
      buy(find("AAPL"), 1); // a second summary row
      String account=buy(msft, 3).getAccountID();
      Thread.sleep(1000); // past the reload of the positions that a fill schedules 500 ms on, which clears them a while
      waitFor("the position", () -> PositionDirectory.findByInstrument(msft, account)!=null);
      // Two reloads at once, as two fills close together schedule them: one runs whole while the other, clearing the positions, has just removed this one
      CountDownLatch removed=new CountDownLatch(1), reloaded=new CountDownLatch(1);
      PositionListener pause=new PositionListener() {
        public void positionRemoved(Position p) {
          // Only the first removal of the MSFT position pauses. Once the latch is at zero, later
          // removals and other instruments pass straight through.
          if (p.getInstrument()!=msft || removed.getCount()==0) return;
          removed.countDown();
          // This holds the first reload inside its clearing step, for at most 30 seconds, until
          // the second reload has run in full on the test thread.
          try { reloaded.await(30, TimeUnit.SECONDS); } catch (InterruptedException e) {}
        }
      };
      PositionDirectory.addListener(pause);
      // The first reload gets a thread of its own, so it can be held in positionRemoved while this
      // thread runs the second.
      Thread first=new Thread(service::loadOrdersAndPositions);
      first.start();
      assertTrue(removed.await(30, TimeUnit.SECONDS), "the first reload's removal of the position");
      service.loadOrdersAndPositions();
      reloaded.countDown();
      // The held reload must finish before the listener is removed. After both reloads, the
      // position of 3 must still reach the panel's table.
      first.join();
      PositionDirectory.removeListener(pause);
      TableView open=panel.getOpenTable(), summary=panel.getSummaryTable();
      // A non-null scene means the Open tab is the one shown, so its rows are rendered.
      waitFor("the open position's row", () -> onFx(() -> open.getScene()!=null
          && open.getItems().stream().anyMatch(p -> ((Position)p).getInstrument()==msft && ((Position)p).getQuantity()==3)));
      assertCells(open, PositionDirectory.findByInstrument(msft, account), "accountName", "symbolDisplay", "entryPrice");
      waitFor("the summary's row", () -> onFx(() -> summary.getItems().contains(PositionDirectory.getSummary(msft, account))));
      assertCells(summary, PositionDirectory.getSummary(msft, account), "accountName", "symbolDisplay", "quantity");
      // The summary tab is the DockTab whose content node is the summary table's parent.
      Node summaryTab=onFx(() -> panel.getNode().lookupAll(".tab").stream()
          .filter(t -> t instanceof com.melsanex.common.ui.dock.DockTab && ((com.melsanex.common.ui.dock.DockTab)t).getData().getNode()==summary.getParent()).findFirst().get());
      assertNull(summary.getScene(), "the summary tab is not the one shown");
      // click goes through the scene's picking, so this checks that a real press on the tab header
      // switches to the summary.
      click(summaryTab);
      assertNotNull(summary.getScene(), "a click opens the summary tab");
      waitFor("the watch list's position", () -> LiveTicker.get(msft).getPosition()==3); // a fill's reload of the positions clears it a while
      LiveTicker.get(msft).addPropertyChangeListener(e -> {}); // as a watch list asks its quotes
      onFx(() -> summary.getSortOrder().setAll(summary.getColumns().filtered(c -> "symbolDisplay".equals(((TableColumn)c).getId())))); // sorted: the rows keep their places
      waitFor("the summary row's P&L", () -> pnlShown(summary, msft)!=null);
      String shown=pnlShown(summary, msft);
      // Four steps move the prices, and the MSFT last price is then read as a float so that last
      // minus the average price is computed in float.
      for (int i=0; i<4; i++) market.step();
      float last=(float)market.quote("MSFT").last();
      waitFor("the profit at the last price", () -> {
        Position p=PositionDirectory.findByInstrument(msft, account); // none while the service reloads its positions
        // The expected profit is calcPnL of (last − average price) for 3 units, to within 1e-3.
        // For example, a last of 101 against an average of 100 gives calcPnL(1.0, 3).
        return p!=null && Math.abs(p.getUnrealizedPnL()-msft.calcPnL((double)(last-p.getAvgPrice()), 3f))<1e-3;
      });
      // This is the summary's P&L formatted straight from the directory's PositionSummary, not
      // from the table.
      Callable<String> pnl=() -> SummaryColumns.PNL.format(PositionDirectory.getSummary(msft, account));
      // Each poll steps the market once more, until the formatted P&L differs from the text the
      // table showed earlier.
      waitFor("a price that moves the profit", () -> { market.step(); return !shown.equals(pnl.call()); });
      // The table's cell must then catch up to that newer value, which shows the row updates with
      // the price.
      waitFor("the summary row's P&L at the last price", () -> pnl.call().equals(pnlShown(summary, msft)));
    }
    finally {
      onFx(() -> { stage.close(); return null; });
    }
  }

  /** The P&L that the summary table shows on an instrument's row. */
  static String pnlShown(TableView summary, MWInstrument instr) throws Exception
  {
    // This scans the rendered cells for one in the pnl column whose row item is this instrument's
    // PositionSummary, and gives null while none is rendered.
    return onFx(() -> summary.lookupAll(".table-cell").stream().map(c -> (TableCell)c).filter(c -> "pnl".equals(c.getTableColumn().getId())
        && c.getTableRow().getItem() instanceof PositionSummary && ((PositionSummary)c.getTableRow().getItem()).getInstrument()==instr).map(TableCell::getText).findFirst().orElse(null));
  }

  @Test
  void theTradesPanelListsTheFill() throws Exception
  {
    TradeHistoryPanel panel=onFx(TradeHistoryPanel::new);
    // The panel exists before the buy, so the fill's row has to be added while the panel is open.
    TableView table=(TableView)onFx(() -> panel.getContentPane().lookup(".table-view"));
    String id=buy(find("AAPL"), 2).getOrderId();
    waitFor("the fill's row", () -> onFx(() -> table.getItems().stream().anyMatch(h -> id.equals(((TradeHistory)h).getOrderId()))));
    assertCells(table, onFx(() -> table.getItems().stream().filter(h -> id.equals(((TradeHistory)h).getOrderId())).findFirst().get()),
        "symbol", "time", "action", "quantity", "avgPrice");
  }

  @Test
  void aClosingFillsRowHasItsEntryPriceAndProfit() throws Exception
  {
    TradeHistoryPanel panel=onFx(TradeHistoryPanel::new);
    TableView table=(TableView)onFx(() -> panel.getContentPane().lookup(".table-view"));
    AccountPanel accounts=onFx(AccountPanel::new);
    TableView accountTable=(TableView)onFx(() -> accounts.getContentPane().lookup(".table-view"));
    Account demo1=account(service, "DEMO1");
    // The balance column's cell value for DEMO1 is kept as an ObservableValue, so reads after the
    // closing fill see the page's current balance.
    javafx.beans.value.ObservableValue balance=onFx(() -> (javafx.beans.value.ObservableValue)accountTable.getColumns().stream()
        .filter(c -> "balance".equals(((TableColumn)c).getId())).map(c -> ((TableColumn)c).getCellObservableValue(demo1)).findFirst().get());
    MWInstrument es=find("ES");
    // ES limits that other tests left working at the server are cancelled there first, so that no fill of theirs comes between
    for (Market.Order o : market.orders(demo1.getAccountID()))
      if ("ES".equals(o.symbol()) && o.status()==Market.Status.WORKING) market.cancel(o.id());
    Position held=PositionDirectory.findByInstrument(es, demo1.getAccountID());
    if (held!=null && held.getQuantity()!=0) // left by another test: flat first
      trade(es, held.getQuantity()>0 ? OrderAction.SELL : OrderAction.BUY, (int)Math.abs(held.getQuantity()));
    // Selling 1 opens a short of 1 at sold. Two steps move the price, and the buy of 2 then closes
    // the short and leaves a long of 1.
    float sold=trade(es, OrderAction.SELL, 1).getAvgFillPrice();
    market.step();
    market.step();
    MWOrder close=buy(es, 2);
    // its row: the fills of another stand-in, which numbers its orders alike, may be listed too (a test class's before)
    java.util.function.Predicate<Object> closing=h -> close.getOrderId().equals(((TradeHistory)h).getOrderId()) && es.equals(((TradeHistory)h).getInstrument());
    waitFor("the closing fill's row", () -> onFx(() -> table.getItems().stream().anyMatch(closing)));
    TradeHistory row=onFx(() -> (TradeHistory)table.getItems().stream().filter(closing).findFirst().get());
    assertEquals(sold, row.getEntryPrice(), 1e-4);
    // A short's profit is (sold − buy price) × 50 for one contract. For example, selling at
    // 5000.00 and buying at 5001.25 gives −1.25 × 50 = −62.50.
    assertEquals((sold-close.getAvgFillPrice())*50, row.getPnl(), 1e-2, "one contract closed, at ES's point value");
    assertEquals("CLOSE", row.getType());
    // The page's balance must match the market's cash, and the realized P&L must be nonzero, so a
    // match from before any realized P&L cannot pass.
    waitFor("the Accounts page's balance after the loss", () -> onFx(() -> Math.abs((Double)balance.getValue()-market.account("DEMO1").cash())<1e-6)
        && market.account("DEMO1").realizedPnl()!=0);
    assertFalse(row.format("avgPrice").isEmpty() || row.format("execTime").isEmpty(), "a chart's trade label gives its price and time");
    assertCells(table, row, "id", "entryPrice", "type", "pips", "pnl");
    // The position column gives the holding after this fill: −1 + 2 = 1.
    assertEquals(1, onFx(() -> table.getColumns().stream().filter(c -> "position".equals(((TableColumn)c).getId())).findFirst()
        .map(c -> ((TableColumn)c).getCellObservableValue(row).getValue()).get()), "long one after the reversal");
  }
}
