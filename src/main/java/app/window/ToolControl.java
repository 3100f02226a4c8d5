package app.window;

import com.melsanex.platform.common.Enums.Tool;

import action.ActionItem;
import app.util.Destroyable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

/**
 * Chooses a drawing tool. With a property (a window's current tool) the choice follows it both
 * ways; without one it is a plain chooser, e.g. for the default tool. Sub-classes offer one family
 * of tools; this one offers every tool the licence allows.
 */
public class ToolControl extends ComboBox<ActionItem> implements Destroyable
{
  private ObjectProperty bound;

  public ToolControl(ObjectProperty toolProperty) { this(toolProperty, allTools()); }

  protected ToolControl(ObjectProperty toolProperty, List<? extends ActionItem> tools)
  {
    for (ActionItem t : tools) if (t.isAllowed()) getItems().add(t);
    setCellFactory(lv -> new ToolCell());
    setButtonCell(new ToolCell() {
      // A value that is not among the items (a component panel's tool) is shown too, not an empty cell
      @Override protected void updateItem(ActionItem tool, boolean empty) { super.updateItem(empty ? getValue() : tool, empty && getValue() == null); }
    });
    if (toolProperty != null) {
      bound = toolProperty;
      setValue((ActionItem)toolProperty.get());
      valueProperty().bindBidirectional(toolProperty);
    }
  }

  protected ToolControl(ObjectProperty toolProperty, Tool... tools) { this(toolProperty, Arrays.asList(tools)); }

  private static List<Tool> allTools()
  {
    List<Tool> list = new ArrayList<>(Arrays.asList(Tool.values()));
    list.remove(Tool.NO_TOOL);
    return list;
  }

  @Override
  public void destroy()
  {
    if (bound != null) valueProperty().unbindBidirectional(bound);
    bound = null;
  }

  static class ToolCell extends ListCell<ActionItem>
  {
    @Override
    protected void updateItem(ActionItem tool, boolean empty)
    {
      super.updateItem(tool, empty);
      setGraphic(empty || tool == null ? null : tool.getGraphic());
      setText(empty || tool == null ? "" : tool.getName());
    }
  }
}
