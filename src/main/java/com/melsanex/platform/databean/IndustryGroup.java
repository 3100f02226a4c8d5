/*
 * Keeps industry groups in a static registry keyed by id and filled by load from the workspace's
 * industry_groups.csv, each row giving an id, a name and a sector id. Each registry access
 * synchronizes on the map, and getAll returns a copy, so callers can iterate while load refills
 * it.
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

/** A classification of instruments, kept by id and read from industry_groups.csv in the workspace config dir (id, name...). */
public class IndustryGroup
{
  public IndustryGroup(String id, String name, String sectorId) { this.id = id; this.name = name; this.sectorId = sectorId; }

  public String getId() { return id; }
  public String getName() { return name; }

  @Override
  public String toString() { return name == null ? id : name; }

  public static IndustryGroup get(String id) { synchronized (registry) { return id == null ? null : registry.get(id); } }
  public static List<IndustryGroup> getAll() { synchronized (registry) { return new ArrayList<>(registry.values()); } }

  public static void load()
  {
    // The registry is cleared first, so it stays empty when there is no workspace or no file, and
    // a failed read leaves only the rows read before the failure.
    synchronized (registry) { registry.clear(); }
    Workspace ws = ServiceHome.getWorkspace();
    if (ws == null) return;
    File f = new File(ws.getConfigDir(), "industry_groups.csv");
    if (!f.exists()) return;
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      for (String line = r.readLine(); line != null; line = r.readLine()) {
        List a = CsvUtil.parseLine(line);
        if (a == null || a.isEmpty()) continue;
        // A row missing its second or third field gives a null name or sector; a repeated id
        // replaces the earlier group but keeps its first position in the LinkedHashMap.
        IndustryGroup c = new IndustryGroup((String) a.get(0), a.size() > 1 ? (String) a.get(1) : null, a.size() > 2 ? (String) a.get(2) : null);
        synchronized (registry) { registry.put(c.id, c); }
      }
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  public String getSectorId() { return sectorId; }
  public Sector getSector() { return Sector.get(sectorId); }

  public static List<IndustryGroup> getBySector(String sectorId)
  {
    List<IndustryGroup> l = new ArrayList<>();
    // Works on a copy from getAll; a null sectorId matches no group and gives an empty list.
    for (IndustryGroup g : getAll()) if (sectorId != null && sectorId.equals(g.sectorId)) l.add(g);
    return l;
  }

  private String sectorId;

  private static final Map<String, IndustryGroup> registry = new LinkedHashMap<>();

  private final String id, name;
}
