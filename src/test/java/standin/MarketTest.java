package standin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import standin.Market.Order;
import standin.Market.OrderType;
import standin.Market.Quote;
import standin.Market.Side;
import standin.Market.Status;
import standin.Market.Tif;

/** The shared market of the stand-in servers, on its sample file, stepped by hand. */
class MarketTest {

  @Test
  void fillsARestingOrderOnlyWhenTheQuoteReachesIt() throws Exception {
    Market m = Market.sample();
    String account = m.login("demo", "demo").accounts().get(0);
    double cash = m.account(account).cash();

    // A buy limit under the ask rests until the ask comes down to it, then fills at that ask.
    Order buy = m.place(account, "AAPL", Side.BUY, OrderType.LIMIT, 100, m.quote("AAPL").ask() - 0.10, 0, Tif.GTC, "b");
    assertEquals(Status.WORKING, buy.status());
    Quote q = stepUntil(m, buy, () -> m.quote("AAPL").ask() <= buy.limitPrice());
    Order bought = m.order(buy.id());
    assertEquals(Status.FILLED, bought.status());
    assertEquals(q.ask(), bought.fillPrice());

    // A sell stop under the last trade rests until a trade reaches it, then fills at the bid.
    Order stop = m.place(account, "AAPL", Side.SELL, OrderType.STOP, 100, 0, q.last() - 0.20, Tif.DAY, "s");
    assertEquals(Status.WORKING, stop.status());
    q = stepUntil(m, stop, () -> m.quote("AAPL").last() <= stop.stopPrice());
    Order sold = m.order(stop.id());
    assertEquals(Status.FILLED, sold.status());
    assertEquals(q.bid(), sold.fillPrice());

    // The round trip leaves the account flat, its loss taken from its cash.
    double loss = (bought.fillPrice() - sold.fillPrice()) * 100;
    assertEquals(0, m.positions(account).get(0).quantity());
    assertEquals(-loss, m.positions(account).get(0).realizedPnl(), 1e-6);
    assertEquals(cash - loss, m.account(account).cash(), 1e-6);
    assertEquals(2, m.executions(account).size());
  }

  /** Steps the market until the condition holds, checking that the order rests until then; the quote it stopped at. */
  private static Quote stepUntil(Market m, Order order, java.util.function.BooleanSupplier reached) {
    for (int i = 0; i < 2000; i++) {
      m.step();
      if (reached.getAsBoolean()) return m.quote(order.symbol());
      assertEquals(Status.WORKING, m.order(order.id()).status(), "filled at " + m.quote(order.symbol()));
    }
    return fail("the quote never reached " + order);
  }
}
