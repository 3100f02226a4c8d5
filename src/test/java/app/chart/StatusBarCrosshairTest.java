package app.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
  void theCursorDataWindowShowsTheHoveredBar() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    double[] closes = new double[30];
    for (int i = 0; i < closes.length; i++) closes[i] = 10 + i % 5 * 2;
    ChartFrame frame = ChartFx.open(ChartFx.store("XHAIR4", hourly, closes), hourly);
    CompositeGraph chart = frame.getChart().getGraph();
    Graph g = chart.getMainGraph();
    // An SMA on the chart, an RSI and a MACD each in a pane of its own (Study menu, their settings' OK) and the cursor data window (Window > SHOW_CURSOR_DATA_WINDOW) shown
    ChartFx.fx(() -> {
      g.addFigure(app.selsarix.StudyFactory.createInstance(app.selsarix.StudyFactory.getStudyInfo("com.melsanex", "SMA"), g, true));
      chart.groupStudiesProperty().set(false);
      for (String id : new String[] { "ID_RSI", "ID_MACD" }) {
        com.melsanex.platform.common.GlobalActions.addStudyToGraph(app.selsarix.StudyFactory.getStudyInfo("com.melsanex", id), g, false);
        for (javafx.stage.Window w : new java.util.ArrayList<>(javafx.stage.Window.getWindows()))
          if (w instanceof studysettings.StudySettingsWindow && w.isShowing()) ((studysettings.StudySettingsWindow)w).getOkButton().fire();
      }
      app.window.CursorDataWindow.showWindow();
      return null;
    });
    ChartFx.waitFor(() -> chart.getGraphs().stream().allMatch(p -> ((Graph)p).isReady()));
    // The pointer moved onto the 27th bar (9 to 13, its body 10 to 12), at 11, then the chart's own cursor data box shown
    double x = ChartFx.fx(() -> g.getTimeAxis().getXForIndex(26)), y = ChartFx.fx(() -> g.getYForPrice(11));
    ChartFx.fx(() -> { new javafx.scene.robot.Robot().mouseMove(g.getNode().localToScreen(x, y)); return null; });
    ChartFx.waitFor(() -> new javafx.scene.robot.Robot().getMousePosition().distance(g.getNode().localToScreen(x, y)) < 1);
    ChartFx.fx(() -> { chart.getDrawingManager().handle(g, new MouseEvent(MouseEvent.MOUSE_MOVED, x, y, x, y, MouseButton.NONE, 0,
        false, false, false, false, false, false, false, false, false, false, null)); return null; });
    javafx.stage.Window window = ChartFx.fx(() -> javafx.stage.Window.getWindows().stream().filter(w -> w instanceof app.window.CursorDataWindow).findFirst().get());
    ChartFx.fx(() -> { chart.getCursorDataProperty().set(true); return null; });
    // Under its title, the window shows that bar's time, open, high, low, close, volume and range, its SMA (the mean of its last 20 closes)
    // and the values of the RSI (Wilder's, 14) and MACD (EMAs 12 and 26, each seeded with the mean of its first full window) in their panes, as the chart's own box does
    java.util.List<String> values = java.util.List.of("LBL_TIME", "02:00:00", "LBL_HIGH", "13.00", "LBL_LOW", "9.00", "LBL_OPEN", "10.00", "LBL_CLOSE", "12.00",
        "LBL_VOLUME", "1,000", "LBL_RANGE", "4.00", "LBL_SMA (CLOSE, 20) LBL_SMA", "14.00", "LBL_RSI (CLOSE, 14)", "49.62", "LBL_MACD (CLOSE, 12, 26, 9)", "-0.27");
    assertEquals(java.util.stream.Stream.concat(java.util.stream.Stream.of("TITLE_CURSOR_DATA"), values.stream()).toList(), ChartFx.fx(() -> texts(window.getScene().getRoot())));
    assertEquals(values, ChartFx.fx(() -> texts(chart.getCursorOverlay())));
    ChartFx.close((javafx.stage.Stage)window);
  }

  @Test
  void afterAReloadTheCursorDataShowsTheReloadedBar() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    com.melsanex.platform.databean.MWInstrument instr = ChartFx.store("XHAIR5", hourly, 10, 11, 12, 13, 14);
    ChartFrame frame = ChartFx.open(instr, hourly);
    CompositeGraph chart = frame.getChart().getGraph();
    Graph g = chart.getMainGraph();
    // The pointer on the third bar (close 12) and the cursor data box shown
    double x = ChartFx.fx(() -> g.getTimeAxis().getXForIndex(2)), y = ChartFx.fx(() -> g.getYForPrice(11.5));
    ChartFx.fx(() -> { new javafx.scene.robot.Robot().mouseMove(g.getNode().localToScreen(x, y)); return null; });
    ChartFx.waitFor(() -> new javafx.scene.robot.Robot().getMousePosition().distance(g.getNode().localToScreen(x, y)) < 1);
    ChartFx.fx(() -> { chart.getCursorDataProperty().set(true); return null; });
    assertTrue(ChartFx.fx(() -> texts(chart.getCursorOverlay())).contains("12.00"));
    // Other bars stored and the chart reloaded: the box shown again, the pointer still there, shows the new close
    ChartFx.store(instr, hourly, 20, 21, 22, 23, 24);
    ChartFx.fx(() -> { chart.getCursorDataProperty().set(false); chart.loadAllData(null); return null; });
    ChartFx.waitFor(() -> g.getBarModels() != null && g.getBarModels().size() == 5 && ((com.melsanex.platform.databean.Bar)g.getBarModels().get(2)).getClose() == 22f);
    ChartFx.fx(() -> { chart.getCursorDataProperty().set(true); return null; });
    assertTrue(ChartFx.fx(() -> texts(chart.getCursorOverlay())).contains("22.00"));
  }

  /** The texts of the labels under a node. */
  static java.util.List<String> texts(javafx.scene.Node root)
  {
    java.util.List<String> l = new java.util.ArrayList<>();
    for (javafx.scene.Node n : root.lookupAll(".label")) l.add(((Label)n).getText());
    return l;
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
