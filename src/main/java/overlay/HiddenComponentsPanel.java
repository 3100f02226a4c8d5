package overlay;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;

import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

/**
 * Lists the drawings hidden on the chart it floats over, each with a link that shows it again.
 */
public class HiddenComponentsPanel extends OverlayPanel
{
  /** Rebuilds the list from the chart's graphs. */
  public void refresh()
  {
    getChildren().clear();
    CompositeGraph chart = findChart();
    if (chart == null) return;
    getChildren().add(new Label(chart.getString("LBL_HIDDEN_COMPONENTS")));
    for (Graph g : (List<Graph>)chart.getGraphs()) {
      for (Figure f : (List<Figure>)g.getAnalysisComponents()) {
        if (!f.isHidden()) continue;
        Hyperlink link = new Hyperlink(f.toString());
        link.setOnAction(e -> {
          f.getModel().setHidden(false);
          g.updateVisibleFigures();
          g.repaint();
          refresh();
        });
        getChildren().add(link);
      }
    }
  }

  private CompositeGraph findChart()
  {
    for (Node n = getParent(); n != null; n = n.getParent())
      if (n instanceof CompositeGraph) return (CompositeGraph)n;
    return null;
  }
}
