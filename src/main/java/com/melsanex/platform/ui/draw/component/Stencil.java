package com.melsanex.platform.ui.draw.component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;

/**
 * A named group of drawing tools, shown as one palette: the ids of its tools in order, whether
 * it is shown, and whether the user made it (built-in stencils are made again on every start and
 * only their order and visibility are saved).
 */
public class Stencil implements JsonText, JsonPersistable, Cloneable
{
  private String name;
  private List<String> componentIds = new ArrayList<>();
  private boolean visible = true;
  private boolean custom = false;

  public Stencil() {}

  public Stencil(String name) { this.name = name; }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean b) { visible = b; }
  public boolean isCustom() { return custom; }
  public void setCustom(boolean b) { custom = b; }

  public void setComponentIds(String... ids) { componentIds = new ArrayList<>(Arrays.asList(ids)); }
  public void setComponents(List ids) { componentIds = new ArrayList<>(ids == null ? new ArrayList<String>() : ids); }
  /** The ids of the tools, in the order shown. */
  public List<String> getComponentNames() { return componentIds; }

  @Override
  public List getNVPs()
  {
    List l = new ArrayList();
    l.add(nvp("name", name));
    l.add(nvp("visible", visible));
    l.add(nvp("custom", custom));
    // Built-in stencils list their tools in code; only custom ones keep them.
    if (custom) l.add(listNvp("components", componentIds));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    name = json.str("name");
    visible = json.is("visible", true);
    custom = json.is("custom", false);
    componentIds = new ArrayList<>();
    if (json.has("components")) {
      org.json.JSONArray a = json.getJSONArray("components");
      for (int i = 0; i < a.length(); i++) componentIds.add(a.getString(i));
    }
  }

  @Override
  public Stencil clone()
  {
    try {
      Stencil s = (Stencil)super.clone();
      s.componentIds = new ArrayList<>(componentIds);
      return s;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof Stencil)) return false;
    Stencil s = (Stencil)o;
    return CollectionUtil.equals(name, s.name) && visible == s.visible && custom == s.custom && componentIds.equals(s.componentIds);
  }

  @Override
  public int hashCode() { return name == null ? 0 : name.hashCode(); }

  @Override
  public String toString() { return name; }
}
