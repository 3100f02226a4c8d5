/*
 * Opens charts over closes stored through ChartFx, adds studies through StudyFactory or
 * GlobalActions, and on the FX thread drives a StudySettingsWindow that changes a study's period
 * and applies it. Each test then checks the outcome in one of three ways: the study's values, the
 * shading its graph paints, or the value range of its pane. The helpers build a study on a graph,
 * read a study's first exported value at a bar, and set the period spinner on the window's first
 * tab.
 */
package studysettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.chart.Chart;
import app.chart.ChartFx;
import app.selsarix.StudyFactory;
import app.chart2.StudyGraph;
import app.selsarix.StudyWrapper;

import com.melsanex.platform.common.GlobalActions;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.Graph;

import java.awt.image.BufferedImage;

import javafx.scene.control.Spinner;

import org.junit.jupiter.api.Test;

/** A study's settings window changes the study's settings and has it computed again. */
class StudySettingsWindowTest
{
  /**
   * Creates the study from its info, sets the period setting only when one is given (null keeps
   * the default), and adds the study to the graph as a figure; the tests call it inside
   * ChartFx.fx.
   */
  static StudyWrapper rsi(Graph g, Integer period)
  {
    StudyWrapper sw = StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "ID_RSI"), g, true);
    if (period != null) sw.getConfig().getSettings().setInteger("period", period);
    g.addFigure(sw);
    return sw;
  }

  /**
   * Despite its name it reads whichever study it is given: the value at the bar index under the
   * key of the study's first exported value, null where the study has none yet.
   */
  static Double rsi(StudyWrapper sw, int index) { return sw.getMainSeries().getDouble(index, sw.getStudy().getRuntimeDescriptor().getExportedValues().get(0).getKey()); }

  /** Sets the period on the window's first tab. */
  static void general(StudySettingsWindow w, int period)
  {
    SettingTabPanel general = (SettingTabPanel)w.panels.get(0);
    // Picks the editor by setting name and sets its spinner's value; if no setting is named
    // period, nothing changes.
    general.editors.entrySet().stream().filter(e -> e.getKey().getName().equals("period")).forEach(e -> ((Spinner)e.getValue()).getValueFactory().setValue(period));
  }

  @Test
  void okComputesTheStudyWithThePeriodChangedInTheWindow() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    Chart chart = ChartFx.open(ChartFx.store("SSET", daily, 10, 12, 11, 13, 15, 14, 16, 18, 17, 19, 18, 16, 17, 15, 14, 16, 18, 20, 19, 21), daily).getChart();
    Graph g = chart.getGraph().getMainGraph();
    // study starts at the default period and five at 5, so once the window sets study's period to
    // 5 the two must agree bar by bar.
    StudyWrapper study = ChartFx.fx(() -> rsi(g, null)), five = ChartFx.fx(() -> rsi(g, 5));
    // Index 8 has only nine bars up to it, too few for that period, so no value exists there yet.
    assertNull(rsi(study, 8)); // the default period is 14
    ChartFx.fx(() -> {
      StudySettingsWindow w = new StudySettingsWindow(study, false);
      w.show();
      general(w, 5);
      w.apply();
      return null;
    });
    assertEquals(5, study.getConfig().getSettings().getInteger("period"));
    // All 20 bars are compared, including the leading ones where both studies are still null.
    for (int i = 0; i < 20; i++) assertEquals(rsi(five, i), rsi(study, i));
    assertNotNull(rsi(study, 8));
  }

  @Test
  void aStudyOfValuesEqualButForRoundingPaintsItsPreview() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    Chart chart = ChartFx.open(ChartFx.store("DXPV", daily, 10, 11, 12.5, 13, 14.5, 15, 16.5, 17, 18.5, 19, 20.5, 21, 22.5, 23, 24.5, 25, 26.5, 27, 28.5, 29), daily).getChart();
    // Study > DX: the study shows in its own graph while its settings window is open
    StudyGraph g = ChartFx.fx(() -> {
      GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", "ID_DX"), chart.getGraph().getMainGraph(), false);
      for (Object o : chart.getGraph().getGraphs()) if (o instanceof StudyGraph) return (StudyGraph)o;
      return null;
    });
    StudyWrapper dx = g.getStudyWrapper();
    // Polls until the last bar has a value, so the study has finished computing before anything is
    // read.
    ChartFx.waitFor(() -> rsi(dx, 19) != null);
    // A rising market's DX is 100 * a / a, which rounds to 100 or the double next to it
    assertEquals(100.0, rsi(dx, 19));
    Object key = dx.getStudy().getRuntimeDescriptor().getExportedValues().get(0).getKey();
    BufferedImage img = new BufferedImage(600, 200, BufferedImage.TYPE_INT_RGB);
    ChartFx.fx(() -> {
      // One bar a step below 100 beside bars of exactly 100 makes values equal but for rounding;
      // updateRange and setVerticalRange run before painting into the off-screen image.
      dx.getMainSeries().setDouble(18, key, Math.nextDown(100.0));
      dx.updateRange();
      g.setVerticalRange(0);
      g.paintGraph(img.createGraphics());
      return null;
    });
    // The preview counts as painted when the panel holds shade lines after the paint.
    assertFalse(g.getMainPanel().getShadeLines().isEmpty());
  }

  @Test
  void aStudyPaneFitsItsNewValuesAfterASettingsChange() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    double[] closes = new double[30];
    // The closes rise by 1 a bar from 100 to 129, so at bar 29 a period of 5 gives 129 - 124 = 5.
    for (int i = 0; i < closes.length; i++) closes[i] = 100 + i;
    Chart chart = ChartFx.open(ChartFx.store("SSMO", daily, closes), daily).getChart();
    // Study > Momentum (10) in its own pane: a rising market's momentum is 10 on every bar
    StudyGraph g = ChartFx.fx(() -> {
      GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", "ID_MOMENTUM"), chart.getGraph().getMainGraph(), false);
      for (Object o : chart.getGraph().getGraphs()) if (o instanceof StudyGraph) return (StudyGraph)o;
      return null;
    });
    StudyWrapper mom = g.getStudyWrapper();
    // Also waits until the pane's maximum exceeds 10, so the pane has fitted the period-10 values
    // before the change.
    ChartFx.waitFor(() -> rsi(mom, 29) != null && g.getMainPanel().getMaxValue() > 10);
    // Its settings window: the period to 5, so the momentum is 5
    ChartFx.fx(() -> {
      StudySettingsWindow w = new StudySettingsWindow(mom, false);
      w.show();
      general(w, 5);
      w.apply();
      return null;
    });
    assertEquals(5.0, rsi(mom, 29));
    // Both bounds falling below the old values shows the pane refitted to the new 5s rather than
    // keeping its old range.
    assertTrue(g.getMainPanel().getMaxValue() < 10 && g.getMainPanel().getMinValue() < 5, g.getMainPanel().getMinValue() + " " + g.getMainPanel().getMaxValue());
  }

  /** A study taken off its chart while its settings window stays open: OK on a changed period closes the window */
  @Test
  void okOnTheWindowOfAStudyTakenOffItsChartCloses() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    Graph g = ChartFx.open(ChartFx.store("SSOFF", daily, 10, 12, 11, 13, 15, 14, 16, 18, 17, 19), daily).getChart().getGraph().getMainGraph();
    StudyWrapper study = ChartFx.fx(() -> rsi(g, null));
    // All steps run in one FX call, so the study is removed after the window opens and before the
    // new period is applied.
    StudySettingsWindow w = ChartFx.fx(() -> { StudySettingsWindow sw = new StudySettingsWindow(study, false); sw.show(); g.removeStudy(study); general(sw, 5); sw.apply(); return sw; });
    assertFalse(ChartFx.fx(w::isShowing));
  }
}
