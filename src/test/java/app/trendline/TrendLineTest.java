/*
 * Draws a trend line with the line tool over ten daily bars priced 10 to 19. It then checks the
 * line's stored start time and end price, and the prices it projects at bars before and after its
 * two points.
 */
package app.trendline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.chart.Chart;
import app.chart.ChartFx;
import app.chart.tools.LineTool;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

import javafx.event.EventType;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

class TrendLineTest
{
  /**
   * Builds a primary-button event with one click and the primary button held, at the same scene
   * and screen coordinates.
   */
  static MouseEvent mouse(EventType<MouseEvent> type, double x, double y)
  {
    return new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null);
  }

  @Test
  void lineDrawnThroughTwoBarsGivesThePriceOfALaterBar() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    Chart chart = ChartFx.open(ChartFx.store("TRND", daily, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), daily).getChart();
    TrendLine line = ChartFx.fx(() -> {
      Graph g = chart.getGraph().getMainGraph();
      // The line tool, clicked at bar 2 at 11 and at bar 5 at 14
      LineTool tool = new LineTool(chart.getGraph(), 0);
      // Points at 11 on bar 2 and at 14 on bar 5 give a slope of (14 - 11) / (5 - 2) = 1 price
      // unit a bar.
      double x1 = g.getTimeAxis().getXForIndex(2), y1 = g.getYForPrice(11), x2 = g.getTimeAxis().getXForIndex(5), y2 = g.getYForPrice(14);
      tool.handle(g, mouse(MouseEvent.MOUSE_PRESSED, x1, y1));
      tool.handle(g, mouse(MouseEvent.MOUSE_MOVED, x2, y2));
      tool.handle(g, mouse(MouseEvent.MOUSE_PRESSED, x2, y2));
      for (Figure f : (java.util.List<Figure>)g.getFigures()) if (f instanceof TrendLine) return (TrendLine)f;
      return null;
    });
    // Bar 2 of daily bars is two days of 86,400,000 ms after ChartFx.START, which the test takes
    // as bar 0's time.
    assertEquals(ChartFx.START + 2 * 86400000L, line.getStart().getTime());
    assertEquals(14, line.getEnd().getPrice(), 1e-6);
    // One point a bar: 17 three bars after the end, and 9 two bars before the start
    assertEquals(17, line.getPriceAtIndex(8), 1e-6);
    assertEquals(9, line.getPriceAtIndex(0), 1e-6);
  }
}
