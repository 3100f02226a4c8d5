/*
 * Tests DomPanel, the price ladder. The tests cover how a click on a cell picks an order cursor,
 * how orders are placed directly or through order tickets, dragging a working order and cancelling
 * it, the preferences dialog, how the book is drawn, pip rows and the account list. openDom builds
 * a future with a 0.25 tick quoted 100.00 / 100.25 in a replay account, configures the panel from
 * JSON, and builds its rows on the FX thread. cellAt makes a cell of a column off screen.
 * shownCell finds a rendered cell once the panel is in a shown stage, which the mouse tests need
 * for their screen positions. Orders, fills and book redraws happen apart from the test thread, so
 * results are polled with short sleeps.
 */
package app.dom;

import static org.junit.jupiter.api.Assertions.*;

import app.ladder.PriceLevel;
import app.window.AccountSelector;

import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.OrderCursor;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.service.BookLevel;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.TickType;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.scene.control.Button;
import javafx.stage.Window;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DomPanelTest
{
  @BeforeAll
  static void startFx()
  {
    // The first test class to run starts the toolkit, and later calls fail with
    // IllegalStateException, which is ignored. setImplicitExit(false) keeps the FX thread alive
    // when a test's stage closes.
    try { Platform.startup(() -> {}); } catch (IllegalStateException e) { /* already running */ }
    Platform.setImplicitExit(false);
  }

  static <T> T onFx(Callable<T> c) throws Exception
  {
    // Runs c on the FX thread and waits up to 10 s for its result. A failure inside c reaches the
    // caller as an ExecutionException, and a hung FX thread as a TimeoutException. It must be
    // called from outside the FX thread, because a task posted from the FX thread itself waits
    // behind the caller that is blocking it.
    FutureTask<T> task=new FutureTask<>(c);
    Platform.runLater(task);
    return task.get(10, TimeUnit.SECONDS);
  }

  static Account replayAccount(String id)
  {
    // An account that reports itself as a replay account. The tests use it as the account whose
    // orders fill against the ticker's own quotes.
    Account a=new Account(id)
    {
      @Override
      public boolean isReplay() { return true; }
    };
    // Registering it lets the ladder and ServiceHome find the account by its id.
    ServiceHome.addAccount(a);
    return a;
  }

  /** A DOM on a market of 100.00 / 100.25, trading in a replay account, its ladder built. */
  static DomPanel openDom(String symbol, String accountId) throws Exception
  {
    return openDom(symbol, accountId, DomPanel::new);
  }

  /** The same, the panel made by make. */
  static DomPanel openDom(String symbol, String accountId, Function<MWInstrument, DomPanel> make) throws Exception
  {
    MWInstrument instr=new MWInstrument(symbol, Enums.InstrumentType.FUTURE, "CME", "USD");
    instr.setMinTick(0.25);
    replayAccount(accountId);
    LiveTicker ticker=LiveTicker.get(instr);
    ticker.update(TickType.BID_PRICE, 100f);
    ticker.update(TickType.ASK_PRICE, 100.25f);
    ticker.update(TickType.LAST_PRICE, 100f);
    return onFx(() -> {
      DomPanel dom=make.apply(instr);
      // 21 rows, unlocked, trading in the given account; the tests below locate rows at prices
      // within 1.25 of the market.
      dom.fromJSON(new JSONObject("{\"rows\":21,\"locked\":false,\"accountID\":\""+accountId+"\"}"));
      // The rows are built before the panel is returned, so cellAt and bidSize find the price
      // levels straight away.
      dom.refreshRows();
      return dom;
    });
  }

  /** The cell of a ladder column at the row of a price, as a click on it finds it. */
  static TableCell cellAt(DomPanel dom, String columnId, float price)
  {
    List items=dom.table.getItems();
    for (int i=0; i<items.size(); i++)
    {
      // Prices are matched with exact float equality. The prices used here, such as 99.5 or 101,
      // are multiples of 0.25 and are exact in float.
      if (((PriceLevel)items.get(i)).getPrice()!=price) continue;
      TableRow row=new TableRow();
      row.updateTableView(dom.table);
      row.updateIndex(i);
      for (Object o : dom.table.getColumns())
      {
        TableColumn tc=(TableColumn)o;
        // A column is matched by its TableColumn id, such as "bidSize", not by its user data.
        if (!columnId.equals(tc.getId())) continue;
        TableCell cell=(TableCell)tc.getCellFactory().call(tc);
        cell.updateTableView(dom.table);
        cell.updateTableColumn(tc);
        cell.updateTableRow(row);
        cell.updateIndex(i);
        return cell;
      }
    }
    // Also reached when the row exists but no column has the id, because the search then moves on
    // through the rows.
    throw new AssertionError("no row at "+price);
  }

  static MWOrder awaitOrder(MWInstrument instr, float price) throws Exception
  {
    // Polls up to 100 × 50 ms for an order of the instrument at exactly this limit price, and
    // returns null if none appears.
    for (int i=0; i<100; i++)
    {
      for (MWOrder o : OrderDirectory.findOrders(instr)) if (o.getLimitPrice()==price) return o;
      Thread.sleep(50);
    }
    return null;
  }

  @Test
  void aClickOnTheBidsBelowTheMarketPlacesABuyLimitAtThatPrice() throws Exception
  {
    DomPanel dom=openDom("DOMT1", "DOM-ACCT-1");
    // With the market at 100.00 / 100.25, the bid column at 99.5 lies below the market, so a click
    // there means a buy limit.
    OrderCursor cursor=onFx(() -> dom.cursorFor(cellAt(dom, "bidSize", 99.5f)));
    assertEquals(OrderCursor.BUY_LIMIT, cursor);

    // With the order ticket off, sendOrder places the order directly.
    new DomMouseHandler(dom).sendOrder(cursor, 99.5f);

    MWOrder order=awaitOrder(dom.getInstrument(), 99.5f);
    assertNotNull(order, "the order reached the account's book");
    assertTrue(order.isBuy());
    assertEquals(Enums.OrderType.LMT, order.getType());
    // The order's quantity is the panel's quantity rounded to a whole number.
    assertEquals(Math.round(dom.getQuantity()), order.getQuantity());
    assertEquals("DOM-ACCT-1", order.getAccountID());
    assertFalse(order.isFilled(), "a buy limit under the market waits");
  }

  @Test
  void theAskSideAboveTheMarketSellsAndALockedLadderPlacesNothing() throws Exception
  {
    DomPanel dom=openDom("DOMT2", "DOM-ACCT-2");
    // On the ask side, a row above the market gives a sell limit and a row below it gives a sell
    // stop.
    assertEquals(OrderCursor.SELL_LIMIT, onFx(() -> dom.cursorFor(cellAt(dom, "askSize", 101f))));
    assertEquals(OrderCursor.SELL_STOP, onFx(() -> dom.cursorFor(cellAt(dom, "askSize", 99f))));

    dom.setLocked(true);
    // A locked ladder returns no order from placeOrder and creates none in the directory.
    assertNull(new DomMouseHandler(dom).placeOrder(OrderCursor.SELL_LIMIT, 101f));
    assertTrue(OrderDirectory.findOrders(dom.getInstrument()).isEmpty());
  }

  @Test
  void withTheOrderTicketOnABuyStopAboveTheMarketIsSentFromTheTicketAndFillsWhenReached() throws Exception
  {
    DomPanel dom=openDom("DOMT3", "DOM-ACCT-3");
    dom.setShowOrderTicket(true);
    // A bid-column row at 101, above the 100.25 ask, gives a buy stop.
    OrderCursor cursor=onFx(() -> dom.cursorFor(cellAt(dom, "bidSize", 101f)));
    assertEquals(OrderCursor.BUY_STOP, cursor);
    new DomMouseHandler(dom).sendOrder(cursor, 101f);

    OrderTicket ticket=onFx(() -> {
      for (Window w : Window.getWindows()) if (w instanceof OrderTicket) return (OrderTicket)w;
      return null;
    });
    assertNotNull(ticket, "the order ticket is shown, not the order sent");
    // The order the ticket holds is created but not sent; it stays new until Submit is pressed.
    assertTrue(OrderDirectory.findOrders(dom.getInstrument()).stream().allMatch(MWOrder::isNew));
    onFx(() -> { ClosePositionDialogTest.find(ticket.getScene().getRoot(), Messages.getString("BTN_SUBMIT")).fire(); return null; });

    MWOrder order=null;
    for (int i=0; i<100 && order==null; i++) {
      // The first order that is no longer new is the one the ticket sent.
      for (MWOrder o : OrderDirectory.findOrders(dom.getInstrument())) if (!o.isNew()) order=o;
      Thread.sleep(50);
    }
    assertNotNull(order, "the ticket sent the order");
    assertEquals(Enums.OrderType.STP, order.getType());
    assertTrue(order.isBuy());
    // A stop order's trigger price is kept as its aux price, not its limit price.
    assertEquals(101f, order.getAuxPrice(), 1e-6);
    assertEquals(Math.round(dom.getQuantity()), order.getQuantity());
    assertFalse(order.isFilled(), "a buy stop above the market waits");

    LiveTicker ticker=LiveTicker.get(dom.getInstrument());
    // Moving the ask and the last price to 101 reaches the stop, which then fills.
    ticker.update(TickType.ASK_PRICE, 101f);
    ticker.update(TickType.LAST_PRICE, 101f);
    for (int i=0; i<100 && !order.isFilled(); i++) Thread.sleep(50);
    assertTrue(order.isFilled(), "it fills once the market reaches its price");
  }

  /** A rendered cell of the ladder shown on screen: the column's cell at the row of a price. */
  static TableCell shownCell(DomPanel dom, String columnId, float price)
  {
    // Searches the cells the table has actually rendered. This needs the panel in a shown scene
    // with layout done; otherwise no cell matches and the helper throws.
    for (Node n : dom.table.lookupAll(".table-cell")) {
      TableCell c=(TableCell)n;
      if (c.getTableColumn()!=null && columnId.equals(c.getTableColumn().getId()) && c.getTableRow()!=null
          && c.getTableRow().getItem() instanceof PriceLevel && ((PriceLevel)c.getTableRow().getItem()).getPrice()==price) return c;
    }
    throw new AssertionError("no shown cell at "+price);
  }

  /** A mouse event on a cell, x pixels from its left edge, as the ladder's handler receives it. */
  static void mouse(TableCell cell, javafx.event.EventType<MouseEvent> type, double x)
  {
    mouse(cell, cell, type, x);
  }

  /** An event on a cell with the mouse over another, as a drag's release goes to the pressed cell. */
  static void mouse(TableCell cell, TableCell at, javafx.event.EventType<MouseEvent> type, double x)
  {
    // The event goes to cell with local x, while its screen point lies over at, so a handler that
    // reads the screen position sees the mouse over at. The primary button counts as held for
    // press and drag, and as released for release and click.
    Point2D p=at.localToScreen(x, at.getHeight()/2);
    Event.fireEvent(cell, new MouseEvent(type, x, cell.getHeight()/2, p.getX(), p.getY(), MouseButton.PRIMARY, 1,
        false, false, false, false, type!=MouseEvent.MOUSE_RELEASED && type!=MouseEvent.MOUSE_CLICKED, false, false, false, false, false, null));
  }

  @Test
  void aWorkingOrderDraggedToAnotherRowMovesThereAndItsCancelMarkCancelsIt() throws Exception
  {
    DomPanel dom=openDom("DOMT4", "DOM-ACCT-4");
    // Showing the panel in a stage makes its cells render, which shownCell and the mouse events
    // need.
    Stage stage=onFx(() -> { Stage s=new Stage(); s.setScene(new Scene(dom, 800, 700)); s.show(); return s; });
    try {
      new DomMouseHandler(dom).sendOrder(OrderCursor.BUY_LIMIT, 99.5f);
      MWOrder order=awaitOrder(dom.getInstrument(), 99.5f);
      assertNotNull(order);
      for (int i=0; i<100 && !order.isActive(); i++) Thread.sleep(50);
      assertTrue(order.isActive(), "the limit under the market works");
      // layout() makes the table render cells for its current items before the cell is looked up.
      assertSame(order, onFx(() -> { dom.table.layout(); return shownCell(dom, "leftOrder", 99.5f).getItem(); }));

      onFx(() -> {
        // Pressed and dragged at x = 40 on the 99.5 order cell; released and clicked with the
        // mouse over the 99 row, as a drag's release arrives at the cell where it was pressed.
        mouse(shownCell(dom, "leftOrder", 99.5f), MouseEvent.MOUSE_PRESSED, 40);
        mouse(shownCell(dom, "leftOrder", 99.5f), MouseEvent.MOUSE_DRAGGED, 40);
        mouse(shownCell(dom, "leftOrder", 99.5f), shownCell(dom, "leftOrder", 99f), MouseEvent.MOUSE_RELEASED, 40);
        mouse(shownCell(dom, "leftOrder", 99.5f), shownCell(dom, "leftOrder", 99f), MouseEvent.MOUSE_CLICKED, 40);
        return null;
      });
      for (int i=0; i<100 && order.getLimitPrice()!=99f; i++) Thread.sleep(50);
      assertEquals(99f, order.getLimitPrice(), 1e-6, "dropped on the 99 row");
      assertTrue(order.isActive());
      // The dragged order changes its price; no second order is placed.
      assertEquals(1, OrderDirectory.findOrders(dom.getInstrument()).size(), "moved, not placed again");
      assertSame(order, onFx(() -> { dom.table.layout(); return shownCell(dom, "leftOrder", 99f).getItem(); }));

      // A click 5 pixels from the cell's left edge hits the order's cancel mark, whereas the drag
      // at 40 did not cancel.
      onFx(() -> { mouse(shownCell(dom, "leftOrder", 99f), MouseEvent.MOUSE_CLICKED, 5); return null; });
      for (int i=0; i<100 && !order.isCancelled(); i++) Thread.sleep(50);
      assertTrue(order.isCancelled(), "a click on its cancel mark cancels it");
    }
    finally {
      onFx(() -> { stage.close(); return null; });
    }
  }

  @Test
  void thePreferencesDialogAppliesItsChoicesToTheLadder() throws Exception
  {
    DomPanel dom=openDom("DOMT5", "DOM-ACCT-5");
    Stage stage=onFx(() -> { Stage s=new Stage(); s.setScene(new Scene(dom, 800, 700)); s.show(); return s; });
    try {
      assertFalse(dom.isShowOrderTicket());
      // The dialog is shown so its check boxes and buttons are live nodes that can be found and
      // fired.
      DomPreferencesDialog prefs=onFx(() -> { DomPreferencesDialog d=new DomPreferencesDialog(dom); d.show(); return d; });
      onFx(() -> {
        for (Node n : prefs.getScene().getRoot().lookupAll(".check-box"))
          if (Messages.getString("LBL_DOM_ORDER_TICKET").equals(((javafx.scene.control.CheckBox)n).getText())) ((javafx.scene.control.CheckBox)n).setSelected(true);
        Button update=ClosePositionDialogTest.find(prefs.getScene().getRoot(), Messages.getString("BTN_UPDATE"));
        // The Update button is enabled once a choice has changed.
        assertFalse(update.isDisable(), "a changed choice can be applied");
        update.fire();
        return null;
      });
      assertTrue(dom.isShowOrderTicket());
      // Applying the choices closes the dialog.
      assertFalse(onFx(() -> prefs.isShowing()));
    }
    finally {
      onFx(() -> { stage.close(); return null; });
    }
  }

  @Test
  void theLadderDrawsTheLastBookOfABurstAndDrawsItAgainWithANewQuote() throws Exception
  {
    DomPanel dom=openDom("DOMT8", "DOM-ACCT-8");
    onFx(() -> { dom.setShowExtra(true); return null; }); // the ladder follows its ticker's book and quotes, as in a DOM window
    LiveTicker ticker=LiveTicker.get(dom.getInstrument());
    DepthBook book=new DepthBook(ticker);
    // a step's levels delivered one by one, as a feed applies them; the last bid is above the quote's, which has not followed yet
    for (Object[] level : new Object[][] { { 99.75f, 5 }, { 99.75f, 7 }, { 100.25f, 4 } })
    {
      // false marks a bid level, as the pips test's offer uses true.
      book.applyLevel(new BookLevel((Float)level[0], (Integer)level[1], false));
      ticker.notifyBookUpdate(book);
    }
    Function<Float, Float> size=price -> bidSize(dom, price);
    // Polls up to 50 × 20 ms for the redraw, which shows only the latest size at each price.
    for (int i=0; i<50 && size.apply(99.75f)!=7; i++) Thread.sleep(20);
    assertEquals(7f, size.apply(99.75f), "the book's size at 99.75, not the first delivery's");
    // A book bid above the quote's bid of 100 is drawn as 0 until the quote reaches it.
    assertEquals(0f, size.apply(100.25f), "a bid above the quote's waits for it");
    // A quote bid of 100.25 draws the book again, and the waiting size 4 then appears.
    ticker.update(TickType.BID_PRICE, 100.25f);
    for (int i=0; i<50 && size.apply(100.25f)!=4; i++) Thread.sleep(20);
    assertEquals(4f, size.apply(100.25f), "the quote's new bid draws the book again");
  }

  /** In pips a currency pair's book goes to the whole pips: a bid to the pip at or below its price, an offer to the one at or above. */
  @Test
  void inPipsTheBooksSizesGoToThePipsAroundTheirPrices() throws Exception
  {
    MWInstrument instr=new MWInstrument("DOMT11", Enums.InstrumentType.CASH, "IDEALPRO", "USD");
    // A tick of 0.00001 with a point size of 4 makes a pip 0.0001, so with usePips the ladder's
    // rows step by whole pips.
    instr.setMinTick(0.00001);
    instr.setPointSize(4);
    replayAccount("DOM-ACCT-11");
    LiveTicker ticker=LiveTicker.get(instr);
    ticker.update(TickType.BID_PRICE, 1.10004f);
    ticker.update(TickType.ASK_PRICE, 1.10021f);
    ticker.update(TickType.LAST_PRICE, 1.10004f);
    DomPanel dom=onFx(() -> {
      DomPanel d=new DomPanel(instr);
      d.fromJSON(new JSONObject("{\"rows\":21,\"locked\":false,\"usePips\":true,\"accountID\":\"DOM-ACCT-11\"}"));
      d.setShowExtra(true);
      d.refreshRows();
      return d;
    });
    DepthBook book=new DepthBook(ticker);
    // A bid of 1.10003 goes to the pip at or below it, 1.1000; an offer of 1.10021 goes to the pip
    // at or above it, 1.1003.
    book.applyLevel(new BookLevel(1.10003f, 5, false));
    book.applyLevel(new BookLevel(1.10021f, 3, true));
    ticker.notifyBookUpdate(book);
    for (int i=0; i<50 && bidSize(dom, 1.1f)!=5; i++) Thread.sleep(20);
    assertEquals(5f, bidSize(dom, 1.1f), "a bid of 1.10003 at 1.1000");
    assertEquals(3f, onFx(() -> ((List<PriceLevel>)dom.table.getItems()).stream().filter(l -> l.getPrice()==1.1003f).findFirst().get().getAskSize()),
        "an offer of 1.10021 at 1.1003");
  }

  static float bidSize(DomPanel dom, float price)
  {
    // Reads the bid size at the row of exactly this price on the FX thread. Checked exceptions are
    // wrapped so the helper can be used inside a Function; a missing row fails through the
    // stream's get.
    try { return onFx(() -> ((List<PriceLevel>)dom.table.getItems()).stream().filter(l -> l.getPrice()==price).findFirst().get().getBidSize()); } catch (Exception e) { throw new RuntimeException(e); }
  }

  @Test
  void aDomPanelMadeInAPanelAreaShowsTheBook() throws Exception
  {
    DockFactory factory=new DockFactory();
    // Registering the panel's factory lets a DockFactory create it by name, as a panel area does.
    factory.addFactory("domFactory", DomPanel.createFactory());
    // as a panel area's + makes it, the instrument picked in it afterwards
    DomPanel dom=openDom("DOMT10", "DOM-ACCT-10", instr -> { DomPanel p=(DomPanel)factory.create("domFactory", new JSONObject()).getContent(); p.setInstrument(instr); return p; });
    LiveTicker ticker=LiveTicker.get(dom.getInstrument());
    DepthBook book=new DepthBook(ticker);
    book.applyLevel(new BookLevel(99.75f, 5, false));
    ticker.notifyBookUpdate(book);
    for (int i=0; i<50 && bidSize(dom, 99.75f)!=5; i++) Thread.sleep(20);
    assertEquals(5f, bidSize(dom, 99.75f), "the ladder shows the book's size, as the DOM window's does");
  }

  @Test
  void aRedrawThatComesAfterTheDomClosedDrawsNothing() throws Exception
  {
    DomPanel dom=openDom("DOMT9", "DOM-ACCT-9");
    DepthBook book=new DepthBook(LiveTicker.get(dom.getInstrument()));
    book.applyLevel(new BookLevel(99.75f, 5, false));
    // destroy runs on the FX thread, and the book update comes afterward from the test thread.
    onFx(() -> { dom.destroy(); return null; });
    Thread.sleep(350); // past the throttle, as the redraw it delayed runs
    // The test passes if this call and the delayed redraw after destroy throw nothing.
    dom.bookUpdate(book);
  }

  @Test
  void theDomListsTheReplayAccount() throws Exception
  {
    // The replay account is registered before the panel is made, so the panel's account list can
    // include it.
    Account replay=replayAccount("DOM-REPLAY");
    MWInstrument instr=new MWInstrument("DOMT7", Enums.InstrumentType.FUTURE, "CME", "USD");
    DomPanel dom=onFx(() -> new DomPanel(instr));
    Stage stage=onFx(() -> { Stage s=new Stage(); s.setScene(new Scene(dom, 800, 700)); s.show(); return s; });
    try {
      // All nodes of the panel are searched for an AccountSelector that offers the replay account.
      assertTrue(onFx(() -> dom.lookupAll("*").stream().anyMatch(n -> n instanceof AccountSelector && ((AccountSelector)n).getItems().contains(replay))),
          "the account list offers the replay account");
    }
    finally {
      onFx(() -> { stage.close(); return null; });
    }
  }

  @Test
  void afterALoginMakesTheAccountAgainTheLadderShowsTheOrdersPlacedFromIt() throws Exception
  {
    DomPanel dom=openDom("DOMT11", "DOM-ACCT-11");
    Stage stage=onFx(() -> { Stage s=new Stage(); s.setScene(new Scene(dom, 800, 700)); s.show(); return s; });
    try {
      // Registering a new account under the same id replaces the one the panel was opened with.
      replayAccount("DOM-ACCT-11"); // a reconnect's login makes the account of the id anew
      new DomMouseHandler(dom).sendOrder(OrderCursor.BUY_LIMIT, 99.5f);
      MWOrder order=awaitOrder(dom.getInstrument(), 99.5f);
      for (int i=0; i<100 && (order==null || !order.isActive()); i++) Thread.sleep(50);
      assertTrue(order.isActive(), "the limit under the market works");
      // Lays out the table and reads the order shown in the 99.5 row on the FX thread; it is
      // polled, because the ladder may show the order later.
      Callable<Object> shown=() -> onFx(() -> { dom.table.layout(); return shownCell(dom, "leftOrder", 99.5f).getItem(); });
      for (int i=0; i<100 && shown.call()!=order; i++) Thread.sleep(50);
      assertSame(order, shown.call(), "the ladder shows it");
    }
    finally {
      onFx(() -> { stage.close(); return null; });
    }
  }

  @Test
  void aNewOrdersTicketLetsItsQuantityBeChanged() throws Exception
  {
    DomPanel dom=openDom("DOMT6", "DOM-ACCT-6");
    dom.setShowOrderTicket(true);
    // With the ticket on, sendOrder returns the new, unsent order that the ticket shows.
    MWOrder order=new DomMouseHandler(dom).sendOrder(OrderCursor.BUY_LIMIT, 99.5f);
    OrderTicket ticket=onFx(() -> {
      for (Window w : Window.getWindows()) if (w instanceof OrderTicket && w.isShowing()) return (OrderTicket)w;
      return null;
    });
    app.window.QuantityControl quantity=(app.window.QuantityControl)ticket.getScene().getRoot().lookup(".quantity-control");
    // The ticket's quantity control is enabled for a new order.
    assertFalse(onFx(quantity::isDisabled), "a new order's quantity can be changed");
    // Quantity 7 is set and submitted in one FX task, so Submit sends 7 and not the panel's
    // quantity.
    onFx(() -> { quantity.setQuantity(7); ClosePositionDialogTest.find(ticket.getScene().getRoot(), Messages.getString("BTN_SUBMIT")).fire(); return null; });
    for (int i=0; i<100 && order.isNew(); i++) Thread.sleep(50);
    assertTrue(order.isActive(), "the ticket sent the order");
    assertEquals(7, order.getQuantity());
  }

  @Test
  void withTheOrderTicketOnAnOcoPairIsShownInTwoTicketsAsOneGroupNotSent() throws Exception
  {
    DomPanel dom=openDom("DOMT12", "DOM-ACCT-12");
    dom.setShowOrderTicket(true);
    // Counts the tickets showing, and compares against the count before the click, so tickets
    // still open from other tests do not affect the check.
    Callable<Long> tickets=() -> onFx(() -> Window.getWindows().stream().filter(w -> w instanceof OrderTicket && w.isShowing()).count());
    long before=tickets.call();
    // A buy OCO limit at 99.5 makes a pair of orders, and with the ticket on each one opens a
    // ticket.
    new DomMouseHandler(dom).sendOrder(OrderCursor.BUY_OCO_LIMIT, 99.5f);
    assertEquals(before+2, tickets.call(), "each order of the pair is shown in a ticket");
    List<MWOrder> pair=OrderDirectory.findOrders(dom.getInstrument());
    assertEquals(2, pair.size());
    assertTrue(pair.stream().allMatch(MWOrder::isNew), "neither is sent");
    // Both orders carry the same OCA id, which groups them as one-cancels-other.
    assertNotNull(pair.get(0).getOCAId());
    assertEquals(pair.get(0).getOCAId(), pair.get(1).getOCAId(), "the tickets send them as one-cancels-other");
    // The pair's tickets are hidden so they do not count in later tests.
    onFx(() -> { Window.getWindows().stream().filter(w -> w instanceof OrderTicket && w.isShowing()).toList().forEach(Window::hide); return null; });
  }

  @Test
  void theFillOfOneOrderOfAnOcoPairCancelsTheOther() throws Exception
  {
    DomPanel dom=openDom("DOMT13", "DOM-ACCT-13");
    // With the ticket off, both orders of the pair are sent directly.
    new DomMouseHandler(dom).sendOrder(OrderCursor.BUY_OCO_LIMIT, 99.5f);
    MWOrder buy=awaitOrder(dom.getInstrument(), 99.5f);
    // The other order of the pair, the one not at 99.5.
    MWOrder sell=OrderDirectory.findOrders(dom.getInstrument()).stream().filter(o -> o!=buy).findFirst().get();
    LiveTicker ticker=LiveTicker.get(dom.getInstrument());
    // An ask and last price of 99.5 fill the buy limit, and its fill cancels the other order of
    // the pair.
    ticker.update(TickType.ASK_PRICE, 99.5f);
    ticker.update(TickType.LAST_PRICE, 99.5f);
    for (int i=0; i<100 && !sell.isCancelled(); i++) Thread.sleep(50);
    assertTrue(buy.isFilled());
    assertTrue(sell.isCancelled(), "the sell limit of the pair is cancelled with the buy's fill");
  }
}
