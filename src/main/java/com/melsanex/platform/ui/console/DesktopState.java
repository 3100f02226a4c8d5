/*
 * Holds one named desktop's saved state: a name, an open flag, and either a JSON config or two XML
 * strings. The state is kept in DesktopWindow's shared desktops map, keyed by name, and every
 * access to that map is synchronized on it. remove, rename and open first look for an open
 * DesktopWindow with the same name among BarSizeUtil's windows. toJSON writes the config when one
 * is set and otherwise writes the XML strings.
 */
package com.melsanex.platform.ui.console;

import app.window.DecoratedStage;

import app.ui.fonts.UIUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.BarSizeUtil;

import java.util.List;

import app.util.JsonPersistable;
import app.util.JsonText;

import org.json.JSONObject;

/**
 * Represents the state of a desktop workspace
 */
public class DesktopState implements JsonText, JsonPersistable
{
  /**
   * fromJSON must run first so that getName() has a key; an entry already stored under the same
   * name is replaced.
   */
  public DesktopState(JSONObject o) 
  {
    fromJSON(o);
    synchronized(DesktopWindow.desktops)
    {
      DesktopWindow.desktops.put(getName(), this);
    }
  }

  /**
   * Unlike the JSON constructor, this does not add itself to the map; DesktopWindow.create does
   * that.
   */
  public DesktopState(String name, boolean open)
  {
    this.name = name;
    this.open = open;
  }

  public String getName() { return name; }

  public JSONObject getConfig() { return config; }
  public void setConfig(JSONObject jo) { config = jo; }

  public void setXml(String xml) { this.xml = xml; }
  public String getXml() { return xml; }

  public void setXmlLayout(String xmlLayout) { this.xmlLayout = xmlLayout; }
  public String getXmlLayout() { return xmlLayout; }

  public boolean isOpen() { return open; }

  public void setOpen(boolean open) { this.open = open; }

  public void remove()
  {
    DesktopWindow odw = findWindow();
    if (odw != null)
    {
      // Closing lets the window store its current config into the mapped state and mark it closed
      // before the entry is dropped.
      odw.close();
    }
    synchronized(DesktopWindow.desktops)
    {
      DesktopWindow.desktops.remove(getName());
    }
  }

  public void rename(String name)
  {
    DesktopWindow odw = findWindow();
    if (odw != null)
    {
      // Setting the window's name property fires its listener, which retitles the window.
      odw.nameProperty().set(name);
    }
    synchronized(DesktopWindow.desktops)
    {
      // The entry under the old key is moved to the new key; if the old key is absent, nothing is
      // stored.
      DesktopState state = (DesktopState)DesktopWindow.desktops.remove(getName());
      // The name changes even when no entry existed under the old key.
      this.name = name;
      if (state != null) DesktopWindow.desktops.put(name, state);
    }
  }

  /**
   * Find the open window
   */
  public DesktopWindow findWindow()
  {
    for(DecoratedStage ds : (List<DecoratedStage>)BarSizeUtil.getWindows()) 
    { 
      if (ds instanceof DesktopWindow && ((CollectionUtil.isEqual(name, ((DesktopWindow)ds).name.get()))) )
        return (DesktopWindow)ds;
    }
    return null;
  }

  public DesktopWindow open()
  {
    DesktopWindow odw = findWindow();
    if (odw != null)
    {
      // An existing window is brought back on screen and to the front rather than opening a second
      // window with the same name.
      UIUtil.keepStageOnScreen(odw);
      odw.toFront();
      setOpen(true);
      return odw;
    }

    odw = new DesktopWindow(this);
    setOpen(true);
    odw.show();
    odw.toFront();
    return odw;
  }

  @Override
  public String toJSON()
  {
    List l = CollectionUtil.toList(stringField("name", name), booleanField("open", open));
    // When a config is set, the xml and xmlLayout fields are left out.
    if (config != null) l.add(objectField("config", config));
    else
    {
      l.add(stringField("xml", xml));
      l.add(stringField("xmlLayout", xmlLayout));
    }
    return jsonObject(l);
  }

  @Override
  public void fromJSON(JSONObject jo)
  {
    name = jo.str("name");
    open = jo.is("open");
    config = jo.obj("config");
    xml = jo.str("xml");
    xmlLayout = jo.str("xmlLayout");
  }

  @Override
  public String toString() { return name; }

  private String name;
  private String xml, xmlLayout;
  private JSONObject config;
  private boolean open=false;
}
