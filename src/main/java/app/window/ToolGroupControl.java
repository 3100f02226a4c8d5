package app.window;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.Tool;
import com.melsanex.platform.databean.CustomTool;
import com.melsanex.platform.databean.ToolGroup;

import action.ActionItem;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;

/**
 * Chooses one of the tools of a tool group the user put together: built-in tools and custom tools,
 * by their ids.
 */
public class ToolGroupControl extends ToolControl
{
  public ToolGroupControl(ToolGroup group, ObjectProperty toolProperty)
  {
    super(toolProperty, toolsOf(group));
  }

  private static List<ActionItem> toolsOf(ToolGroup group)
  {
    List<ActionItem> tools = new ArrayList<>();
    for (Object o : group.getActionIds()) {
      String id = String.valueOf(o);
      ActionItem tool = null;
      for (Tool t : Tool.values()) if (t.getId().equals(id)) tool = t;
      if (tool == null) for (CustomTool c : (List<CustomTool>)AppSettings.getCustomTools()) if (id.equals(c.getId())) tool = c;
      if (tool != null) tools.add(tool);
    }
    return tools;
  }
}
