package app.chart;

import static org.junit.jupiter.api.Assertions.*;

import app.selsarix.StudyWrapper2;

import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.GraphPane;

import org.junit.jupiter.api.Test;

/** Chart > Volume puts the volume at the bottom of the price area and shows as checked; toggled again, it leaves the chart. */
class VolumeToggleTest
{
  @Test
  void theToggleShowsTheVolumeUnderThePrices() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    ChartFrame frame = ChartFx.open(ChartFx.store("VOLUME", daily, 10, 11, 12, 11, 10, 12), daily);
    Graph g = frame.getChart().getGraph().getMainGraph();
    ChartFx.fx(() -> frame.getActionRegistry().perform(Action.SHOW_VOLUME));
    assertTrue(ChartFx.fx(() -> frame.getActionRegistry().get(Action.SHOW_VOLUME).isSelected()));
    StudyWrapper2 volume = ChartFx.fx(() -> (StudyWrapper2)g.getBarFigures().get(0));
    // Each bar's volume, 1000, reaches a third of the way up the price area
    ChartFx.waitFor(() -> volume.getMaxValue() == 1000);
    double[] at = ChartFx.fx(() -> {
      GraphPane prices = g.getMainPanel(), pane = volume.getPane();
      return new double[] { prices.getBounds().getMinY(), prices.getBounds().getMaxY(), pane.toY(0), pane.toY(1000) };
    });
    assertEquals(at[1], at[2], 10);
    assertEquals(at[1] - (at[1] - at[0]) / 3, at[3], (at[1] - at[0]) / 10);
    // Toggled again, the volume leaves the graph's studies and the toggle shows unchecked
    ChartFx.fx(() -> frame.getActionRegistry().perform(Action.SHOW_VOLUME));
    assertFalse(ChartFx.fx(() -> frame.getActionRegistry().get(Action.SHOW_VOLUME).isSelected()));
    assertTrue(ChartFx.fx(() -> g.getBarFigures().isEmpty()));
  }
}
