package com.melsanex.platform.databean;

import app.columns.Column;
import app.config.StudyConfig;
import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * A user-defined watch list column: a named value worked out for each ticker (an output of a study,
 * by its key, over the ticker's bars), with rules that color its cells. Columns are kept by id in custom_columns.json in the workspace config dir; a ticker
 * gives the column's value as its property of the column's id.
 */
public class CustomColumn implements JsonText, JsonPersistable
{
  public CustomColumn(String name)
  {
    this.id = UUID.randomUUID().toString();
    this.name = name;
  }

  public CustomColumn(JSONObject jo) { this((String) null); fromJSON(jo); }

  @Override
  public List getNVPs()
  {
    List<String> r = new ArrayList<>();
    for (FormatRule rule : rules) r.add(rule.toJson());
    return CollectionUtil.asList(nvpString("id", id), nvpString("name", name), rawNvp("rules", "[" + String.join(",", r) + "]"),
        rawNvp("study", study == null ? null : JsonText.joinPairs(study.getNVPs())), nvpString("value", valueKey));
  }

  @Override
  public void fromJSON(JSONObject jo)
  {
    id = jo.str("id", id);
    name = jo.str("name");
    rules.clear();
    for (JSONObject r : jo.getObjList("rules")) rules.add(new FormatRule(r));
    study = null;
    if (jo.obj("study") != null) { study = new StudyConfig(); study.fromJSON(jo.obj("study")); }
    valueKey = jo.str("value");
  }

  public String getId() { return id; }
  public String getName() { return name; }
  public void setName(String s) { name = s; }
  public List<FormatRule> getRules() { return rules; }
  /** The study (its settings and bar size) whose output the column shows. */
  public StudyConfig getStudy() { return study; }
  public void setStudy(StudyConfig c) { study = c; }
  /** The key of the study's output shown, as a name. */
  public String getValueKey() { return valueKey; }
  public void setValueKey(String s) { valueKey = s; }

  /** The table column showing this custom column. */
  public Column toTableColumn()
  {
    Column c = new Column(id, 100, 4, Double.class);
    c.updateFrom(this);
    return c;
  }

  public static CustomColumn findById(String id) { return id == null ? null : store.find(CustomColumn::getId, id); }
  public static List<CustomColumn> getAll() { return store.getAll(); }

  public static List<String> getNames()
  {
    List<String> l = new ArrayList<>();
    for (CustomColumn c : store.getAll()) l.add(c.name);
    return l;
  }

  /** Adds a new column or tells the listeners of a changed one. */
  public static void update(CustomColumn c) { store.update(c); }
  public static void delete(CustomColumn c) { store.remove(c); }

  public static void read() { store.read(); }
  public static void save() { store.save(); }
  public static void write(File dir) { store.write(dir); }
  public static void addListener(DirectoryListener l) { store.addListener(l); }
  public static void removeListener(DirectoryListener l) { store.removeListener(l); }

  @Override
  public String toString() { return name; }

  private static final BeanStore<CustomColumn> store = new BeanStore<>("custom_columns.json", CustomColumn::new);

  private String id, name, valueKey;
  private final List<FormatRule> rules = new ArrayList<>();
  private StudyConfig study;
}
