package com.melsanex.platform.ui.console;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.Workspace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each DesktopWindow represents a separate desktop and can be
 * saved and restored using a name.
 */
public class DesktopWindow extends DockableWindow
{
  /**
   * Desktop name; it is the key into the shared desktops map, and changes to it retitle the
   * window.
   */
  StringProperty name = new SimpleStringProperty();

  /* Static state for shared desktops */
  static Map desktops = new LinkedHashMap();

  /**
   * Create a window from the saved desktop state
   */
  DesktopWindow(DesktopState ds)
  {
    // Set before the layout is loaded from the saved state.
    menuBar4 = new ConsoleMenuBar(this, this);

    this.name.set(ds.getName());
    // A JSON config takes priority over the XML layout; with neither, the window starts from the
    // reset layout.
    if (ds.getConfig() != null)
      fromJSON(ds.getConfig());
    else if (!CollectionUtil.isEmpty(ds.getXml()))
    {
      loadLayout(ds.getXml());
      loadXmlLayout(ds.getXmlLayout());
    }
    else resetLayout();

    // Listener is added after loading so the title is set once here and then again on each rename.
    name.addListener((obj, old, n) -> onSettingsChanged());
    onSettingsChanged();
  }

  @Override
  public void close()
  {
    // Saves the layout before closing so a reopen restores it, then marks the stored state closed.
    iconifyLinked();
    DesktopState desktop = find(this.name.get());
    if (desktop != null)
    {
      desktop.setOpen(false);
    }
    super.close();
  }

  /**
   * Returns the desktop name property, which rename uses to retitle an open window.
   */
  public StringProperty nameProperty()
  {
    return name;
  }

  /**
   * View must update based on new settings
   */
  @Override
  public void onSettingsChanged()
  {
    this.setTitle(getText("TITLE_DESKTOP", name.get()));
  }

  /**
   * Save the window information to the static set of desktops
   */
  public void iconifyLinked()
  {
    // Creates and registers an open state when none exists under this name, so an unsaved window
    // is still recorded.
    String name = this.name.get();
    DesktopState ds = find(name);
    if (ds == null)
    {
      ds = new DesktopState(name, true);
      synchronized(desktops)
      {
        desktops.put(name, ds);
      }
    }
    try
    {
      JSONObject data = new JSONObject(toJSON());
      ds.setConfig(data);
    }
    catch(Exception e)
    {
      // On a parse failure the stored config is left unchanged and the raw JSON is printed for
      // inspection.
      System.out.println(toJSON());
      e.printStackTrace();
    }
  }

  /**
   * Restore the set of desktop workspaces
   */
  public static void restoreLinked()
  {
    String data = CollectionUtil.readFile(Workspace.findFile("desktops"));
    // A missing or empty file leaves the current desktops in place; only readable data replaces
    // them.
    if (CollectionUtil.isEmpty(data)) return;
    Map saved;
    synchronized(desktops)
    {
      saved = new LinkedHashMap(desktops);
      desktops.clear();
    }

    try
    {
      JSONArray profiles = new JSONArray(data);
      for(int i=0; i < profiles.length(); i++)
      {
        // Entries with the same name overwrite each other, so the last one in the file wins.
        DesktopState state = new DesktopState(profiles.getJSONObject(i));
        // The DesktopState constructor will save the state automatically to the static desktops map
      }
    }
    catch (Exception e)
    {
      synchronized(desktops)
      {
        desktops.clear();
        desktops.putAll(saved);
      }
      e.printStackTrace();
    }
  }

  /**
   * Convenience method to return get all of the desktop workspace states
   */
  public static List<DesktopState> getAll()
  {
    // Copies under the lock so callers can iterate without holding it.
    List<DesktopState> list = new ArrayList();
    synchronized(desktops)
    {
      Iterator<String> iter = desktops.keySet().iterator();
      while(iter.hasNext())
      {
        String id = iter.next();
        list.add((DesktopState)desktops.get(id));
      }
    }
    return list;
  }

  /**
   * Convenience method to return find the desktop with the specified id
   */
  public static DesktopState find(String id)
  {
    synchronized(desktops)
    {
      return (DesktopState)desktops.get(id);
    }
  }

  /**
   * Convenience method to return add a new desktop workspace state
   */
  public static DesktopState create(String name)
  {
    // New desktops start closed, and an existing entry with the same name is replaced.
    DesktopState ds = new DesktopState(name, false);

    synchronized(desktops)
    {
      desktops.put(name, ds);
    }

    return ds;
  }

  /**
   * Convenience method to clear all desktop workspace states
   */
  public static void clearAll()
  {
    synchronized(desktops)
    {
      desktops.clear();
    }
  }
}
