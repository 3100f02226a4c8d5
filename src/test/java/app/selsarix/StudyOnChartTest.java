package app.selsarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import analysis.GraphDescriptor;
import app.chart.Chart;
import app.chart.ChartFx;
import app.chart2.StudyGraph;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.ui.draw.Graph;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A study added to a chart of stored bars computes its values over the chart's bars. */
class StudyOnChartTest
{
  static final double[] CLOSES = { 10, 12, 11, 13, 15, 14, 16, 18, 17, 19 };
  static Chart chart;
  static MWInstrument other;

  @BeforeAll
  static void openChart() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    other = ChartFx.store("CHR2", daily, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9);
    chart = ChartFx.open(ChartFx.store("CHRT", daily, CLOSES), daily).getChart();
  }

  /** The study as the program adds it to the price graph, with its settings changed by the caller. */
  static StudyWrapper add(String id, java.util.function.Consumer<com.melsanex.platform.sdk.common.Settings> settings) throws Exception
  {
    return ChartFx.fx(() -> {
      Graph g = chart.getGraph().getMainGraph();
      StudyWrapper sw = StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", id), g, true);
      settings.accept(sw.getConfig().getSettings());
      g.addFigure(sw);
      return sw;
    });
  }

  /** A study in a graph of its own below the prices, as the chart's study menu adds one. */
  static StudyWrapper addInGraph(String id, java.util.function.Consumer<com.melsanex.platform.sdk.common.Settings> settings) throws Exception
  {
    return ChartFx.fx(() -> {
      Graph price = chart.getGraph().getMainGraph();
      StudyGraph g = new StudyGraph(new GraphDescriptor(Enums.Graph.STUDY, false));
      g.setSettings(price.getSettings3());
      StudyWrapper sw = StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", id), g);
      settings.accept(sw.getConfig().getSettings());
      chart.getGraph().addGraph(g);
      return sw;
    });
  }

  static Double value(StudyWrapper sw, int index, String key)
  {
    for (ValueDescriptor vd : sw.getStudy().getRuntimeDescriptor().getExportedValues())
      if (key.equals(String.valueOf(vd.getKey()))) return sw.getMainSeries().getDouble(index, vd.getKey());
    throw new AssertionError("no value " + key);
  }

  @Test
  void aNewChartOffersItsBarInputsToOverlays() throws Exception
  {
    BarSize daily = BarSize.getBarSize(1440);
    Chart fresh = ChartFx.open(ChartFx.store("CHR3", daily, CLOSES), daily).getChart();
    List inputs = ChartFx.fx(() -> fresh.getGraph().getMainGraph().getIndicatorFigures());
    assertTrue(inputs.contains(com.melsanex.platform.sdk.common.Enums.BarInput.CLOSE), inputs.toString());
  }

  @Test
  void bollingerBandsAreTheAverageAndPopulationDeviationOfTheCloses() throws Exception
  {
    StudyWrapper bb = add("ID_BOLLINGER_BANDS", s -> { s.setInteger("period", 3); s.setDouble("stdDev", 2.0); });
    // Bar 4: closes 11, 13, 15: mean 13, population deviation sqrt(8/3)
    assertEquals(13, value(bb, 4, "MID"), 1e-9);
    assertEquals(13 + 2 * Math.sqrt(8 / 3.0), value(bb, 4, "TOP"), 1e-9);
    assertEquals(13 - 2 * Math.sqrt(8 / 3.0), value(bb, 4, "BOTTOM"), 1e-9);
    assertNull(value(bb, 2, "MID"));
  }

  @Test
  void macdSignalIsSeededAtTheFirstFullWindowOfTheMacd() throws Exception
  {
    StudyWrapper macd = addInGraph("ID_MACD", s -> { s.setInteger("period", 2); s.setInteger("period2", 3); s.setInteger("period3", 2); });
    // EMA(2) from (12 + 11) / 2 at bar 2: 12.5, 14 1/6, 14 1/18, 15 19/54; EMA(3) from 12 at bar 3:
    // 13.5, 13.75, 14.875. MACD from bar 3: 1/2, 2/3, 11/36, 103/216.
    assertEquals(2 / 3.0, value(macd, 4, "MACD"), 1e-9);
    assertNull(value(macd, 2, "MACD"));
    // The signal, an EMA(2) of the MACD, starts at bar 5 on the mean of bars 4 and 5, then steps by 2/3.
    assertNull(value(macd, 4, "SIGNAL"));
    double seed = (2 / 3.0 + 11 / 36.0) / 2;
    assertEquals(seed, value(macd, 5, "SIGNAL"), 1e-9);
    assertEquals(seed + 2 / 3.0 * (103 / 216.0 - seed), value(macd, 6, "SIGNAL"), 1e-9);
  }

  @Test
  void spreadReadsTheBarsOfTheInstrumentItsSettingsName() throws Exception
  {
    // The chart loads the other instrument's bars once the study names it
    StudyWrapper spread = add("ID_SPREAD", s -> s.setValue("instrument", other));
    ChartFx.waitFor(() -> value(spread, 9, "SPREAD") != null);
    assertEquals(10 - 5, value(spread, 0, "SPREAD"), 1e-9);
    assertEquals(19 - 9, value(spread, 9, "SPREAD"), 1e-9);
  }

  @Test
  void pivotPointsOnHourlyBarsReadThePreviousDailyBar() throws Exception
  {
    // Two days of hourly bars closing 10, 11, ... 57: the first day ranges 9 to 34 and closes at 33
    double[] closes = new double[48];
    for (int i = 0; i < closes.length; i++) closes[i] = 10 + i;
    BarSize hourly = BarSize.getBarSize(60);
    Chart hours = ChartFx.open(ChartFx.store("PIVH", hourly, closes), hourly).getChart();
    StudyWrapper pivots = ChartFx.fx(() -> {
      Graph g = hours.getGraph().getMainGraph();
      StudyWrapper sw = StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "ID_PIVOT_POINTS"), g, true);
      g.addFigure(sw);
      return sw;
    });
    assertEquals((34 + 9 + 33) / 3.0, value(pivots, 30, "PP"), 1e-4);
    assertNull(value(pivots, 10, "PP"));
  }

  @Test
  void aStudyClosedByItsTabsCrossStaysRemoved() throws Exception
  {
    BarSize daily = BarSize.getBarSize(1440);
    Chart grouped = ChartFx.open(ChartFx.store("CHRX", daily, CLOSES), daily).getChart();
    ChartFx.fx(() -> {
      ((javafx.beans.property.BooleanProperty)grouped.getGraph().getProperty("groupStudies")).set(true);
      for (String id : new String[] { "ID_MACD", "ID_CCI" })
        com.melsanex.platform.common.GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", id), grouped.getGraph().getMainGraph(), false);
      return null;
    });
    ChartFx.waitFor(() -> grouped.getGraph().getStudyDock().getItems().size() == 2);
    // The x on the first study's tab, then another study added
    ChartFx.fx(() -> {
      com.melsanex.common.ui.dock.DockTab tab = grouped.getGraph().getStudyDock().getTabPane().getTabs().get(0);
      ((javafx.scene.control.Button)tab.getChildren().get(1)).fire();
      com.melsanex.platform.common.GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", "ID_RSI"), grouped.getGraph().getMainGraph(), false);
      return null;
    });
    assertEquals(2, (int)ChartFx.fx(() -> grouped.getGraph().getStudyDock().getItems().size()));
    assertEquals(3, (int)ChartFx.fx(() -> grouped.getGraph().getGraphs().size()));
  }

  /** Three studies grouped (View > GROUP_STUDIES off, then on) show as tabs of their names, which select and close; one study left is saved once. */
  @Test
  void groupedStudiesAreTabsOfTheirNamesThatSelectCloseAndSaveOnce() throws Exception
  {
    BarSize daily = BarSize.getBarSize(1440);
    com.melsanex.platform.ui.draw.CompositeGraph chart = ChartFx.open(ChartFx.store("CHRG", daily, CLOSES), daily).getChart().getGraph();
    javafx.beans.property.BooleanProperty group = (javafx.beans.property.BooleanProperty)chart.getProperty("groupStudies");
    ChartFx.fx(() -> {
      group.set(false);
      for (String id : new String[] { "ID_MACD", "ID_CCI", "ID_RSI" })
        com.melsanex.platform.common.GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", id), chart.getMainGraph(), false);
      group.set(true);
      return null;
    });
    List<com.melsanex.common.ui.dock.DockTab> tabs = ChartFx.fx(() -> new java.util.ArrayList<>(chart.getStudyDock().getTabPane().getTabs()));
    assertEquals(3, tabs.size());
    for (int i = 0; i < 3; i++) {
      javafx.scene.control.Label label = (javafx.scene.control.Label)tabs.get(i).getChildren().get(0);
      assertEquals(((StudyGraph)chart.getGraphs().get(i + 1)).getGraphName(), label.getText());
      assertEquals(javafx.scene.control.ContentDisplay.LEFT, label.getContentDisplay());
    }
    // A click on the second tab's name selects it; the x of the first and of the second closes them
    ChartFx.fx(() -> {
      javafx.event.Event.fireEvent(tabs.get(1).getChildren().get(0), ChartFx.mouse(javafx.scene.input.MouseEvent.MOUSE_CLICKED, javafx.scene.input.MouseButton.PRIMARY, 5, 5));
      return null;
    });
    assertEquals(tabs.get(1).getData(), ChartFx.fx(() -> chart.getStudyDock().getSelected()));
    for (int i = 0; i < 2; i++) {
      javafx.scene.control.Button x = (javafx.scene.control.Button)tabs.get(i).getChildren().get(1);
      ChartFx.fx(() -> { x.fire(); return null; });
    }
    assertEquals(2, (int)ChartFx.fx(() -> chart.getGraphs().size()));
    String saved = ChartFx.fx(() -> chart.toJSONString());
    assertEquals(2, new org.json.JSONObject(saved).getObjList("graphs").size(), saved);
  }

  /** Grouping turned on with no study, then a study added (a plain pane, one study), then grouping off: the study stays and is saved. */
  @Test
  void ungroupingKeepsAStudyAddedWhileGrouped() throws Exception
  {
    BarSize daily = BarSize.getBarSize(1440);
    com.melsanex.platform.ui.draw.CompositeGraph chart = ChartFx.open(ChartFx.store("CHRU", daily, CLOSES), daily).getChart().getGraph();
    javafx.beans.property.BooleanProperty group = (javafx.beans.property.BooleanProperty)chart.getProperty("groupStudies");
    ChartFx.fx(() -> {
      group.set(true);
      com.melsanex.platform.common.GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", "ID_RSI"), chart.getMainGraph(), false);
      group.set(false);
      return null;
    });
    assertEquals(2, (int)ChartFx.fx(() -> chart.getGraphs().size()));
    String saved = ChartFx.fx(() -> chart.toJSONString());
    assertEquals(2, new org.json.JSONObject(saved).getObjList("graphs").size(), saved);
  }

  /** Two RSIs grouped, the second's period set to 5 in the settings window that adding it opens: each tab shows its study's name, as its pane does. */
  @Test
  void aGroupedTabIsTitledWithItsStudysName() throws Exception
  {
    BarSize daily = BarSize.getBarSize(1440);
    com.melsanex.platform.ui.draw.CompositeGraph chart = ChartFx.open(ChartFx.store("CHRN", daily, CLOSES), daily).getChart().getGraph();
    ChartFx.fx(() -> {
      ((javafx.beans.property.BooleanProperty)chart.getProperty("groupStudies")).set(true);
      com.melsanex.platform.common.GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", "ID_RSI"), chart.getMainGraph(), false);
      okStudySettings();
      com.melsanex.platform.common.GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", "ID_RSI"), chart.getMainGraph(), false);
      return null;
    });
    // The two tabs drawn, then the second's period typed and OK
    ChartFx.waitFor(() -> drawnTitles(chart).size() == 2);
    ChartFx.fx(() -> {
      ((StudyGraph)chart.getGraphs().get(2)).getStudyWrapper().getSettings().setInteger("period", 5);
      okStudySettings();
      return null;
    });
    ChartFx.waitFor(() -> drawnTitles(chart).equals(List.of("LBL_RSI (CLOSE, 14)", "LBL_RSI (CLOSE, 5)")));
  }

  /** A DMI Stochastic with its stochastic plot hidden, the analysis saved and the chart opened again: the plot stays hidden. */
  @Test
  void aHiddenPlotStaysHiddenWhenTheChartIsOpenedAgain() throws Exception
  {
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("CHRP", daily, CLOSES);
    com.melsanex.platform.ui.draw.CompositeGraph chart = ChartFx.open(instr, daily).getChart().getGraph();
    ChartFx.fx(() -> {
      com.melsanex.platform.common.GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", "DMI_STOCHASTIC"), chart.getMainGraph(), false);
      okStudySettings();
      app.config.PlotConfig hidden = new app.config.PlotConfig("dmiStochPlot");
      hidden.setEnabled(false);
      ((StudyGraph)chart.getGraphs().get(1)).getStudyWrapper().getConfig().setPlotConfig(hidden);
      chart.getAnalysis().save(chart);
      return null;
    });
    ChartFx.close((javafx.stage.Stage)chart.getScene().getWindow());
    app.config.AnalysisCache.clearCache(instr);
    com.melsanex.platform.ui.draw.CompositeGraph reopened = ChartFx.open(instr, daily).getChart().getGraph();
    // Its settings applied again, as OK in its settings window does when they changed: no graph for the hidden plot
    ChartFx.fx(() -> { ((StudyGraph)reopened.getGraphs().get(1)).getStudyWrapper().onSettingsChanged(); return null; });
    assertEquals(2, (int)ChartFx.fx(() -> reopened.getGraphs().size()));
  }

  /** OK in the settings window that adding a study opens. */
  static void okStudySettings()
  {
    for (javafx.stage.Window w : new java.util.ArrayList<>(javafx.stage.Window.getWindows()))
      if (w instanceof studysettings.StudySettingsWindow && w.isShowing()) ((studysettings.StudySettingsWindow)w).getOkButton().fire();
  }

  /** The titles as the study dock's tabs draw them. */
  static List<String> drawnTitles(com.melsanex.platform.ui.draw.CompositeGraph chart)
  {
    List<String> titles = new java.util.ArrayList<>();
    for (com.melsanex.common.ui.dock.DockTab t : chart.getStudyDock().getTabPane().getTabs())
      for (javafx.scene.Node n : t.getChildren().get(0).lookupAll(".text")) titles.add(((javafx.scene.text.Text)n).getText());
    return titles;
  }

  /** The tops in the cursor data at the last bar, label to value. */
  static java.util.Map<Object, Object> tops(Graph g)
  {
    java.util.Map<Object, Object> m = new java.util.LinkedHashMap<>();
    g.addHoverInfo(m, 29);
    m.keySet().removeIf(k -> !String.valueOf(k).contains("TOP"));
    return m;
  }

  @Test
  void theCursorDataShowsTheTopOfEachChannel() throws Exception
  {
    BarSize daily = BarSize.getBarSize(1440);
    double[] closes = new double[30];
    for (int i = 0; i < closes.length; i++) closes[i] = 10 + i % 5 * 2;
    Graph g = ChartFx.open(ChartFx.store("CHRB", daily, closes), daily).getChart().getGraph().getMainGraph();
    ChartFx.fx(() -> {
      for (String id : new String[] { "ID_BOLLINGER_BANDS", "ID_DONCHIAN_CHANNEL", "ID_KELTNER_CHANNEL" })
        com.melsanex.platform.common.GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", id), g, false);
      return null;
    });
    ChartFx.waitFor(() -> !tops(g).isEmpty());
    // Bollinger's, Donchian's (the highest high, 19) and Keltner's tops are three values
    java.util.Map<Object, Object> tops = ChartFx.fx(() -> tops(g));
    assertEquals(3, new java.util.HashSet<>(tops.values()).size(), tops.toString());
  }
}
