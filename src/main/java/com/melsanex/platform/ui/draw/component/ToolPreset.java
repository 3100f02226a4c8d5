/*
 * Wraps a built-in tool under its own id and name, carrying the starting figure settings as raw
 * JSON text. Availability and icon come from the built-in tool, which is looked up by componentId
 * on each call. getNVPs and fromJSON round-trip the four fields. Equality and hashing use the id
 * alone, so two presets with the same id but different names or settings are equal.
 */
package com.melsanex.platform.ui.draw.component;

import java.util.List;

import org.json.JSONObject;

import app.util.JsonText;

import com.melsanex.common.CollectionUtil;

import javafx.scene.Node;

/**
 * A drawing tool the user saved from a built-in one: its own id and name, the id of the built-in
 * tool it draws with, and the settings (as JSON) its figures start with.
 */
public class ToolPreset implements DrawTool, JsonText
{
  private String id;
  private String name;
  private String componentId;
  private String settings;

  public ToolPreset() {}

  public ToolPreset(String id, String name, String componentId, String settings)
  {
    this.id = id;
    this.name = name;
    this.componentId = componentId;
    this.settings = settings;
  }

  @Override public String getId() { return id; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getComponentId() { return componentId; }
  public String getSettings() { return settings; }
  public void setSettings(String json) { settings = json; }

  /** The built-in tool the preset draws with. */
  public DrawTool getBaseTool() { return ComponentRegistry.getComponent(componentId); }

  @Override public String getDisplayName() { return name == null ? id : name; }
  @Override public boolean isPreset() { return true; }

  @Override
  public boolean isAvailable()
  {
    // When no built-in tool is registered under componentId, the preset counts as unavailable
    // rather than failing.
    DrawTool base = getBaseTool();
    return base != null && base.isAvailable();
  }

  @Override
  public Node getIcon()
  {
    DrawTool base = getBaseTool();
    return base == null ? null : base.getIcon();
  }

  public List getNVPs()
  {
    // Settings are written raw rather than quoted, so a JSON object stays nested in the output;
    // fromJSON turns it back into text with String.valueOf.
    return CollectionUtil.asList(nvp("id", id), nvp("name", name), nvp("componentId", componentId), rawNvp("settings", settings));
  }

  public String toJson() { return JsonText.joinPairs(getNVPs()); }

  public static ToolPreset fromJSON(JSONObject json)
  {
    // An entry with no id gives null, so callers reading a list of presets must skip nulls.
    if (json == null || !json.has("id")) return null;
    return new ToolPreset(json.str("id"), json.str("name"), json.str("componentId"),
        json.has("settings") ? String.valueOf(json.get("settings")) : null);
  }

  @Override
  public boolean equals(Object o) { return o instanceof ToolPreset && CollectionUtil.equals(id, ((ToolPreset)o).id); }

  @Override
  public int hashCode() { return id == null ? 0 : id.hashCode(); }

  @Override
  public String toString() { return getDisplayName(); }
}
