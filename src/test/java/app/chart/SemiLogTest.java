package app.chart;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.Graph;

import org.junit.jupiter.api.Test;

/** Chart > Semi Log puts the prices on a log scale: equal ratios take equal heights. */
class SemiLogTest
{
  @Test
  void semiLogPutsTheRatiosAtEqualHeights() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    ChartFrame frame = ChartFx.open(ChartFx.store("SEMILOG", daily, 10, 20, 40, 80, 160, 320, 640, 1000), daily);
    Graph g = frame.getChart().getGraph().getMainGraph();
    // How far up from 10 to 1000 the price 100 is
    java.util.concurrent.Callable<Double> at100 = () -> (g.getYForPrice(10) - g.getYForPrice(100)) / (g.getYForPrice(10) - g.getYForPrice(1000));
    assertEquals(0.09, ChartFx.fx(at100), 0.01);
    ChartFx.fx(() -> frame.getActionRegistry().perform(Action.SEMI_LOG));
    assertTrue(ChartFx.fx(() -> frame.getActionRegistry().get(Action.SEMI_LOG).isSelected()));
    assertEquals(0.5, ChartFx.fx(at100), 0.01);
  }
}
