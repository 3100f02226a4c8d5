/*
 * Drives real chart windows end to end, as a user would: most tests store a few bars for a fresh
 * symbol with ChartFx.store, open a ChartFrame on them and act through the window's controls,
 * actions or tools. They then check what was drawn, the data model, the stored bars or the window
 * itself. Work on the scene goes through ChartFx.fx, which hands back its callable's value, and
 * results that arrive later are polled with ChartFx.waitFor rather than read at once. Tests that
 * change shared state (the current License, the user-agent stylesheet, the saved AppSettings) put
 * it back in a finally block. clickWithTool returns the dialog a tool click opened, and applyEdit
 * sets one of that dialog's spinners and applies it.
 */
package app.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import action.ActionRegistry;
import app.dialog.AnalyzeDialog;
import app.export.NewChartDialog;
import app.license.License;
import app.ui.settings.EditDataDialog;
import app.window.ChartLinkSelector;
import app.window.InstrumentSelector;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.Tool;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.SeriesPlayer;
import com.melsanex.platform.ui.draw.component.graph.BarFigure;
import com.melsanex.platform.ui.draw.component.graph.GraphPane;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;

import java.awt.geom.Point2D;
import java.io.File;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A chart window of stored daily bars, as a user sees and moves it. */
class ChartWindowTest
{
  /**
   * The bar size built from 1440 that most tests store and open.
   * aStoredBarsDataEditKeepsItsNewHigh reads stored bars with a DataRequest of the same 1440, so
   * the request matches the stored series.
   */
  static final BarSize DAILY = BarSize.getBarSize(1440);

  /**
   * Runs once, before any test, so every window below opens on a started toolkit and loaded
   * settings.
   */
  @BeforeAll
  static void start() throws Exception
  {
    // Must come before AppSettings.load, and before any ChartFx.open in the tests.
    ChartFx.start();
    // A new user's settings, as the start loads them
    AppSettings.load();
  }

  @Test
  void aRisingBarIsDrawnInTheUpColour() throws Exception
  {
    // The second bar opens at 10 and closes at 12
    ChartFrame frame = ChartFx.open(ChartFx.store("CNDL", DAILY, 10, 12), DAILY);
    // The price graph, whose bar figures and theme the pixel check below uses.
    Graph g = frame.getChart().getGraph().getMainGraph();
    // Large enough that the bar's points fall inside it wherever the chart lays the bar out. An
    // RGB image is opaque, so the pixel read back carries full alpha, as the theme colour's getRGB
    // does.
    BufferedImage image = new BufferedImage(3000, 3000, BufferedImage.TYPE_INT_RGB);
    // The bar is looked up and painted inside ChartFx.fx, and the figure is returned so its points
    // can be read afterwards.
    BarFigure rising = ChartFx.fx(() -> {
      // The range runs from START to one bar length later, so it takes in the first two daily
      // bars. The last one in the list is the second bar, the rising one.
      List<BarFigure> bars = g.getBarComponentsInRange(ChartFx.START, ChartFx.START + DAILY.getSizeMillis());
      BarFigure b = bars.get(bars.size() - 1);
      b.paint(image.createGraphics());
      return b;
    });
    // Its wick, from the high down to the body
    Point2D high = rising.getHighPoint();
    // Screen y grows downward, so y + 1 is one pixel below the high, on the wick rather than the
    // bar's tip.
    assertEquals(g.getBarTheme().PRICE_UP_BAR.getRGB(), image.getRGB((int)high.getX(), (int)high.getY() + 1));
  }

  /** OHLC, HLC and HA_OHLC, set as the bar-type box sets them, draw each bar from its high down to its low, nothing above the high, its close tick on the right. */
  @Test
  void ohlcBarsAreDrawnFromTheHighToTheLow() throws Exception
  {
    // One window serves all three bar types, which are switched in turn on the same chart.
    ChartFrame frame = ChartFx.open(ChartFx.store("OHLC", DAILY, 10, 12), DAILY);
    Graph g = frame.getChart().getGraph().getMainGraph();
    for (BarType type : new BarType[] { BarType.OHLC, BarType.HLC, BarType.HA_OHLC }) {
      // A new ARGB image for each type, so pixels the bar leaves alone stay 0 (fully transparent).
      // That is what lets the first check below mean "nothing drawn".
      BufferedImage image = new BufferedImage(3000, 3000, BufferedImage.TYPE_INT_ARGB);
      BarFigure bar = ChartFx.fx(() -> {
        // Sets the graph's barType property, the way the bar-type box does, before the figure is
        // fetched and painted, so the figure is drawn in the new type.
        frame.getChart().getGraph().getProperty("barType").setValue(type);
        List<BarFigure> bars = g.getBarComponentsInRange(ChartFx.START, ChartFx.START + DAILY.getSizeMillis());
        BarFigure b = bars.get(bars.size() - 1);
        b.paint(image.createGraphics());
        return b;
      });
      Point2D high = bar.getHighPoint(), low = bar.getLowPoint(), close = bar.getClosePoint();
      // Two pixels above the high must still be 0 (untouched), so no part of the bar reaches above
      // its high.
      assertEquals(0, image.getRGB((int)high.getX(), (int)high.getY() - 2), type + " drawn above its high");
      // One pixel above the low must be drawn, so the bar's line reaches down to the low.
      assertTrue(image.getRGB((int)low.getX(), (int)low.getY() - 1) != 0, type + " not drawn down to its low");
      // Two pixels right of the close point, on its rounded row, must be drawn. That pixel is the
      // close tick.
      assertTrue(image.getRGB((int)close.getX() + 2, (int)Math.round(close.getY())) != 0, type + " has no close tick on its right");
    }
    ChartFx.close(frame);
  }

  /** The end of the top tool bar (the bar-size box, the component panel's toggle), cut by a narrower window, is reached through its overflow button. */
  @Test
  void aHeikinAshiBarOpensAtTheMidpointOfThePreviousHeikinAshiBar() throws Exception
  {
    // Four bars with closes 10 to 13, so there are three consecutive pairs to compare.
    ChartFrame frame = ChartFx.open(ChartFx.store("HAOPEN", DAILY, 10, 11, 12, 13), DAILY);
    // The raw list of bar models. Each element is cast to Bar below.
    List bars = ChartFx.fx(() -> frame.getChart().getGraph().getMainGraph().getBarModels());
    // Heikin Ashi plot values are asked for with this type, while the stored bars underneath stay
    // plain.
    BarType ha = BarType.HA_CANDLE;
    // Starts at 1 because the first bar has no previous bar whose midpoint could set its open.
    for (int i = 1; i < bars.size(); i++) {
      Bar prev = (Bar)bars.get(i - 1), bar = (Bar)bars.get(i);
      // Example: if the previous bar's Heikin Ashi open is 10 and its close is 11, this bar's
      // Heikin Ashi open must be (10 + 11) / 2 = 10.5. The 1e-4 tolerance absorbs float rounding.
      assertEquals((prev.getPlotOpen(BarData.PRICE, ha) + prev.getPlotClose(BarData.PRICE, ha)) / 2, bar.getPlotOpen(BarData.PRICE, ha), 1e-4);
    }
  }

  @Test
  void theEndOfTheTopToolBarIsReachedInANarrowWindow() throws Exception
  {
    // The program's dark stylesheet, loaded from a path relative to the working directory, so the
    // tool bar is laid out with its real sizes.
    ChartFx.fx(() -> { Application.setUserAgentStylesheet(new File("styles/black_mamba.css").toURI().toString()); return null; });
    // The try/finally makes sure the default stylesheet comes back even when an assertion fails.
    try
    {
      ChartFrame frame = ChartFx.open(ChartFx.store("WIDE", DAILY, 10, 11), DAILY);
      // Narrows the window to 1500 so the top tool bar cannot show all its items.
      ChartFx.fx(() -> { frame.setWidth(1500); return null; });
      // Looked up by the style class the top tool bar carries.
      ToolBar bar = ChartFx.fx(() -> (ToolBar)frame.getScene().lookup(".tool-bar-top"));
      // The overflow button is the node inside the tool bar that carries this style class.
      Region more = ChartFx.fx(() -> (Region)bar.lookup(".tool-bar-overflow-button"));
      // The button only shows once layout finds items that do not fit, so the test waits until it
      // is visible and has a width.
      ChartFx.waitFor(() -> more.isVisible() && more.getWidth() > 0);
      // The button's right edge, in scene coordinates, must lie within the 1500-wide window, or
      // the cut-off items could not be reached.
      assertTrue(ChartFx.fx(() -> more.localToScene(more.getLayoutBounds()).getMaxX()) <= 1500, "the overflow button is inside the window");
      ChartFx.close(frame);
    }
    finally
    {
      // Passing null returns to the platform's default user-agent stylesheet for the tests that
      // follow.
      ChartFx.fx(() -> { Application.setUserAgentStylesheet(null); return null; });
    }
  }

  /** The chosen tab of a chart window draws its close mark under the program's stylesheet. */
  @Test
  void theChosenTabDrawsItsCloseMark() throws Exception
  {
    // The same dark stylesheet as above, restored to the default in the finally block.
    ChartFx.fx(() -> { Application.setUserAgentStylesheet(new File("styles/black_mamba.css").toURI().toString()); return null; });
    try
    {
      ChartFrame frame = ChartFx.open(ChartFx.store("TABMARK", DAILY, 10, 11), DAILY);
      // The chart's centre is its tab pane, one tab per open analysis.
      javafx.scene.control.TabPane tabs = (javafx.scene.control.TabPane)frame.getChart().getCenter();
      // A second analysis makes a tab that can be closed.
      ChartFx.fx(() -> frame.getChart().openGraph("T2"));
      // Waits for layout, because close buttons exist in the scene graph before any of them is
      // shown.
      ChartFx.waitFor(() -> tabs.lookupAll(".tab-close-button").stream().anyMatch(javafx.scene.Node::isVisible));
      Region close = ChartFx.fx(() -> (Region)tabs.lookupAll(".tab-close-button").stream().filter(javafx.scene.Node::isVisible).findFirst().get());
      // Transparent fill, so pixels the mark does not paint have opacity 0 in the snapshot.
      javafx.scene.SnapshotParameters clear = new javafx.scene.SnapshotParameters();
      clear.setFill(javafx.scene.paint.Color.TRANSPARENT);
      javafx.scene.image.Image mark = ChartFx.fx(() -> close.snapshot(clear, null));
      // The centre pixel of the button's snapshot must have some opacity, so the mark itself is
      // painted and not just its box.
      assertTrue(mark.getPixelReader().getColor((int)mark.getWidth() / 2, (int)mark.getHeight() / 2).getOpacity() > 0, "the mark's middle is drawn");
      ChartFx.close(frame);
    }
    finally
    {
      ChartFx.fx(() -> { Application.setUserAgentStylesheet(null); return null; });
    }
  }

  /**
   * Go To Date on an hourly chart whose bars run past the picked day: the day's last bar is the last one it draws,
   * also for a day with fewer bars before it than the chart shows.
   */
  @Test
  void goToDateShowsThePickedDay() throws Exception
  {
    // Hourly bars, sized by the minute count 60.
    BarSize hourly = BarSize.getBarSize(60);
    // 300 flat bars at 10, so the series runs for days past any day the test picks.
    double[] closes = new double[300];
    java.util.Arrays.fill(closes, 10);
    ChartFrame frame = ChartFx.open(ChartFx.store("GOTO", hourly, closes), hourly);
    CompositeGraph chart = frame.getChart().getGraph();
    SeriesPlayer player = chart.getDataModel();
    // Waits until the chart has scrolled to its latest bars, well away from both days picked
    // below.
    ChartFx.waitFor(() -> player.getStartIndex() > 100);
    // The day and its end are worked out in the chart's own time zone, as the dialog's date is.
    java.time.ZoneId zone = chart.getSettings().getTimeZone().toZoneId();
    // a day far from the first bar, then the first bar's day
    for (int bar : new int[] { 250, 0 }) {
      // The calendar day, in the chart's zone, that holds the bar of that index, counted one hour
      // per bar from START.
      java.time.LocalDate day = java.time.Instant.ofEpochMilli(ChartFx.START + bar * hourly.getSizeMillis()).atZone(zone).toLocalDate();
      ChartFx.goToDate(frame, day);
      // One hour before the next day's midnight, which is the start of the day's last hourly bar.
      // Example: for a day D, the last bar starts at 23:00 on D.
      long last = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - hourly.getSizeMillis();
      // getBarAtPrevious is expected to be the last bar drawn, so its start time must be exactly
      // that last hourly bar.
      ChartFx.waitFor(() -> chart.getMainGraph().getBarAtPrevious().getStartTime() == last);
    }
    ChartFx.close(frame);
  }

  @Test
  void theBarSizeSelectorOnceShownOffersTheOfaToolChooser() throws Exception
  {
    // Two stored bars are enough; the test is about the selector tool bar, not the data.
    ChartFrame frame = ChartFx.open(ChartFx.store("SELECTOR", DAILY, 10, 11), DAILY);
    // View > SHOW_BAR_SIZE_SELECTOR
    ChartFx.fx(() -> { frame.getChartPanel().getActionSet().perform(Action.SHOW_BAR_SIZE_SELECTOR); return null; });
    // The bar-size selector tool bar, found by its style class once the action has shown it.
    ToolBar bar = ChartFx.fx(() -> (ToolBar)frame.getScene().lookup(".tool-bar-bs_selector"));
    ChartFx.fx(() -> {
      ((javafx.scene.control.Button)bar.getItems().get(AppSettings.getBarSelectors(null).indexOf(BarSize.getBarSize(10080)))).fire();
      // Sets every OfaToolControl on the selector bar to the buy tool, as a user picking from its
      // chooser would.
      for (Object n : bar.getItems()) if (n instanceof app.window.OfaToolControl) ((app.window.OfaToolControl)n).setValue(Tool.OFA_BUY_TOOL);
      return null;
    });
    // The chart panel's bar size must now be the size of the button fired.
    assertEquals(BarSize.getBarSize(10080), frame.getChartPanel().barSizeProperty().get());
    // Picking the buy tool installs an OfaBuySellTool as the graph's drawing manager.
    assertTrue(frame.getChart().getGraph().getDrawingManager() instanceof ofa.OfaBuySellTool, "the OFA buy tool is picked");
    ChartFx.close(frame);
  }

  /** The tool combo offers the OFA tools, which place orders, only to a licence with the trading feature and the OFA module. */
  @Test
  void theToolComboOffersTheOfaToolsOnlyWithTradingAndTheOfaModule() throws Exception
  {
    // One instrument is shared by the four windows opened in the loop.
    MWInstrument instr = ChartFx.store("OFAGATE", DAILY, 10, 11, 12);
    // Three licences of one key, which differ below only in edition and modules.
    License trade = new License("AB12-CD34-EF56-GH78-IJ90-KL12"), ofaOnly = new License("AB12-CD34-EF56-GH78-IJ90-KL12"), both = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    // The trading edition without the OFA module.
    trade.setEdition(Edition.TRADE);
    // The OFA module on an edition without trading.
    ofaOnly.setEdition(Edition.ANALYST);
    ofaOnly.addModule(com.melsanex.platform.common.Enums.Module.OFA);
    both.setEdition(Edition.TRADE);
    both.addModule(com.melsanex.platform.common.Enums.Module.OFA);
    try {
      // null stands for no licence. Only the licence with both the trading edition and the OFA
      // module should unlock the tools.
      for (License lic : new License[] { null, trade, ofaOnly, both }) {
        // Set before the window opens, so its tool bar is built for this licence.
        License.setCurrent(lic);
        ChartFrame frame = ChartFx.open(instr, DAILY);
        // the top tool bar's tool combo (TB_CHOOSE_TOOL)
        List<Object> offered = ChartFx.fx(() -> List.copyOf(((app.window.ToolControl)((ToolBar)frame.getScene().lookup(".tool-bar-top")).getItems().stream()
            .filter(n -> n.getClass() == app.window.ToolControl.class).findFirst().get()).getItems()));
        // Expects true only for the licence with both; for null, trade and ofaOnly the tool must
        // be missing.
        assertEquals(lic == both, offered.contains(Tool.OFA_BUY_TOOL), "OFA_BUY_TOOL offered with " + (lic == null ? "no licence" : lic.getEdition() + " " + lic.getModules()));
        assertEquals(lic == both, offered.contains(Tool.OFA_SELL_TOOL));
        ChartFx.close(frame);
      }
    }
    finally { License.setCurrent(null); }
  }

  /** A tool group (Preferences > TITLE_TOOL_GROUPS) in the left tool bar's list is on a chart's left tool bar after two restarts, and picks its tools. */
  @Test
  void aToolGroupInTheLeftToolBarListIsShownAndPicksItsTools() throws Exception
  {
    // Both lists are kept so the finally block can restore and save them.
    List left = AppSettings.getLeftActions(), groups = AppSettings.getToolGroups();
    com.melsanex.platform.databean.ToolGroup group = new com.melsanex.platform.databean.ToolGroup("grp17");
    group.setName("H17 Grp");
    // Tools are listed by their ids. The list is a mutable ArrayList, which settings code may
    // change.
    group.setActionIds(new java.util.ArrayList(List.of("LINE_TOOL", "FIB_RETRACE_TOOL")));
    AppSettings.setToolGroups(new java.util.ArrayList(List.of(group)));
    // The left tool bar holds a plain tool and the group, side by side.
    AppSettings.setLeftToolbar(new java.util.ArrayList(List.of(Tool.LINE_TOOL, group)));
    try {
      // Two save, reset and load rounds, so the group and its place in the left tool bar must
      // survive being written and read back, not just held in memory.
      for (int restart = 0; restart < 2; restart++) { AppSettings.save(); AppSettings.resetDefaults(); AppSettings.load(); }
      ChartFrame frame = ChartFx.open(ChartFx.store("TGROUP", DAILY, 10, 11), DAILY);
      // The first ToolGroupControl on the left tool bar, or null if the group did not come back
      // from the settings.
      app.window.ToolGroupControl control = ChartFx.fx(() -> (app.window.ToolGroupControl)((ToolBar)frame.getScene().lookup(".tool-bar-left")).getItems().stream()
          .filter(n -> n instanceof app.window.ToolGroupControl).findFirst().orElse(null));
      // A missing control compares as null against the expected list and fails here, before the
      // setValue below could throw on null.
      assertEquals(List.of(Tool.LINE_TOOL, Tool.FIB_RETRACE_TOOL), control == null ? null : ChartFx.fx(() -> List.copyOf(control.getItems())));
      ChartFx.fx(() -> { control.setValue(Tool.FIB_RETRACE_TOOL); return null; });
      // Picking from the group's control sets the chart panel's tool.
      assertEquals(Tool.FIB_RETRACE_TOOL, frame.getChartPanel().getTool());
      ChartFx.close(frame);
    }
    finally { AppSettings.setToolGroups(groups); AppSettings.setLeftToolbar(left); AppSettings.save(); }
  }

  @Test
  void theFittedRangeHoldsTheHighestHigh() throws Exception
  {
    // The last bar's high, 58, is the highest
    ChartFrame frame = ChartFx.open(ChartFx.store("RNGE", DAILY, 50, 51, 53, 52, 57), DAILY);
    // The price pane whose vertical range is fitted to the bars.
    GraphPane pane = frame.getChart().getGraph().getMainGraph().getMainPanel();
    // The pane's maximum must settle at the highest high, 58, which comes from the last bar.
    ChartFx.waitFor(() -> pane.getMax() == 58);
    // The pane shows it below its top edge
    assertTrue(ChartFx.fx(() -> pane.toValue(pane.getTop())) > 58);
  }

  @Test
  void theSymbolBoxChangesTheChartsInstrument() throws Exception
  {
    // Two instruments with different closes, so the bars shown after the switch can be told apart.
    MWInstrument first = ChartFx.store("BOXA", DAILY, 10, 11, 12), other = ChartFx.store("BOXB", DAILY, 20, 21, 22);
    ChartFrame frame = ChartFx.open(first, DAILY);
    // The symbol box may be added after the window first shows, so the test waits for it.
    ChartFx.waitFor(() -> frame.getScene().getRoot().lookup(".instrument-selector") != null);
    InstrumentSelector box = ChartFx.fx(() -> (InstrumentSelector)frame.getScene().getRoot().lookup(".instrument-selector"));
    // Typing a symbol into the box's text is what switches the chart.
    ChartFx.fx(() -> { box.textProperty().set("BOXB"); return null; });
    Chart chart = frame.getChart();
    // The label changes only once the switch is done, so later checks wait for it.
    ChartFx.waitFor(() -> chart.labelProperty().get().contains("BOXB"));
    assertSame(other, chart.getGraph().getInstrument());
    assertTrue(frame.getTitle().startsWith("BOXB"), frame.getTitle());
    // Its price pane, in the window, shows the new instrument's bars
    Graph shown = chart.getGraph().getMainGraph();
    // Waits until the new main graph sits in this window's scene and holds all three of BOXB's
    // bars.
    ChartFx.waitFor(() -> shown.getNode().getScene() == frame.getScene() && shown.getBarModels() != null && shown.getBarModels().size() == 3);
    // The third bar's close, 22, comes from BOXB and not from BOXA.
    assertEquals(22f, ((Bar)shown.getBarModels().get(2)).getClose());

    // An import switches the chart itself, from its task: the window's title and box follow
    chart.setInstrument(first);
    ChartFx.waitFor(() -> chart.labelProperty().get().contains("BOXA"));
    assertEquals("BOXA", box.getSymbol());
    assertTrue(frame.getTitle().startsWith("BOXA"), frame.getTitle());
  }

  @Test
  void aSymbolSwitchShowsTheSavedDrawingsOfTheAnalysisSwitchedTo() throws Exception
  {
    // The drawing is saved on DRWB, and the window that switches to it opens on DRWA.
    MWInstrument first = ChartFx.store("DRWA", DAILY, 10, 11, 12), saved = ChartFx.store("DRWB", DAILY, 20, 21, 22);
    ChartFrame frame = ChartFx.open(saved, DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    // Adds a note drawing through the helper in AnalysisComponentsTest.
    AnalysisComponentsTest.note(chart);
    // Saving makes the note part of DRWB's stored analysis before its window closes.
    ChartFx.fx(() -> { chart.getAnalysis().save(chart); return null; });
    ChartFx.close(frame);
    // A second window on a different symbol, so the switch has to load DRWB's saved analysis.
    Chart other = ChartFx.open(first, DAILY).getChart();
    ChartFx.fx(() -> { other.setInstrument(saved); return null; });
    // The analysis switched to shows exactly the saved note.
    assertEquals(List.of("note"), AnalysisComponentsTest.components(other.getGraph()));
    // Loading saved drawings must not count as a change.
    assertFalse(ChartFx.fx(() -> other.getGraph().getAnalysis().isModified()), "nothing changed");
  }

  /** A study removed from a saved analysis stays removed after the symbol box goes to another symbol and back. */
  @Test
  void aRemovedStudyStaysRemovedAfterASymbolRoundTrip() throws Exception
  {
    MWInstrument first = ChartFx.store("RMSA", DAILY, 10, 11, 12, 13, 14, 15), other = ChartFx.store("RMSB", DAILY, 20, 21, 22);
    ChartFrame frame = ChartFx.open(first, DAILY);
    ChartFx.fx(() -> {
      CompositeGraph chart = frame.getChart().getGraph();
      // A study graph, not a main graph, that will hold the RSI study.
      app.chart2.StudyGraph g = new app.chart2.StudyGraph(new analysis.GraphDescriptor(com.melsanex.platform.common.Enums.Graph.STUDY, false));
      // Shares the main graph's settings, so the study pane matches the chart.
      g.setSettings(chart.getMainGraph().getSettings3());
      // Creates the RSI study from its id and puts it into the graph.
      app.selsarix.StudyFactory.createInstance(app.selsarix.StudyFactory.getStudyInfo("com.melsanex", "ID_RSI"), g);
      chart.addGraph(g);
      // Saved with the study, so the analysis read again below has two graphs.
      chart.getAnalysis().save(chart);
      return null;
    });
    // As at the next start, the analysis is read again
    ChartFx.close(frame);
    // Clears the cached analysis so the next window reads it from storage, as at a fresh start.
    app.config.AnalysisCache.clearCache(first);
    ChartFrame again = ChartFx.open(first, DAILY);
    CompositeGraph chart = again.getChart().getGraph();
    // The main graph plus the saved study graph.
    ChartFx.waitFor(() -> chart.getGraphs().size() == 2);
    // Removes the study graph at index 1 (index 0 is the main graph) through the same global
    // action the UI uses.
    ChartFx.fx(() -> { com.melsanex.platform.common.GlobalActions.removeGraph((app.chart2.StudyGraph)chart.getGraphs().get(1)); return null; });
    InstrumentSelector box = ChartFx.fx(() -> (InstrumentSelector)again.getScene().getRoot().lookup(".instrument-selector"));
    // Goes to RMSB and back to RMSA, waiting for each switch to finish before the next starts.
    for (MWInstrument instr : new MWInstrument[] { other, first }) {
      ChartFx.fx(() -> { box.textProperty().set(instr.getSymbol()); return null; });
      ChartFx.waitFor(() -> chart.getInstrument() == instr);
    }
    // One graph after the round trip, so the removed study was not brought back from the saved
    // analysis.
    assertEquals(1, (int)ChartFx.fx(() -> chart.getGraphs().size()));
    ChartFx.close(again);
  }

  @Test
  void aSymbolChangedInOneLinkedWindowReachesTheOther() throws Exception
  {
    // Both windows open on LINKA. Only one of them is switched, through its symbol box.
    MWInstrument first = ChartFx.store("LINKA", DAILY, 10, 11, 12), other = ChartFx.store("LINKB", DAILY, 20, 21, 22);
    ChartFrame one = ChartFx.open(first, DAILY), two = ChartFx.open(first, DAILY);
    // Both windows join the same link group, so a symbol change in one should reach the other.
    ChartFx.fx(() -> { one.setChartLink(com.melsanex.platform.common.Enums.ChartLink.LINK_1); two.setChartLink(com.melsanex.platform.common.Enums.ChartLink.LINK_1); return null; });
    InstrumentSelector box = ChartFx.fx(() -> (InstrumentSelector)one.getScene().getRoot().lookup(".instrument-selector"));
    ChartFx.fx(() -> { box.textProperty().set("LINKB"); return null; });
    // The second window's own box is never touched; its instrument changes only through the link.
    ChartFx.waitFor(() -> two.getChart().getGraph().getInstrument() == other);
    ChartFx.close(one);
    ChartFx.close(two);
  }

  /** A DOM window and a chart window on LINK_1: a watch list row's LINK1 (its menu item's call) and the chart's symbol box move the DOM. */
  @Test
  void aDomWindowOnALinkFollowsItsGroup() throws Exception
  {
    // Three instruments, one for the start and one for each way the link is moved.
    MWInstrument a = ChartFx.store("DOMLA", DAILY, 10, 11, 12), b = ChartFx.store("DOMLB", DAILY, 20, 21, 22), c = ChartFx.store("DOMLC", DAILY, 30, 31, 32);
    ChartFrame chart = ChartFx.open(a, DAILY);
    // The DOM window is made and shown inside ChartFx.fx, then both windows are put on LINK_1.
    app.dom.DomWindow dom = ChartFx.fx(() -> { app.dom.DomWindow d = new app.dom.DomWindow(a); d.show(); d.setChartLink(ChartLink.LINK_1); chart.setChartLink(ChartLink.LINK_1); return d; });
    // Sends instrument b to everything on LINK_1, as a watch list row's LINK1 item calls it. The
    // null leaves the last argument unset.
    ChartFx.fx(() -> { com.melsanex.platform.common.BarSizeUtil.applyLink(ChartLink.LINK_1, b, null); return null; });
    // Waiting on the chart shows the link has been applied before the DOM is checked.
    ChartFx.waitFor(() -> chart.getChart().getGraph().getInstrument() == b);
    assertSame(b, dom.getInstrument(), "the row's LINK1 moves the DOM");
    InstrumentSelector box = ChartFx.fx(() -> (InstrumentSelector)chart.getScene().getRoot().lookup(".instrument-selector"));
    // The second move starts from the chart's symbol box rather than a direct link call.
    ChartFx.fx(() -> { box.textProperty().set("DOMLC"); return null; });
    ChartFx.waitFor(() -> chart.getChart().getGraph().getInstrument() == c);
    assertSame(c, dom.getInstrument(), "the linked chart's symbol moves the DOM");
    ChartFx.close(chart);
    ChartFx.close(dom);
  }

  /** The left window's unsaved note on LNKN stays in both linked windows over a round trip of the link to LNKM. */
  @Test
  void aLinkedRoundTripKeepsTheUnsavedDrawings() throws Exception
  {
    // Two instruments. The note is drawn on LNKN before any linking.
    MWInstrument m = ChartFx.store("LNKM", DAILY, 10, 11, 12), n = ChartFx.store("LNKN", DAILY, 20, 21, 22);
    ChartFrame left = ChartFx.open(n, DAILY), right = ChartFx.open(m, DAILY);
    // An unsaved note, so it exists only in the left window's analysis.
    AnalysisComponentsTest.note(left.getChart().getGraph());
    ChartFx.fx(() -> { left.setChartLink(ChartLink.LINK_1); right.setChartLink(ChartLink.LINK_1); return null; });
    InstrumentSelector leftBox = ChartFx.fx(() -> (InstrumentSelector)left.getScene().getRoot().lookup(".instrument-selector"));
    InstrumentSelector rightBox = ChartFx.fx(() -> (InstrumentSelector)right.getScene().getRoot().lookup(".instrument-selector"));
    // The right window moves to LNKN first, so both windows show the left window's symbol before
    // the round trip.
    ChartFx.fx(() -> { rightBox.textProperty().set("LNKN"); return null; });
    ChartFx.waitFor(() -> right.getChart().getGraph().getInstrument() == n);
    // The left box goes to LNKM and back to LNKN. Each wait needs both windows to have arrived,
    // since the link moves the right one too.
    for (MWInstrument instr : new MWInstrument[] { m, n }) {
      ChartFx.fx(() -> { leftBox.textProperty().set(instr.getSymbol()); return null; });
      ChartFx.waitFor(() -> left.getChart().getGraph().getInstrument() == instr && right.getChart().getGraph().getInstrument() == instr);
    }
    // The note must still be in the left window after leaving and returning.
    assertEquals(List.of("note"), AnalysisComponentsTest.components(left.getChart().getGraph()));
    // The right window, back on LNKN, must show the same unsaved note.
    assertEquals(List.of("note"), AnalysisComponentsTest.components(right.getChart().getGraph()));
    ChartFx.close(left);
    ChartFx.close(right);
  }

  /** Two windows from New Chart, as the console's File menu opens them, with LINK_1 picked in the dialog's link row. */
  @Test
  void aNewChartWindowJoinsTheDialogsLink() throws Exception
  {
    MWInstrument first = ChartFx.store("DLGA", DAILY, 10, 11, 12), other = ChartFx.store("DLGB", DAILY, 20, 21, 22);
    // A licence the New Chart flow accepts, reset to none in the finally block.
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.ANALYST);
    License.setCurrent(lic);
    // Kept outside the try so the finally block can close every window that did open.
    ChartFrame[] frames = new ChartFrame[2];
    try {
      for (int i = 0; i < 2; i++) {
        // A snapshot of the open windows, so the frame the dialog opens can be told apart from
        // those already open.
        List<Window> before = ChartFx.fx(() -> new java.util.ArrayList<>(Window.getWindows()));
        // Not waited for: the dialog shown and waited for keeps the call from returning
        Platform.runLater(() -> GlobalActions.newChartWindow(first));
        ChartFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof NewChartDialog));
        ChartFx.fx(() -> {
          NewChartDialog d = (NewChartDialog)Window.getWindows().stream().filter(w -> w instanceof NewChartDialog).findFirst().get();
          // Every ChartLinkSelector among the dialog's combo boxes is set to LINK_1, as picking
          // the link row would.
          d.getScene().getRoot().lookupAll(".combo-box").stream().filter(n -> n instanceof ChartLinkSelector).forEach(n -> ((ChartLinkSelector)n).setValue(ChartLink.LINK_1));
          // OK closes the dialog and lets newChartWindow open the frame.
          d.getOkButton().fire();
          return null;
        });
        // The new frame is the ChartFrame that was not in the snapshot.
        ChartFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof ChartFrame && !before.contains(w)));
        frames[i] = ChartFx.fx(() -> (ChartFrame)Window.getWindows().stream().filter(w -> w instanceof ChartFrame && !before.contains(w)).findFirst().get());
        // The dialog's link choice carries into the frame.
        assertEquals(ChartLink.LINK_1, frames[i].getChartLink());
      }
      // The first frame's symbol box may come later than the frame itself.
      ChartFx.waitFor(() -> frames[0].getScene().getRoot().lookup(".instrument-selector") != null);
      InstrumentSelector box = ChartFx.fx(() -> (InstrumentSelector)frames[0].getScene().getRoot().lookup(".instrument-selector"));
      ChartFx.fx(() -> { box.textProperty().set("DLGB"); return null; });
      // The second frame was never touched, so only the shared link can have moved it.
      ChartFx.waitFor(() -> frames[1].getChart().getGraph().getInstrument() == other);
    }
    finally {
      License.setCurrent(null);
      // Frames that never opened are still null and are skipped.
      for (ChartFrame f : frames) if (f != null) ChartFx.close(f);
    }
  }

  @Test
  void scrollingBackReachesTheFirstBar() throws Exception
  {
    // Ten daily bars with indexes 0 to 9.
    ChartFrame frame = ChartFx.open(ChartFx.store("SCRL", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    // The time axis whose start index records the first bar shown.
    TimeAxis axis = chart.getMainGraph().getTimeAxis();
    // Forward to the last bar, then back past the first
    ChartFx.fx(() -> chart.scrollBy(10 * chart.getBarWidth(), 0));
    ChartFx.waitFor(() -> axis.getStartIndex() == 9);
    // Twenty bar widths back is more than the series holds, so the start must stop at bar 0 and
    // not go below it.
    ChartFx.fx(() -> chart.scrollBy(-20 * chart.getBarWidth(), 0));
    ChartFx.waitFor(() -> axis.getStartIndex() == 0);
    // Wider bars (Alt+wheel) from the last bar: back again to the first, drawn whole at the left edge
    ChartFx.fx(() -> chart.scrollBy(10 * chart.getBarWidth(), 0));
    // Wider bars by three pixels, as Alt+wheel would set them, and the same back scroll must still
    // stop at bar 0.
    ChartFx.fx(() -> { chart.setBarWidth(chart.getBarWidth() + 3); return null; });
    ChartFx.fx(() -> chart.scrollBy(-20 * chart.getBarWidth(), 0));
    ChartFx.waitFor(() -> axis.getStartIndex() == 0);
    // Bar 0's left edge (its centre minus half a bar width) must be at or right of the axis start,
    // so the first bar is drawn whole.
    assertTrue(axis.getXForIndex(0) - axis.getBarWidth() / 2.0 >= axis.getStartX());
  }

  @Test
  void aNewAnalysisNamesTheWindow() throws Exception
  {
    ChartFrame frame = ChartFx.open(ChartFx.store("NEWA", DAILY, 10, 11, 12), DAILY);
    // As the New Analysis dialog's OK opens it
    ChartFx.fx(() -> { frame.getChart().openGraph("Analysis2"); return null; });
    // The title joins the symbol and the analysis name with " - ".
    ChartFx.waitFor(() -> frame.getTitle().startsWith("NEWA - Analysis2"));
  }

  /** A new chart at the default 15 minutes of an instrument with daily bars only (as an import of daily bars marks it) shows its daily bars. */
  @Test
  void aNewFifteenMinuteChartOfADailyOnlyInstrumentShowsItsDailyBars() throws Exception
  {
    // Daily bars only.
    MWInstrument instr = ChartFx.store("DAYO", DAILY, 10, 11, 12);
    // Marks the instrument as having no intraday bars, as a daily import would.
    instr.setIntradayData(false);
    // Opened at the 15-minute size, which the instrument cannot supply.
    CompositeGraph g = ChartFx.open(instr, BarSize.getBarSize(15)).getChart().getGraph();
    // The chart must fall back to DAILY and show all three stored bars.
    ChartFx.waitFor(() -> DAILY.equals(g.getBarSize()) && g.getMainGraph().getBarModels().size() == 3);
  }

  @Test
  void aNewAnalysisKeepsTheChartsBarSize() throws Exception
  {
    ChartFrame frame = ChartFx.open(ChartFx.store("NEWD", DAILY, 10, 11, 12), DAILY);
    // openGraph returns the new analysis's composite graph, whose bar size is then read.
    CompositeGraph g = ChartFx.fx(() -> frame.getChart().openGraph("Analysis3"));
    // The new analysis keeps the window's daily size rather than a default size.
    assertEquals(DAILY, g.getBarSize());
  }

  @Test
  void theBarDataComboSetsTheChartsBarData() throws Exception
  {
    ChartFrame frame = ChartFx.open(ChartFx.store("BDATA", DAILY, 10, 11, 12), DAILY);
    CompositeGraph g = frame.getChart().getGraph();
    // The top toolbar's TB_BAR_DATA combo
    app.window.BarDataControl combo = ChartFx.fx(() -> (app.window.BarDataControl)((ToolBar)frame.getScene().lookup(".tool-bar-top"))
        .getItems().stream().filter(n -> n instanceof app.window.BarDataControl).findFirst().get());
    // A new chart starts on price data.
    assertEquals(BarData.PRICE, ChartFx.fx(() -> combo.getValue()));
    ChartFx.fx(() -> { combo.setValue(BarData.BID); return null; });
    // The choice reaches both the graph's settings and its data model.
    assertEquals(BarData.BID, g.getSettings().getBarData());
    assertEquals(BarData.BID, g.getDataModel().getBarData());
    ChartFx.close(frame);
  }

  /** SHOW_TRADE_PANEL, SHOW_DOM_PANEL and SHOW_TS_PANEL show their panels beside the chart, for its instrument; each CLOSE_PANEL hides its panel and turns its toggle off. */
  @Test
  void thePanelTogglesShowTheirPanelsBesideTheChart() throws Exception
  {
    MWInstrument instr = ChartFx.store("PANELS", DAILY, 10, 11, 12);
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.TRADE);
    License.setCurrent(lic);
    try {
      ChartFrame frame = ChartFx.open(instr, DAILY);
      Chart chart = frame.getChart();
      ActionRegistry actions = frame.getActionRegistry();
      // the panels at the chart's right
      java.util.concurrent.Callable<List<javafx.scene.Node>> beside = () -> chart.getRight() == null ? List.of() : List.copyOf(((javafx.scene.layout.Pane)chart.getRight()).getChildren());
      List<javafx.scene.Node> shown = ChartFx.fx(() -> {
        // The three actions run in this order, which fixes the order expected below.
        for (Action a : new Action[] { Action.SHOW_TRADE_PANEL, Action.SHOW_DOM_PANEL, Action.SHOW_TS_PANEL }) actions.perform(a);
        return beside.call();
      });
      // One panel per action, in the order the actions were performed.
      assertEquals(List.of(app.dom.OrderEntryPanel.class, app.dom.DomPanel.class, app.dom.TimeSalesPanel.class), shown.stream().map(Object::getClass).toList());
      // The DOM panel, at index 1, follows the chart's instrument.
      assertSame(instr, ((app.dom.DomPanel)shown.get(1)).getInstrument());
      assertSame(instr, ((app.dom.TimeSalesPanel)shown.get(2)).getInstrument());
      ChartFx.fx(() -> {
        // Only the DOM and time-and-sales panels (indexes 1 and 2) are closed. The trade panel is
        // left open.
        for (javafx.scene.Node panel : shown.subList(1, 3))
          ((ToolBar)panel.lookup(".tool-bar")).getItems().stream().filter(n -> n instanceof javafx.scene.control.Button && ((javafx.scene.control.Button)n).getTooltip() != null
              && "CLOSE_PANEL".equals(((javafx.scene.control.Button)n).getTooltip().getText())).forEach(n -> ((javafx.scene.control.Button)n).fire());
        return null;
      });
      // Only the trade panel is left beside the chart.
      assertEquals(List.of(shown.get(0)), ChartFx.fx(beside));
      // Closing from the panel must also turn its toggle action off.
      assertFalse(actions.get(Action.SHOW_DOM_PANEL).isSelected() || actions.get(Action.SHOW_TS_PANEL).isSelected());
      // The trade panel's toggle stays on because that panel was not closed.
      assertTrue(actions.get(Action.SHOW_TRADE_PANEL).isSelected());
      ChartFx.close(frame);
    }
    finally { License.setCurrent(null); }
  }

  /** After a SAVE of a new analysis (Save As under its name: the saved copy shown in a new graph, the old one closed), View > SHOW_HISTORY turns the trade history of the graph shown on */
  @Test
  void theViewTogglesDriveTheGraphShownAfterASaveAs() throws Exception
  {
    ChartFrame frame = ChartFx.open(ChartFx.store("TOGGLESAVED", DAILY, 10, 11, 12), DAILY);
    Chart chart = frame.getChart();
    CompositeGraph before = chart.getGraph();
    // Saving under a new name replaces the shown graph with the saved copy.
    AnalysisComponentsTest.saveAs(before, "Primary Analysis");
    // Waits until the old graph is gone and exactly one graph, a different one, is shown.
    ChartFx.waitFor(() -> chart.getGraphs().size() == 1 && chart.getGraph() != before);
    // Performed after the switch, so the toggle must act on the new graph and not the closed one.
    ChartFx.fx(() -> frame.getActionRegistry().perform(Action.SHOW_HISTORY));
    assertTrue(ChartFx.fx(() -> chart.getGraph().getSettings().isShowHistory()), "the shown graph's trade history is on");
    ChartFx.close(frame);
  }

  /** Three analyses in tabs, the second's closed by its tab's close button: the first and the third stay, each showing its own graph when chosen */
  @Test
  void closingATabTakesOnlyThatTab() throws Exception
  {
    // The first tab holds the default analysis, "Primary Analysis".
    ChartFrame frame = ChartFx.open(ChartFx.store("TABCLOSE", DAILY, 10, 11, 12), DAILY);
    Chart chart = frame.getChart();
    javafx.scene.control.TabPane tabs = (javafx.scene.control.TabPane)chart.getCenter();
    // Opens T2, then T3, then asks for T2 again. Going by the two tabs expected to remain, this
    // makes T2 the chosen tab, and its close button is the one clicked.
    ChartFx.fx(() -> { chart.openGraph("T2"); chart.openGraph("T3"); return chart.openGraph("T2"); });
    // the close button the chosen tab shows, as laid out: before a layout the new tabs' buttons and the one the tab
    // left still show, and while a new tab opens (150 ms) the layout hides its button
    java.util.function.Supplier<javafx.scene.Node> close = () -> { tabs.applyCss(); tabs.layout(); return tabs.lookupAll(".tab-close-button").stream().filter(javafx.scene.Node::isVisible).findFirst().orElse(null); };
    // Waits out the opening delay during which even the chosen tab's button is hidden.
    ChartFx.waitFor(() -> close.get() != null);
    List<String> seen = ChartFx.fx(() -> {
      // A primary press on the button, at its own origin, closes its tab.
      close.get().fireEvent(ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 0, 0));
      List<String> l = new java.util.ArrayList<>();
      for (javafx.scene.control.Tab t : tabs.getTabs()) {
        // Selecting each tab in turn checks that the chart shows that tab's own graph. A mismatch
        // adds " in another's tab" to the name.
        tabs.getSelectionModel().select(t);
        l.add(chart.getGraph().getAnalysisName() + (chart.getGraph() == t.getContent() ? "" : " in another's tab"));
      }
      return l;
    });
    // T2 is gone, and the two remaining tabs each show their own graph.
    assertEquals(List.of("Primary Analysis", "T3"), seen);
    ChartFx.close(frame);
  }

  @Test
  void savingClearsTheChangedMark() throws Exception
  {
    // Ten bars, so the saved analysis has data behind the note.
    ChartFrame frame = ChartFx.open(ChartFx.store("SAVD", DAILY, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), DAILY);
    CompositeGraph chart = frame.getChart().getGraph();
    ActionRegistry actions = frame.getActionRegistry();
    // Saving first means the note added next is the only unsaved change.
    ChartFx.fx(() -> { chart.getAnalysis().save(chart); return null; });
    AnalysisComponentsTest.note(chart);
    // The title's trailing "*" and the enabled SAVE action both mark the unsaved change.
    ChartFx.waitFor(() -> frame.getTitle().endsWith("*") && actions.isEnabled(Action.SAVE));
    ChartFx.fx(() -> actions.perform(Action.SAVE));
    ChartFx.waitFor(() -> !frame.getTitle().endsWith("*"));
    // After saving there is nothing left to save.
    assertFalse(ChartFx.fx(() -> actions.isEnabled(Action.SAVE)));
  }

  /** A chart window opened on a never-saved analysis, as File > New > Chart window opens it, is no change to save. */
  @Test
  void aNewChartWindowOnANeverSavedAnalysisIsNotMarked() throws Exception
  {
    ChartFrame frame = ChartFx.open(ChartFx.store("NOMARK", DAILY, 10, 11, 12), DAILY);
    // Opening a window on a new analysis is not a change.
    assertFalse(ChartFx.fx(() -> frame.getChart().getGraph().getAnalysis().isModified()));
    assertFalse(ChartFx.fx(() -> frame.getTitle().endsWith("*")), frame.getTitle());
  }

  @Test
  void showBottomToolbarShowsAndHidesIt() throws Exception
  {
    ChartFrame frame = ChartFx.open(ChartFx.store("BTTM", DAILY, 10, 11, 12), DAILY);
    // The bottom tool bar is absent from the scene at first.
    assertFalse(ChartFx.fx(() -> frame.getScene().getRoot().lookup(".tool-bar-bottom") != null));
    ChartFx.fx(() -> frame.getActionRegistry().perform(Action.SHOW_BOTTOM_TOOL_BAR));
    // Once shown, it is present and has items.
    assertTrue(ChartFx.fx(() -> !((javafx.scene.control.ToolBar)frame.getScene().getRoot().lookup(".tool-bar-bottom")).getItems().isEmpty()));
    // The same action hides it again, removing it from the scene.
    ChartFx.fx(() -> frame.getActionRegistry().perform(Action.SHOW_BOTTOM_TOOL_BAR));
    assertFalse(ChartFx.fx(() -> frame.getScene().getRoot().lookup(".tool-bar-bottom") != null));
  }

  /**
   * Picks the tool as the chart's tool menu does and clicks the bar of the index with it; the
   * window of the class that the click opens, once it shows (closed again), or what the click threw.
   */
  static Object clickWithTool(Chart chart, Tool tool, int index, Class<? extends Stage> opens) throws Exception
  {
    // Positions for the click come from the main price graph.
    Graph g = chart.getGraph().getMainGraph();
    // Sets the tool as the chart's tool menu does.
    ChartFx.fx(() -> { chart.getManager().toolProperty().set(tool); return null; });
    // Completed with the exception the click throws, or with null once the click returns normally.
    CompletableFuture<Throwable> thrown = new CompletableFuture<>();
    // Not waited for: a dialog shown and waited for keeps the click from returning
    Platform.runLater(() -> {
      try {
        // The bar's x on the time axis and the y of price 11, so the click lands at that price
        // level over the bar.
        double x = g.getTimeAxis().getXForIndex(index), y = g.getYForPrice(11);
        // Press, release and click, in that order, sent straight to the graph's canvas state as a
        // real click would send them.
        for (javafx.event.EventType<MouseEvent> t : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED))
          g.getCanvasState().handle(g, ChartFx.mouse(t, MouseButton.PRIMARY, x, y));
        thrown.complete(null);
      }
      catch (Throwable ex) { thrown.complete(ex); }
    });
    // Stops as soon as the click has thrown or a window of the wanted class is open. A normal
    // return leaves getNow(null) null, so that case waits for the window.
    ChartFx.waitFor(() -> thrown.getNow(null) != null || Window.getWindows().stream().anyMatch(opens::isInstance));
    // A click that threw returns its exception rather than a window.
    if (thrown.getNow(null) != null) return thrown.getNow(null);
    Stage w = ChartFx.fx(() -> (Stage)Window.getWindows().stream().filter(opens::isInstance).findFirst().get());
    // Closing the dialog lets the queued click return and complete the future.
    ChartFx.fx(() -> { w.close(); return null; });
    // Called only after the close, because get blocks until the click has returned. A click that
    // threw after the window opened fails here.
    assertNull(thrown.get());
    return w;
  }

  @Test
  void theElliottWaveMenuReachesThePriceAndTimeRatios() throws Exception
  {
    ChartFrame frame = ChartFx.open(ChartFx.store("EWMENU", DAILY, 10, 11, 12), DAILY);
    List<String> items = ChartFx.fx(() -> {
      List<String> l = new java.util.ArrayList<>();
      // Builds a fresh menu bar for the window and walks each submenu under LBL_ELLIOTT_WAVE, one
      // level deep, recording "submenu>item".
      for (javafx.scene.control.Menu m : new MainMenuBar(frame, frame).getMenus())
        if ("LBL_ELLIOTT_WAVE".equals(m.getText()))
          for (javafx.scene.control.MenuItem i : m.getItems())
            if (i instanceof javafx.scene.control.Menu) for (javafx.scene.control.MenuItem r : ((javafx.scene.control.Menu)i).getItems()) l.add(i.getText() + ">" + r.getText());
      return l;
    });
    // The price ratio submenu offers RATIO_3_VS_1 under its action name.
    assertTrue(items.contains("EW_PRICE_RATIOS>" + Action.RATIO_3_VS_1.getName()), items.toString());
    assertTrue(items.contains("EW_TIME_RATIOS>" + Action.TIME_THREE_VS_1.getName()), items.toString());
  }

  /** A chart window of a user without a licence offers no alert: none in its Chart menu, no alert button on its tool bars (as the console offers none). */
  @Test
  void anUnlicensedChartWindowOffersNoAlert() throws Exception
  {
    // No License.setCurrent here, so the window opens with whatever licence is current, which the
    // other tests reset to null.
    ChartFrame frame = ChartFx.open(ChartFx.store("NOALERT", DAILY, 10, 11, 12), DAILY);
    try {
      List<String> offered = ChartFx.fx(() -> {
        List<String> l = new java.util.ArrayList<>();
        // Top-level menu items only, plus the names from every tool bar's tool tips.
        for (javafx.scene.control.Menu m : new MainMenuBar(frame, frame).getMenus())
          for (javafx.scene.control.MenuItem i : m.getItems()) l.add(i.getText());
        for (javafx.scene.Node bar : frame.getScene().getRoot().lookupAll(".tool-bar"))
          for (javafx.scene.Node n : ((ToolBar)bar).getItems()) addTips(n, l);
        return l;
      });
      // Two items known to be offered must be found, so the empty alert list below shows that
      // alerts are missing and not that the collection failed.
      assertTrue(offered.contains(Action.CLEAR_DATA.getName()) && offered.contains(Action.SHOW_OBJECT_VIEWER.getName()), offered.toString());
      // The three alert actions' names.
      List<String> alerts = List.of(Action.CREATE_ALERT.getName(), Action.CANCEL_ALERTS.getName(), Action.ALERT_HISTORY_WINDOW.getName());
      assertEquals(List.of(), offered.stream().filter(alerts::contains).collect(java.util.stream.Collectors.toList()), "the alert items offered");
    }
    finally { ChartFx.close(frame); }
  }

  /** The actions' names in the tool tips of a tool bar item and the controls inside it. */
  static void addTips(javafx.scene.Node n, List<String> names)
  {
    // Keeps the text before the first " (" of the tool tip, so a tip such as "NAME (shortcut)"
    // yields just the action name.
    if (n instanceof javafx.scene.control.Control && ((javafx.scene.control.Control)n).getTooltip() != null)
      names.add(((javafx.scene.control.Control)n).getTooltip().getText().split(" \\(")[0]);
    // Walks down into containers, so controls nested in tool bar items are included too.
    if (n instanceof javafx.scene.Parent) for (javafx.scene.Node c : ((javafx.scene.Parent)n).getChildrenUnmodifiable()) addTips(c, names);
  }

  @Test
  void theAutoWaveToolAsksHowToAnalyseTheBars() throws Exception
  {
    // An edition that allows the auto wave tool, reset to none in the finally block.
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.ANALYST);
    License.setCurrent(lic);
    try {
      // Rising and falling closes, to give the wave tool swings to work on.
      Chart chart = ChartFx.open(ChartFx.store("AWAV", DAILY, 10, 14, 12, 20, 17, 23, 21), DAILY).getChart();
      // Clicks bar 3 and expects an AnalyzeDialog. Anything else (an exception or null) is shown
      // in the failure message.
      Object opened = clickWithTool(chart, Tool.AUTO_WAVE_TOOL, 3, AnalyzeDialog.class);
      assertTrue(opened instanceof AnalyzeDialog, String.valueOf(opened));
    }
    finally { License.setCurrent(null); }
  }

  @Test
  void theDataEditToolOpensTheEditorOfTheBarClicked() throws Exception
  {
    // Four bars. Bar 2 is clicked.
    Chart chart = ChartFx.open(ChartFx.store("DEDT", DAILY, 10, 12, 11, 13), DAILY).getChart();
    Object opened = clickWithTool(chart, Tool.DATA_EDIT_TOOL, 2, EditDataDialog.class);
    assertTrue(opened instanceof EditDataDialog, String.valueOf(opened));
  }

  @Test
  void aStoredBarsDataEditKeepsItsNewHigh() throws Exception
  {
    // Plain Bars, as the start reads the stored bars (ServiceHome.loadCacheFiles)
    MWInstrument instr = MWInstrument.create(new MWInstrument("DEDH", InstrumentType.STOCK, null, "USD"));
    List<Bar> bars = new java.util.ArrayList<>();
    for (int i = 0; i < 4; i++) {
      // Each bar starts one day after the last, from START.
      Bar b = new Bar(DAILY, ChartFx.START + i * DAILY.getSizeMillis());
      b.setOpen(11); b.setHigh(13); b.setLow(10); b.setClose(12); b.setVolume(1000);
      bars.add(b);
    }
    // Stores the four bars for the instrument before any window opens on it.
    ServiceHome.storeBars(instr, bars, true);
    Chart chart = ChartFx.open(instr, DAILY).getChart();
    // Opens the editor for bar 2, whose high is 13.
    EditDataDialog d = (EditDataDialog)clickWithTool(chart, Tool.DATA_EDIT_TOOL, 2, EditDataDialog.class);
    // High (its first spinner) 13 -> 13.5, then Apply
    ChartFx.fx(() -> {
      ((javafx.scene.control.Spinner)d.getScene().getRoot().lookup(".spinner")).getValueFactory().setValue(13.5);
      // Apply writes the edit to both the chart's bar and the store.
      d.getApplyButton().fire();
      return null;
    });
    // The chart's own copy of bar 2 holds the new high.
    assertEquals(13.5f, chart.getGraph().getDataModel().getBarList().get(2).getHigh());
    // Reads bar 2 back from storage over its own start time only, so the single bar returned must
    // have the new high.
    assertEquals(13.5f, ((Bar)ServiceHome.getBars(new DataRequest(null, instr, 1440, false), bars.get(2).getStartTime(), bars.get(2).getStartTime()).get(0)).getHigh());
  }

  /** The spinners of the dialog in their rows' order (High, Open, Close, Low): the one of the index set to the value, then Apply. */
  static void applyEdit(EditDataDialog d, int spinner, double value) throws Exception
  {
    // The spinner is picked by position among all spinners in the dialog.
    ChartFx.fx(() -> {
      ((javafx.scene.control.Spinner)d.getScene().getRoot().lookupAll(".spinner").toArray()[spinner]).getValueFactory().setValue(value);
      d.getApplyButton().fire();
      return null;
    });
  }

  @Test
  void aDataEditRecomputesTheStudies() throws Exception
  {
    // Closes 67.5 to 69.5, rising by 0.5.
    Chart chart = ChartFx.open(ChartFx.store("DESMA", DAILY, 67.5, 68, 68.5, 69, 69.5), DAILY).getChart();
    Graph g = chart.getGraph().getMainGraph();
    app.selsarix.StudyWrapper sma = ChartFx.fx(() -> {
      // A simple moving average built on the main graph.
      app.selsarix.StudyWrapper s = app.selsarix.StudyFactory.createInstance(app.selsarix.StudyFactory.getStudyInfo("com.melsanex", "SMA"), g, true);
      // A three-bar window. Before the edit, index 3 averages 68, 68.5 and 69 to 68.5, and index 4
      // averages 68.5, 69 and 69.5 to 69.
      s.getConfig().getSettings().setInteger("period", 3);
      g.addFigure(s);
      return s;
    });
    // The SMA has to have values before the edit, so the edit is what changes them.
    ChartFx.waitFor(() -> sma.getMainSeries() != null && sma.getMainSeries().hasData());
    // The close of the fourth bar 69 -> 69.3
    applyEdit((EditDataDialog)clickWithTool(chart, Tool.DATA_EDIT_TOOL, 3, EditDataDialog.class), 2, 69.3);
    // The key of the study's first exported value, used to read the SMA series.
    Object key = sma.getStudy().getRuntimeDescriptor().getExportedValues().get(0).getKey();
    // After the edit, index 3 is (68 + 68.5 + 69.3) / 3 = 68.6 and index 4 is (68.5 + 69.3 + 69.5)
    // / 3 = 69.1, both rounded to four places.
    assertEquals(List.of(68.6, 69.1), ChartFx.fx(() -> List.of(Math.round(sma.getMainSeries().getDouble(3, key) * 1e4) / 1e4, Math.round(sma.getMainSeries().getDouble(4, key) * 1e4) / 1e4)));
  }

  @Test
  void aDataEditTheDialogRefusesChangesNoBar() throws Exception
  {
    // Four bars. The third one is edited.
    MWInstrument instr = ChartFx.store("DEREF", DAILY, 68, 68.5, 69, 69.5);
    Chart chart = ChartFx.open(instr, DAILY).getChart();
    // The high of the third bar (H 70, L 67.5) 70 -> 67, under its low
    applyEdit((EditDataDialog)clickWithTool(chart, Tool.DATA_EDIT_TOOL, 2, EditDataDialog.class), 0, 67);
    // The stored bars from START to three days later. Index 2 is the edited bar.
    Bar stored = (Bar)ServiceHome.getBars(new DataRequest(null, instr, 1440, false), ChartFx.START, ChartFx.START + 3 * DAILY.getSizeMillis()).get(2);
    // High and low stay at 70 and 67.5 in both the chart's bar and the stored bar.
    assertEquals(List.of(70f, 67.5f, 70f, 67.5f), ChartFx.fx(() -> { Bar b = chart.getGraph().getDataModel().getBarList().get(2); return List.of(b.getHigh(), b.getLow(), stored.getHigh(), stored.getLow()); }));
  }

  @Test
  void aDataEditTheDialogRefusesACloseAboveTheHigh() throws Exception
  {
    MWInstrument instr = ChartFx.store("DECLOSE", DAILY, 68, 68.5, 69, 69.5);
    Chart chart = ChartFx.open(instr, DAILY).getChart();
    // The close of the third bar (H 70, L 67.5) 69 -> 70.5, above its high
    applyEdit((EditDataDialog)clickWithTool(chart, Tool.DATA_EDIT_TOOL, 2, EditDataDialog.class), 2, 70.5);
    Bar stored = (Bar)ServiceHome.getBars(new DataRequest(null, instr, 1440, false), ChartFx.START, ChartFx.START + 3 * DAILY.getSizeMillis()).get(2);
    // The close stays at 69 in the chart and in storage.
    assertEquals(List.of(69f, 69f), ChartFx.fx(() -> List.of(chart.getGraph().getDataModel().getBarList().get(2).getClose(), stored.getClose())));
  }
}
