package com.melsanex.platform.databean;

import action.ActionItem;

import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.util.FXIcon;
import com.melsanex.platform.common.Enums.Tool;

import java.util.List;

import javafx.scene.Node;

import org.json.JSONObject;

/**
 * A drawing tool the user made from a built-in one: the base tool with its own name, whose saved
 * defaults are kept under the custom tool's id.
 */
public class CustomTool implements ActionItem, JsonText, JsonPersistable
{
  public CustomTool(JSONObject jo) { fromJSON(jo); }

  @Override
  public List getNVPs() { return CollectionUtil.asList(nvpString("id", id), nvpString("name", name), nvp("baseTool", baseTool)); }

  @Override
  public void fromJSON(JSONObject jo)
  {
    id = jo.str("id");
    name = jo.str("name");
    baseTool = Tool.find(jo.str("baseTool"));
  }

  public Tool getBaseTool() { return baseTool; }

  @Override public String getId() { return id; }
  @Override public String getName() { return name; }
  @Override public String getLongName() { return name; }
  @Override public Node getGraphic() { return baseTool == null ? null : baseTool.getGraphic(); }
  @Override public FXIcon getIcon() { return baseTool == null ? null : baseTool.getIcon(); }
  /** Allowed when its base tool is. */
  @Override public boolean isAllowed() { return baseTool != null && baseTool.isAllowed(); }
  @Override public Object getCategory() { return baseTool == null ? null : baseTool.getCategory(); }

  @Override
  public String toString() { return name; }

  private String id, name;
  private Tool baseTool;
}
