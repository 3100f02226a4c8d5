package chartdialogs;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFrame;
import app.chart.ChartFx;

import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.CompositeGraph;

import org.junit.jupiter.api.Test;

/** A chart saved as a template applies to another chart: its bar size and bars show there. */
class ChartTemplateTest
{
  @Test
  void aSavedTemplateAppliesToAChart() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440), hourly = BarSize.getBarSize(60);
    ChartFrame from = ChartFx.open(ChartFx.store("TPLA", daily, 10, 11, 12, 13, 14), daily);
    ChartFrame to = ChartFx.open(ChartFx.store("TPLB", daily, 20, 21, 22, 23), daily);
    ChartFx.store("TPLB", hourly, 30, 31, 32, 33, 34, 35);
    ChartFx.fx(() -> {
      SaveTemplateDialog d = new SaveTemplateDialog(from.getChart().getGraph());
      d.nameField.setText("Hourly");
      from.getChart().getGraph().getSettings().setBarSize(hourly);
      d.save();
      return null;
    });
    CompositeGraph g = to.getChart().getGraph();
    ChartFx.fx(() -> { GlobalActions.applyTemplate(ChartTemplate.find("Hourly"), g); return null; });
    // The chart shows the instrument's hourly bars
    ChartFx.waitFor(() -> g.getMainGraph() != null && g.getMainGraph().getBarModels() != null && !g.getMainGraph().getBarModels().isEmpty()
        && ((com.melsanex.platform.databean.Bar)g.getMainGraph().getBarModels().get(g.getMainGraph().getBarModels().size() - 1)).getClose() == 35f);
    assertEquals(hourly, ChartFx.fx(() -> g.getSettings().getBarSize()));
  }
}
