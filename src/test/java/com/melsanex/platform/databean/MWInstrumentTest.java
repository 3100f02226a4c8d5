/*
 * Exercises MWInstrument through its public calls: tick rounding and formatting, price validity,
 * the static symbol-and-exchange registry, CSV save and load, and commission and P&L arithmetic.
 * Instruments passed through create stay in the shared registry, so every symbol here carries an
 * IT_ prefix.
 */
package com.melsanex.platform.databean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.platform.common.Enums.InstrumentType;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MWInstrumentTest
{
  @Test
  void pricesRoundToTheNearestTick()
  {
    MWInstrument es = new MWInstrument("IT_ES", InstrumentType.FUTURE, "CME", "USD");
    es.setMinTick(0.25);
    // With a 0.25 tick the halfway point is 4500.125, so 4500.13 rounds up to 4500.25 and 4500.12
    // rounds down; the double overload rounds 4500.3 to the nearer 4500.25.
    assertEquals(4500.25f, es.round(4500.13f));
    assertEquals(4500.0f, es.round(4500.12f));
    assertEquals(4500.25f, es.round(4500.3));
    assertEquals("4500.25", es.formatValue(4500.25f));
  }

  @Test
  void tickRulesSetTheTickByPriceLevel()
  {
    MWInstrument opt = new MWInstrument("IT_OPT", InstrumentType.OPTION, null, "USD");
    opt.setMinTick(0.01);
    // Each rule pairs a price level with a tick that replaces the 0.01 above: at 2.5 the 0 rule
    // gives 0.05, and at 3.06 the 3 rule gives 0.10.
    opt.setMinTickRules(List.of(new MWInstrument.TickRule(0, 0.05), new MWInstrument.TickRule(3, 0.10)));
    assertEquals(0.05, opt.getMinTick(2.5f), 1e-9);
    // 2.53 is nearer 2.55 than 2.50, and 3.06 is nearer 3.1 than 3.0.
    assertEquals(2.55f, opt.round(2.53f), 1e-6);
    assertEquals(3.1f, opt.round(3.06f), 1e-6);
  }

  @Test
  void cashRoundsToPipsWhenAsked()
  {
    MWInstrument eur = new MWInstrument("IT_EUR.USD", InstrumentType.CASH, null, "USD");
    // A CASH instrument with no tick set rounds to five decimals, and passing true rounds to four.
    assertEquals(1.08563f, eur.round(1.085634f), 1e-7);
    assertEquals(1.0856f, eur.round(1.085634f, true), 1e-7);
  }

  @Test
  void onlyRealPricesAreValid()
  {
    MWInstrument s = new MWInstrument("IT_S", InstrumentType.STOCK, null, "USD");
    assertTrue(s.isValueValid(1.5f));
    // Zero, NaN, Float.MAX_VALUE and a negative are rejected for a stock, while the SPREAD on the
    // last line accepts -2.
    assertFalse(s.isValueValid(0f));
    assertFalse(s.isValueValid(Float.NaN));
    assertFalse(s.isValueValid(Float.MAX_VALUE));
    assertFalse(s.isValueValid(-2f));
    assertTrue(new MWInstrument("IT_SPR", InstrumentType.SPREAD, null, "USD").isValueValid(-2f));
  }

  @Test
  void instrumentsAreFoundBySymbolAndExchange()
  {
    MWInstrument a = MWInstrument.create(new MWInstrument("IT_X", InstrumentType.STOCK, "NYSE", "USD"));
    // The lower-case symbol is found under IT_X, and the exchange tells the two listings apart.
    MWInstrument b = MWInstrument.create(new MWInstrument("it_x", InstrumentType.STOCK, "LSE", "GBP"));
    assertSame(a, MWInstrument.get("IT_X", "NYSE"));
    assertSame(b, MWInstrument.get("IT_X", "LSE"));
    assertNull(MWInstrument.get("IT_X", "TSX"));
    assertTrue(MWInstrument.hasMultiple("IT_X"));
    // A second create of the same symbol and exchange hands back the registered one.
    assertSame(a, MWInstrument.create(new MWInstrument("IT_X", InstrumentType.STOCK, "NYSE", "USD")));
  }

  /** What is set of an instrument's data and commission (Configure > Instruments, an import) comes back at the next start. */
  @Test
  void theIntradayFlagAndCommissionSurviveARestart(@TempDir Path dir)
  {
    MWInstrument i = new MWInstrument("IT_COMM", InstrumentType.STOCK, null, "USD");
    i.setIntradayData(false);
    i.setUseDefaultCommission(false);
    i.setBaseCost(1.5);
    i.setUnitCost(0.25);
    i.setUnitSize(100);
    File f = dir.resolve("instruments.csv").toFile();
    MWInstrument.save(f, List.of(i));
    MWInstrument loaded = MWInstrument.load(f).get(0);
    assertFalse(loaded.hasIntradayData());
    assertFalse(loaded.isUseDefaultCommission());
    // 250 units at a unit size of 100 are 2.5 units, charged as 3, so the result is 1.5 + 3 × 0.25
    // = 2.25.
    assertEquals(1.5 + 0.25 * 3, loaded.calcCommission(250), 1e-9);
  }

  @Test
  void pnlUsesThePointValueAndTheDivisor()
  {
    MWInstrument gc = new MWInstrument("IT_GC", InstrumentType.FUTURE, "COMEX", "USD");
    gc.setPointValue(100);
    // -2.5 points × point value 100 × quantity 1 = -250, and a divisor of 100 brings it to -2.5.
    assertEquals(-250.0, gc.calcPnL(-2.5, 1), 1e-9);
    gc.setPLDivisor(100);
    assertEquals(-2.5, gc.calcPnL(-2.5, 1), 1e-9);
  }
}
