package app.window;

import action.ActionEntry;
import action.ActionItem;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * The action of one drawing tool: it shows as selected while the window's current tool is that
 * tool, and choosing it makes that tool current. Choosing the current tool again keeps it.
 */
public class ToolBinding extends ActionEntry
{
  public ToolBinding(ActionItem tool, ObjectProperty toolProperty)
  {
    super(tool, new Selected(tool, toolProperty));
  }

  /** Follows toolProperty; setting it true selects the tool. */
  static class Selected extends SimpleBooleanProperty
  {
    private final ActionItem tool;
    private final ObjectProperty toolProperty;

    Selected(ActionItem tool, ObjectProperty toolProperty)
    {
      super(toolProperty.get() == tool);
      this.tool = tool;
      this.toolProperty = toolProperty;
      toolProperty.addListener((o, oldValue, newValue) -> super.set(newValue == tool));
    }

    @Override
    public void set(boolean value)
    {
      if (value) toolProperty.set(tool);
      super.set(toolProperty.get() == tool);
    }
  }
}
