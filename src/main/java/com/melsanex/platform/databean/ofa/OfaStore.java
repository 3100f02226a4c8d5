package com.melsanex.platform.databean.ofa;

import com.melsanex.platform.databean.Workspace;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The history of closed order flow strategies, kept in ofa_history.json in the workspace config
 * dir: what was loaded and the strategies closed since.
 */
public class OfaStore
{
  private OfaStore() {}

  private static File file() { return new File(Workspace.findDir("ofa_history.json"), "ofa_history.json"); }

  public static List<OfaHistoryItem> getHistory()
  {
    List<OfaHistoryItem> l = new ArrayList<>(history);
    for (Object s : OFAStrategy.getClosedStrategies()) l.add(new OfaHistoryItem((OFAStrategy) s));
    return l;
  }

  public static void load()
  {
    loaded = file();
    history.clear();
    File f = file();
    if (!f.exists()) return;
    try {
      List<OfaHistoryItem> read = new ArrayList<>();
      for (JSONObject j : new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8")).asObjList()) read.add(new OfaHistoryItem(j));
      history.addAll(read);
    }
    catch (Exception e) { e.printStackTrace(); loaded = null; }
  }

  public static void save()
  {
    // A history never read (OFA off at the start, or another workspace's) is read first, so its rows are kept
    if (!file().equals(loaded)) load();
    if (!file().equals(loaded)) return;
    JSONArray arr = new JSONArray();
    for (OfaHistoryItem i : getHistory()) arr.put(i.toJSON());
    try { Files.write(file().toPath(), arr.toString().getBytes("UTF-8")); }
    catch (Exception e) { e.printStackTrace(); }
  }

  private static final List<OfaHistoryItem> history = new ArrayList<>();
  private static File loaded;
}
