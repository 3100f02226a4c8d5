package com.melsanex.platform.databean;

import app.util.JsonPersistable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of beans saved as a JSON array in one file of the workspace config dir. Adding, changing
 * and deleting a bean tells the directory listeners.
 */
class BeanStore<T extends JsonPersistable>
{
  BeanStore(String fileName, Function<JSONObject, T> maker)
  {
    this.fileName = fileName;
    this.maker = maker;
  }

  List<T> getAll() { return new ArrayList<>(beans); }

  void add(T bean)
  {
    if (bean == null || beans.contains(bean)) return;
    beans.add(bean);
    for (DirectoryListener l : listeners) l.created(bean);
  }

  void update(T bean)
  {
    if (!beans.contains(bean)) { add(bean); return; }
    for (DirectoryListener l : listeners) l.updated(bean);
  }

  void remove(T bean)
  {
    if (!beans.remove(bean)) return;
    for (DirectoryListener l : listeners) l.deleted(bean);
  }

  void clear() { beans.clear(); }

  void addListener(DirectoryListener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
  void removeListener(DirectoryListener l) { listeners.remove(l); }

  File file(File dir) { return new File(dir, fileName); }

  /** Replaces the beans with those in the workspace's file. */
  void read() { read(Workspace.findDir(fileName)); }

  void read(File dir)
  {
    beans.clear();
    readFailed = false;
    File f = file(dir);
    if (!f.exists()) return;
    try {
      for (JSONObject j : new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8")).asObjList()) {
        T bean = maker.apply(j);
        if (bean != null) beans.add(bean);
      }
    }
    catch (Exception e) { e.printStackTrace(); readFailed = true; }
  }

  /** A file that could not be read is not replaced by the beans read before the fault. */
  void save() { if (!readFailed) write(Workspace.findDir(fileName)); }

  void write(File dir)
  {
    StringBuilder sb = new StringBuilder("[");
    for (T bean : beans) {
      if (sb.length() > 1) sb.append(',');
      sb.append(bean.toJson());
    }
    sb.append(']');
    try { Files.write(file(dir).toPath(), sb.toString().getBytes("UTF-8")); }
    catch (Exception e) { e.printStackTrace(); }
  }

  T find(Function<T, Object> key, Object value)
  {
    for (T bean : beans) if (Objects.equals(key.apply(bean), value)) return bean;
    return null;
  }

  private final String fileName;
  private final Function<JSONObject, T> maker;
  private final List<T> beans = new CopyOnWriteArrayList<>();
  private final List<DirectoryListener> listeners = new CopyOnWriteArrayList<>();
  private boolean readFailed;
}
