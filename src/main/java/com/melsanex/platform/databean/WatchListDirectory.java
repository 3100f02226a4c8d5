package com.melsanex.platform.databean;

import app.util.JsonText;

import com.melsanex.platform.common.WatchListObserver;
import com.melsanex.platform.common.xml.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.w3c.dom.Element;

/** The watch lists and quote sheets, saved to watchlists.json in the workspace config dir. */
public class WatchListDirectory
{
  private WatchListDirectory() {}

  public static WatchList get(String name)
  {
    return name == null ? null : store.find(WatchList::getName, name);
  }

  public static List<WatchList> getWatchLists() { return store.getAll(); }

  public static void register(WatchList wl) { store.add(wl); save(); }

  /** Saves a changed list and tells the observers, which rebuild their views. */
  public static void update(WatchList wl)
  {
    store.update(wl);
    save();
    for (WatchListObserver o : observers) o.onWatchListChanged(wl);
  }

  /** Saves a list changed in its own view; the observers are not told. */
  public static void updateInline(WatchList wl) { store.update(wl); save(); }


  public static void addListener(WatchListObserver o) { if (o != null && !observers.contains(o)) observers.add(o); }
  public static void removeListener(WatchListObserver o) { observers.remove(o); }

  /** Replaces the list of the same name, or adds it. */
  public static void replace(WatchList wl)
  {
    WatchList old = get(wl.getName());
    if (old != null) store.remove(old);
    store.add(wl);
  }

  /** The lists of a backup: each wl_wrapper element holds the JSON of one list. */
  public static List<WatchList> readWatchLists(Element el)
  {
    List<WatchList> l = new ArrayList<>();
    for (Element w : XmlUtil.getChildren("wl_wrapper", el)) {
      String text = w.getTextContent();
      if (text != null && JsonText.isJson(text.trim())) l.add(new WatchList(new JSONObject(text.trim())));
    }
    return l;
  }

  /**
   * Reads the lists from the workspace again (a restore wrote them): a list held under the same name
   * takes what was read, so the views showing it stay on it, and the observers are told of each list.
   */
  public static void read()
  {
    List<WatchList> held = store.getAll();
    store.read();
    List<WatchList> lists = store.getAll();
    store.clear();
    for (WatchList wl : lists) {
      for (WatchList h : held) if (Objects.equals(h.getName(), wl.getName())) { h.fromJSON(new JSONObject(wl.toJson())); wl = h; }
      store.add(wl);
    }
    for (WatchList wl : store.getAll()) for (WatchListObserver o : observers) o.onWatchListChanged(wl);
  }
  public static void save() { store.save(); }
  public static void write(File dir) { store.write(dir); }

  private static final BeanStore<WatchList> store = new BeanStore<>("watchlists.json", WatchList::new);
  private static final List<WatchListObserver> observers = new CopyOnWriteArrayList<>();
}
