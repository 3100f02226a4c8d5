/*
 * Holds how chart replay runs: which data is played, the speed factor, bar and tick delays in
 * milliseconds, chart linking, and the simulated account's id, starting cash, base currency and
 * commission use. It is saved as name-value pairs and read back by fromJSON. read() takes the same
 * keys from the attributes of an older XML element and passes them through fromJSON. clone() gives
 * an independent copy, because every field is a primitive, an enum or a string.
 */
package com.melsanex.platform.databean;

import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.ReplayData;

import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * How charts are replayed: the data played (bars, minutes or ticks), its speed and delays, which
 * charts follow, and the simulated account the replay trades in.
 */
public class ReplaySettings implements JsonText, JsonPersistable, Cloneable
{
  public ReplaySettings() {}

  public ReplaySettings(JSONObject jo) { fromJSON(jo); }

  @Override
  public List getNVPs()
  {
    // Enums are saved by name. The defaults given to the boolean pairs match those fromJSON
    // assumes for missing keys.
    return CollectionUtil.asList(nvp("sourceData", sourceData.name()), nvp("speedFactor", speedFactor), nvp("barDelay", barDelay),
      nvp("tickDelay", tickDelay), nvp("realDelay", realDelay, false), nvp("playTillPriceUpdate", playTillPriceUpdate, false),
      nvp("generateTicks", generateTicks, false), nvp("chartLink", chartLink == null ? null : chartLink.name()),
      nvpString("accountID", accountID), nvp("cashBalance", cashBalance), nvpString("baseCurrency", baseCurrency),
      nvp("includeCommission", includeCommission, false));
  }

  @Override
  public void fromJSON(JSONObject jo)
  {
    // Each missing key falls back to its field initializer's value, so reading an empty object
    // gives the same settings as new ReplaySettings().
    sourceData = ReplayData.valueOf(jo.str("sourceData", ReplayData.BAR.name()));
    speedFactor = jo.getDouble("speedFactor", 1);
    barDelay = jo.getInt("barDelay", 1000);
    tickDelay = jo.getInt("tickDelay", 100);
    realDelay = jo.is("realDelay", false);
    playTillPriceUpdate = jo.is("playTillPriceUpdate", false);
    generateTicks = jo.is("generateTicks", false);
    // An absent chartLink leaves the field null.
    chartLink = jo.str("chartLink") == null ? null : ChartLink.valueOf(jo.str("chartLink"));
    accountID = jo.str("accountID", "Replay");
    cashBalance = jo.getDouble("cashBalance", 100000);
    baseCurrency = jo.str("baseCurrency", "USD");
    includeCommission = jo.is("includeCommission", false);
  }

  /** Reads the attributes of a replay element of an older settings file. */
  public void read(Element e)
  {
    // Only attributes present in the element are copied, as strings, so absent ones take
    // fromJSON's defaults instead of the current values.
    JSONObject jo = new JSONObject();
    for (String a : new String[] { "sourceData", "speedFactor", "barDelay", "tickDelay", "realDelay", "playTillPriceUpdate",
        "generateTicks", "chartLink", "accountID", "cashBalance", "baseCurrency", "includeCommission" }) {
      if (e.hasAttribute(a)) jo.put(a, e.getAttribute(a));
    }
    fromJSON(jo);
  }

  @Override
  public ReplaySettings clone()
  {
    // A shallow copy is enough here: every field holds an immutable value, so setters on the copy
    // do not change the original.
    try { return (ReplaySettings) super.clone(); }
    catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
  }

  public ReplayData getSourceData() { return sourceData; }
  public void setSourceData(ReplayData d) { sourceData = d; }
  public double getSpeedFactor() { return speedFactor; }
  public void setSpeedFactor(double d) { speedFactor = d; }
  /** Milliseconds between bars and between ticks. */
  public int getBarDelay() { return barDelay; }
  public void setBarDelay(int i) { barDelay = i; }
  public int getTickDelay() { return tickDelay; }
  public void setTickDelay(int i) { tickDelay = i; }
  public boolean isRealDelay() { return realDelay; }
  public void setRealDelay(boolean b) { realDelay = b; }
  public boolean isPlayTillPriceUpdate() { return playTillPriceUpdate; }
  public void setPlayTillPriceUpdate(boolean b) { playTillPriceUpdate = b; }
  public boolean isGenerateTicks() { return generateTicks; }
  public void setGenerateTicks(boolean b) { generateTicks = b; }
  public ChartLink getChartLink() { return chartLink; }
  public void setChartLink(ChartLink l) { chartLink = l; }
  /**
   * The account id has no setter and changes only through fromJSON or read.
   */
  public String getAccountID() { return accountID; }
  public double getCashBalance() { return cashBalance; }
  public void setCashBalance(double d) { cashBalance = d; }
  public String getBaseCurrency() { return baseCurrency; }
  public void setBaseCurrency(String s) { baseCurrency = s; }
  public boolean isIncludeCommission() { return includeCommission; }
  public void setIncludeCommission(boolean b) { includeCommission = b; }

  private ReplayData sourceData = ReplayData.BAR;
  private double speedFactor = 1, cashBalance = 100000;
  private int barDelay = 1000, tickDelay = 100;
  private boolean realDelay, playTillPriceUpdate, generateTicks, includeCommission;
  private ChartLink chartLink;
  private String accountID = "Replay", baseCurrency = "USD";
}
