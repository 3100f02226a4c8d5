package app.chart;

import app.ui.fonts.UIUtil;
import app.window.ChartActions;
import app.window.LinkedWindow;

import com.melsanex.platform.common.Enums;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

/**
 * The drawing tools pinned at the left of a chart window: a button per tool the user may use,
 * which arms the tool on the window's active chart, and a button that unpins the panel.
 */
public class LeftPanelView extends ScrollPane
{
  private final BooleanProperty pinned;

  public LeftPanelView(BooleanProperty pinned)
  {
    this.pinned = pinned;
    getStyleClass().add("left-panel");
    VBox box = new VBox(2);
    Button unpin = new Button("\u00ab");
    unpin.setTooltip(new Tooltip(com.melsanex.platform.common.BarSizeUtil.getString("TOOLTIP_UNPIN")));
    unpin.setOnAction(e -> this.pinned.set(false));
    box.getChildren().add(unpin);
    for (Enums.Tool tool : Enums.Tool.values()) {
      if (!tool.isAllowed()) continue;
      Button b = new Button();
      b.setGraphic(tool.getGraphic());
      if (b.getGraphic() == null) b.setText(tool.getName());
      b.setTooltip(new Tooltip(tool.getLongName()));
      b.setOnAction(e -> arm(tool));
      box.getChildren().add(b);
    }
    setContent(box);
    setFitToWidth(true);
    setHbarPolicy(ScrollBarPolicy.NEVER);
  }

  /** Arms the tool on the active chart of the window the panel is in. */
  private void arm(Enums.Tool tool)
  {
    Object stage = getScene() == null ? UIUtil.getActiveStage() : getScene().getWindow();
    if (!(stage instanceof LinkedWindow)) return;
    ChartActions actions = ((LinkedWindow)stage).getChartPanel();
    if (actions != null) actions.setTool(tool);
  }
}
