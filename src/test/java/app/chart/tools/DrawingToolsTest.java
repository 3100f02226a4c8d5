package app.chart.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.chart.Chart;
import app.chart.ChartFx;
import app.config.AnalysisCache;
import app.trendline.TrendLine;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TimedBar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;
import com.melsanex.platform.ui.draw.Graph;

import java.util.List;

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
    mouse(g.getChart().getDrawingManager(), g, type, x, y);
  }

  static void mouse(com.melsanex.platform.ui.draw.CanvasTools.Tool t, Graph g, EventType<MouseEvent> type, double x, double y)
  {
    t.handle(g, ChartFx.mouse(type, MouseButton.PRIMARY, x, y));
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
  void afterAScrollTheSnapCircleIsOnTheBarUnderThePointer() throws Exception
  {
    ChartFx.start();
    Graph g = chart("SNAP3");
    // Scrolled 5 bars on, past the last bar
    ChartFx.fx(() -> g.getChart().scrollBy(5 * g.getChart().getBarWidth(), 0));
    ChartFx.waitFor(() -> g.getTimeAxis().getStartIndex() == 5);
    ChartFx.fx(() -> {
      // The pointer over bar 8's close shows the snap circle there
      double x = g.getTimeAxis().getXForIndex(8);
      mouse(g, MouseEvent.MOUSE_MOVED, x, g.getYForPrice(18));
      Figure ring = ((ChartMouseTool)g.getChart().getDrawingManager()).snapIndicator;
      assertEquals(x, ring == null ? Double.NaN : ring.getBounds().getCenterX(), 1);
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

  static TrendLine line(Graph g, int i1, double p1, int i2, double p2) throws Exception
  {
    return ChartFx.fx(() -> {
      LineTool tool = new LineTool(g.getChart(), 0);
      double x1 = g.getTimeAxis().getXForIndex(i1), y1 = g.getYForPrice(p1), x2 = g.getTimeAxis().getXForIndex(i2), y2 = g.getYForPrice(p2);
      tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x1, y1));
      tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_MOVED, MouseButton.PRIMARY, x2, y2));
      tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x2, y2));
      for (Figure f : g.getFigures()) if (f instanceof TrendLine) return (TrendLine)f;
      return null;
    });
  }

  /** Presses at x,y, drags by dx,dy in steps and releases, as the chart's tool is handed it. */
  static void drag(Graph g, double x, double y, double dx, double dy)
  {
    mouse(g, MouseEvent.MOUSE_MOVED, x, y);
    mouse(g, MouseEvent.MOUSE_PRESSED, x, y);
    for (int i = 1; i <= 4; i++) mouse(g, MouseEvent.MOUSE_DRAGGED, x + dx * i / 4, y + dy * i / 4);
    mouse(g, MouseEvent.MOUSE_RELEASED, x + dx, y + dy);
    mouse(g, MouseEvent.MOUSE_CLICKED, x + dx, y + dy);
  }

  /** The chart's analysis saved, and the chart opened again. */
  static Graph reopened(Graph g, MWInstrument instr) throws Exception
  {
    CompositeGraph chart = g.getChart();
    ChartFx.fx(() -> { chart.getAnalysis().save(chart); return null; });
    ChartFx.close((javafx.stage.Stage)chart.getScene().getWindow());
    AnalysisCache.clearCache(instr);
    return chart(instr);
  }

  /** The line of the chart's analysis, saved, in the chart opened again. */
  static TrendLine savedLine(Graph g, MWInstrument instr) throws Exception
  {
    Graph reopened = reopened(g, instr);
    return ChartFx.fx(() -> { for (Figure f : reopened.getFigures()) if (f instanceof TrendLine) return (TrendLine)f; return null; });
  }

  @Test
  void aZoomDragShowsTheDraggedBars() throws Exception
  {
    ChartFx.start();
    BarSize minute = BarSize.getBarSize(1);
    double[] closes = new double[60];
    for (int i = 0; i < closes.length; i++) closes[i] = 10 + i * 0.1;
    app.chart.ChartFrame frame = ChartFx.open(ChartFx.store("ZOOMED", minute, closes), minute);
    CompositeGraph chart = frame.getChart().getGraph();
    Graph g = chart.getMainGraph();
    ChartFx.fx(() -> { chart.setBarWidth(7); return null; });
    ChartFx.waitFor(() -> g.getTimeAxis().getBarWidth() > 1);
    ChartFx.fx(() -> chart.scrollBy(-60 * chart.getBarWidth(), 0));
    ChartFx.waitFor(() -> g.getTimeAxis().getStartIndex() == 0);
    // The zoom tool picked, then dragged from bar 20 to bar 40
    ChartFx.fx(() -> {
      frame.getChart().getManager().toolProperty().set(Enums.Tool.ZOOM_TOOL);
      TimeAxis a = g.getTimeAxis();
      drag(g, a.getXForIndex(20), g.getYForPrice(14), a.getXForIndex(40) - a.getXForIndex(20), 0);
      return null;
    });
    // the zoom loads the range again: its bars, once loaded (not the empty list while it loads)
    ChartFx.waitFor(() -> chart.getBars().size() < 60 && !chart.getBars().isEmpty() && chart.getDataModel().isDataReady());
    List bars = ChartFx.fx(() -> chart.getBars());
    assertEquals(20, (((Bar)bars.get(0)).getStartTime() - ChartFx.START) / 60000L, 1);
    assertEquals(40, (((Bar)bars.get(bars.size() - 1)).getStartTime() - ChartFx.START) / 60000L, 1);
  }

  @Test
  void aZoomStartsAtThePressedBar() throws Exception
  {
    ChartFx.start();
    BarSize minute = BarSize.getBarSize(1);
    double[] closes = new double[120];
    for (int i = 0; i < closes.length; i++) closes[i] = 50 + 3 * (i % 4);
    // A chart opened at the settings' bar width of 6, scrolled back to its first bar
    app.chart.ChartFrame frame = openAtBarWidth(ChartFx.store("ZOOMSTART", minute, closes), minute, 6);
    CompositeGraph chart = frame.getChart().getGraph();
    Graph g = chart.getMainGraph();
    TimeAxis a = g.getTimeAxis();
    ChartFx.waitFor(() -> chart.getDataModel().isDataReady());
    ChartFx.fx(() -> chart.scrollBy(-200 * chart.getBarWidth(), 0));
    ChartFx.waitFor(() -> a.getStartIndex() == 0);
    // The zoom tool dragged over ten bars from bar 20's close, a pixel left of its middle (the
    // pointer snaps to the close; the band takes a bar it covers more than half of)
    ChartFx.fx(() -> {
      frame.getChart().getManager().toolProperty().set(Enums.Tool.ZOOM_TOOL);
      drag(g, a.getXForIndex(20) - 1, g.getYForPrice(closes[20]), 60, 0);
      return null;
    });
    ChartFx.waitFor(() -> chart.getBarWidth() > 6 && chart.getDataModel().isDataReady());
    assertEquals(ChartFx.START + 20 * 60000L, ((Bar)ChartFx.fx(() -> chart.getBars().get(0))).getStartTime());
  }

  @Test
  void zoomOutRestoresTheBarsShownBeforeTheZoom() throws Exception
  {
    ChartFx.start();
    BarSize minute = BarSize.getBarSize(1);
    double[] closes = new double[780];
    for (int i = 0; i < closes.length; i++) closes[i] = 50 + 3 * (i % 4) + 0.25 * i;
    // A chart opened at the settings' bar width of 7 shows the latest bars
    app.chart.ChartFrame frame = openAtBarWidth(ChartFx.store("UNZOOMED", minute, closes), minute, 7);
    CompositeGraph chart = frame.getChart().getGraph();
    Graph g = chart.getMainGraph();
    TimeAxis a = g.getTimeAxis();
    ChartFx.waitFor(() -> chart.getDataModel().isDataReady());
    long first = ChartFx.fx(() -> a.getStartTimeAt(a.getStartIndex()));
    // The zoom tool dragged over the 20th to the 11th bar before the last: the chart shows those ten
    long dragged = ChartFx.fx(() -> {
      frame.getChart().getManager().toolProperty().set(Enums.Tool.ZOOM_TOOL);
      int n = chart.getBars().size();
      drag(g, a.getXForIndex(n - 20), g.getYForPrice(200), a.getXForIndex(n - 10) - a.getXForIndex(n - 20), 0);
      return a.getStartTimeAt(n - 20);
    });
    ChartFx.waitFor(() -> chart.getBarWidth() > 7 && !chart.getDataModel().isLoading());
    assertEquals(dragged, (long)ChartFx.fx(() -> a.getStartTimeAt(a.getStartIndex())));
    assertEquals(10, (int)ChartFx.fx(() -> chart.getBars().size()));
    // 5 minutes picked, then Zoom Out: the 1-minute bars shown before the zoom
    ChartFx.fx(() -> { chart.setBarSize(BarSize.getBarSize(5)); return null; });
    ChartFx.waitFor(() -> !chart.getDataModel().isLoading() && chart.getDataModel().isDataReady());
    assertEquals(300000L, (long)ChartFx.fx(() -> ((Bar)chart.getBars().get(1)).getStartTime() - ((Bar)chart.getBars().get(0)).getStartTime()));
    ChartFx.fx(() -> frame.getActionRegistry().perform(Enums.Action.ZOOM_OUT));
    ChartFx.waitFor(() -> chart.getBarWidth() == 7 && chart.getBarSize().getIntervalMinutes() == 1
        && Math.abs(a.getStartTimeAt(a.getStartIndex()) - first) <= 60000L);
  }

  /** A chart opened at the settings' bar width given, the settings' own width kept. */
  static app.chart.ChartFrame openAtBarWidth(MWInstrument instr, BarSize size, int barWidth) throws Exception
  {
    int width = AppSettings.getBarWidth();
    AppSettings.setBarWidth(barWidth);
    try { return ChartFx.open(instr, size); }
    finally { AppSettings.setBarWidth(width); }
  }

  /** The time of the last bar the chart shows whole and its bar width (on the FX thread). */
  static List<Long> view(CompositeGraph chart)
  {
    return List.of(shown(chart).get(1), (long)chart.getBarWidth());
  }

  /** The zoom tool dragged over a number of bars from the 10th shown on, once the chart shows them wider. */
  static void zoomOver(CompositeGraph chart, int bars) throws Exception
  {
    int w = ChartFx.fx(() -> chart.getBarWidth());
    ChartFx.fx(() -> {
      Graph g = chart.getMainGraph();
      TimeAxis a = g.getTimeAxis();
      int s = chart.getDataModel().getStartIndex() + 10;
      drag(g, a.getXForIndex(s) - 1, g.getYForPrice(500), a.getXForIndex(s + bars) - a.getXForIndex(s), 0);
      return null;
    });
    ChartFx.waitFor(() -> chart.getBarWidth() > w && chart.getDataModel().isDataReady());
  }

  /** Zoom Out, once the chart shows the view. */
  static void zoomOutTo(app.chart.ChartFrame frame, List<Long> view) throws Exception
  {
    CompositeGraph chart = frame.getChart().getGraph();
    ChartFx.fx(() -> frame.getActionRegistry().perform(Enums.Action.ZOOM_OUT));
    ChartFx.waitFor(() -> chart.getDataModel().isDataReady() && view.equals(view(chart)));
  }

  /** A 1-minute chart of 360 bars climbing in a zigzag, open at bar width 7 with its bars loaded. */
  static app.chart.ChartFrame climbingChart(String symbol) throws Exception
  {
    ChartFx.start();
    BarSize minute = BarSize.getBarSize(1);
    double[] closes = new double[360];
    for (int i = 0; i < closes.length; i++) closes[i] = 50 + 3 * (i % 4) + 0.25 * i;
    app.chart.ChartFrame frame = openAtBarWidth(ChartFx.store(symbol, minute, closes), minute, 7);
    ChartFx.waitFor(() -> frame.getChart().getGraph().getDataModel().isDataReady());
    return frame;
  }

  @Test
  void zoomOutReturnsToTheViewBeforeThatZoom() throws Exception
  {
    app.chart.ChartFrame frame = climbingChart("REZOOMED");
    CompositeGraph chart = frame.getChart().getGraph();
    // Scrolled back to the first bar, then the zoom tool dragged over 30 bars of the view, and over 5 of those
    ChartFx.fx(() -> chart.scrollBy(-400 * chart.getBarWidth(), 0));
    ChartFx.waitFor(() -> chart.getDataModel().getStartIndex() == 0);
    List<Long> scrolled = ChartFx.fx(() -> view(chart));
    ChartFx.fx(() -> { frame.getChart().getManager().toolProperty().set(Enums.Tool.ZOOM_TOOL); return null; });
    zoomOver(chart, 30);
    List<Long> zoomed = ChartFx.fx(() -> view(chart));
    zoomOver(chart, 5);
    // Zoom Out shows the first zoom's view, Zoom Out again the scrolled view, and so does Zoom Out of a zoom made there
    zoomOutTo(frame, zoomed);
    zoomOutTo(frame, scrolled);
    zoomOver(chart, 30);
    zoomOutTo(frame, scrolled);
  }

  /** The times of the first and the last bar a chart shows whole (the graphs draw the bar at the data's end index too, only in part) (on the FX thread). */
  static List<Long> shown(CompositeGraph chart)
  {
    List bars = chart.getBars();
    return List.of(((Bar)bars.get(chart.getDataModel().getStartIndex())).getStartTime(), ((Bar)bars.get(Math.min(chart.getDataModel().getEndIndex(), bars.size()) - 1)).getStartTime());
  }

  @Test
  void zoomOutFromAScrolledViewReturnsToItsFirstAndLastBar() throws Exception
  {
    app.chart.ChartFrame frame = climbingChart("SCROLLZOOM");
    CompositeGraph chart = frame.getChart().getGraph();
    // Scrolled back 60 bars (to bars in the middle of those loaded), then the zoom tool dragged over 30 bars of the view, and Zoom Out
    ChartFx.fx(() -> chart.scrollBy(-60 * chart.getBarWidth(), 0));
    ChartFx.waitFor(() -> chart.getDataModel().isDataReady() && chart.getDataModel().getEndIndex() < chart.getBars().size() && chart.getDataModel().getStartIndex() > 0);
    List<Long> scrolled = ChartFx.fx(() -> shown(chart));
    ChartFx.fx(() -> { frame.getChart().getManager().toolProperty().set(Enums.Tool.ZOOM_TOOL); return null; });
    zoomOver(chart, 30);
    ChartFx.fx(() -> frame.getActionRegistry().perform(Enums.Action.ZOOM_OUT));
    ChartFx.waitFor(() -> chart.getBarWidth() == 7 && chart.getDataModel().isDataReady());
    assertEquals(scrolled, ChartFx.fx(() -> shown(chart)));
  }

  @Test
  void aDraggedLineIsSavedWhereItWasDropped() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = ChartFx.store("DRAGGED", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
    Graph g = chart(instr);
    TrendLine line = line(g, 2, 12, 5, 15);
    CompositeGraph chart = g.getChart();
    ChartFx.fx(() -> {
      chart.getAnalysis().setModified(false);
      // Pressed on the line's middle, dragged 3 bars right and 2 up
      TimeAxis a = g.getTimeAxis();
      drag(g, (a.getXForIndex(2) + a.getXForIndex(5)) / 2, g.getYForPrice(13.5), a.getXForIndex(5) - a.getXForIndex(2), g.getYForPrice(2) - g.getYForPrice(0));
      return null;
    });
    assertEquals(ChartFx.START + 5 * 86400000L, line.getStart().getTime());
    assertEquals(14, line.getStart().getPrice(), 0.2);
    assertTrue(ChartFx.fx(() -> chart.getAnalysis().isModified()));
    // Undo puts it back, Redo where it was dropped
    ChartFx.fx(() -> { chart.getAnalysis().getUndoManager().undo(); return null; });
    assertEquals(ChartFx.START + 2 * 86400000L, line.getStart().getTime());
    ChartFx.fx(() -> { chart.getAnalysis().getUndoManager().redo(); return null; });
    assertEquals(ChartFx.START + 8 * 86400000L, savedLine(g, instr).getEnd().getTime());
  }

  @Test
  void undoOfADragDrawsTheLineAtItsOldPlace() throws Exception
  {
    ChartFx.start();
    Graph g = chart("UNDRAGGED");
    TrendLine line = line(g, 2, 12, 5, 15);
    // Dragged by its middle 3 bars right and 2 up, then Edit > Undo
    assertTrue(ChartFx.fx(() -> {
      TimeAxis a = g.getTimeAxis();
      double mx = (a.getXForIndex(2) + a.getXForIndex(5)) / 2, my = g.getYForPrice(13.5);
      drag(g, mx, my, a.getXForIndex(5) - a.getXForIndex(2), g.getYForPrice(2) - g.getYForPrice(0));
      g.getChart().undo();
      line.recompute();
      return line.contains(mx, my);
    }));
  }

  /** Two lines drawn, the second erased with the eraser: Edit > UNDO puts it back (the first stays), REDO erases it again. */
  @Test
  void undoAfterTheEraserTakesBackTheErase() throws Exception
  {
    ChartFx.start();
    Graph g = chart("ERASED");
    line(g, 1, 11, 3, 13);
    line(g, 5, 15, 8, 18);
    CompositeGraph chart = g.getChart();
    long first = ChartFx.START + 86400000L, second = ChartFx.START + 5 * 86400000L;
    assertEquals(List.of(first, second), ChartFx.fx(() -> lineStarts(g)));
    List<List<Long>> seen = ChartFx.fx(() -> {
      TimeAxis a = g.getTimeAxis();
      new EraserTool(chart).handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, (a.getXForIndex(5) + a.getXForIndex(8)) / 2, g.getYForPrice(16.5)));
      List<List<Long>> l = new java.util.ArrayList<>(List.of(lineStarts(g)));
      chart.undo();
      l.add(lineStarts(g));
      chart.redo();
      l.add(lineStarts(g));
      return l;
    });
    assertEquals(List.of(List.of(first), List.of(first, second), List.of(first)), seen);
  }

  /** The start times of the graph's trend lines (those not destroyed, which keep no settings), earliest first. */
  static List<Long> lineStarts(Graph g)
  {
    List<Long> l = new java.util.ArrayList<>();
    for (Figure f : g.getFigures()) if (f instanceof TrendLine && f.getAttributes() != null) l.add(((TrendLine)f).getStart().getTime());
    java.util.Collections.sort(l);
    return l;
  }

  @Test
  void aLinesEndHandleDraggedMovesThatEnd() throws Exception
  {
    ChartFx.start();
    Graph g = chart("RESHAPED");
    TrendLine line = line(g, 2, 12, 5, 15);
    // Selected by a click on its middle
    ChartFx.fx(() -> {
      TimeAxis a = g.getTimeAxis();
      double mx = (a.getXForIndex(2) + a.getXForIndex(5)) / 2, my = g.getYForPrice(13.5);
      mouse(g, MouseEvent.MOUSE_PRESSED, mx, my);
      mouse(g, MouseEvent.MOUSE_RELEASED, mx, my);
      return null;
    });
    // Scrolled a bar on: the handles are drawn from their times and prices, away from where they were
    ChartFx.fx(() -> g.getChart().scrollBy(g.getChart().getBarWidth(), 0));
    ChartFx.waitFor(() -> g.getTimeAxis().getStartIndex() == 1);
    ChartFx.fx(() -> {
      g.getChart().getAnalysis().setModified(false);
      // The end handle dragged two bars right and 2 up
      TimeAxis a = g.getTimeAxis();
      drag(g, a.getXForIndex(5), g.getYForPrice(15), a.getXForIndex(7) - a.getXForIndex(5), g.getYForPrice(17) - g.getYForPrice(15));
      return null;
    });
    assertEquals(ChartFx.START + 7 * 86400000L, line.getEnd().getTime());
    assertEquals(17, line.getEnd().getPrice(), 0.2);
    assertEquals(ChartFx.START + 2 * 86400000L, line.getStart().getTime());
    // A change of the analysis, which Undo takes back
    assertTrue(ChartFx.fx(() -> g.getChart().getAnalysis().isModified()));
    ChartFx.fx(() -> { g.getChart().getAnalysis().getUndoManager().undo(); return null; });
    assertEquals(ChartFx.START + 5 * 86400000L, line.getEnd().getTime());
  }

  @Test
  void aNoteTakesItsText() throws Exception
  {
    ChartFx.start();
    com.melsanex.platform.ui.draw.component.ComponentRegistry.initialize();
    com.melsanex.platform.ui.draw.component.BuiltInComponentData tool = (com.melsanex.platform.ui.draw.component.BuiltInComponentData)com.melsanex.platform.ui.draw.component.ComponentRegistry.getComponent("note");
    Graph g = chart("NOTED");
    javafx.stage.Stage window = (javafx.stage.Stage)g.getChart().getScene().getWindow();
    // The note tool clicked at bar 4, leaving the note selected; then "h" typed on the chart
    Figure note = ChartFx.fx(() -> {
      new PointsTool(g.getChart(), a -> tool.createComponent(a)).handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, g.getTimeAxis().getXForIndex(4), g.getYForPrice(14)));
      window.requestFocus();
      g.getChart().fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "h", "h", javafx.scene.input.KeyCode.H, false, false, false, false));
      return g.getSelectedFigure();
    });
    ChartFx.waitFor(() -> window.getScene().getRoot().lookup(".text-area") != null);
    ChartFx.fx(() -> {
      javafx.scene.control.TextArea text = (javafx.scene.control.TextArea)window.getScene().getRoot().lookup(".text-area");
      assertEquals("h", text.getText());
      text.setText("hello");
      text.fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", javafx.scene.input.KeyCode.ENTER, false, false, false, false));
      return null;
    });
    assertEquals("hello", ChartFx.fx(() -> note.getAttributes().getText()));
  }

  /** With the line tool, a press on a chart window's graph then Escape typed (to the window's focus owner, as the keyboard sends it): the line begun is gone. */
  @Test
  void escapeTypedAfterAPressOnTheChartCancelsTheLineBegun() throws Exception
  {
    ChartFx.start();
    Graph g = chart("ESCAPED");
    javafx.stage.Stage window = (javafx.stage.Stage)g.getChart().getScene().getWindow();
    int before = ChartFx.fx(() -> g.getFigures().size());
    int begun = ChartFx.fx(() -> {
      ((app.chart.ChartFrame)window).getChartPanel().setTool(Enums.Tool.LINE_TOOL);
      javafx.geometry.Point2D p = g.getCanvas().localToScene(g.getTimeAxis().getXForIndex(3), g.getYForPrice(13));
      for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED))
        javafx.event.Event.fireEvent(g.getCanvas(), new MouseEvent(type, 0, 0, p.getX(), p.getY(), MouseButton.PRIMARY, 1,
            false, false, false, false, type == MouseEvent.MOUSE_PRESSED, false, false, false, false, false, null));
      int n = g.getFigures().size();
      javafx.event.Event.fireEvent(window.getScene().getFocusOwner(), new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", javafx.scene.input.KeyCode.ESCAPE, false, false, false, false));
      return n;
    });
    assertEquals(before + 1, begun);
    assertEquals(before, (int)ChartFx.fx(() -> g.getFigures().size()));
  }

  @Test
  void theChannelToolTakesThreeClicks() throws Exception
  {
    ChartFx.start();
    Graph g = chart("CHANNELED");
    Figure channel = ChartFx.fx(() -> {
      int before = g.getFigures().size();
      overlays.ChannelTool tool = new overlays.ChannelTool(g.getChart());
      // Its line from bar 2 at 12 to bar 6 at 16, the parallel through bar 4 at 12
      double[][] clicks = { { 2, 12 }, { 6, 16 }, { 4, 12 } };
      for (double[] c : clicks) {
        assertEquals(before, g.getFigures().size());
        double x = g.getTimeAxis().getXForIndex((int)c[0]), y = g.getYForPrice(c[1]);
        tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_MOVED, MouseButton.PRIMARY, x, y));
        tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x, y));
      }
      return (Figure)g.getFigures().get(g.getFigures().size() - 1);
    });
    app.config.ComponentSettings s = channel.getAttributes();
    assertEquals(ChartFx.START + 6 * 86400000L, s.getCoordinate(com.melsanex.platform.common.Enums.Coordinate.TOP_RIGHT).getTime());
    assertEquals(16, s.getCoordinate(com.melsanex.platform.common.Enums.Coordinate.TOP_RIGHT).getPrice(), 0.2);
  }

  @Test
  void anImpulseClickedPointByPointIsSavedThroughItsPoints() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = ChartFx.store("IMPULSE", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
    Graph g = chart(instr);
    ChartFx.fx(() -> {
      // The impulse tool clicked at its six points, bars 2 to 7
      waves.ImpulseTool tool = new waves.ImpulseTool(g.getChart());
      double[] prices = { 10, 13, 11, 16, 14, 18 };
      for (int i = 0; i < 6; i++) {
        double x = g.getTimeAxis().getXForIndex(i + 2), y = g.getYForPrice(prices[i]);
        mouse(tool, g, MouseEvent.MOUSE_PRESSED, x, y);
        mouse(tool, g, MouseEvent.MOUSE_RELEASED, x, y);
        mouse(tool, g, MouseEvent.MOUSE_CLICKED, x, y);
      }
      return null;
    });
    List<Long> times = new java.util.ArrayList<>();
    for (int i = 0; i < 6; i++) times.add(ChartFx.START + (i + 2) * 86400000L);
    Graph reopened = reopened(g, instr);
    assertEquals(times, ChartFx.fx(() -> {
      List<Long> l = new java.util.ArrayList<>();
      for (Figure f : reopened.getFigures()) if (f instanceof app.wave.WaveFigure) for (Object p : ((app.wave.WaveFigure)f).getPoints()) l.add(((app.wave.WavePoint)p).getTime());
      return l;
    }));
  }

  /** Edit > COPY and PASTE of a price label: the original keeps its own price once its pasted copy is laid out after it. */
  @Test
  void aPastedDrawingsLabelsAreItsOwn() throws Exception
  {
    ChartFx.start();
    com.melsanex.platform.ui.draw.component.ComponentRegistry.initialize();
    com.melsanex.platform.ui.draw.component.BuiltInComponentData tool = (com.melsanex.platform.ui.draw.component.BuiltInComponentData)com.melsanex.platform.ui.draw.component.ComponentRegistry.getComponent("price_label_marker");
    Graph g = chart("PASTED");
    List<String> labels = ChartFx.fx(() -> {
      // The price label at bar 4's 14 (its label, laid out alone first, is the price of the pixel pressed, which the
      // chart's height moves by a tick), copied and pasted (a little off it), each laid out in turn
      new PointsTool(g.getChart(), a -> tool.createComponent(a)).handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, g.getTimeAxis().getXForIndex(4), g.getYForPrice(14)));
      ((com.melsanex.platform.ui.draw.component.DrawComponent)g.getFigures().get(0)).recompute();
      List<String> l = new java.util.ArrayList<>(List.of(texts(g.getFigures().get(0))));
      com.melsanex.platform.ui.draw.AnalysisActions.copyFigures(g.getChart());
      com.melsanex.platform.ui.draw.AnalysisActions.pasteFigures(g.getChart());
      for (Figure f : g.getFigures()) ((com.melsanex.platform.ui.draw.component.DrawComponent)f).recompute();
      for (Figure f : g.getFigures()) l.add(texts(f));
      return l;
    });
    assertEquals(3, labels.size());
    assertEquals(labels.get(0), labels.get(1), "the original keeps its own price");
    assertFalse(labels.get(1).equals(labels.get(2)), "the copy's price is its own");
  }

  /** The texts a drawing of the shape tools draws (its labels), as it last laid them out. */
  static String texts(Figure f) throws Exception
  {
    java.lang.reflect.Field texts = com.melsanex.platform.ui.draw.component.shape.ShapeComponent.class.getDeclaredField("texts");
    texts.setAccessible(true);
    List<String> l = new java.util.ArrayList<>();
    for (Object t : (List)texts.get(f)) {
      java.lang.reflect.Field text = t.getClass().getDeclaredField("text");
      text.setAccessible(true);
      l.add((String)text.get(t));
    }
    return l.toString();
  }
}
