/*
 * Tests a component study's signals and a strategy's orders without a live market. A test context
 * runs the study over stored closes and collects its signals. A proxy order context fills each
 * order at once. Every proxy made for one test shares the same position array and trade list, so
 * fills add up across calls.
 */
package app.study.modules;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.order_mgmt.OrderContext;
import com.melsanex.platform.study.StudyBase;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ComponentStrategyTest
{
  /** An order context that fills buys and sells at once and records them. */
  static OrderContext orders(float[] position, List<String> trades)
  {
    // Only these three methods are handled; any other call throws, which fails the test if the
    // strategy uses more of the context.
    return (OrderContext)Proxy.newProxyInstance(OrderContext.class.getClassLoader(), new Class[] { OrderContext.class }, (p, m, a) -> {
      switch(m.getName())
      {
        case "getPositionAsFloat": return position[0];
        case "buy": position[0] += (Float)a[0]; trades.add("BUY " + a[0]); return null;
        case "sell": position[0] -= (Float)a[0]; trades.add("SELL " + a[0]); return null;
        default: throw new UnsupportedOperationException(m.getName());
      }
    });
  }

  @Test
  void signalsTheInputCrossingItsAverage()
  {
    // Closes fall to 1 at bar 2 and rise to 2 at bar 3, where the only signal is a buy.
    TestContext ctx = new TestContext(TestSeries.closes(3, 2, 1, 2, 3));
    ctx.load(new ComponentStudyD(), s -> s.getSettings().setInteger("period", 2)).onDataSeriesUpdated(ctx);
    assertEquals(List.of("3:BUY"), ctx.signals);
  }

  @Test
  void buysAndSellsReverseThePositionAsTheTypeAllows()
  {
    float[] position = { 0 };
    List<String> trades = new ArrayList<>();
    ComponentStudyE strategy = new ComponentStudyE();
    strategy.getSettings().setTradeLots(2);
    // With 2 lots from flat: the first buy opens 2, the second adds nothing, and the sell of 4
    // reverses to -2.
    strategy.onSignal(orders(position, trades), StudyBase.Signals.BUY);
    strategy.onSignal(orders(position, trades), StudyBase.Signals.BUY);
    strategy.onSignal(orders(position, trades), StudyBase.Signals.SELL);
    assertEquals(List.of("BUY 2.0", "SELL 4.0"), trades);
    // Long only: a sell just closes the long
    strategy.getSettings().setPositionType(Enums.PositionType.LONG);
    // From -2, the buy of 4 reverses to 2, and the sell of 2 only flattens, ending at 0.
    strategy.onSignal(orders(position, trades), StudyBase.Signals.BUY);
    strategy.onSignal(orders(position, trades), StudyBase.Signals.SELL);
    assertEquals(List.of("BUY 2.0", "SELL 4.0", "BUY 4.0", "SELL 2.0"), trades);
    assertEquals(0f, position[0]);
  }
}
