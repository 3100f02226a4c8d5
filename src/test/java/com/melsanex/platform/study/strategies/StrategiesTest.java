/*
 * Checks strategy signals and the orders the strategies send. The signal tests run a strategy on a
 * short series through the shared Runs helper and compare the recorded signals or plotted values.
 * The order test calls onSignal and onDeactivate directly, with a proxy order context built by
 * orders. That context reports a fixed position and records each order as text, so the sequence of
 * orders can be compared as a list.
 */
package com.melsanex.platform.study.strategies;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.order_mgmt.OrderContext;
import com.melsanex.platform.study.StudyBase;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static com.melsanex.platform.study.general2.Runs.hlc;
import static com.melsanex.platform.study.general2.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

class StrategiesTest
{
  /**
   * An order context holding the position, which records the orders as "BUY 2", "SELL 1", "CLOSE".
   */
  static OrderContext orders(float position, List<String> sent)
  {
    // A dynamic proxy implements OrderContext with a single handler. The position is fixed per
    // proxy, so each call gets its own proxy for the position it should see.
    return (OrderContext)Proxy.newProxyInstance(OrderContext.class.getClassLoader(), new Class[] { OrderContext.class }, (p, m, args) -> {
      switch(m.getName())
      {
        case "getPositionAsFloat": return position;
        // The quantity arrives as a boxed Float and is recorded as a whole number, so 2.0 becomes
        // BUY 2.
        case "buy": sent.add("BUY " + (int)(float)(Float)args[0]); return null;
        case "sell": sent.add("SELL " + (int)(float)(Float)args[0]); return null;
        case "closeAtMarket": sent.add("CLOSE"); return null;
        // Any other method throws, so a strategy that calls anything unexpected fails the test.
        default: throw new UnsupportedOperationException(m.getName());
      }
    });
  }

  @Test
  void movingAverageCrossingsSignal()
  {
    TestSeries s = TestSeries.closes(5, 4, 3, 4, 5, 6, 4, 2);
    // The period 1 line is the close itself, compared with the two-bar average.
    TestContext ctx = run(new StrategyA(), s, "period", 1, "period2", 2);
    // the close crosses its 2 bar average up at bar 3 and down at bar 6
    assertEquals(List.of("3:BUY", "6:SELL"), ctx.signals);
  }

  @Test
  void signalsReverseThePositionWithinThePositionType()
  {
    StrategyC strategy = new StrategyC();
    new TestContext(TestSeries.closes(1)).load(strategy, st -> st.getSettings().setTradeLots(2));
    List<String> sent = new ArrayList<>();
    // With trade lots of 2: a buy while flat buys 2, a buy while short 2 buys 4 to reverse, and a
    // buy while already long 2 sends nothing.
    strategy.onSignal(orders(0, sent), StudyBase.Signals.BUY);
    strategy.onSignal(orders(-2, sent), StudyBase.Signals.BUY);
    strategy.onSignal(orders(2, sent), StudyBase.Signals.BUY);
    strategy.getSettings().setPositionType(Enums.PositionType.LONG);
    // Long only: a sell while long 2 just sells the 2 held, and a sell while flat sends nothing.
    strategy.onSignal(orders(2, sent), StudyBase.Signals.SELL);
    strategy.onSignal(orders(0, sent), StudyBase.Signals.SELL);
    assertEquals(List.of("BUY 2", "BUY 4", "SELL 2"), sent);
    strategy.getSettings().setCloseOnDeactivate(true);
    // With close on deactivate set, the long position is closed at market, and the flat one sends
    // nothing, leaving four entries.
    strategy.onDeactivate(orders(2, sent));
    strategy.onDeactivate(orders(0, sent));
    assertEquals("CLOSE", sent.get(3));
    assertEquals(4, sent.size());
  }

  @Test
  void priceZoneOscillatorIsTheSignedCloseAverageOverTheCloseAverage()
  {
    TestSeries s = TestSeries.closes(10, 11, 10, 9);
    run(new PriceZoneStrategy(), s, "period", 2);
    // signed closes 11, -10, -9: EMA -9.5 over the close EMA 10.5 + 2/3 * (9 - 10.5)
    assertEquals(-100, s.getDouble(3, PriceZoneStrategy.Values.PZO), 1e-9);
  }

  @Test
  void fastRsiCrossingTheSlowRsiBuys()
  {
    TestSeries s = TestSeries.closes(5, 4, 3, 2, 1, 2, 3);
    TestContext ctx = run(new RsiWithRsiStrategy(), s, "period", 2, "period2", 3);
    // The fast RSI over the last two changes, -1 and +1, is 50. The slow RSI over -1, -1 and +1 is
    // 100/3. Bar 5, where fast is above slow, is the signalled bar.
    assertEquals(50, s.getDouble(5, RsiWithRsiStrategy.Values.FAST_RSI), 1e-9);
    assertEquals(100 / 3.0, s.getDouble(5, RsiWithRsiStrategy.Values.SLOW_RSI), 1e-9);
    assertEquals(List.of("5:BUY"), ctx.signals);
  }

  @Test
  void closeBeyondTheInsideBarSignals()
  {
    // hlc takes high, low, close triples. Bar 1 (9, 6) lies inside bar 0 (10, 5), and bar 2 closes
    // at 9.5, above 9. Bar 3 (9, 8.5) lies inside bar 2 (9.5, 8), and bar 4 closes at 7.5, below
    // 8.5.
    TestContext ctx = run(new ThreeBarInsideBarPatternStrategy(), hlc(10, 5, 7, 9, 6, 7, 9.5, 8, 9.5, 9, 8.5, 8.7, 9.2, 7, 7.5));
    // bar 1 inside bar 0, bar 2 closes above it; bar 3 inside bar 2, bar 4 closes below it
    assertEquals(List.of("2:BUY", "4:SELL"), ctx.signals);
  }
}
