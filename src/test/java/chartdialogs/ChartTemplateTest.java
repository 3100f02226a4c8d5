/*
 * Drives real chart windows through ChartFx to check chart templates end to end. Each test opens
 * charts over stored daily bars, saves a template from one chart's composite graph through
 * SaveTemplateDialog, then either applies it to another chart with GlobalActions.applyTemplate or
 * makes it the default that a newly opened chart takes. UI work runs inside ChartFx.fx, and
 * effects that land later are polled with ChartFx.waitFor rather than asserted at once. Each test
 * saves under its own name, so ChartTemplate.find, a static lookup by name, returns only that
 * test's template. The default-template switch is turned off in finally blocks so later charts
 * open plain.
 */
package chartdialogs;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.config.AnalysisCache;
import app.license.License;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ConnectorTests;
import com.melsanex.platform.ui.draw.CompositeGraph;

import org.junit.jupiter.api.Test;

/** A chart saved as a template applies to another chart: its graphs stand in that chart's window with their bars. */
class ChartTemplateTest
{
  /**
   * Saves a template from a five-bar chart and applies it to a four-bar one; the applied price
   * graph must show the target's own bars, whose last close is 23, not the source's 14.
   */
  @Test
  void aSavedTemplateAppliesToAChart() throws Exception
  {
    // Every test calls this first, so the toolkit is up before any chart opens, whichever test
    // runs alone.
    ChartFx.start();
    // 1440 is the minutes in a day, matching the name daily.
    BarSize daily = BarSize.getBarSize(1440);
    // The trailing numbers become the bars' prices in order; the wait below relies on the target's
    // last one, 23.
    ChartFrame from = ChartFx.open(ChartFx.store("TPLA", daily, 10, 11, 12, 13, 14), daily);
    ChartFrame to = ChartFx.open(ChartFx.store("TPLB", daily, 20, 21, 22, 23), daily);
    ChartFx.fx(() -> {
      // The dialog is never shown: its name field is filled and save() is called directly, which
      // makes the template findable under that name.
      SaveTemplateDialog d = new SaveTemplateDialog(from.getChart().getGraph());
      d.nameField.setText("Daily");
      d.save();
      return null;
    });
    CompositeGraph g = to.getChart().getGraph();
    // Kept so the wait can tell that applying swapped in a new main graph object.
    Object before = ChartFx.fx(() -> g.getMainGraph());
    ChartFx.fx(() -> { GlobalActions.applyTemplate(ChartTemplate.find("Daily"), g); return null; });
    // The template's price graph replaces the chart's and stands in its window, with the daily bars
    ChartFx.waitFor(() -> g.getMainGraph() != before && g.getMainGraph().getNode().getScene() == to.getScene()
        && g.getMainGraph().getBarModels() != null && !g.getMainGraph().getBarModels().isEmpty()
        && ((com.melsanex.platform.databean.Bar)g.getMainGraph().getBarModels().get(g.getMainGraph().getBarModels().size() - 1)).getClose() == 23f);
    // Applying the template leaves the target's bar size at daily.
    assertEquals(daily, ChartFx.fx(() -> g.getSettings().getBarSize()));
  }

  /** A template of the price graph with an RSI and a Momentum pane, applied to a shown chart, shows its three graphs there. */
  @Test
  void aTemplateWithStudyPanesShowsThem() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    CompositeGraph from = ChartFx.open(ChartFx.store("TPLG", daily, 10, 11, 12, 13, 14), daily).getChart().getGraph();
    ChartFrame to = ChartFx.open(ChartFx.store("TPLH", daily, 20, 21, 22, 23), daily);
    ChartFx.fx(() -> {
      from.setGroupStudies(false); // panes, each in the window (another test may leave grouping the default)
      // With grouping off, RSI and Momentum each add a pane, so the template holds three graphs:
      // price plus two studies.
      for (String id : new String[] { "ID_RSI", "ID_MOMENTUM" })
        GlobalActions.addStudyToGraph(app.selsarix.StudyFactory.getStudyInfo("com.melsanex", id), from.getMainGraph(), false);
      SaveTemplateDialog d = new SaveTemplateDialog(from);
      d.nameField.setText("Panes3");
      d.save();
      return null;
    });
    CompositeGraph g = to.getChart().getGraph();
    ChartFx.fx(() -> { GlobalActions.applyTemplate(ChartTemplate.find("Panes3"), g); return null; });
    // The count is awaited first, so get(n) below stays in range.
    ChartFx.waitFor(() -> g.getGraphs().size() == 3);
    for (int i = 0; i < 3; i++) {
      // n copies i because the lambda needs an effectively final variable.
      int n = i;
      // Each graph's node must sit in the target window's scene, not merely be in the graph list.
      ChartFx.waitFor(() -> ((com.melsanex.platform.ui.draw.Graph)g.getGraphs().get(n)).getNode().getScene() == to.getScene());
    }
  }

  /** A template applied to a chart with an unsaved line and note brings its RSI and keeps them. */
  @Test
  void aTemplateAppliedKeepsTheChartsDrawings() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    CompositeGraph from = ChartFx.open(ChartFx.store("TPLK", daily, 10, 11, 12, 13, 14), daily).getChart().getGraph();
    CompositeGraph g = ChartFx.open(ChartFx.store("TPLL", daily, 20, 21, 22, 23), daily).getChart().getGraph();
    ChartFx.fx(() -> {
      GlobalActions.addStudyToGraph(app.selsarix.StudyFactory.getStudyInfo("com.melsanex", "ID_RSI"), from.getMainGraph(), false);
      SaveTemplateDialog d = new SaveTemplateDialog(from);
      d.nameField.setText("KeepsDrawings");
      d.save();
      // The drawings go on the target after the template is saved, so only the target has them.
      g.getMainGraph().addNewFigure(new app.trendline.TrendLine(g.getMainGraph()));
      g.getMainGraph().addNewFigure(new chart.callout.NoteCallout(g.getMainGraph()));
      return null;
    });
    ChartFx.fx(() -> { GlobalActions.applyTemplate(ChartTemplate.find("KeepsDrawings"), g); return null; });
    // Two graphs: the price graph and the template's RSI pane.
    ChartFx.waitFor(() -> g.getGraphs().size() == 2);
    // The drawings survive, in the order they were added.
    assertEquals(java.util.List.of("TrendLine", "NoteCallout"), ChartFx.fx(() -> g.getMainGraph().getAnalysisComponents().stream().map(o -> o.getClass().getSimpleName()).toList()));
  }

  /** A template saved on a chart with an RSI and a line brings the RSI to another chart, not the line. */
  @Test
  void aTemplateBringsItsStudiesButNotItsDrawings() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    CompositeGraph from = ChartFx.open(ChartFx.store("TPLM", daily, 10, 11, 12, 13, 14), daily).getChart().getGraph();
    CompositeGraph g = ChartFx.open(ChartFx.store("TPLN", daily, 20, 21, 22, 23), daily).getChart().getGraph();
    ChartFx.fx(() -> {
      GlobalActions.addStudyToGraph(app.selsarix.StudyFactory.getStudyInfo("com.melsanex", "ID_RSI"), from.getMainGraph(), false);
      // The line is on the source when the template is saved, so the template could carry it; the
      // check below shows it does not.
      from.getMainGraph().addNewFigure(new app.trendline.TrendLine(from.getMainGraph()));
      SaveTemplateDialog d = new SaveTemplateDialog(from);
      d.nameField.setText("NoDrawings");
      d.save();
      return null;
    });
    ChartFx.fx(() -> { GlobalActions.applyTemplate(ChartTemplate.find("NoDrawings"), g); return null; });
    ChartFx.waitFor(() -> g.getGraphs().size() == 2);
    // The target had no drawings, so any analysis component here would have come from the
    // template.
    assertEquals(0, (int)ChartFx.fx(() -> g.getMainGraph().getAnalysisComponents().size()));
  }

  /** A template applied to a saved analysis marks it changed, so Save is offered and a discard drops the template. */
  @Test
  void aTemplateAppliedMarksTheAnalysisChanged() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    CompositeGraph from = ChartFx.open(ChartFx.store("TPLO", daily, 10, 11, 12, 13, 14), daily).getChart().getGraph();
    CompositeGraph g = ChartFx.open(ChartFx.store("TPLP", daily, 20, 21, 22, 23), daily).getChart().getGraph();
    ChartFx.fx(() -> {
      GlobalActions.addStudyToGraph(app.selsarix.StudyFactory.getStudyInfo("com.melsanex", "ID_RSI"), from.getMainGraph(), false);
      SaveTemplateDialog d = new SaveTemplateDialog(from);
      d.nameField.setText("Marks");
      d.save();
      // Saving the target's analysis before the apply means isModified below turns true through
      // the template.
      g.getAnalysis().save(g);
      return null;
    });
    ChartFx.fx(() -> { GlobalActions.applyTemplate(ChartTemplate.find("Marks"), g); return null; });
    ChartFx.waitFor(() -> g.getGraphs().size() == 2 && g.getAnalysis().isModified());
  }

  /**
   * Saves a template with an RSI pane and turns on its use as the default; a chart opened
   * afterwards starts with two graphs without any apply call.
   */
  @Test
  void aNewChartTakesTheDefaultTemplate() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    CompositeGraph from = ChartFx.open(ChartFx.store("TPLC", daily, 10, 11, 12, 13, 14), daily).getChart().getGraph();
    ChartFx.fx(() -> {
      GlobalActions.addStudyToGraph(app.selsarix.StudyFactory.getStudyInfo("com.melsanex", "ID_RSI"), from.getMainGraph(), false);
      SaveTemplateDialog d = new SaveTemplateDialog(from);
      d.nameField.setText("H40Tmpl");
      d.save();
      return null;
    });
    // Preferences > Chart Templates: use the default, H40Tmpl
    AppSettings.setDefaultTemplate("H40Tmpl");
    AppSettings.setUseDefaultTemplate(true);
    try {
      CompositeGraph g = ChartFx.open(ChartFx.store("TPLD", daily, 20, 21, 22, 23), daily).getChart().getGraph();
      // Checked at once, not with waitFor: the default template must already be in place when open
      // returns.
      assertEquals(2, (int)ChartFx.fx(() -> g.getGraphs().size()));
    }
    finally { AppSettings.setUseDefaultTemplate(false); }
  }

  @Test
  void aTemplateAppliedKeepsTheChartsAnalysisName() throws Exception
  {
    ChartFx.start();
    // The analyst edition is set here; the finally block clears the licence with
    // License.setCurrent(null) as well as turning the default off.
    ConnectorTests.setLicence(Edition.ANALYST);
    BarSize daily = BarSize.getBarSize(1440);
    // A template saved from the analysis "Panes" of another instrument, a new chart's default
    MWInstrument source = ChartFx.store("TPLE", daily, 10, 11, 12);
    ChartFx.fx(() -> {
      // The source chart is built on the cached analysis named Panes rather than opened through
      // ChartFx, so the template is saved from a chart of that analysis; the new chart must still
      // get Primary Analysis.
      ChartFrame f = new ChartFrame(AnalysisCache.get("Panes", source), daily);
      f.show();
      SaveTemplateDialog d = new SaveTemplateDialog(f.getChart().getGraph());
      d.nameField.setText("PanesTmpl");
      d.save();
      return null;
    });
    AppSettings.setDefaultTemplate("PanesTmpl");
    AppSettings.setUseDefaultTemplate(true);
    try {
      CompositeGraph g = ChartFx.open(ChartFx.store("TPLF", daily, 20, 21, 22), daily).getChart().getGraph();
      assertEquals("Primary Analysis", ChartFx.fx(() -> g.getAnalysisName()));
    }
    finally { AppSettings.setUseDefaultTemplate(false); License.setCurrent(null); }
  }
}
