package com.melsanex.platform.databean;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The commission of an instrument type: a base cost per order and a cost per unit. Instruments that
 * use the default commission take the one of their type. Kept in commissions.json in the workspace
 * config dir.
 */
public class Commission
{
  public Commission(double baseCost, double unitCost)
  {
    this.baseCost = baseCost;
    this.unitCost = unitCost;
  }

  public double getBaseCost() { return baseCost; }
  public double getUnitCost() { return unitCost; }

  /** The commission of a quantity. */
  public double calc(float qty) { return baseCost + unitCost * Math.abs(qty); }

  public static Commission get(String type) { synchronized (byType) { return byType.get(type); } }
  /** Sets the type's commission; null leaves the type without one. */
  public static void set(String type, Commission c) { synchronized (byType) { if (c == null) byType.remove(type); else byType.put(type, c); } }

  public static void load()
  {
    synchronized (byType) { byType.clear(); }
    File f = new File(Workspace.findDir("commissions.json"), "commissions.json");
    if (!f.exists()) return;
    try {
      JSONObject j = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
      for (String k : j.keySet()) {
        JSONObject c = j.obj(k);
        set(k, new Commission(c.getDouble("base", 0), c.getDouble("unit", 0)));
      }
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  public static void saveAll() { saveAll(Workspace.findDir("commissions.json")); }

  public static void saveAll(File dir)
  {
    JSONObject j = new JSONObject();
    synchronized (byType) {
      for (Map.Entry<String, Commission> e : byType.entrySet()) {
        JSONObject c = new JSONObject();
        c.put("base", e.getValue().baseCost);
        c.put("unit", e.getValue().unitCost);
        j.put(e.getKey(), c);
      }
    }
    try { Files.write(new File(dir, "commissions.json").toPath(), j.toString().getBytes("UTF-8")); }
    catch (Exception e) { e.printStackTrace(); }
  }

  private static final Map<String, Commission> byType = new TreeMap<>();

  private final double baseCost, unitCost;
}
