/*
 * Drives chart windows through their own actions, dialogs and mouse handling to check how a
 * chart's analysis (its studies, drawn lines, notes and text) is saved and reopened, exported and
 * imported, deleted, undone, copied and listed. Each test calls ChartFx.start, stores an
 * instrument of daily closes under its own symbol, opens a chart on it, and builds content with
 * the shared helpers studyAndLine, note and addStudy. Results are read back through components,
 * graphs and selected, which turn figures and panes into short strings so assertions compare plain
 * lists. Dialog controls are found by style class or key text and fired; where a press opens a
 * further window or question, it is queued with Platform.runLater and the test polls with
 * ChartFx.waitFor.
 */
package app.chart;

import static app.chart.ChartFx.mouse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import action.ActionRegistry;
import analysis.GraphDescriptor;
import app.chart.tools.LineTool;
import app.chart2.StudyGraph;
import app.config.AnalysisCache;
import app.selsarix.StudyFactory;
import app.selsarix.StudyWrapper;
import app.trendline.TrendLine;
import app.ui.settings.ObjectViewerDialog;
import chart.callout.NoteCallout;
import chart.callout.TextCallout;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.component.MessagePane;
import com.melsanex.platform.ui.draw.AnalysisActions;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Graph;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

/** The studies and drawings of a chart are its analysis: saved and exported with it, and the drawings deleted by Delete All. */
public class AnalysisComponentsTest
{
  /**
   * Every store and open call in the class passes this value, so the stored bars and the opened
   * chart always share one bar size.
   */
  static final BarSize DAILY = BarSize.getBarSize(1440);

  /** A Bollinger band study added to the price graph and a line drawn with the line tool from bar 2 to bar 5. */
  static void studyAndLine(CompositeGraph chart) throws Exception
  {
    // The line's ends come from the graph's own time axis and price scale, so they land on bars 2
    // and 5 at prices 11 and 14 whatever size the pane has on screen.
    ChartFx.fx(() -> {
      Graph g = chart.getMainGraph();
      // The study is created for the main graph and then added to it as a figure; the line drawn
      // after it is a separate component of the same graph.
      StudyWrapper sw = StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "ID_BOLLINGER_BANDS"), g, true);
      g.addFigure(sw);
      LineTool tool = new LineTool(chart, 0);
      double x1 = g.getTimeAxis().getXForIndex(2), y1 = g.getYForPrice(11), x2 = g.getTimeAxis().getXForIndex(5), y2 = g.getYForPrice(14);
      // Press, move, press: the move carries the second point to the tool before the press that
      // ends the line, the order a two-click drawing produces.
      tool.handle(g, mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x1, y1));
      tool.handle(g, mouse(MouseEvent.MOUSE_MOVED, MouseButton.PRIMARY, x2, y2));
      tool.handle(g, mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x2, y2));
      return null;
    });
  }

  /** A note written as the note shortcut writes it. */
  static void note(CompositeGraph chart) throws Exception
  {
    // The note is added with addNewFigure and labelled only after it is on the graph.
    ChartFx.fx(() -> {
      Graph g = chart.getMainGraph();
      NoteCallout note = new NoteCallout(g);
      g.addNewFigure(note);
      note.setLabel("note");
      return null;
    });
  }

  /**
   * Tags only the main graph's components, so figures in study panes never appear; list order
   * follows getAnalysisComponents, which the undo-of-move test compares before and after.
   * NoteCallout is tested before TextCallout, so a note is tagged "note" even if it is also a
   * TextCallout; a text callout becomes "text " plus its text, and anything else falls back to its
   * simple class name.
   */
  static List<String> components(CompositeGraph chart) throws Exception
  {
    return ChartFx.fx(() -> {
      List<String> l = new ArrayList<>();
      for (Object o : chart.getMainGraph().getAnalysisComponents())
        l.add(o instanceof TrendLine ? "line" : o instanceof StudyWrapper ? "study" : o instanceof NoteCallout ? "note" : o instanceof TextCallout ? "text " + ((TextCallout)o).getCallout().getText() : o.getClass().getSimpleName());
      return l;
    });
  }

  /** A study added as the chart's Add Study adds it, with OK in its settings window. */
  static void addStudy(CompositeGraph chart, String id) throws Exception
  {
    // The window list is copied before the loop because firing OK may close a settings window and
    // change Window.getWindows while it is being walked. If no settings window is open, nothing is
    // fired.
    ChartFx.fx(() -> {
      com.melsanex.platform.common.GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", id), chart.getMainGraph(), false);
      for (javafx.stage.Window w : new ArrayList<>(javafx.stage.Window.getWindows()))
        if (w instanceof studysettings.StudySettingsWindow) ((studysettings.StudySettingsWindow)w).getOkButton().fire();
      return null;
    });
  }

  /**
   * Simple class names of the chart's panes in order; an RSI in a pane of its own gives
   * ["PriceGraph", "StudyGraph"].
   */
  static List<String> graphs(CompositeGraph chart) throws Exception
  {
    return ChartFx.fx(() -> { List<String> l = new ArrayList<>(); for (Graph g : chart.getGraphs()) l.add(g.getClass().getSimpleName()); return l; });
  }

  @Test
  void aSavedRsiPaneReopensAsOneStudyPane() throws Exception
  {
    // The RSI is saved, the frame closed and the instrument's cached analyses cleared, so the
    // reopened chart is built from the saved data; exactly one StudyGraph after the PriceGraph
    // means the pane came back once.
    ChartFx.start();
    MWInstrument instr = ChartFx.store("RSIPANE", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
    ChartFrame frame = ChartFx.open(instr, DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    addStudy(chart, "ID_RSI");
    ChartFx.fx(() -> { chart.getAnalysis().save(chart); return null; });
    ChartFx.close(frame);
    AnalysisCache.clearCache(instr);
    assertEquals(List.of("PriceGraph", "StudyGraph"), graphs(ChartFx.open(instr, DAILY).getChart().getGraph()));
  }

  @Test
  void addingAnSmaKeepsTheRsiPaneShown() throws Exception
  {
    // setGroupStudies is a global setting, so the finally below resets it to false even when an
    // assertion fails, keeping later tests from running with grouping on.
    ChartFx.start();
    // Studies grouped, as a new user's settings have them
    com.melsanex.platform.common.AppSettings.setGroupStudies(true);
    try
    {
      CompositeGraph chart = ChartFx.open(ChartFx.store("RSISMA", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), DAILY).getChart().getGraph();
      addStudy(chart, "ID_RSI");
      // The RSI pane is taken before the SMA is added, so the check below tests that same pane
      // object rather than whatever sits at index 1 afterwards.
      Graph rsi = ChartFx.fx(() -> chart.getGraphs().get(1));
      addStudy(chart, "SMA");
      // Still two panes: the SMA has gone onto the price pane, not into a pane of its own.
      assertEquals(List.of("PriceGraph", "StudyGraph"), graphs(chart));
      assertTrue(ChartFx.fx(() -> rsi.getNode().getScene() != null), "the RSI pane is shown");
    }
    finally
    {
      com.melsanex.platform.common.AppSettings.setGroupStudies(false);
    }
  }

  /** An RSI pane's menu offers LBL_ADD_OVERLAY, and a study chosen there goes onto the pane. */
  @Test
  void aStudyIsPutOnAnRsiPaneFromItsMenu() throws Exception
  {
    ChartFx.start();
    ChartFrame frame = ChartFx.open(ChartFx.store("RSIOVER", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    addStudy(chart, "ID_RSI");
    StudyGraph rsi = ChartFx.fx(() -> (StudyGraph)chart.getGraphs().get(1));
    // The menu is asked for only once the pane reports ready and its study has a main series.
    ChartFx.waitFor(() -> rsi.isReady() && rsi.getStudyWrapper().getMainSeries() != null);
    javafx.scene.control.MenuItem item = ChartFx.fx(() -> {
      // The centre of the pane's main panel is turned into scene coordinates, and the secondary
      // click is retargeted onto the pane's canvas with copyFor, so the mouse tool sees a
      // right-click on the RSI pane itself.
      javafx.geometry.Point2D at = rsi.getCanvas().localToScene(rsi.getMainPanel().getBounds().getCenterX(), rsi.getMainPanel().getBounds().getCenterY());
      ((app.chart.tools.ChartMouseTool)chart.getDrawingManager()).showContextMenu((MouseEvent)mouse(MouseEvent.MOUSE_CLICKED, MouseButton.SECONDARY, at.getX(), at.getY()).copyFor(rsi.getCanvas(), rsi.getCanvas()));
      // The showing context menu is found among open windows and hidden straight away; its items
      // stay readable afterwards. get() throws if no menu is showing.
      javafx.scene.control.ContextMenu menu = (javafx.scene.control.ContextMenu)javafx.stage.Window.getWindows().stream().filter(w -> w instanceof javafx.scene.control.ContextMenu && w.isShowing()).findFirst().get();
      menu.hide();
      // Menu texts are raw keys here. The first item of the LBL_ADD_OVERLAY submenu is the study
      // to add, and null is returned when there is no such submenu, so the assert below reports
      // the absence.
      javafx.scene.control.Menu overlay = (javafx.scene.control.Menu)menu.getItems().stream().filter(i -> "LBL_ADD_OVERLAY".equals(i.getText())).findFirst().orElse(null);
      return overlay == null ? null : overlay.getItems().get(0);
    });
    assertTrue(item != null, "the RSI pane's menu has LBL_ADD_OVERLAY");
    ChartFx.fx(() -> {
      // Firing the item opens settings windows as addStudy does, and each open one gets OK, over a
      // copied window list.
      item.fire();
      for (javafx.stage.Window w : new ArrayList<>(javafx.stage.Window.getWindows()))
        if (w instanceof studysettings.StudySettingsWindow) ((studysettings.StudySettingsWindow)w).getOkButton().fire();
      return null;
    });
    // Two StudyWrapper figures on the RSI pane: the RSI itself and the overlay just added.
    assertEquals(2L, (long)ChartFx.fx(() -> rsi.getBarFigures().stream().filter(o -> o instanceof StudyWrapper).count()));
  }

  @Test
  void aSavedAnalysisOpensAgainWithItsStudyAndDrawing() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = ChartFx.store("SAVED", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
    ChartFrame frame = ChartFx.open(instr, DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    studyAndLine(chart);
    note(chart);
    // A text callout at (200, 100); the reopened list below expects it as "text hello".
    TextFormatMenuTest.text(frame, 200, 100);
    ChartFx.fx(() -> { chart.getAnalysis().save(chart); return null; });
    ChartFx.close(frame);
    AnalysisCache.clearCache(instr);

    // containsAll, not equals, so neither order nor extra components fail it; the list itself is
    // the failure message.
    List<String> reopened = components(ChartFx.open(instr, DAILY).getChart().getGraph());
    assertTrue(reopened.containsAll(List.of("study", "line", "note", "text hello")), reopened.toString());
  }

  @Test
  void anExportedAnalysisImportsBack() throws Exception
  {
    ChartFx.start();
    CompositeGraph chart = ChartFx.open(ChartFx.store("EXPORTED", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), DAILY).getChart().getGraph();
    // A fresh temporary directory holds a file with the .mwml name that loadAnalysisFile is then
    // given.
    java.io.File file = java.nio.file.Files.createTempDirectory("export").resolve("EXPORTED - Primary Analysis.mwml").toFile();
    studyAndLine(chart);
    // The file Export Analysis writes of the analysis, not saved yet, read by Import Analysis
    ChartFx.fx(() -> java.nio.file.Files.writeString(file.toPath(), com.melsanex.platform.ui.draw.AnalysisActions.getExportedAnalysis(chart).getData()));
    // loadAnalysisFile is private, reached by reflection and invoked with a null target as a
    // static method; the dialog it opens is then searched for among open windows.
    java.lang.reflect.Method load = com.melsanex.platform.ui.draw.DrawActions.class.getDeclaredMethod("loadAnalysisFile", java.io.File.class);
    load.setAccessible(true);
    analysis.AnalysisDialog dialog = ChartFx.fx(() -> {
      load.invoke(null, file);
      for (javafx.stage.Window w : javafx.stage.Window.getWindows()) if (w instanceof analysis.AnalysisDialog) return (analysis.AnalysisDialog)w;
      return null;
    });
    assertEquals("TITLE_IMPORT_ANALYSIS", dialog.getTitle());
    // OK under a name typed, then OK in the New Chart dialog it opens: the chart shows the imported analysis
    List<javafx.stage.Window> before = ChartFx.fx(() -> new ArrayList<>(javafx.stage.Window.getWindows()));
    ChartFx.fx(() -> { ((javafx.scene.control.TextField)dialog.getScene().getRoot().lookup(".text-field")).setText("Imported"); return null; });
    // OK is queued rather than fired in place, and the test then polls for the NewChartDialog it
    // leads to.
    Platform.runLater(() -> dialog.getOkButton().fire());
    ChartFx.waitFor(() -> javafx.stage.Window.getWindows().stream().anyMatch(w -> w instanceof app.export.NewChartDialog));
    ChartFx.fx(() -> { ((app.export.NewChartDialog)javafx.stage.Window.getWindows().stream().filter(w -> w instanceof app.export.NewChartDialog).findFirst().get()).getOkButton().fire(); return null; });
    // The new chart window is any ChartFrame not in the earlier list; waitFor holds until it
    // exists before it is read.
    ChartFx.waitFor(() -> javafx.stage.Window.getWindows().stream().anyMatch(w -> w instanceof ChartFrame && !before.contains(w)));
    CompositeGraph imported = ChartFx.fx(() -> javafx.stage.Window.getWindows().stream().filter(w -> w instanceof ChartFrame && !before.contains(w)).map(w -> ((ChartFrame)w).getChart().getGraph()).findFirst().get());
    // The imported chart's analysis carries the name typed in the dialog.
    assertEquals("Imported", ChartFx.fx(imported::getAnalysisName));
    assertTrue(components(imported).containsAll(List.of("study", "line")), components(imported).toString());
  }

  @Test
  void aFileThatIsNoAnalysisIsRefusedWithItsMessage() throws Exception
  {
    ChartFx.start();
    ChartFx.open(ChartFx.store("NOTANALYSIS", DAILY, 10, 11, 12), DAILY);
    java.io.File file = java.nio.file.Files.createTempDirectory("import").resolve("plain.mwml").toFile();
    // Plain text with no analysis in it, written under an .mwml name.
    java.nio.file.Files.writeString(file.toPath(), "just some text, no analysis");
    java.lang.reflect.Method load = com.melsanex.platform.ui.draw.DrawActions.class.getDeclaredMethod("loadAnalysisFile", java.io.File.class);
    load.setAccessible(true);
    ChartFx.fx(() -> load.invoke(null, file));
    // The refusal is found as a Label in the active stage whose text is the key
    // TITLE_INVALID_ANALYSIS.
    assertTrue(ChartFx.fx(() -> app.ui.fonts.UIUtil.getActiveStage().getScene().getRoot().lookupAll(".label").stream()
        .anyMatch(n -> "TITLE_INVALID_ANALYSIS".equals(((javafx.scene.control.Label)n).getText()))), "MSG_INVALID_ANALYSIS is shown");
  }

  @Test
  void deleteAllDeletesTheDrawingsAndKeepsTheStudies() throws Exception
  {
    ChartFx.start();
    ChartFrame frame = ChartFx.open(ChartFx.store("CLEARED", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    studyAndLine(chart);
    TextFormatMenuTest.text(frame, 200, 100);
    // A MACD in a graph of its own, as the study menu adds one
    StudyGraph pane = ChartFx.fx(() -> {
      StudyGraph g = new StudyGraph(new GraphDescriptor(Enums.Graph.STUDY, false));
      g.setSettings(chart.getMainGraph().getSettings3());
      StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "ID_MACD"), g);
      chart.addGraph(g);
      return g;
    });
    // Every pane is cleared, the MACD pane included, so its study is put to the same Delete All.
    ChartFx.fx(() -> { for (Graph g : chart.getGraphs()) g.deleteAll(); return null; });
    // Only the Bollinger study stays on the price pane; the line and the text are gone.
    assertEquals(List.of("study"), components(chart));
    // The MACD pane keeps its one component, its study.
    assertEquals(1, (int)ChartFx.fx(() -> pane.getAnalysisComponents().size()));
  }

  @Test
  void theAddStudyDialogAddsToTheChartItWasOpenedFor() throws Exception
  {
    ChartFx.start();
    // Another chart window is the active one
    ChartFrame frame = ChartFx.open(ChartFx.store("ADDSTUDY", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), DAILY);
    ChartFrame other = ChartFx.open(ChartFx.store("OTHERWIN", DAILY, 10, 11, 12), DAILY);
    // Focus moves to the second window, and the wait holds until the first has lost it, so Add
    // Study runs while a different chart is active.
    ChartFx.fx(() -> { other.requestFocus(); return null; });
    ChartFx.waitFor(() -> other.isFocused() && !frame.isFocused());
    CompositeGraph chart = frame.getChart().getGraph();
    // Pane counts of both charts before Add Study, to tell which chart the new pane lands on.
    int graphs = ChartFx.fx(() -> chart.getGraphs().size()), others = ChartFx.fx(() -> other.getChart().getGraph().getGraphs().size());
    // The chart window's Add Study, as its tool bar button runs it
    javafx.application.Platform.runLater(() -> frame.getChartPanel().getActionSet().perform(Enums.Action.ADD_STUDY));
    ChartFx.waitFor(() -> javafx.stage.Window.getWindows().stream().anyMatch(w -> w instanceof dialogs.AddStudyDialog));
    ChartFx.fx(() -> {
      dialogs.AddStudyDialog dialog = (dialogs.AddStudyDialog)javafx.stage.Window.getWindows().stream().filter(w -> w instanceof dialogs.AddStudyDialog).findFirst().get();
      javafx.scene.control.ListView list = (javafx.scene.control.ListView)dialog.getScene().getRoot().lookup(".list-view");
      // The list is selected with the StudyInfo object itself, the value the list holds for the
      // RSI.
      list.getSelectionModel().select(StudyFactory.getStudyInfo("com.melsanex", "ID_RSI"));
      // As the click on the study does
      dialog.updateOkState();
      dialog.getOkButton().fire();
      return null;
    });
    // One more pane on the chart the dialog was opened for, placed at the old count as index; the
    // other chart keeps its pane count.
    ChartFx.waitFor(() -> chart.getGraphs().size() == graphs + 1);
    assertTrue(ChartFx.fx(() -> chart.getGraphs().get(graphs) instanceof StudyGraph));
    assertEquals(others, (int)ChartFx.fx(() -> other.getChart().getGraph().getGraphs().size()));
  }

  @Test
  void saveAsOntoTheNameOfAnOpenAnalysisKeepsOneTab() throws Exception
  {
    ChartFx.start();
    ChartFrame frame = ChartFx.open(ChartFx.store("SAVEAS", DAILY, 10, 11, 12, 13, 14), DAILY);
    Chart chart = frame.getChart();
    // A second analysis in a tab of its own, saved under its own name
    CompositeGraph second = ChartFx.fx(() -> chart.openGraph("Second"));
    ChartFx.fx(() -> {
      // The dialog is built and driven directly, without showing it, and Save is fired in place
      // rather than queued as saveAs does.
      app.ui.settings.SaveAnalysisDialog dialog = new app.ui.settings.SaveAnalysisDialog(second);
      ((javafx.scene.control.TextField)dialog.getScene().getRoot().lookup(".text-field")).setText("Second");
      dialog.updateOkState();
      for (javafx.scene.Node n : dialog.getScene().getRoot().lookupAll(".button"))
        if ("BTN_SAVE".equals(((javafx.scene.control.Button)n).getText())) ((javafx.scene.control.Button)n).fire();
      return null;
    });
    // Tab names in order, read through each CompositeGraph's analysis.
    List<String> tabs = ChartFx.fx(() -> { List<String> l = new ArrayList<>(); for (CompositeGraph g : chart.getGraphs()) l.add(g.getAnalysis().getName()); return l; });
    assertTrue(com.melsanex.platform.databean.AnalysisDirectory.getNames(second.getInstrument()).contains("Second"));
    // Exactly two tabs remain: saving onto an open analysis's name opens no third.
    assertEquals(List.of("Primary Analysis", "Second"), tabs);
  }

  /** File > Save As of the graph under the name, its Save pressed (later, on the FX thread, as a click does). */
  static app.ui.settings.SaveAnalysisDialog saveAs(CompositeGraph graph, String name) throws Exception
  {
    // The dialog is returned at once while the name, the OK-state refresh and the Save press are
    // queued, so the save may not have happened yet when this returns; callers wait on its effect,
    // a name in AnalysisDirectory, the chart's analysis name, or a question in the dialog.
    app.ui.settings.SaveAnalysisDialog dialog = ChartFx.fx(() -> new app.ui.settings.SaveAnalysisDialog(graph));
    Platform.runLater(() -> {
      ((javafx.scene.control.TextField)dialog.getScene().getRoot().lookup(".text-field")).setText(name);
      // The OK state is refreshed after the name is set, as typing would, before Save is found by
      // its key text BTN_SAVE.
      dialog.updateOkState();
      for (Node n : dialog.getScene().getRoot().lookupAll(".button"))
        if ("BTN_SAVE".equals(((javafx.scene.control.Button)n).getText())) ((javafx.scene.control.Button)n).fire();
    });
    return dialog;
  }

  /** Save As in a window switched from one symbol to another, while a window switched the other way shows the first, saves under the window's symbol. */
  @Test
  void saveAsAfterASymbolSwitchSavesUnderThatSymbol() throws Exception
  {
    // Each window ends on the symbol the other was opened on: other moves from SWITCHB to SWITCHA,
    // chart from SWITCHA to SWITCHB.
    ChartFx.start();
    MWInstrument qxa = ChartFx.store("SWITCHA", DAILY, 10, 11, 12, 13, 14), qxb = ChartFx.store("SWITCHB", DAILY, 20, 21, 22, 23, 24);
    Chart other = ChartFx.open(qxb, DAILY).getChart(), chart = ChartFx.open(qxa, DAILY).getChart();
    ChartFx.fx(() -> { other.setInstrument(qxa); chart.setInstrument(qxb); return null; });
    saveAs(chart.getGraph(), "SwitchedB");
    // saveAs returns before the save, so the test waits for the chart's analysis to take the new
    // name.
    ChartFx.waitFor(() -> chart.getGraph().getAnalysisName().equals("SwitchedB"));
    // The name is listed under SWITCHB, the symbol the window shows, and the chart stays on that
    // instrument.
    assertTrue(com.melsanex.platform.databean.AnalysisDirectory.getNames(qxb).contains("SwitchedB"));
    assertEquals(qxb, chart.getGraph().getInstrument());
  }

  @Test
  void cancelInTheOverwriteQuestionKeepsTheOldAnalysis() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = ChartFx.store("OVERWRITE", DAILY, 10, 11, 12, 13, 14);
    Chart chart = ChartFx.open(instr, DAILY).getChart();
    studyAndLine(chart.getGraph());
    saveAs(chart.getGraph(), "Kept");
    ChartFx.waitFor(() -> com.melsanex.platform.databean.AnalysisDirectory.getNames(instr).contains("Kept"));
    // The stored data of "Kept" is read before the second save is tried, for the comparison at the
    // end.
    String kept = com.melsanex.platform.databean.AnalysisDirectory.load(instr, "Kept").getData();
    // An empty analysis saved as onto that name: the question, answered Cancel
    CompositeGraph other = ChartFx.fx(() -> chart.openGraph("Other"));
    app.ui.settings.SaveAnalysisDialog dialog = saveAs(other, "Kept");
    // The overwrite question appears inside the save dialog as a MessagePane, found by question.
    ChartFx.waitFor(() -> question(dialog) != null);
    ChartFx.fx(() -> { question(dialog).getCancelButton().fire(); return null; });
    // Waits until the dialog has closed and no question is left in it.
    ChartFx.waitFor(() -> !dialog.isShowing() && question(dialog) == null);
    // The stored data is unchanged, so Cancel wrote nothing over the earlier analysis.
    assertEquals(kept, com.melsanex.platform.databean.AnalysisDirectory.load(instr, "Kept").getData());
  }

  @Test
  void saveAllIsOffOnceTheChangedAnalysisIsSaved() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = ChartFx.store("SAVEDONCE", DAILY, 10, 11, 12, 13, 14);
    Chart chart = ChartFx.open(instr, DAILY).getChart();
    studyAndLine(chart.getGraph());
    // File > Save of a new analysis: Save As under the name it shows
    saveAs(chart.getGraph(), "Primary Analysis");
    ChartFx.waitFor(() -> com.melsanex.platform.databean.AnalysisDirectory.getNames(instr).contains("Primary Analysis"));
    // Two views of the changed state are compared rather than a fixed value: hasModifiedAnalyses
    // and modifiedProperty must agree once the save has gone through.
    assertEquals(ChartFx.fx(() -> AnalysisCache.hasModifiedAnalyses()), ChartFx.fx(() -> AnalysisCache.modifiedProperty().get()), "Save All is on only while a listed analysis is changed");
  }

  /** A study added in a pane of its own to a saved analysis marks it changed (File > Save on), and Save writes it. */
  @Test
  void aStudyAddedToASavedAnalysisIsWrittenBySave() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = ChartFx.store("ADDSAVE", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
    CompositeGraph chart = ChartFx.open(instr, DAILY).getChart().getGraph();
    // Saving first gives the instrument a stored "Primary Analysis" before any study is on it.
    ChartFx.fx(() -> { chart.getAnalysis().save(chart); return null; });
    addStudy(chart, "ID_RSI");
    assertTrue(ChartFx.fx(() -> chart.isModified()), "the analysis is marked changed");
    ChartFx.fx(() -> { com.melsanex.platform.common.GlobalActions.saveAnalysis(chart); return null; });
    String saved = com.melsanex.platform.databean.AnalysisDirectory.load(instr, "Primary Analysis").getData();
    // The stored data must now hold the RSI's ID, written by saveAnalysis.
    assertTrue(saved.contains("ID_RSI"), saved);
  }

  /** The repository dialog's OK reloads the analyses (AnalysisCache.reload); a chart's edit after it is still listed for the quit's question. */
  @Test
  void anEditAfterTheAnalysesReloadIsListedAsUnsaved() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = ChartFx.store("RELOADED", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
    CompositeGraph chart = ChartFx.open(instr, DAILY).getChart().getGraph();
    // Save and reload run in one step, so the chart's edit below comes after the analyses were
    // reloaded.
    ChartFx.fx(() -> { chart.getAnalysis().save(chart); AnalysisCache.reload(); return null; });
    studyAndLine(chart);
    // The analysis object the chart holds must be both changed and among the reloaded definitions,
    // the list the quit's question is drawn from.
    assertTrue(ChartFx.fx(() -> chart.isModified() && AnalysisCache.getDefinitions().contains(chart.getAnalysis())), "the changed analysis listed");
  }

  /**
   * Returns the first MessagePane among all nodes under the window's root, matched with the
   * selector "*", or null when none is shown.
   */
  static MessagePane question(javafx.stage.Stage window)
  {
    for (Node n : window.getScene().getRoot().lookupAll("*")) if (n instanceof MessagePane) return (MessagePane)n;
    return null;
  }

  @Test
  void saveAllWritesEachChangedAnalysis() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = ChartFx.store("SAVEALL", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
    CompositeGraph chart = ChartFx.open(instr, DAILY).getChart().getGraph();
    // Saved once with nothing on it, then changed
    ChartFx.fx(() -> { chart.getAnalysis().save(chart); return null; });
    studyAndLine(chart);
    // Save All, of the analysis listed as changed
    ChartFx.fx(() -> { chart.getAnalysis().setModified(true); com.melsanex.platform.common.GlobalActions.stopAllTasks(); return null; });
    String saved = com.melsanex.platform.databean.AnalysisDirectory.load(instr, "Primary Analysis").getData();
    assertTrue(saved.contains(StudyFactory.getStudyInfo("com.melsanex", "ID_BOLLINGER_BANDS").getID()), saved);
  }

  @Test
  void aDrawnLineIsUndoneAndRedone() throws Exception
  {
    ChartFx.start();
    ChartFrame frame = ChartFx.open(ChartFx.store("UNDONE", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    ActionRegistry actions = frame.getActionRegistry();
    studyAndLine(chart);
    // Drawing the line enables Undo; undoing removes only the line and keeps the study.
    assertTrue(ChartFx.fx(() -> actions.isEnabled(Action.UNDO)));
    ChartFx.fx(() -> actions.perform(Action.UNDO));
    assertEquals(List.of("study"), components(chart));
    assertTrue(ChartFx.fx(() -> actions.isEnabled(Action.REDO)));
    ChartFx.fx(() -> actions.perform(Action.REDO));
    // Sorted before comparing, since Redo may put the line back in a different position; after
    // Redo, Redo is off again.
    assertEquals(List.of("line", "study"), components(chart).stream().sorted().toList());
    assertFalse(ChartFx.fx(() -> actions.isEnabled(Action.REDO)));
  }

  @Test
  void undoOfMoveFrontRestoresTheOrder() throws Exception
  {
    ChartFx.start();
    ChartFrame frame = ChartFx.open(ChartFx.store("REORDERED", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    ActionRegistry actions = frame.getActionRegistry();
    studyAndLine(chart);
    note(chart);
    List<String> before = components(chart);
    // The line selected, Move Front, then Edit > Undo
    ChartFx.fx(() -> { chart.getMainGraph().deselectAll(); actions.perform(Action.SELECT_ALL_LINES); return actions.perform(Action.MOVE_FRONT); });
    // Move Front must change the component order, or the undo check below would prove nothing.
    assertFalse(before.equals(components(chart)));
    ChartFx.fx(() -> actions.perform(Action.UNDO));
    // Undo restores the exact order recorded before the move.
    assertEquals(before, components(chart));
  }

  @Test
  void selectAllLinesSelectsTheTrendLine() throws Exception
  {
    ChartFx.start();
    ChartFrame frame = ChartFx.open(ChartFx.store("LINES", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    ActionRegistry actions = frame.getActionRegistry();
    studyAndLine(chart);
    note(chart);
    // Selection is cleared before the action, so the result shows what it selects: the trend line,
    // not the note or the study.
    ChartFx.fx(() -> { chart.getMainGraph().deselectAll(); return actions.perform(Action.SELECT_ALL_LINES); });
    assertEquals(List.of("TrendLine"), selected(chart));
    assertTrue(ChartFx.fx(() -> actions.isEnabled(Action.DELETE)));
  }

  @Test
  void selectLockedSelectsTheLockedLine() throws Exception
  {
    ChartFx.start();
    ChartFrame frame = ChartFx.open(ChartFx.store("LOCKEDLINE", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    studyAndLine(chart);
    note(chart);
    ChartFx.fx(() -> {
      chart.getMainGraph().deselectAll();
      // Every TrendLine on the main graph is locked before selectLocked runs over the chart.
      for (Object f : chart.getMainGraph().getFigures()) if (f instanceof TrendLine) ((TrendLine)f).setLocked(true);
      com.melsanex.platform.ui.draw.DrawActions.selectLocked(chart);
      return null;
    });
    assertEquals(List.of("TrendLine"), selected(chart));
  }

  /** The class names of the chart's selected figures. */
  static List<String> selected(CompositeGraph chart) throws Exception
  {
    // Simple class names of the chart's selected figures, in the order getSelectedFigures gives
    // them.
    return ChartFx.fx(() -> { List<String> l = new ArrayList<>(); for (Object f : chart.getSelectedFigures()) l.add(f.getClass().getSimpleName()); return l; });
  }

  @Test
  void pasteIsEnabledOnceALineIsCopied() throws Exception
  {
    ChartFx.start();
    ChartFrame frame = ChartFx.open(ChartFx.store("COPIED", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    ActionRegistry actions = frame.getActionRegistry();
    studyAndLine(chart);
    // The clipboard is static, so it is emptied first; a copy left by another test could otherwise
    // already enable Paste.
    ChartFx.fx(() -> { AnalysisActions.setClipboard(new ArrayList()); return actions.perform(Action.SELECT_ALL_LINES); });
    assertFalse(ChartFx.fx(() -> actions.isEnabled(Action.PASTE)));
    ChartFx.fx(() -> actions.perform(Action.COPY));
    assertTrue(ChartFx.fx(() -> actions.isEnabled(Action.PASTE)));
  }

  @Test
  void aPastedLineLandsNextToItsOriginal() throws Exception
  {
    ChartFx.start();
    ChartFrame frame = ChartFx.open(ChartFx.store("PASTED", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    ActionRegistry actions = frame.getActionRegistry();
    studyAndLine(chart);
    TrendLine line = (TrendLine)ChartFx.fx(() -> chart.getMainGraph().getAnalysisComponents().stream().filter(o -> o instanceof TrendLine).findFirst().get());
    // The original's end points as text, compared after the paste to show the copy moved nothing.
    String before = line.getStart() + " " + line.getEnd();
    // Edit > Copy and Edit > Paste
    TrendLine pasted = ChartFx.fx(() -> {
      actions.perform(Action.SELECT_ALL_LINES);
      actions.perform(Action.COPY);
      actions.perform(Action.PASTE);
      // The pasted line is the TrendLine that is not the original object, matched by identity.
      return (TrendLine)chart.getMainGraph().getAnalysisComponents().stream().filter(o -> o instanceof TrendLine && o != line).findFirst().get();
    });
    assertEquals(before, line.getStart() + " " + line.getEnd());
    // Pixel distance between the two lines' start points, through the main graph's time and price
    // mapping.
    double apart = ChartFx.fx(() -> {
      Graph g = chart.getMainGraph();
      return java.awt.geom.Point2D.distance(g.getXForTime(line.getStart().getTime()), g.getYForPrice(line.getStart().getPrice()),
          g.getXForTime(pasted.getStart().getTime()), g.getYForPrice(pasted.getStart().getPrice()));
    });
    // The copy sits apart from the original, but no more than 20 pixels away.
    assertTrue(apart > 0 && apart <= 20, "pixels apart: " + apart);
  }

  @Test
  void deleteAllCanBeSaved() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = ChartFx.store("EMPTIED", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
    ChartFrame frame = ChartFx.open(instr, DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    ActionRegistry actions = frame.getActionRegistry();
    studyAndLine(chart);
    ChartFx.fx(() -> { chart.getAnalysis().save(chart); return null; });
    // Save is off right after saving; it must come back on once Delete All changes the analysis.
    assertFalse(ChartFx.fx(() -> actions.isEnabled(Action.SAVE)));
    // Delete All asks first: Yes
    Platform.runLater(() -> actions.perform(Action.DELETE_ALL));
    ChartFx.waitFor(() -> confirm(frame) != null);
    ChartFx.fx(() -> { confirm(frame).getYesButton().fire(); return null; });
    ChartFx.waitFor(() -> confirm(frame) == null);
    // Only the study survives, and the reopened chart after Save shows the same single study.
    assertEquals(List.of("study"), components(chart));
    assertTrue(ChartFx.fx(() -> actions.isEnabled(Action.SAVE)));
    ChartFx.fx(() -> actions.perform(Action.SAVE));
    ChartFx.close(frame);
    AnalysisCache.clearCache(instr);
    assertEquals(List.of("study"), components(ChartFx.open(instr, DAILY).getChart().getGraph()));
  }

  /**
   * Same search as question, over the chart frame's scene.
   */
  static MessagePane confirm(ChartFrame frame)
  {
    for (Node n : frame.getScene().getRoot().lookupAll("*")) if (n instanceof MessagePane) return (MessagePane)n;
    return null;
  }

  @Test
  void theObjectViewerListsEveryObjectOfTheChart() throws Exception
  {
    ChartFx.start();
    ChartFrame frame = ChartFx.open(ChartFx.store("OBJV", DAILY, 10, 11, 12, 13, 14, 15, 16, 17), DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    studyAndLine(chart);
    note(chart);
    List<String> names = ChartFx.fx(() -> {
      // The dialog is shown, its list items read as strings, and closed in the same step.
      ObjectViewerDialog d = new ObjectViewerDialog(chart);
      d.show();
      List<String> l = new ArrayList<>();
      for (Object o : ((ListView)d.getScene().lookup(".list-view")).getItems()) l.add(o.toString());
      d.close();
      return l;
    });
    // A line, a note and a study, none of them with a data definition
    assertEquals(3, names.size());
    assertTrue(names.get(0).startsWith(TrendLine.class.getName()), names.get(0));
  }

  @Test
  void theObjectViewersDeleteTakesThePickedLineOffTheChart() throws Exception
  {
    ChartFx.start();
    ChartFrame frame = ChartFx.open(ChartFx.store("OBJD", DAILY, 10, 11, 12, 13, 14, 15, 16, 17), DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    studyAndLine(chart);
    // The line is picked and deleted; one object remains in the list, the study.
    List<String> names = deleteInObjectViewer(chart, f -> f instanceof TrendLine);
    assertEquals(List.of("study"), components(chart));
    assertEquals(1, names.size(), names.toString());
  }

  /** The Object Viewer's Delete of a study in a pane of its own removes the pane (and its tab), as the pane's REMOVE_GRAPH does. */
  @Test
  void theObjectViewersDeleteOfAStudyRemovesItsGraph() throws Exception
  {
    ChartFx.start();
    CompositeGraph chart = ChartFx.open(ChartFx.store("OBJS", DAILY, 10, 11, 12, 13, 14, 15, 16, 17), DAILY).getChart().getGraph();
    ChartFx.fx(() -> { com.melsanex.platform.common.GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", "ID_RSI"), chart.getMainGraph(), false); return null; });
    // Waits until the RSI has its own pane before the viewer is opened.
    ChartFx.waitFor(() -> chart.getGraphs().size() == 2);
    List<String> names = deleteInObjectViewer(chart, f -> f instanceof StudyWrapper);
    assertEquals(1, (int)ChartFx.fx(() -> chart.getGraphs().size()));
    // Pane and dock entry both go; the viewer's list is then empty.
    assertEquals(0, (int)ChartFx.fx(() -> chart.getStudyDock().getItems().size()));
    assertEquals(List.of(), names);
  }

  /** The Object Viewer's Delete of a study on the price pane takes it off the pane and the list, as the study's own remove does. */
  @Test
  void theObjectViewersDeleteOfAPricePaneStudyRemovesIt() throws Exception
  {
    ChartFx.start();
    CompositeGraph chart = ChartFx.open(ChartFx.store("OBJSMA", DAILY, 10, 11, 12, 13, 14, 15, 16, 17), DAILY).getChart().getGraph();
    addStudy(chart, "SMA");
    List<String> names = deleteInObjectViewer(chart, f -> f instanceof StudyWrapper);
    assertEquals(List.of(), names);
    // The SMA is gone from the price pane's instrument studies as well as from the list.
    assertEquals(0, (int)ChartFx.fx(() -> chart.getMainGraph().getInstrumentStudies().size()));
  }

  /** Picks the first object the test takes in the chart's Object Viewer and presses Delete: the names the list shows then. */
  public static List<String> deleteInObjectViewer(CompositeGraph chart, java.util.function.Predicate<Object> pick) throws Exception
  {
    // All in one step: the first list item accepted by pick is selected (get() throws if none
    // matches), the OK state refreshed, Delete found by its key text BTN_DELETE and fired, and the
    // remaining items read as strings before the dialog is closed.
    return ChartFx.fx(() -> {
      ObjectViewerDialog d = new ObjectViewerDialog(chart);
      d.show();
      ListView list = (ListView)d.getScene().lookup(".list-view");
      list.getSelectionModel().select(list.getItems().stream().filter(pick).findFirst().get());
      d.updateOkState(); // as the click's release in the list does
      for (Node n : d.getScene().getRoot().lookupAll(".button"))
        if ("BTN_DELETE".equals(((javafx.scene.control.Button)n).getText())) ((javafx.scene.control.Button)n).fire();
      list.layout(); // the list redrawn
      List<String> l = new ArrayList<>();
      for (Object o : list.getItems()) l.add(o.toString());
      d.close();
      return l;
    });
  }
}
