/*
 * Tests OptionChainPanel.rows for an underlying. Rows come out ordered by expiry and then strike,
 * and their cells read implied volatility from the options' tickers and P&L from a held position.
 * A helper registers each option under KRAV, and the later tests point it at their own underlying
 * before calling rows.
 */
package com.melsanex.platform.ui.console.dock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.service.TickType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The option chain's rows: each expiry's strikes, their columns read from the options' tickers. */
class OptionChainPanelTest
{
  /**
   * Every option made here gets KRAV as its underlying. Tests on other stocks reset it after the
   * call.
   */
  static MWInstrument option(String symbol, long expiry, double strike, OptionType type)
  {
    MWInstrument o = new MWInstrument(symbol, InstrumentType.OPTION, "CBOE", "USD");
    o.setUnderlying("KRAV");
    o.setExpiryDate(new Date(expiry));
    o.setStrikePrice(strike);
    o.setOptionType(type);
    // The registered instrument returned by create is what the tests use from then on.
    return MWInstrument.create(o);
  }

  @Test
  void aChainWithTwoExpiriesListsBoth()
  {
    MWInstrument krav = MWInstrument.create(new MWInstrument("KRAV", InstrumentType.STOCK, "NYSE", "USD"));
    // Options are created out of order, with the later expiry first. The expected list is ordered
    // by expiry, then by strike within an expiry.
    option("KRAV270219C45", 1_803_000_000_000L, 45, OptionType.CALL);
    option("KRAV270115C45", 1_800_000_000_000L, 45, OptionType.CALL);
    option("KRAV270115C50", 1_800_000_000_000L, 50, OptionType.CALL);
    List<Object> calls = new ArrayList<>();
    // Collects each row's callSymbol property. A row holding no call would add null.
    for (OptionChainPanel.Row r : OptionChainPanel.rows(krav)) calls.add(r.getProperty("callSymbol"));
    assertEquals(List.of("KRAV270115C45", "KRAV270115C50", "KRAV270219C45"), calls);
  }

  @Test
  void theImpliedVolatilityColumnShowsTheTickersValue()
  {
    MWInstrument zorb = MWInstrument.create(new MWInstrument("ZORB", InstrumentType.STOCK, "NYSE", "USD"));
    MWInstrument call = option("ZORB270115C10", 1_800_000_000_000L, 10, OptionType.CALL);
    // rows is called after the underlying is changed, so the option counts under ZORB.
    call.setUnderlying("ZORB");
    LiveTicker.get(call).setImpliedVolatility(0.25f);
    // 0.25f widened to double differs slightly from 0.25, so a tolerance of 1e-6 is used.
    assertEquals(0.25, ((Number)OptionChainPanel.rows(zorb).get(0).getProperty("callImpliedVol")).doubleValue(), 1e-6);
  }

  @Test
  void thePnlColumnShowsThePositionsUnrealizedPnl()
  {
    MWInstrument zeph = MWInstrument.create(new MWInstrument("ZEPH", InstrumentType.STOCK, "NYSE", "USD"));
    MWInstrument call = option("ZEPH270219C40", 1_803_000_000_000L, 40, OptionType.CALL);
    call.setUnderlying("ZEPH");
    LiveTicker ticker = LiveTicker.get(call);
    Position held = new Position("U1:C40", "U1", "", ticker, true);
    // With 2 held at an average of 3 and a last price of 2.5, the unrealized P&L is not zero.
    held.setQuantity(2);
    held.setAvgPrice(3f);
    PositionDirectory.created(held);
    ticker.update(TickType.LAST_PRICE, 2.5f);
    // Checks for a non-zero P&L so that the equality below cannot pass with both sides at zero.
    assertNotEquals(0, held.getUnrealizedPnL());
    assertEquals(held.getUnrealizedPnL(), ((Number)OptionChainPanel.rows(zeph).get(0).getProperty("callPnl")).doubleValue(), 1e-6);
  }
}
