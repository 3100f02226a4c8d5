/*
 * Holds a read-only list of sectors, each an id and an optional name, loaded by load() from
 * sectors.csv in the current workspace's config dir. Lookups and copies are synchronized on the
 * registry map.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.CsvUtil;
import com.melsanex.platform.service.ServiceHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A classification of instruments, kept by id and read from sectors.csv in the workspace config dir (id, name...). */
public class Sector
{
  public Sector(String id, String name) { this.id = id; this.name = name; }

  public String getId() { return id; }
  public String getName() { return name; }

  /**
   * A sector without a name shows its id.
   */
  @Override
  public String toString() { return name == null ? id : name; }

  public static Sector get(String id) { synchronized (registry) { return id == null ? null : registry.get(id); } }
  public static List<Sector> getAll() { synchronized (registry) { return new ArrayList<>(registry.values()); } }

  public static void load()
  {
    // Cleared first, so a missing workspace or file leaves no sectors at all.
    synchronized (registry) { registry.clear(); }
    Workspace ws = ServiceHome.getWorkspace();
    if (ws == null) return;
    File f = new File(ws.getConfigDir(), "sectors.csv");
    if (!f.exists()) return;
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      for (String line = r.readLine(); line != null; line = r.readLine()) {
        List a = CsvUtil.parseLine(line);
        // Empty lines are skipped. A line with only an id gives a sector with a null name.
        if (a == null || a.isEmpty()) continue;
        Sector c = new Sector((String) a.get(0), a.size() > 1 ? (String) a.get(1) : null);
        // A later line with the same id replaces the earlier sector but keeps its first position,
        // because LinkedHashMap keeps insertion order when a key is put again.
        synchronized (registry) { registry.put(c.id, c); }
      }
    }
    catch (Exception e) { e.printStackTrace(); }
  }


  private static final Map<String, Sector> registry = new LinkedHashMap<>();

  private final String id, name;
}
