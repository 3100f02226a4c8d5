package com.melsanex.platform.databean;

import app.ui.fonts.UIUtil;
import app.util.JsonPersistable;
import app.util.JsonText;

import analysis.ComponentFactory;
import app.config.StudyConfig;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.ui.draw.CompositeGraph;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * A named chart layout (settings, graphs and studies) that can be put on any chart. The templates
 * are kept in order (the order of the template shortcuts) with a numeric id each, in
 * templates.json in the workspace config dir.
 */
public class ChartTemplate implements JsonText, JsonPersistable
{
  public ChartTemplate(String name)
  {
    this.name = name;
    this.id = nextId.incrementAndGet();
  }

  public ChartTemplate(JSONObject jo) { this((String) null); fromJSON(jo); }

  public int getId() { return id; }
  public String getName() { return name; }
  public void setName(String s) { name = s; }
  /** The saved chart the template puts on a chart. */
  public String getData() { return data; }
  public void setData(String s) { data = s; }

  /**
   * Puts the template's layout on a chart: the chart is rebuilt from the saved chart, with its
   * strategies when the user chose to overwrite the chart's studies or the template is forced.
   * The rebuild runs on the FX thread (the chart's windows are made there), the caller waiting.
   */
  public void applyTemplate(CompositeGraph graph, boolean overwrite, boolean force)
  {
    if (graph == null || CollectionUtil.isBlank(data)) return;
    if (!JsonText.isJson(data.trim())) {
      CollectionUtil.log.warning("ChartTemplate::applyTemplate() template is not a saved chart: " + name);
      return;
    }
    UIUtil.runAndWait(() -> {
      // The graphs are rebuilt from the analysis model, which does not hold the chart's drawings: they are put back
      JSONObject drawings = new JSONObject(graph.toJSONString()), t = new JSONObject(data.trim());
      // A template brings its studies, not the drawings of the chart it was saved from
      for (JSONObject gj : t.getObjList("components"))
        gj.put("components", gj.getObjList("components").stream().filter(c -> ComponentFactory.createFromJSON(c) instanceof StudyConfig).toList());
      graph.loadFromJSON(t, overwrite || force);
      graph.loadDrawings(drawings);
    });
  }

  @Override
  public List getNVPs() { return CollectionUtil.asList(nvp("id", id), nvpString("name", name), nvpString("data", data)); }

  @Override
  public void fromJSON(JSONObject jo)
  {
    id = jo.getInt("id", id);
    nextId.set(Math.max(nextId.get(), id));
    name = jo.str("name");
    data = jo.str("data");
  }

  @Override
  public String toString() { return name; }

  //**************************************************************************
  // The templates (templates.json)
  //**************************************************************************

  public static List<ChartTemplate> getAll() { return store.getAll(); }

  /** Puts the templates in this order. */
  public static void setAll(List<ChartTemplate> templates)
  {
    store.clear();
    for (ChartTemplate t : templates) store.add(t);
  }

  public static ChartTemplate find(String name) { return name == null ? null : store.find(ChartTemplate::getName, name); }
  public static ChartTemplate find(int id) { return store.find(ChartTemplate::getId, id); }

  /** The template at a place in the order, or null. */
  public static ChartTemplate get(int index)
  {
    List<ChartTemplate> all = store.getAll();
    return index >= 0 && index < all.size() ? all.get(index) : null;
  }

  /** Adds a template, replacing one of the same name. */
  public static void register(ChartTemplate t)
  {
    ChartTemplate old = find(t.getName());
    if (old != null && old != t) store.remove(old);
    store.add(t);
  }

  public static void remove(String name) { ChartTemplate t = find(name); if (t != null) store.remove(t); }

  public static void clear() { store.clear(); }
  public static void read() { store.read(); readDir = Workspace.findDir("templates.json"); }

  /** Saves the templates; those of a workspace never read (the feature off at the start) are read first, with this run's added to them. */
  public static void saveAll()
  {
    if (!Workspace.findDir("templates.json").equals(readDir)) {
      List<ChartTemplate> added = getAll();
      read();
      for (ChartTemplate t : added) { t.id = nextId.incrementAndGet(); register(t); }
    }
    store.save();
  }
  public static void saveAll(File dir) { store.write(dir); }

  private static final AtomicInteger nextId = new AtomicInteger();
  private static final BeanStore<ChartTemplate> store = new BeanStore<>("templates.json", ChartTemplate::new);
  private static File readDir;

  private int id;
  private String name, data;
}
