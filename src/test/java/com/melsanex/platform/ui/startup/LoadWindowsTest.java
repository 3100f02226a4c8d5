package com.melsanex.platform.ui.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import analysis.GraphDescriptor;
import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.chart.tools.LineTool;
import app.chart2.StudyGraph;
import app.config.AnalysisCache;
import app.selsarix.StudyFactory;

import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.console.Console;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.TradeHistoryFigure;
import com.melsanex.platform.service.ServiceHome;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The windows open at quit (BarSizeUtil.saveWindows) come back at the next start
 * (Startup.loadWindows): a chart window with its instrument, bar size and bars.
 */
class LoadWindowsTest
{
  /**
   * The windows open at quit saved, the chart window closed and the windows loaded again as the start
   * loads them, the saved analyses read anew when asked (a new start has none in memory); onLoad runs
   * with the load, before the restored windows are first laid out. The windows restored.
   */
  static List<Window> restart(ChartFrame frame, boolean readAnalyses, Runnable onLoad) throws Exception
  {
    MWInstrument instr = frame.getChart().getInstrument();
    List<Window> before = ChartFx.fx(() -> { BarSizeUtil.saveWindows(); return new ArrayList<>(Window.getWindows()); });
    ChartFx.close(frame);
    if (readAnalyses) AnalysisCache.clearCache(instr);
    ChartFx.fx(() -> { Startup.loadWindows(); onLoad.run(); return null; });
    return ChartFx.fx(() -> { List<Window> l = new ArrayList<>(Window.getWindows()); l.removeAll(before); return l; });
  }

  /** The restored chart window of the instrument, or null. */
  static ChartFrame chartOf(List<Window> restored, MWInstrument instr)
  {
    ChartFrame back = null;
    for (Window w : restored) if (w instanceof ChartFrame && instr.equals(((ChartFrame)w).getChart().getInstrument())) back = (ChartFrame)w;
    return back;
  }

  static void closeAll(List<Window> restored) throws Exception
  {
    for (Window w : restored)
      if (w instanceof Console) ChartFx.fx(() -> { ((Console)w).closeWindow(); return null; });
      else ChartFx.close((Stage)w);
  }

  /** An RSI in a graph of its own, as Add Study puts it */
  static void addRsiPane(ChartFrame frame) throws Exception { addPane(frame, "ID_RSI"); }

  /** The study in a graph of its own, as Add Study puts it */
  static void addPane(ChartFrame frame, String study) throws Exception
  {
    ChartFx.fx(() -> {
      CompositeGraph chart = frame.getChart().getGraph();
      StudyGraph g = new StudyGraph(new GraphDescriptor(Enums.Graph.STUDY, false));
      g.setSettings(chart.getMainGraph().getSettings3());
      StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", study), g);
      chart.addGraph(g);
      return null;
    });
  }

  /** A line drawn with the line tool from bar 2 to bar 5 */
  static void line(CompositeGraph chart) throws Exception
  {
    ChartFx.fx(() -> {
      Graph g = chart.getMainGraph();
      LineTool tool = new LineTool(chart, 0);
      double x1 = g.getTimeAxis().getXForIndex(2), y1 = g.getYForPrice(11), x2 = g.getTimeAxis().getXForIndex(5), y2 = g.getYForPrice(14);
      tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x1, y1));
      tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_MOVED, MouseButton.PRIMARY, x2, y2));
      tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x2, y2));
      return null;
    });
  }

  @Test
  void aChartWindowOpenAtQuitComesBackWithItsInstrumentAndBars() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("BACK", daily, 10, 11, 12);
    List<Window> restored = restart(ChartFx.open(instr, daily), false, () -> {});
    try
    {
      ChartFrame back = chartOf(restored, instr);
      assertNotNull(back, "the chart window of BACK is restored");
      ChartFx.waitFor(() -> back.getChart().getGraph().getMainGraph().getBarModels() != null && back.getChart().getGraph().getMainGraph().getBarModels().size() == 3);
      assertEquals(daily, back.getChart().getGraph().getBarSize());
    }
    finally
    {
      closeAll(restored);
    }
  }

  @Test
  void aStudyInAPaneOfItsOwnComesBackWithItsChart() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("PANE", daily, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 19, 18, 17, 16, 15);
    ChartFrame frame = ChartFx.open(instr, daily);
    addRsiPane(frame);
    List<Window> restored = restart(frame, false, () -> {});
    try
    {
      CompositeGraph chart = chartOf(restored, instr).getChart().getGraph();
      StudyGraph pane = ChartFx.fx(() -> { for (Graph g : chart.getGraphs()) if (g instanceof StudyGraph) return (StudyGraph)g; return null; });
      assertNotNull(pane, "the RSI's graph is back");
      assertEquals("ID_RSI", ChartFx.fx(() -> pane.getStudyWrapper().getStudyInfo().getID()));
    }
    finally
    {
      closeAll(restored);
    }
  }

  /** The chart with an RSI pane added, laid out and its analysis saved; the pane's height. */
  static double saveWithRsiPane(ChartFrame frame) throws Exception
  {
    addRsiPane(frame);
    ChartFx.fx(() -> { frame.getChart().getGraph().layoutGraphs(); return null; });
    double saved = paneHeight(frame.getChart().getGraph());
    ChartFx.fx(() -> { frame.getChart().getGraph().getAnalysis().save(frame.getChart().getGraph()); return null; });
    return saved;
  }

  /** The height of the chart's study pane once it is there and laid out. */
  static double paneHeight(CompositeGraph chart) throws Exception
  {
    ChartFx.waitFor(() -> chart.getGraphs().size() == 2 && chart.getGraphs().get(1).getNode().getHeight() > 0);
    return ChartFx.fx(() -> chart.getGraphs().get(1).getNode().getHeight());
  }

  /** A study of a saved analysis (Momentum, in a pane of its own) removed at the next start by the pane menu's Remove Graph marks the analysis, so Save is on and writes it without the study. */
  @Test
  void aStudyRemovedFromASavedAnalysisIsGoneAfterSave() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("UNMOM", daily, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 19, 18, 17, 16, 15);
    ChartFrame frame = ChartFx.open(instr, daily);
    addPane(frame, "ID_MOMENTUM");
    ChartFx.fx(() -> { frame.getChart().getGraph().getAnalysis().save(frame.getChart().getGraph()); return null; });
    List<Window> restored = restart(frame, true, () -> {});
    try
    {
      ChartFrame back = chartOf(restored, instr);
      CompositeGraph chart = back.getChart().getGraph();
      ChartFx.waitFor(() -> chart.getGraphs().size() == 2 && ((StudyGraph)chart.getGraphs().get(1)).getStudyWrapper() != null && ((StudyGraph)chart.getGraphs().get(1)).getStudyWrapper().getStudy() != null);
      ChartFx.fx(() -> { GlobalActions.removeGraph((StudyGraph)chart.getGraphs().get(1)); return null; });
      assertTrue(ChartFx.fx(() -> back.getActionRegistry().isEnabled(Enums.Action.SAVE)), "Save is on");
      ChartFx.fx(() -> back.getActionRegistry().perform(Enums.Action.SAVE));
      String saved = AnalysisDirectory.load(instr, "Primary Analysis").getData();
      assertFalse(saved.contains("ID_MOMENTUM"), saved);
    }
    finally
    {
      closeAll(restored);
    }
  }

  /** A study pane comes back at the height it had, though the window's first layout is at another size. */
  @Test
  void aRestoredStudyPaneKeepsItsHeight() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("TALL", daily, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 19, 18, 17, 16, 15);
    ChartFrame frame = ChartFx.open(instr, daily);
    double saved = saveWithRsiPane(frame);
    // The window is laid out once and grows before its chart is drawn, as at a new start
    List<Window> restored = restart(frame, true, () -> {
      for (Window w : Window.getWindows())
        if (w instanceof ChartFrame && instr.equals(((ChartFrame)w).getChart().getInstrument()))
        {
          w.getScene().getRoot().layout();
          w.setHeight(w.getHeight() + 200);
        }
    });
    try
    {
      assertEquals(saved, paneHeight(chartOf(restored, instr).getChart().getGraph()), 10, "the RSI pane's height");
    }
    finally
    {
      closeAll(restored);
    }
  }

  /** A study pane comes back at its height at every start, not a divider's width lower each time. */
  @Test
  void aRestoredStudyPaneKeepsItsHeightOverTwoStarts() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("TWICE", daily, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 19, 18, 17, 16, 15);
    ChartFrame frame = ChartFx.open(instr, daily);
    double saved = saveWithRsiPane(frame);
    List<Window> first = restart(frame, true, () -> {}), second = null;
    try
    {
      ChartFrame back = chartOf(first, instr);
      paneHeight(back.getChart().getGraph());
      ChartFx.fx(() -> { back.getChart().getGraph().getAnalysis().save(back.getChart().getGraph()); return null; });
      second = restart(back, true, () -> {});
      assertEquals(saved, paneHeight(chartOf(second, instr).getChart().getGraph()), 1, "the RSI pane's height");
    }
    finally
    {
      closeAll(first);
      if (second != null) closeAll(second);
    }
  }

  /** The next start reads the saved analysis of a restored window: a line drawn on it is listed by Save All, which writes it. */
  @Test
  void aRestoredWindowsChangedAnalysisIsListedBySaveAllAndWritten() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("RESAVE", daily, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
    ChartFrame frame = ChartFx.open(instr, daily);
    ChartFx.fx(() -> { frame.getChart().getGraph().getAnalysis().save(frame.getChart().getGraph()); return null; });
    List<Window> restored = restart(frame, true, () -> {});
    try
    {
      CompositeGraph chart = chartOf(restored, instr).getChart().getGraph();
      ChartFx.waitFor(() -> chart.getMainGraph().getBarModels() != null && chart.getMainGraph().getBarModels().size() == 10);
      line(chart);
      assertTrue(AnalysisCache.getDefinitions().contains(chart.getAnalysis()), "Save All lists the analysis");
      ChartFx.fx(() -> { GlobalActions.stopAllTasks(); return null; });
      String saved = AnalysisDirectory.load(instr, "Primary Analysis").getData();
      assertTrue(saved.contains("app.trendline.TrendLine"), saved);
    }
    finally
    {
      closeAll(restored);
    }
  }

  /** A line drawn on a saved analysis of one line, dropped by the quit's Discard All: the next start shows the analysis as saved. */
  @Test
  void aSavedAnalysisComesBackAsSavedAfterItsEditIsDiscardedAtTheQuit() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("DISCARD", daily, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
    ChartFrame frame = ChartFx.open(instr, daily);
    CompositeGraph chart = frame.getChart().getGraph();
    ChartFx.waitFor(() -> chart.getMainGraph().getBarModels().size() == 10);
    line(chart);
    ChartFx.fx(() -> { chart.getAnalysis().save(chart); return null; });
    line(chart);
    List<Window> restored = restart(frame, true, () -> {});
    try
    {
      CompositeGraph back = chartOf(restored, instr).getChart().getGraph();
      assertEquals(1, (int)ChartFx.fx(() -> back.getMainGraph().getAnalysisComponents().size()), "the saved line only");
    }
    finally
    {
      closeAll(restored);
    }
  }

  /** The grid turned off on a saved analysis with the grid, dropped by the quit's Discard All: the next start shows the grid. */
  @Test
  void aSavedAnalysisGridComesBackAsSavedAfterItsChangeIsDiscardedAtTheQuit() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("DISCGRID", daily, 10, 11, 12, 13, 14);
    ChartFrame frame = ChartFx.open(instr, daily);
    CompositeGraph chart = frame.getChart().getGraph();
    ChartFx.fx(() -> { chart.getSettings().setShowGrid(true); chart.getAnalysis().save(chart); chart.getSettings().setShowGrid(false); return null; });
    List<Window> restored = restart(frame, true, () -> {});
    try
    {
      assertTrue(ChartFx.fx(() -> chartOf(restored, instr).getChart().getGraph().getSettings().isShowGrid()), "the saved grid");
    }
    finally
    {
      closeAll(restored);
    }
  }

  /** A restart with nothing done leaves the restored window's analysis, never saved, unchanged (Save All off). */
  @Test
  void aRestoredUnsavedAnalysisIsNotChanged() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("UNCHG", daily, 10, 11, 12);
    List<Window> restored = restart(ChartFx.open(instr, daily), true, () -> {});
    try
    {
      CompositeGraph chart = chartOf(restored, instr).getChart().getGraph();
      ChartFx.waitFor(() -> chart.getMainGraph().getBarModels() != null && chart.getMainGraph().getBarModels().size() == 3);
      assertFalse(ChartFx.fx(() -> chart.getAnalysis().isModified()), "the restored analysis is unchanged");
    }
    finally
    {
      closeAll(restored);
    }
  }

  /** A line drawn on a scan result's chart (its own primary analysis) stays off the saved primary analysis after a restart. */
  @Test
  void aScanChartsLineStaysOffTheSavedAnalysisAfterARestart() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("SCANLN", daily, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
    ChartFrame saved = ChartFx.open(instr, daily);
    line(saved.getChart().getGraph());
    ChartFx.fx(() -> { saved.getChart().getGraph().getAnalysis().save(saved.getChart().getGraph()); return null; });
    ChartFx.close(saved);
    ChartFrame scan = ChartFx.fx(() -> { ChartFrame f = new ChartFrame(AnalysisCache.getDefinition(instr), daily); f.show(); return f; });
    ChartFx.waitFor(() -> scan.getChart().getGraph().getMainGraph().getBarModels() != null && scan.getChart().getGraph().getMainGraph().getBarModels().size() == 10);
    line(scan.getChart().getGraph());
    List<Window> restored = restart(scan, true, () -> {});
    try
    {
      CompositeGraph chart = chartOf(restored, instr).getChart().getGraph();
      ChartFx.waitFor(() -> chart.getMainGraph().getBarModels() != null && chart.getMainGraph().getBarModels().size() == 10);
      assertEquals(1, ChartFx.fx(() -> chart.getMainGraph().getAnalysisComponents().size()), "the scan chart's line only");
      assertTrue(ChartFx.fx(() -> chart.getAnalysis() != AnalysisCache.get("Primary Analysis", instr)), "not the saved analysis");
    }
    finally
    {
      closeAll(restored);
    }
  }

  /** A chart window saved (SAVE) with the trade history of its account shown: no exception at a bar update, nor after a restart, and its markers as before, drawn from the account's trades */
  @Test
  void aChartSavedWithItsTradeHistoryComesBackWithItsMarkers() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("THSAVED", daily, 10, 11, 12, 13, 14, 15);
    Account account = new Account("THSAVED") { @Override public boolean isReplay() { return true; } };
    ServiceHome.addAccount(account);
    ChartFrame frame = ChartFx.open(instr, daily);
    java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
    java.io.PrintStream err = System.err;
    System.setErr(new java.io.PrintStream(log, true));
    List<Window> restored = new ArrayList<>();
    try
    {
      ChartFx.fx(() -> {
        frame.getChart().setAccount(account);
        frame.getChart().getGraph().getSettings().showHistoryProperty().set(true);
        for (int i = 0; i < 2; i++)
          TradeHistoryDirectory.register(instr, "THSAVED-" + i, "u", account.getAccountID(), null, null, null, ChartFx.START + (1 + 2 * i) * daily.getSizeMillis(),
              null, i == 0 ? OrderAction.BUY : OrderAction.SELL, 100, 12.5f, 0, true, 0);
        frame.getActionRegistry().perform(Enums.Action.SAVE);
        return null;
      });
      trade(frame, 15.05f);
      restored.addAll(restart(frame, true, () -> {}));
      ChartFrame back = chartOf(restored, instr);
      ChartFx.waitFor(() -> back.getChart().getGraph().getMainGraph().getBarModels() != null);
      // the history shown again (the chart keeps no View toggle)
      ChartFx.fx(() -> {
        back.getChart().setAccount(account);
        back.getChart().getGraph().getSettings().showHistoryProperty().set(true);
        return null;
      });
      trade(back, 15.1f);
      List<String> markers = ChartFx.fx(() -> {
        List<String> l = new ArrayList<>();
        for (Object f : back.getChart().getGraph().getMainGraph().getTopFigures())
          if (f instanceof TradeHistoryFigure) l.add(String.valueOf(((TradeHistoryFigure)f).getTradeHistory()));
        return l;
      });
      System.setErr(err);
      assertEquals("", log.toString().lines().filter(s -> s.contains("Exception")).findFirst().orElse(""));
      assertEquals(2, markers.size(), markers.toString());
    }
    finally
    {
      System.setErr(err);
      closeAll(restored);
      ServiceHome.removeAccount(account);
    }
  }

  /** A trade at the price updates the chart's last bar */
  static void trade(ChartFrame frame, float price) throws Exception
  {
    LiveTicker.get(frame.getChart().getInstrument()).recordTick(TickFactory.create(price, 100, System.currentTimeMillis()));
    ChartFx.waitFor(() -> frame.getChart().getGraph().getDataModel().getLastBar().getClose() == price);
  }
}
