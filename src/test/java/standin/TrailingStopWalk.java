package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The market walked under a trailing stop, as the connectors' tests of their trailing orders check it. */
public final class TrailingStopWalk
{
  private TrailingStopWalk() {}

  /**
   * Steps the market (at most the steps given) until the working trailing stop fills, and checks that it fills once
   * the last price has turned back by its trail (within the tolerance) from its best since then: the highest for a
   * sell, the lowest for a buy.
   */
  public static void assertFillsWhereTheMarketTurnsBack(Market market, Market.Order trail, int steps, double tolerance)
  {
    boolean sell = trail.side() == Market.Side.SELL;
    double best = market.quote(trail.symbol()).last();
    for (int i = 0; i < steps && market.order(trail.id()).status() == Market.Status.WORKING; i++) {
      market.step();
      double last = market.quote(trail.symbol()).last();
      if (market.order(trail.id()).status() == Market.Status.WORKING) best = sell ? Math.max(best, last) : Math.min(best, last);
      else assertTrue(sell ? last <= best - trail.trail() + tolerance : last >= best + trail.trail() - tolerance,
          "filled once the market turned back by its trail from its best, " + best + ", at " + last);
    }
    assertEquals(Market.Status.FILLED, market.order(trail.id()).status());
  }
}
