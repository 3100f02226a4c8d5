package com.melsanex.platform.databean.ofa;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A row of the order flow strategy history: the properties of a closed strategy as they were when
 * it closed, shown and exported by property name.
 */
public class OfaHistoryItem
{
  static final String[] PROPERTIES = { "symbol", "accountID", "barSize", "longTrade", "entry", "entryPrice", "stopPrice",
      "riskPercent", "quantity", "openQuantity", "pnl" };

  OfaHistoryItem(OFAStrategy s)
  {
    for (String p : PROPERTIES) values.put(p, s.format(p));
  }

  OfaHistoryItem(JSONObject jo) { for (String p : PROPERTIES) values.put(p, jo.str(p, "")); }

  JSONObject toJSON()
  {
    JSONObject j = new JSONObject();
    for (Map.Entry<String, String> e : values.entrySet()) j.put(e.getKey(), e.getValue());
    return j;
  }

  public Object getProperty(String name) { return values.get(name); }

  private final Map<String, String> values = new LinkedHashMap<>();
}
