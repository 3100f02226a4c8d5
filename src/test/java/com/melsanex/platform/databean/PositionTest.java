/*
 * Checks Position fill accounting, covering average price, realized and unrealized P&L and
 * reversal through zero, and that the position, summary, trade and order page columns read and
 * format values from these rows. The futures helper sets a 0.25 tick and a point value of 50, so
 * one point on one contract is worth 50.
 */
package com.melsanex.platform.databean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.columns.OrderColumns;
import app.columns.PositionColumns2;
import app.columns.SummaryColumns;
import app.columns.TradeColumns;

import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderType;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.service.TickType;

import org.junit.jupiter.api.Test;

class PositionTest
{
  /**
   * Registers the future in the shared instrument registry and returns the registered instance.
   */
  private static MWInstrument future(String symbol)
  {
    MWInstrument i = new MWInstrument(symbol, InstrumentType.FUTURE, "CME", "USD");
    i.setMinTick(0.25);
    i.setPointValue(50);
    return MWInstrument.create(i);
  }

  @Test
  void buysAndSellsAtDifferentPricesRealizeTheirPnL()
  {
    MWInstrument es = future("PT_ES1");
    Position p = new Position("P1", "A1", null, LiveTicker.get(es), true);
    p.fill(2, 100f);
    p.fill(2, 102f);
    assertEquals(4, p.getQuantity());
    // (2 × 100 + 2 × 102) / 4 = 101.
    assertEquals(101f, p.getAvgPrice(), 1e-6);

    // Selling 3 at 105 closes 3 bought at 101 on average: 4 points x 3 x 50.
    assertEquals(600.0, p.fill(-3, 105f), 1e-6);
    assertEquals(1, p.getQuantity());
    // Closing part of the position leaves the average entry of the rest at 101.
    assertEquals(101f, p.getAvgPrice(), 1e-6);

    LiveTicker.get(es).setLastPrice(99f);
    p.updateUnrealizedPnL();
    // From the ticker's last price: (99 − 101) × 1 × 50 = −100.
    assertEquals(-100.0, p.getUnrealizedPnL(), 1e-6);

    p.fill(-1, 99f);
    assertEquals(0, p.getQuantity());
    // The last close realizes (99 − 101) × 50 = −100, so total P&L is 600 − 100 = 500.
    assertEquals(500.0, p.getPnl(), 1e-6);
    // 3 closed at 105 and 1 at 99
    assertEquals(103.5f, p.getAvgClosePrice(), 1e-6);
    assertTrue(p.isClosed());
  }

  @Test
  void aSellThroughZeroReversesAtTheFillPrice()
  {
    Position p = new Position("P2", "A1", null, LiveTicker.get(future("PT_ES2")), true);
    p.fill(1, 100f);
    // Selling 3 from long 1 closes the one at (99 − 100) × 50 = −50, and the other 2 open a short
    // at the fill price of 99.
    assertEquals(-50.0, p.fill(-3, 99f), 1e-6);
    assertEquals(-2, p.getQuantity());
    assertEquals(99f, p.getAvgPrice(), 1e-6);
    assertFalse(p.isClosed());

    // The short gains when bought back lower.
    assertEquals(200.0, p.fill(2, 97f), 1e-6);
    // Buying back 2 at 97 realizes (99 − 97) × 2 × 50 = 200, so total P&L is −50 + 200 = 150.
    assertEquals(150.0, p.getPnl(), 1e-6);
  }

  @Test
  void thePositionAndSummaryRowsShowTheirTickersQuote()
  {
    MWInstrument es = future("PT_ES3");
    LiveTicker t = LiveTicker.get(es);
    t.update(TickType.BID_PRICE, 100.25f);
    t.update(TickType.ASK_PRICE, 100.5f);
    Position p = new Position("P3", "A1", null, t, true);
    PositionSummary s = new PositionSummary(es, "A1");
    // Both row kinds go through the same PositionColumns2 and SummaryColumns objects, and spread
    // is ask minus bid: 100.5 − 100.25 = 0.25.
    for (Object row : new Object[] { p, s })
    {
      assertEquals(100.25, ((Number)PositionColumns2.BID_PRICE.getValue(row)).doubleValue(), 1e-6);
      assertEquals(100.5, ((Number)SummaryColumns.ASK_PRICE.getValue(row)).doubleValue(), 1e-6);
      assertEquals(0.25, ((Number)PositionColumns2.SPREAD.getValue(row)).doubleValue(), 1e-6);
    }
  }

  @Test
  void aFiveDecimalPriceReadsFiveDecimalsOnThePositionsAndTradesPages()
  {
    MWInstrument pair = new MWInstrument("PT_GBP/USD", InstrumentType.CASH, null, "USD");
    LiveTicker t = LiveTicker.get(pair);
    t.update(TickType.BID_PRICE, 1.26501f);
    Position p = new Position("P4", "A1", null, t, true);
    p.fill(5000, 1.25001f);
    PositionSummary s = new PositionSummary(pair, "A1");
    s.add(p);
    TradeHistory open = new TradeHistory(pair, "T4", null, "A1", null, null, null, 0, null, OrderAction.BUY, 5000, 1.25001f, 0, true, 0);
    // Each page must keep all five decimals of the CASH price rather than cut it to four.
    assertEquals("1.25001", PositionColumns2.ENTRY_PRICE.format(p));
    assertEquals("1.26501", PositionColumns2.BID_PRICE.format(p));
    assertEquals("1.25001", SummaryColumns.AVG_PRICE.format(s));
    assertEquals("1.25001", TradeColumns.ENTRY_PRICE.format(open));
    // and the Orders page's, a LMT 1.24999
    MWOrder order = new MWOrder("A1", t, OrderAction.BUY, OrderType.LMT);
    order.setLimitPrice(1.24999f);
    assertEquals("1.24999", OrderColumns.ORDER_PRICE.format(order));
  }
}
