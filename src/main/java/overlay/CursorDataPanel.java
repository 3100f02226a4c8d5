package overlay;

import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import com.melsanex.platform.ui.draw.CompositeGraph;

/** The values under the cursor (time, price, the bar's and the studies' values), in a box over the chart. */
public class CursorDataPanel extends OverlayPanel
{
  private final CompositeGraph chart;
  private final GridPane grid = new GridPane();

  public CursorDataPanel(CompositeGraph chart)
  {
    this.chart = chart;
    grid.setHgap(6);
    getChildren().add(grid);
  }

  public CompositeGraph getChart() { return chart; }

  /** Shows the values, label to value, in their order. */
  public void setData(Map data)
  {
    grid.getChildren().clear();
    if (data == null) return;
    int row = 0;
    for (Object o : data.entrySet()) {
      Map.Entry e = (Map.Entry)o;
      grid.add(new Label(String.valueOf(e.getKey())), 0, row);
      grid.add(new Label(e.getValue() == null ? "" : String.valueOf(e.getValue())), 1, row);
      row++;
    }
  }
}
