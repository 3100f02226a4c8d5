package com.melsanex.platform.databean;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The default settings the user saved for studies, by study (namespace;id), as the study's
 * settings text. They are kept in defaults.json in the workspace config dir.
 */
public class Defaults
{
  private Defaults() {}

  public static String get(String key) { synchronized (values) { return values.get(key); } }

  public static void put(String key, String settings)
  {
    synchronized (values) { if (settings == null) values.remove(key); else values.put(key, settings); }
  }

  public static void load()
  {
    synchronized (values) { values.clear(); loadFailed = false; }
    File f = new File(Workspace.findDir("defaults.json"), "defaults.json");
    if (!f.exists()) return;
    try {
      JSONObject j = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
      for (String k : j.keySet()) put(k, j.str(k));
    }
    catch (Exception e) { synchronized (values) { loadFailed = true; } e.printStackTrace(); }
  }

  public static void saveAll()
  {
    synchronized (values) { if (loadFailed) return; }
    save(Workspace.findDir("defaults.json"));
  }

  /** Writes defaults.json into a folder. */
  public static void save(File dir)
  {
    JSONObject j;
    synchronized (values) { j = new JSONObject(values); }
    try { Files.write(new File(dir, "defaults.json").toPath(), j.toString().getBytes("UTF-8")); }
    catch (Exception e) { e.printStackTrace(); }
  }

  private static final Map<String, String> values = new TreeMap<>();
  /** Set when defaults.json could not be read, so saveAll does not replace it. */
  private static boolean loadFailed;
}
