package com.melsanex.platform.databean;

import com.melsanex.platform.ui.draw.Graph;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The alerts and the history of those that went off. Global alerts are saved to alerts.json, the
 * history to alert_history.json, both in the workspace config dir; chart alerts are saved with
 * their chart.
 */
public class AlertDirectory
{
  private AlertDirectory() {}

  /** Adds the alert, which from then on watches its ticker. */
  public static void register(Alert a)
  {
    if (a == null || alerts.contains(a)) return;
    alerts.add(a);
    a.start();
    for (AlertListener l : listeners) l.onAlertAdded(a);
  }

  /** An edited alert watches its (maybe new) ticker afresh. */
  public static void update(Alert a)
  {
    if (alerts.contains(a)) a.start();
    for (AlertListener l : listeners) l.onAlertChanged(a);
  }

  public static void remove(Alert a)
  {
    if (!alerts.remove(a)) return;
    a.stop();
    for (AlertListener l : listeners) l.onAlertRemoved(a);
  }

  /** Records an alert going off; one that triggers only once is then removed. */
  static void fired(Alert a, AlertHistory h)
  {
    history.add(h);
    for (AlertListener l : listeners) l.onAlertHistoryAdded(a, h);
    if (!a.isTriggerMultiple()) remove(a);
  }

  public static List<Alert> getAll() { return new ArrayList<>(alerts); }

  public static List<Alert> getByInstrument(MWInstrument i)
  {
    List<Alert> l = new ArrayList<>();
    for (Alert a : alerts) if (Objects.equals(i, a.getInstrument())) l.add(a);
    return l;
  }

  /** The alerts that went off, newest first. */
  public static List<AlertHistory> getHistory()
  {
    List<AlertHistory> l = new ArrayList<>(history);
    Collections.reverse(l);
    return l;
  }

  public static List<AlertHistory> getHistory(MWInstrument i)
  {
    List<AlertHistory> l = new ArrayList<>();
    for (AlertHistory h : history) if (Objects.equals(i, h.getInstrument())) l.add(h);
    return l;
  }

  public static void clearHistory()
  {
    history.clear();
    for (AlertListener l : listeners) l.onHistoryChanged(null);
  }

  /** Drops one record of the history. */
  public static void removeHistory(AlertHistory h)
  {
    if (!history.remove(h)) return;
    for (AlertListener l : listeners) l.onHistoryChanged(h);
  }

  /** Drops the history a chart made while it replayed old data. */
  public static void clearReplayHistory(Graph g)
  {
    history.removeIf(h -> h.isReplay() && (g == null || Objects.equals(g.getGraphId(), h.getGraphId())));
    for (AlertListener l : listeners) l.onHistoryChanged(null);
  }

  public static void addListener(AlertListener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
  public static void removeListener(AlertListener l) { listeners.remove(l); }

  private static File dir() { return Workspace.findDir("alerts.json"); }

  public static void read()
  {
    for (Alert a : alerts) a.stop();
    alerts.clear();
    history.clear();
    try {
      File f = new File(dir(), "alerts.json");
      if (f.exists()) for (JSONObject j : new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8")).asObjList()) {
        Alert a = Alert.fromJSON(j);
        alerts.add(a);
        a.start();
      }
      File h = new File(dir(), "alert_history.json");
      if (h.exists()) for (JSONObject j : new JSONArray(new String(Files.readAllBytes(h.toPath()), "UTF-8")).asObjList()) history.add(new AlertHistory(j));
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  public static void saveAll() { saveAll(dir()); }

  /** Writes the global alerts and the history (but that of replays) into a folder. */
  public static void saveAll(File dir)
  {
    JSONArray a = new JSONArray(), h = new JSONArray();
    for (Alert al : alerts) if (al.isGlobal()) a.put(al.toJSON());
    for (AlertHistory ah : history) if (!ah.isReplay()) h.put(ah.toJSON());
    try {
      Files.write(new File(dir, "alerts.json").toPath(), a.toString().getBytes("UTF-8"));
      Files.write(new File(dir, "alert_history.json").toPath(), h.toString().getBytes("UTF-8"));
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  private static final List<Alert> alerts = new CopyOnWriteArrayList<>();
  private static final List<AlertHistory> history = new CopyOnWriteArrayList<>();
  private static final List<AlertListener> listeners = new CopyOnWriteArrayList<>();
}
