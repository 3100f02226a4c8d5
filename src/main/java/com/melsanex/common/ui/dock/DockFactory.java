package com.melsanex.common.ui.dock;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The named stores that save a layout's dockables and recreate them. A dockable made here gets
 * the store's name as its factory name, so it is saved by the same store again.
 */
public class DockFactory
{
  private final Map<String, DockLayoutStore> stores = new LinkedHashMap<>();

  public void addFactory(String name, DockLayoutStore store) { stores.put(name, store); }
  public void register(String name, DockLayoutStore store) { addFactory(name, store); }

  public DockLayoutStore getFactory(String name) { return stores.get(name); }

  /** Recreates a dockable from a legacy XML layout; null when no store has that name. */
  public Dockable create(String name, Element e)
  {
    DockLayoutStore store = stores.get(name);
    return named(store == null ? null : store.readElement(e), name);
  }

  /** Recreates a dockable from what save wrote; null when no store has that name. */
  public Dockable create(String name, JSONObject content)
  {
    DockLayoutStore store = stores.get(name);
    return named(store == null ? null : store.fromJson(content), name);
  }

  /** The JSON text of the dockable's state, written by the named store; null without a store. */
  public String save(String name, Dockable d)
  {
    DockLayoutStore store = stores.get(name);
    if (store == null) return null;
    String json = store.serialize(d);
    return json == null || json.isEmpty() ? null : json;
  }

  private static Dockable named(Dockable d, String name)
  {
    if (d != null && (d.getFactoryName() == null || d.getFactoryName().isEmpty())) d.setFactoryName(name);
    return d;
  }
}
