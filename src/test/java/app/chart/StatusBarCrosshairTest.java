package app.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melsanex.platform.common.Enums.Action;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Graph;

import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

/** The chart window's status bar shows the values under the crosshair. */
class StatusBarCrosshairTest
{
  @Test
  void movingOverABarShowsItsValuesInTheStatusBar() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    ChartFrame frame = ChartFx.open(ChartFx.store("XHAIR", hourly, 10, 11, 12, 13, 14), hourly);
    String text = ChartFx.fx(() -> {
      CompositeGraph chart = frame.getChart().getGraph();
      Graph g = chart.getMainGraph();
      // The pointer over the third bar (open 11, close 12), at 11.5
      double x = g.getTimeAxis().getXForIndex(2), y = g.getYForPrice(11.5);
      chart.getDrawingManager().handle(g, new MouseEvent(MouseEvent.MOUSE_MOVED, x, y, x, y, MouseButton.NONE, 0,
          false, false, false, false, false, false, false, false, false, false, null));
      return ((Label)frame.getScene().getRoot().lookup(".clock")).getText();
    });
    assertEquals(" O:11.00 H:13.00 L:10.00 C:12.00", text.substring(text.indexOf(" O:"), text.indexOf(" V:")));
  }

  @Test
  void afterAScrollTheStatusBarShowsTheBarUnderThePointer() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    ChartFrame frame = ChartFx.open(ChartFx.store("XHAIR3", hourly, 10, 11, 12, 13, 14), hourly);
    String text = ChartFx.fx(() -> {
      CompositeGraph chart = frame.getChart().getGraph();
      Graph g = chart.getMainGraph();
      // Scrolled 3 bars on (past the last bar), then the pointer over the fourth bar (open 12, close 13)
      chart.scrollBy(3 * chart.getBarWidth(), 0);
      double x = g.getTimeAxis().getXForIndex(3), y = g.getYForPrice(12.5);
      chart.getDrawingManager().handle(g, new MouseEvent(MouseEvent.MOUSE_MOVED, x, y, x, y, MouseButton.NONE, 0,
          false, false, false, false, false, false, false, false, false, false, null));
      return ((Label)frame.getScene().getRoot().lookup(".clock")).getText();
    });
    assertEquals(" O:12.00 H:14.00 L:11.00 C:13.00", text.substring(text.indexOf(" O:"), text.indexOf(" V:")));
  }

  @Test
  void theViewMenusCrosshairItemHidesTheCrosshair() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    ChartFrame frame = ChartFx.open(ChartFx.store("XHAIR2", hourly, 10, 11, 12), hourly);
    CompositeGraph chart = ChartFx.fx(() -> frame.getChart().getGraph());
    boolean shown = ChartFx.fx(() -> chart.isCrosshairVisible());
    ChartFx.fx(() -> frame.getActionRegistry().perform(Action.SHOW_CROSS_HAIR));
    assertEquals(!shown, ChartFx.fx(() -> chart.isCrosshairVisible()));
    ChartFx.fx(() -> frame.getActionRegistry().perform(Action.SHOW_CROSS_HAIR));
    assertEquals(shown, ChartFx.fx(() -> chart.isCrosshairVisible()));
  }
}
