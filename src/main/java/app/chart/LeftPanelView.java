package app.chart;

import action.ActionItem;
import app.chart.tools.ToolFactory;
import app.ui.fonts.UIUtil;
import app.window.ChartActions;
import app.window.LinkedWindow;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.ConfigListener;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.ui.draw.component.BuiltInComponentData;
import com.melsanex.platform.ui.draw.component.ComponentRegistry;
import com.melsanex.platform.ui.draw.component.DrawTool;
import com.melsanex.platform.ui.draw.component.Stencil;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

/**
 * The drawing tools pinned at the left of a chart window: a button per tool the user may use, then
 * the available components of each shown stencil (Preferences > Stencils), which arm the tool on
 * the window's active chart, and a button that unpins the panel.
 */
public class LeftPanelView extends ScrollPane implements ConfigListener
{
  private final BooleanProperty pinned;

  public LeftPanelView(BooleanProperty pinned)
  {
    this.pinned = pinned;
    getStyleClass().add("left-panel");
    fill();
    setFitToWidth(true);
    setHbarPolicy(ScrollBarPolicy.NEVER);
    // Follows the stencils while shown
    sceneProperty().addListener((v, ov, nv) -> { if (nv == null) AppSettings.removeConfigListener(this); else AppSettings.addConfigListener(this); });
  }

  private void fill()
  {
    VBox box = new VBox(2);
    Button unpin = new Button("\u00ab");
    unpin.setTooltip(new Tooltip(com.melsanex.platform.common.BarSizeUtil.getString("TOOLTIP_UNPIN")));
    unpin.setOnAction(e -> this.pinned.set(false));
    box.getChildren().add(unpin);
    for (Enums.Tool tool : Enums.Tool.values()) if (tool.isAllowed()) box.getChildren().add(button(tool));
    List<Stencil> stencils = ComponentRegistry.getStencils();
    if (stencils != null) for (Stencil stencil : stencils) {
      if (!stencil.isVisible()) continue;
      box.getChildren().add(new Label(stencil.getName()));
      for (String id : stencil.getComponentNames()) {
        DrawTool c = ComponentRegistry.getComponent(id);
        if (c instanceof BuiltInComponentData && c.isAvailable()) box.getChildren().add(button(new ToolFactory.ComponentTool((BuiltInComponentData)c)));
      }
    }
    setContent(box);
  }

  private Button button(ActionItem tool)
  {
    Button b = new Button();
    b.setGraphic(tool.getGraphic());
    if (b.getGraphic() == null) b.setText(tool.getName());
    b.setTooltip(new Tooltip(tool.getLongName()));
    b.setOnAction(e -> arm(tool));
    return b;
  }

  /** Arms the tool on the active chart of the window the panel is in. */
  private void arm(ActionItem tool)
  {
    Object stage = getScene() == null ? UIUtil.getActiveStage() : getScene().getWindow();
    if (!(stage instanceof LinkedWindow)) return;
    ChartActions actions = ((LinkedWindow)stage).getChartPanel();
    if (actions != null) actions.setTool(tool);
  }

  @Override
  public void onConfigChanged(ConfigOption option) { if (option == ConfigOption.COMPONENT_PANEL) fill(); }
}
