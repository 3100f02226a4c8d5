package studysettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.chart.Chart;
import app.chart.ChartFx;
import app.selsarix.StudyFactory;
import app.selsarix.StudyWrapper;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.Graph;

import javafx.scene.control.Spinner;

import org.junit.jupiter.api.Test;

/** A study's settings window changes the study's settings and has it computed again. */
class StudySettingsWindowTest
{
  static StudyWrapper rsi(Graph g, Integer period)
  {
    StudyWrapper sw = StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "ID_RSI"), g, true);
    if (period != null) sw.getConfig().getSettings().setInteger("period", period);
    g.addFigure(sw);
    return sw;
  }

  static Double rsi(StudyWrapper sw, int index) { return sw.getMainSeries().getDouble(index, sw.getStudy().getRuntimeDescriptor().getExportedValues().get(0).getKey()); }

  @Test
  void okComputesTheStudyWithThePeriodChangedInTheWindow() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    Chart chart = ChartFx.open(ChartFx.store("SSET", daily, 10, 12, 11, 13, 15, 14, 16, 18, 17, 19, 18, 16, 17, 15, 14, 16, 18, 20, 19, 21), daily).getChart();
    Graph g = chart.getGraph().getMainGraph();
    StudyWrapper study = ChartFx.fx(() -> rsi(g, null)), five = ChartFx.fx(() -> rsi(g, 5));
    assertNull(rsi(study, 8)); // the default period is 14
    ChartFx.fx(() -> {
      StudySettingsWindow w = new StudySettingsWindow(study, false);
      w.show();
      SettingTabPanel general = (SettingTabPanel)w.panels.get(0);
      general.editors.entrySet().stream().filter(e -> e.getKey().getName().equals("period")).forEach(e -> ((Spinner)e.getValue()).getValueFactory().setValue(5));
      w.apply();
      return null;
    });
    assertEquals(5, study.getConfig().getSettings().getInteger("period"));
    for (int i = 0; i < 20; i++) assertEquals(rsi(five, i), rsi(study, i));
    assertNotNull(rsi(study, 8));
  }
}
