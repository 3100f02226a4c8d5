/*
 * Holds a named group of drawing tool ids that acts as one action item, saved and restored as JSON
 * through the id, name and actionIds name-value pairs. The group's graphic is that of the Tool
 * named by the first id, or null when the list is empty or that id names no Tool. clone gives the
 * copy its own id list, so editing a copy's tools leaves the original's unchanged.
 */
package com.melsanex.platform.databean;

import action.ActionItem;

import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.util.FXIcon;
import com.melsanex.platform.common.Enums.ActionCategory;
import com.melsanex.platform.common.Enums.Tool;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;

import org.json.JSONObject;

/**
 * A named group of drawing tools (built-in and custom, by id) shown as one tool bar button; the
 * button shows the first tool's graphic.
 */
public class ToolGroup implements ActionItem, JsonText, JsonPersistable, Cloneable
{
  /**
   * Starts with no name and an empty id list; the name comes later from setName or fromJSON.
   */
  public ToolGroup(String id) { this.id = id; }

  public ToolGroup(JSONObject jo) { fromJSON(jo); }

  @Override
  public List getNVPs() { return CollectionUtil.asList(nvpString("id", id), nvpString("name", name), nvp("actionIds", actionIds)); }

  @Override
  public void fromJSON(JSONObject jo)
  {
    id = jo.str("id");
    name = jo.str("name");
    // A fresh list each time, so reading JSON replaces the tools rather than adding to them; each
    // entry is kept as its String.valueOf text.
    actionIds = new ArrayList();
    for (Object o : jo.getList("actionIds")) actionIds.add(String.valueOf(o));
  }

  public List getActionIds() { return actionIds; }
  /**
   * Null becomes an empty list, which getGraphic and clone rely on, as both use the list without a
   * null check.
   */
  public void setActionIds(List l) { actionIds = l == null ? new ArrayList() : l; }
  public void setName(String s) { name = s; }

  @Override public String getId() { return id; }
  @Override public String getName() { return name; }
  @Override public String getLongName() { return name; }

  @Override
  public Node getGraphic()
  {
    if (actionIds.isEmpty()) return null;
    Tool t = Tool.find(String.valueOf(actionIds.get(0)));
    return t == null ? null : t.getGraphic();
  }

  @Override public FXIcon getIcon() { return null; }
  @Override public boolean isAllowed() { return true; }
  @Override public Object getCategory() { return ActionCategory.OTHER; }

  /** A copy with its own list of tool ids. */
  @Override
  public ToolGroup clone()
  {
    try {
      ToolGroup c = (ToolGroup) super.clone();
      // super.clone copies fields shallowly, so without a new list both groups would share and
      // change one list.
      c.actionIds = new ArrayList(actionIds);
      return c;
    }
    catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
  }

  @Override
  public String toString() { return name; }

  private String id, name;
  private List actionIds = new ArrayList();
}
