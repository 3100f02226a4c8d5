package com.melsanex.platform.ui.console.dock;

import app.columns.Column;
import app.columns.ColumnSet;

import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.JsonSupport;
import com.melsanex.platform.common.xml.XmlUtil;

import java.util.List;

import javafx.scene.control.TableView;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Saves a console panel's state and makes the panel again, from the JSON its save wrote or from a
 * legacy XML layout. Tables are saved in the program's column layout (JsonSupport). The factories
 * override one name of each step; the other names call it.
 */
public interface PanelFactory extends DockLayoutStore, JsonSupport
{
  // ---- the steps, under the names the factories use

  default Dockable loadPanel(Element xml) { return createFromXml(xml); }
  default Dockable createFromXml(Element xml) { return readXml(xml); }
  default Dockable readXml(Element xml) { return null; }

  default String saveToString(Dockable panel) { return saveState(panel); }
  default String saveState(Dockable panel) { return writeXml(panel); }
  default String writeXml(Dockable panel) { return ""; }

  default Dockable loadPanelFromJson(JSONObject obj) { return createFromJson(obj); }
  default Dockable createFromJson(JSONObject obj) { return readJson(obj); }
  default Dockable readJson(JSONObject obj) { return null; }

  @Override
  default Dockable readElement(Element e) { return loadPanel(e); }
  @Override
  default Dockable fromJson(JSONObject o) { return loadPanelFromJson(o == null ? new JSONObject() : o); }
  @Override
  default String serialize(Dockable root) { return saveToString(root); }

  // ---- writing

  /** The JSON object of the given pairs. */
  default String join(String[] nvps) { return toObject(nvps); }
  default String joinTables(String[] nvps) { return join(nvps); }
  default String toXml(String[] nvps) { return join(nvps); }

  default String writeBoolean(String name, boolean value) { return nvp(name, value); }
  default String writeString(String name, String value) { return nvp(name, value); }

  default String writeTable(String name, TableView table) { return table == null ? "" : formatTableView(name, table); }
  default String writeColumns(String name, TableView table) { return writeTable(name, table); }

  // ---- reading

  /** The available columns as saved; all of them when nothing was saved. */
  default ColumnSet readJsonColumns(JSONObject obj, List available)
  {
    ColumnSet set = parseColumnLayout(obj, available);
    return set != null ? set : new ColumnSet(available);
  }

  default ColumnSet readColumnsJson(JSONObject obj, List available) { return readJsonColumns(obj, available); }
  default ColumnSet readColumns(JSONObject obj, List available) { return readJsonColumns(obj, available); }

  /**
   * The same from a legacy layout: the element's column children (id, width, visible) in the
   * saved order, the sort column and direction as its attributes.
   */
  default ColumnSet readColumns(Element el, List available)
  {
    if (el == null) return new ColumnSet(available);
    JSONObject o = new JSONObject();
    List cols = new java.util.ArrayList();
    for (Element c : XmlUtil.getChildren("column", el))
      cols.add(new JSONObject().put("id", c.getAttribute("id")).put("width", com.melsanex.common.CollectionUtil.parseInt(c.getAttribute("width")))
          .put("visible", !"false".equalsIgnoreCase(c.getAttribute("visible"))));
    o.put("columns", new org.json.JSONArray(cols));
    if (!el.getAttribute("sort").isEmpty())
      o.put("sort", new JSONObject().put("enabled", true).put("column", el.getAttribute("sort")).put("asc", !"false".equalsIgnoreCase(el.getAttribute("ascending"))));
    return readJsonColumns(o, available);
  }
}
