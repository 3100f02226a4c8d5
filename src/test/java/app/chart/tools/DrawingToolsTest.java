package app.chart.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.chart.Chart;
import app.chart.ChartFx;
import app.trendline.TrendLine;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TimedBar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

import javafx.event.EventType;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

/** Drawing on a chart with the mouse, as the chart's tools are handed its events. */
class DrawingToolsTest
{
  static final BarSize DAILY = BarSize.getBarSize(1440);

  /** The main graph of a chart of ten daily bars closing 10 to 19, laid out from its first bar. */
  static Graph chart(String symbol) throws Exception
  {
    return chart(ChartFx.store(symbol, DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19));
  }

  static Graph chart(MWInstrument instr) throws Exception
  {
    Chart chart = ChartFx.open(instr, DAILY).getChart();
    Graph g = chart.getGraph().getMainGraph();
    ChartFx.fx(() -> { chart.getGraph().setBarWidth(7); return null; });
    ChartFx.waitFor(() -> g.getTimeAxis().getBarWidth() > 1);
    ChartFx.fx(() -> chart.getGraph().scrollBy(-20 * chart.getGraph().getBarWidth(), 0));
    ChartFx.waitFor(() -> g.getTimeAxis().getStartIndex() == 0);
    return g;
  }

  static void mouse(Graph g, EventType<MouseEvent> type, double x, double y)
  {
    g.getChart().getDrawingManager().handle(g, ChartFx.mouse(type, MouseButton.PRIMARY, x, y));
  }

  @Test
  void aClickLeavesNoSnapCircle() throws Exception
  {
    ChartFx.start();
    Graph g = chart("SNAP");
    ChartFx.fx(() -> {
      ChartMouseTool t = (ChartMouseTool)g.getChart().getDrawingManager();
      double x = g.getTimeAxis().getXForIndex(5), y = g.getYForPrice(15);
      // The pointer over bar 5's close shows the snap circle; a click there takes it off
      mouse(g, MouseEvent.MOUSE_MOVED, x, y);
      Figure ring = t.snapIndicator;
      assertTrue(g.isFrontFigure(ring));
      mouse(g, MouseEvent.MOUSE_PRESSED, x, y);
      mouse(g, MouseEvent.MOUSE_RELEASED, x, y);
      mouse(g, MouseEvent.MOUSE_CLICKED, x, y);
      assertFalse(g.isFrontFigure(ring));
      return null;
    });
  }

  @Test
  void aLinePastTheLastDailyBarIsDatedByTheBarSize() throws Exception
  {
    ChartFx.start();
    // Nine daily bars, then one 17 days after the ninth
    MWInstrument instr = ChartFx.store("GAPD", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18);
    long last = ChartFx.START + 25 * 86400000L;
    ServiceHome.storeBars(instr, java.util.List.of(new TimedBar(DAILY, last, 20, 17, 18, 19, 1000, 0, 0, 0)), true);
    Graph g = chart(instr);
    TrendLine line = ChartFx.fx(() -> {
      // A line from bar 2 at 12 to three bars right of the last bar (9) at 22
      LineTool tool = new LineTool(g.getChart(), 0);
      double x1 = g.getTimeAxis().getXForIndex(2), y1 = g.getYForPrice(12), x2 = g.getTimeAxis().getXForIndex(12), y2 = g.getYForPrice(22);
      tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x1, y1));
      tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_MOVED, MouseButton.PRIMARY, x2, y2));
      tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x2, y2));
      for (Figure f : g.getFigures()) if (f instanceof TrendLine) return (TrendLine)f;
      return null;
    });
    // Three days after the last bar, not three times the last two bars' gap
    assertEquals(last + 3 * 86400000L, line.getEnd().getTime());
  }
}
