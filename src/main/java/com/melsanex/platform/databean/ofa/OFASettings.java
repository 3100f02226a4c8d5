package com.melsanex.platform.databean.ofa;

import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.databean.ofa.OFAEnums.StopVariable;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The risk settings of order flow strategies: how much of the balance one trade may lose, how the
 * quantity is bounded, where the stop goes and when an unfilled entry is cancelled. The settings
 * are read from ofa.json in the workspace config dir; a strategy keeps its own copy.
 */
public class OFASettings implements Cloneable
{
  public OFASettings() {}

  public OFASettings(JSONObject jo)
  {
    riskPercent = jo.getDouble("riskPercent", riskPercent);
    fixedRiskBalance = jo.getDouble("fixedRiskBalance", 0);
    subtractOpenRisk = jo.is("subtractOpenRisk", false);
    commission = jo.getDouble("commission", 0);
    minQuantityEnabled = jo.is("minQuantityEnabled", false);
    minQuantity = jo.getInt("minQuantity", 1);
    maxQuantityEnabled = jo.is("maxQuantityEnabled", false);
    maxQuantity = jo.getInt("maxQuantity", 100);
    maxStopEnabled = jo.is("maxStopEnabled", false);
    maxStop = jo.getInt("maxStop", 100);
    minStop = jo.getInt("minStop", 0);
    mit = jo.is("mit", false);
    autoCancel = jo.is("autoCancel", false);
    autoCancelMinutes = jo.getInt("autoCancelMinutes", 0);
    barCancelEnabled = jo.is("barCancelEnabled", false);
    barCancelCount = jo.getInt("barCancelCount", 0);
    stopVariable = StopVariable.valueOf(jo.str("stopVariable", StopVariable.TICKS.name()));
    stopOffset = jo.getInt("stopOffset", 0);
    stopValue = jo.getInt("stopValue", 10);
  }

  /** The settings strategies start from. */
  public static OFASettings get() { return current; }

  /** Reads the settings from ofa.json; without one the defaults stay. */
  public static void load()
  {
    File f = new File(Workspace.findDir("ofa.json"), "ofa.json");
    if (!f.exists()) { current = new OFASettings(); return; }
    try { current = new OFASettings(new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"))); }
    catch (Exception e) { e.printStackTrace(); current = new OFASettings(); }
  }

  /** The part of the balance one trade may lose (0.01 is 1%). */
  public double getRiskPercent() { return riskPercent; }
  public boolean hasFixedRiskBalance() { return fixedRiskBalance > 0; }
  public double getFixedRiskBalance() { return fixedRiskBalance; }
  public boolean isSubtractOpenRisk() { return subtractOpenRisk; }
  /** Commission per unit. */
  public double getCommission() { return commission; }
  public boolean isMinQuantityEnabled() { return minQuantityEnabled; }
  public int getMinQuantity() { return minQuantity; }
  public boolean isMaxQuantityEnabled() { return maxQuantityEnabled; }
  public int getMaxQuantity() { return maxQuantity; }
  /** Bounds of the stop's distance from the entry, in ticks. */
  public boolean isMaxStopEnabled() { return maxStopEnabled; }
  public int getMaxStop() { return maxStop; }
  public int getMinStop() { return minStop; }
  /** Enter with a market-if-touched order. */
  public boolean isMit() { return mit; }
  public boolean isAutoCancel() { return autoCancel; }
  public int getAutoCancelMinutes() { return autoCancelMinutes; }
  public boolean isBarCancelEnabled() { return barCancelEnabled; }
  public int getBarCancelCount() { return barCancelCount; }
  public StopVariable getStopVariable() { return stopVariable; }
  public int getStopOffset() { return stopOffset; }
  public int getStopValue() { return stopValue; }

  public String format(String prop)
  {
    if ("riskPercent".equals(prop)) return String.format("%.2f%%", riskPercent * 100);
    return "";
  }

  @Override
  public OFASettings clone()
  {
    try { return (OFASettings) super.clone(); }
    catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
  }

  private static OFASettings current = new OFASettings();

  private double riskPercent = 0.01, fixedRiskBalance, commission;
  private boolean subtractOpenRisk, minQuantityEnabled, maxQuantityEnabled, maxStopEnabled, mit, autoCancel, barCancelEnabled;
  private int minQuantity = 1, maxQuantity = 100, maxStop = 100, minStop, autoCancelMinutes, barCancelCount, stopOffset, stopValue = 10;
  private StopVariable stopVariable = StopVariable.TICKS;
}
