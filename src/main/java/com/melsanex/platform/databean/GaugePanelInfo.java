/*
 * Holds a named gauge panel whose config is an opaque JSON string, kept in a shared BeanStore over
 * gauge_panels.json. getNVPs embeds config raw, not quoted, and fromJSON turns the value under
 * "config" back into text, so the layout passes through without being parsed here.
 */
package com.melsanex.platform.databean;

import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/** A named panel of gauges: its layout (the JSON of its gauge widgets) kept in gauge_panels.json. */
public class GaugePanelInfo implements JsonText, JsonPersistable, Cloneable
{
  public GaugePanelInfo() { id = UUID.randomUUID().toString(); }

  /**
   * this() makes an id first, so JSON without an id still yields a panel with a fresh one.
   */
  public GaugePanelInfo(JSONObject jo) { this(); fromJSON(jo); }

  @Override
  public List getNVPs() { return CollectionUtil.asList(nvpString("id", id), nvpString("name", name), rawNvp("config", config)); }

  @Override
  public void fromJSON(JSONObject jo)
  {
    id = jo.str("id", id);
    name = jo.str("name");
    Object c = jo.opt("config");
    // opt gives the nested object itself, and toString turns it back into JSON text; an absent
    // config leaves null.
    config = c == null ? null : c.toString();
  }

  public String getId() { return id; }
  public void setId(String s) { id = s; }
  public String getName() { return name; }
  public void setName(String s) { name = s; }
  /** The JSON of the panel's gauges. */
  public String getConfig() { return config; }
  public void setConfig(String s) { config = s; }

  /** A copy with a new id. */
  @Override
  public GaugePanelInfo clone()
  {
    try {
      GaugePanelInfo c = (GaugePanelInfo) super.clone();
      // super.clone copies the fields shallowly, which is enough since they are immutable strings;
      // only the id is replaced so the copy and the original are distinct entries by id.
      c.id = UUID.randomUUID().toString();
      return c;
    }
    catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
  }

  public void updateOrCreate() { store.update(this); }
  public void delete() { store.remove(this); }

  public static List<GaugePanelInfo> getAll() { return store.getAll(); }
  public static void read() { store.read(); }
  public static void save() { store.save(); }
  public static void write(File dir) { store.write(dir); }
  public static void addListener(DirectoryListener l) { store.addListener(l); }
  public static void removeListener(DirectoryListener l) { store.removeListener(l); }

  @Override
  public String toString() { return name; }

  /**
   * One store serves every panel; GaugePanelInfo::new is handed over as the factory for the
   * entries it reads.
   */
  private static final BeanStore<GaugePanelInfo> store = new BeanStore<>("gauge_panels.json", GaugePanelInfo::new);

  private String id, name, config;
}
