/*
 * Tests ClosePositionDialog against a replay account. Each test makes a stock quoted 49.50 / 50.00
 * and buys 3 of it at the market through boughtThree. It then builds the dialog on the FX thread
 * through DomPanelTest.onFx and presses the dialog's button, which find locates by its text. Fills
 * and cancels are checked by polling the position and orders, with sleep loops or
 * ConnectorTests.waitFor. Each test uses its own symbol and account id, so positions and orders of
 * other tests in the shared directories do not mix in.
 */
package app.dom;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.service.ConnectorTests;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.TickType;

import app.license.License;

import fxcm.FxcmServiceTest;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Spinner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClosePositionDialogTest
{
  /**
   * Starting an already running toolkit throws IllegalStateException, which is ignored. Implicit
   * exit is turned off so closing a dialog does not stop the FX thread that later tests need.
   */
  @BeforeAll
  static void startFx()
  {
    try { Platform.startup(() -> {}); } catch (IllegalStateException e) { /* already running */ }
    Platform.setImplicitExit(false);
  }

  static Button find(Node node, String text)
  {
    // A depth-first search in child order that returns the first Button whose text equals text, or
    // null if none does. It must run on the FX thread, because it walks live scene nodes.
    if (node instanceof Button && text.equals(((Button)node).getText())) return (Button)node;
    if (node instanceof Parent)
      for (Node child : ((Parent)node).getChildrenUnmodifiable())
      {
        Button b=find(child, text);
        if (b!=null) return b;
      }
    return null;
  }

  @Test
  void closingALongPositionSellsItsWholeSizeAtTheMarket() throws Exception
  {
    MWInstrument instr=boughtThree("CLOSE1", "CLOSE-ACCT-1").getInstrument();
    // A position is keyed by the account id, a colon and the instrument's key.
    Position position=PositionDirectory.find("CLOSE-ACCT-1:"+instr.getKey());
    assertEquals(3, position.getQuantity());

    ClosePositionDialog dialog=DomPanelTest.onFx(() -> new ClosePositionDialog(position, Enums.OrderType.MKT));
    DomPanelTest.onFx(() -> {
      // The dialog's send button carries the BTN_MODIFY label.
      find(dialog.getScene().getRoot(), Messages.getString("BTN_MODIFY")).fire();
      return null;
    });

    // Polls up to 100 × 50 ms, about 5 s, for the close to fill.
    for (int i=0; i<100 && position.getQuantity()!=0; i++) Thread.sleep(50);
    assertEquals(0, position.getQuantity(), "the position is flat");
    MWOrder close=null;
    // The buy from boughtThree is the instrument's only buy, so the sell found here is the close.
    for (MWOrder o : OrderDirectory.findOrders(instr)) if (!o.isBuy()) close=o;
    assertNotNull(close);
    assertEquals(3, close.getQuantity());
    assertEquals(Enums.OrderType.MKT, close.getType());
    // A market sell fills at the bid, 49.5, not at the ask of 50.
    assertEquals(49.5f, close.getAvgFillPrice(), 1e-6, "a sell fills at the bid");
  }

  @Test
  void closingAPositionCancelsItsExitsAndKeepsAnOrderPlacedApart() throws Exception
  {
    // The trade licence set here is cleared in the finally block, so later tests do not inherit
    // it.
    ConnectorTests.setTradeLicence();
    try {
      LiveTicker ticker=boughtThree("CLOSE4", "CLOSE-ACCT-4");
      // 3 more from the ticket with a limit and a stop exit, which the position links to neither of its lookups
      MWOrder entry=OrderDirectory.createMarketOrder("CLOSE-ACCT-4", ticker, Enums.OrderAction.BUY, Enums.TIF.GTC, 3);
      // The entry is sent with a limit exit at 51 and a stop exit at 49, both above and below the
      // 49.50 / 50.00 quote.
      FxcmServiceTest.submitWithExits(entry, false, 51, 49);
      // A separate sell limit of 1 at 52 is placed on its own, not as an exit of any order.
      MWOrder apart=OrderDirectory.createLimitOrder("CLOSE-ACCT-4", ticker, Enums.OrderAction.SELL, Enums.TIF.GTC, 1, 52f);
      ServiceHome.submitOrder(apart, null);
      Position position=PositionDirectory.find("CLOSE-ACCT-4:"+ticker.getInstrument().getKey());
      // 6 is the 3 bought in boughtThree plus the 3 of the entry; both exits must be working
      // before the close.
      ConnectorTests.waitFor("long 6, both exits working", () -> position.getQuantity()==6 && entry.getLimitOrder().isActive() && entry.getStopTrailOrder().isActive());

      ClosePositionDialog dialog=DomPanelTest.onFx(() -> new ClosePositionDialog(position, Enums.OrderType.MKT));
      DomPanelTest.onFx(() -> { find(dialog.getScene().getRoot(), Messages.getString("BTN_MODIFY")).fire(); return null; });
      ConnectorTests.waitFor("the position flat", () -> position.getQuantity()==0);
      // Closing cancels the entry's two exits, while the order placed apart stays active.
      assertTrue(entry.getLimitOrder().isCancelled(), "the limit exit cancelled: "+entry.getLimitOrder());
      assertTrue(entry.getStopTrailOrder().isCancelled(), "the stop exit cancelled: "+entry.getStopTrailOrder());
      assertTrue(apart.isActive(), "the order placed apart still works: "+apart);
    }
    finally {
      // Cleared even when an assertion fails, so no later test runs with this licence.
      License.setCurrent(null);
    }
  }

  /** A stock of a cent's tick quoted 49.50 / 50.00, of which the replay account bought 3 at the market; its ticker. */
  static LiveTicker boughtThree(String symbol, String accountId) throws Exception
  {
    MWInstrument instr=new MWInstrument(symbol, Enums.InstrumentType.STOCK, "NYSE", "USD");
    // A cent tick, which the price spinner's text of 49.62 depends on.
    instr.setMinTick(0.01);
    Account account=DomPanelTest.replayAccount(accountId);
    LiveTicker ticker=LiveTicker.get(instr);
    ticker.update(TickType.BID_PRICE, 49.5f);
    ticker.update(TickType.ASK_PRICE, 50f);
    // A market buy of 3 fills at the ask, so the replay account ends up long 3.
    ServiceHome.buyMarket(ticker, account, 3, null);
    return ticker;
  }

  @Test
  void theMarketPriceFollowsTheTicks() throws Exception
  {
    LiveTicker ticker=boughtThree("CLOSE2", "CLOSE-ACCT-2");
    Position position=PositionDirectory.find("CLOSE-ACCT-2:"+ticker.getInstrument().getKey());
    // The dialog is shown so its spinners are live scene nodes with editors.
    ClosePositionDialog dialog=DomPanelTest.onFx(() -> { ClosePositionDialog d=new ClosePositionDialog(position, Enums.OrderType.MKT); d.show(); return d; });
    try {
      // The market-price spinner is the one spinner that cannot be edited; the quantity spinner
      // can.
      Spinner price=DomPanelTest.onFx(() -> (Spinner)dialog.getScene().getRoot().lookupAll(".spinner").stream().filter(n -> !((Spinner)n).isEditable()).findFirst().get());
      // For closing a long position the market price is the bid, so a bid of 49.62 must show up in
      // the dialog.
      ticker.update(TickType.BID_PRICE, 49.62f);
      // Polls up to about 5 s, reading the editor's text on the FX thread each time.
      for (int i=0; i<100 && !"49.62".equals(DomPanelTest.onFx(() -> price.getEditor().getText())); i++) Thread.sleep(50);
      assertEquals("49.62", DomPanelTest.onFx(() -> price.getEditor().getText()), "the market price shown is the new bid");
      assertEquals(49.62, (Double)DomPanelTest.onFx(price::getValue), 1e-4);
    }
    finally {
      DomPanelTest.onFx(() -> { dialog.close(); return null; });
    }
  }

  @Test
  void aTypedQuantitySurvivesAPositionUpdate() throws Exception
  {
    LiveTicker ticker=boughtThree("CLOSE5", "CLOSE-ACCT-5");
    Position position=PositionDirectory.find("CLOSE-ACCT-5:"+ticker.getInstrument().getKey());
    ClosePositionDialog dialog=DomPanelTest.onFx(() -> { ClosePositionDialog d=new ClosePositionDialog(position, Enums.OrderType.MKT); d.show(); return d; });
    try {
      // The quantity spinner is the one inside the quantity control.
      Spinner quantity=DomPanelTest.onFx(() -> (Spinner)dialog.getScene().getRoot().lookup(".quantity-control .spinner"));
      // The committed text makes 1 the spinner's value, so a later refresh would overwrite a value
      // and not just text.
      DomPanelTest.onFx(() -> { quantity.getEditor().setText("1"); quantity.commitValue(); return null; });
      // A further market buy of 1 raises the position to 4, which makes the dialog refresh its
      // position list.
      ServiceHome.buyMarket(ticker, ServiceHome.findAccount("CLOSE-ACCT-5"), 1, null);
      ConnectorTests.waitFor("the position updated to 4", () -> position.getQuantity()==4);
      DomPanelTest.onFx(() -> null); // the dialog's refresh of its position list, queued on the FX thread, has run
      assertEquals("1", DomPanelTest.onFx(() -> quantity.getEditor().getText()), "the typed quantity stays");

      DomPanelTest.onFx(() -> { find(dialog.getScene().getRoot(), Messages.getString("BTN_MODIFY")).fire(); return null; });
      // Sending closes only the typed 1 of the 4, leaving 3.
      ConnectorTests.waitFor("1 of 4 closed", () -> position.getQuantity()==3);
    }
    finally {
      DomPanelTest.onFx(() -> { if (dialog.isShowing()) dialog.close(); return null; });
    }
  }

  @Test
  void theSummaryRowsDialogOpensWithNoException() throws Exception
  {
    LiveTicker ticker=boughtThree("CLOSE3", "CLOSE-ACCT-3");
    // The FX thread's uncaught exceptions go into this list, which the test thread then reads; a
    // CopyOnWriteArrayList lets the two threads share it.
    java.util.List<Throwable> thrown=new java.util.concurrent.CopyOnWriteArrayList<>();
    // The FX thread's own handler is kept and put back in the finally block, so later tests report
    // errors as before.
    Thread.UncaughtExceptionHandler old=DomPanelTest.onFx(() -> Thread.currentThread().getUncaughtExceptionHandler());
    DomPanelTest.onFx(() -> { Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e)); return null; });
    // The dialog opens on the instrument's summary position for the account, not on a single
    // position.
    ClosePositionDialog dialog=DomPanelTest.onFx(() -> { ClosePositionDialog d=new ClosePositionDialog(PositionDirectory.getSummary(ticker.getInstrument(), "CLOSE-ACCT-3"), Enums.OrderType.MKT); d.show(); return d; });
    try {
      // Anything thrown while the dialog was built and shown has reached the handler by the time
      // that onFx call returns.
      assertEquals(java.util.List.of(), thrown, "no exception as it opens");
      // Every spinner whose value is a non-integer number must show its value as its converter
      // writes it.
      for (Node n : DomPanelTest.onFx(() -> dialog.getScene().getRoot().lookupAll(".spinner")))
        if (((Spinner)n).getValue() instanceof Number && !(((Spinner)n).getValue() instanceof Integer))
          assertEquals(((Spinner)n).getValueFactory().getConverter().toString(((Spinner)n).getValue()), DomPanelTest.onFx(() -> ((Spinner)n).getEditor().getText()), "a spinner's text shows its value");
    }
    finally {
      DomPanelTest.onFx(() -> { dialog.close(); Thread.currentThread().setUncaughtExceptionHandler(old); return null; });
    }
  }
}
