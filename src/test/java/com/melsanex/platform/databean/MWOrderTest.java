/*
 * Drives orders through the static OrderDirectory: creation by type, status changes, fills,
 * cancels, rejections, client OCO groups, staged edits, reading orders.json and broker id
 * reassignment. Listeners are removed in finally blocks because the directory outlives each test,
 * and each ticker's instrument is registered under an OT_ symbol in the shared registry.
 */
package com.melsanex.platform.databean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.service.OrderListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MWOrderTest
{
  /**
   * Registers a USD stock for the symbol and returns the LiveTicker for the registered instance.
   */
  private static LiveTicker ticker(String symbol)
  {
    return LiveTicker.get(MWInstrument.create(new MWInstrument(symbol, InstrumentType.STOCK, null, "USD")));
  }

  @Test
  void anOrderGoesThroughSubmitPartialFillAndFill()
  {
    List<String> events = new ArrayList<>();
    // Only the two recorded callbacks are overridden, so the events list shows which of these
    // fired and in what order.
    OrderListener l = new OrderListener() {
      @Override public void orderCreated(MWOrder o) { events.add("created"); }
      @Override public void orderFilled(MWOrder o) { events.add("filled"); }
    };
    OrderDirectory.addListener(l);
    try {
      MWOrder o = OrderDirectory.createLimitOrder("A1", ticker("OT_IBM"), OrderAction.BUY, TIF.DAY, 10, 120.5f);
      // A new order is not active until a status such as SUBMITTED is set, and findOrder returns
      // the very instance the factory made.
      assertTrue(o.isNew());
      assertFalse(o.isActive());
      assertSame(o, OrderDirectory.findOrder(o.getOrderId()));

      o.setStatus(OrderStatus.SUBMITTED);
      assertTrue(o.isActive());

      // 4 of 10 filled leaves 6 remaining and the order still active; the directory's orderFilled
      // then brings remaining to 0 and ends it.
      o.setFilled(4);
      assertTrue(o.isPartiallyFilled());
      assertEquals(6, o.getRemaining());
      assertTrue(o.isActive());

      OrderDirectory.orderFilled(o.getOrderId());
      assertTrue(o.isFilled());
      assertEquals(0, o.getRemaining());
      assertFalse(o.isActive());
      // setFilled(4) raised no filled event; only the directory's orderFilled did.
      assertEquals(List.of("created", "filled"), events);
    }
    finally { OrderDirectory.removeListener(l); }
  }

  @Test
  void cancellingAndRejectingEndTheOrderAndTellTheListeners()
  {
    List<String> events = new ArrayList<>();
    OrderListener l = new OrderListener() {
      @Override public void orderCancelled(MWOrder o) { events.add("cancelled " + o.getOrderId()); }
      @Override public void orderRejected(MWOrder o) { events.add("rejected " + o.getOrderId()); }
    };
    OrderDirectory.addListener(l);
    try {
      LiveTicker t = ticker("OT_MSFT");
      MWOrder a = OrderDirectory.createStopOrder("A1", t, OrderAction.SELL, TIF.GTC, 5, 90f);
      MWOrder b = OrderDirectory.createLimitOrder("A1", t, OrderAction.SELL, TIF.GTC, 5, 110f);
      a.setStatus(OrderStatus.SUBMITTED);
      b.setStatus(OrderStatus.SUBMITTED);

      OrderDirectory.cancelOrder(a.getOrderId());
      assertTrue(a.isCancelled());
      assertFalse(a.isActive());

      OrderDirectory.orderRejected(b.getOrderId());
      assertTrue(b.isRejected());
      assertFalse(b.isActive());
      assertEquals(List.of("cancelled " + a.getOrderId(), "rejected " + b.getOrderId()), events);

      // An unknown id yields null rather than an exception.
      assertNull(OrderDirectory.cancelOrder("no such id"));
    }
    finally { OrderDirectory.removeListener(l); }
  }

  @Test
  void aFillOfOneOrderCancelsTheOthersOfItsGroup()
  {
    LiveTicker t = ticker("OT_AAPL");
    MWOrder target = OrderDirectory.createLimitOrder("A1", t, OrderAction.SELL, TIF.GTC, 1, 200f);
    MWOrder stop = OrderDirectory.createStopOrder("A1", t, OrderAction.SELL, TIF.GTC, 1, 150f);
    // Grouping the two exits makes them one-cancels-other, so filling the target through the
    // instance overload cancels the stop.
    OrderDirectory.createClientOCO(List.of(target, stop));
    target.setStatus(OrderStatus.SUBMITTED);
    stop.setStatus(OrderStatus.SUBMITTED);

    OrderDirectory.orderFilled(target);
    assertTrue(target.isFilled());
    assertTrue(stop.isCancelled());
  }

  @Test
  void adjustedValuesWaitForCommitAndGoOnDiscard()
  {
    MWOrder o = OrderDirectory.createLimitOrder("A1", ticker("OT_ORCL"), OrderAction.BUY, TIF.DAY, 3, 50f);
    // Adjusted values are staged: isAdjusted turns true while getLimitPrice keeps 50.
    o.setAdjustedLimitPrice(49.5f);
    o.setAdjustedQuantity(4);
    assertTrue(o.isAdjusted());
    assertEquals(50f, o.getLimitPrice());
    assertEquals(49.5f, o.getAdjustedLimitPrice());

    // Discarding drops the staged 49.5 and 4, and the adjusted getter falls back to the committed
    // 50.
    o.discardChanges();
    assertFalse(o.isAdjusted());
    assertEquals(50f, o.getAdjustedLimitPrice());

    o.setAdjustedLimitPrice(51f);
    // Only the staged 51 is committed; the quantity 4 was discarded earlier, so it stays 3.
    o.commitChanges();
    assertEquals(51f, o.getLimitPrice());
    assertEquals(3, o.getQuantity());
    assertFalse(o.isAdjusted());
  }

  /** orders.json read at a start: a new order and group take none of the ids of the orders read back */
  @Test
  void newOrdersAfterAStartTakeNoIdOfTheOrdersReadBack() throws Exception
  {
    LiveTicker t = ticker("OT_KO");
    // Takes the number after the one-character prefix of a fresh order id and adds 1 to get the id
    // the counter would give next, e.g. 41 gives 42.
    long next = Long.parseLong(OrderDirectory.createMarketOrder("A1", t, OrderAction.BUY, TIF.DAY, 1).getOrderId().substring(1)) + 1;
    java.nio.file.Path f = java.nio.file.Files.createTempFile("orders", ".json");
    // The file's order takes that next number and its oca group the one after, so a counter that
    // ignored the ids read back would hand both out again.
    java.nio.file.Files.writeString(f, "[{\"id\":\"L" + next + "\",\"account\":\"A1\",\"symbol\":\"OT_KO\",\"action\":\"SELL\",\"type\":\"STP\",\"status\":\"NEW\",\"quantity\":1,\"auxPrice\":40,\"oca\":\"OCO" + (next + 1) + "\"}]");
    OrderDirectory.read(f.toFile());
    MWOrder restored = OrderDirectory.findOrder("L" + next);
    String made = OrderDirectory.createStopOrder("A1", t, OrderAction.SELL, TIF.DAY, 1, 39f).getOrderId() + " " + OrderDirectory.genOCOID();
    // Neither the new order id nor the new OCO id may equal one read from the file, and the order
    // read back must still be the one found under its id.
    assertFalse(made.startsWith("L" + next + " ") || made.endsWith(" OCO" + (next + 1)), "the ids made after the start: " + made);
    assertSame(restored, OrderDirectory.findOrder("L" + next));
  }

  @Test
  void aBrokerIdReplacesTheLocalOneAndTheOldIdStillMatches()
  {
    MWOrder o = OrderDirectory.createMarketOrder("A1", ticker("OT_GE"), OrderAction.BUY, TIF.DAY, 1);
    String local = o.getOrderId();
    // After the broker id is assigned, findOrder finds the order only by it, while is still
    // accepts the old local id and, given several ids, matches when any of them is the order's.
    OrderDirectory.assignNewOrderId(o, "B-77");
    assertSame(o, OrderDirectory.findOrder("B-77"));
    assertNull(OrderDirectory.findOrder(local));
    assertTrue(o.is(local));
    assertTrue(o.is("X", "B-77"));
  }
}
