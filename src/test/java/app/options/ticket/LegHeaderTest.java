/*
 * Checks how LegHeader.combinedPrice prices a multi-leg order per unit of the spread: bought legs
 * add and sold legs subtract, limit legs count at their limit price and market legs at their
 * ticker's bid/ask mid, with quantities reduced to their ratio.
 */
package app.options.ticket;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.service.TickType;

import java.util.List;

import org.junit.jupiter.api.Test;

class LegHeaderTest
{
  /**
   * Builds one option leg; the price becomes the limit price for LMT, the aux price for STP, and
   * is dropped for MKT.
   */
  static MWOrder leg(String symbol, Enums.OrderAction action, Enums.OrderType type, int qty, float price)
  {
    MWInstrument instr=new MWInstrument(symbol, Enums.InstrumentType.OPTION, "CBOE", "USD");
    MWOrder o=new MWOrder("LEGS", LiveTicker.get(instr), action, type);
    o.setQuantity(qty);
    if (type==Enums.OrderType.LMT) o.setLimitPrice(price);
    if (type==Enums.OrderType.STP) o.setAuxPrice(price);
    return o;
  }

  @Test
  void theLegsOfAVerticalGiveTheNetDebit()
  {
    List<MWOrder> legs=List.of(
        leg("LEGA", Enums.OrderAction.BUY, Enums.OrderType.LMT, 1, 2.50f),
        leg("LEGB", Enums.OrderAction.SELL, Enums.OrderType.LMT, 1, 1.00f));
    // Buy at 2.50 minus sell at 1.00: a positive result is a debit.
    assertEquals(1.50, LegHeader.combinedPrice(legs), 1e-6);
  }

  @Test
  void ratiosAndMarketLegsCountAtTheirQuantityAndMidPrice()
  {
    MWOrder sold=leg("LEGC", Enums.OrderAction.SELL, Enums.OrderType.LMT, 2, 3.00f);
    MWOrder bought=leg("LEGD", Enums.OrderAction.BUY, Enums.OrderType.MKT, 4, 0);
    LiveTicker t=(LiveTicker)bought.getTicker();
    t.update(TickType.BID_PRICE, 1.10f);
    t.update(TickType.ASK_PRICE, 1.30f);
    // one unit: sell 1 at 3.00, buy 2 at the 1.20 mid: a credit of 0.60
    assertEquals(-0.60, LegHeader.combinedPrice(List.of(sold, bought)), 1e-5);
    // No legs at all price to exactly zero.
    assertEquals(0, LegHeader.combinedPrice(List.of()), 0);
  }
}
