package app.window;

import app.chart.Chart;
import app.config.AnalysisCache;
import app.config.ChartDefinition;
import app.ui.fonts.UIUtil;

import com.melsanex.platform.ui.draw.CompositeGraph;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

/**
 * The tool bar menu of the analyses saved for the current chart's instrument: choosing one opens
 * it in the chart. The list is read each time the menu opens.
 */
public class AnalysisChooser extends MenuButton implements Localized
{
  public AnalysisChooser(ObjectProperty<CompositeGraph> graphProperty)
  {
    setText(getString("LBL_ANALYSIS"));
    disableProperty().bind(graphProperty.isNull());
    setOnShowing(e -> {
      getItems().clear();
      CompositeGraph graph = graphProperty.get();
      if (graph == null) return;
      Chart chart = UIUtil.findAncestor(graph, Chart.class);
      for (ChartDefinition d : AnalysisCache.getDefinitions()) {
        if (d.getInstrument() != graph.getInstrument()) continue;
        MenuItem item = new MenuItem(d.getName());
        item.setOnAction(a -> { if (chart != null) chart.openGraph(d.getName()); });
        getItems().add(item);
      }
    });
  }
}
