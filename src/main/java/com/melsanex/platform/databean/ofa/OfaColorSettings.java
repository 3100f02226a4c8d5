package com.melsanex.platform.databean.ofa;

import app.util.JsonPersistable;

import org.json.JSONObject;

/**
 * The colors of order flow (OFA) bars. The values are kept as saved, by name, so a chart writes back what it read.
 */
public class OfaColorSettings implements JsonPersistable
{
  public OfaColorSettings() { this(new JSONObject()); }

  public OfaColorSettings(JSONObject jo) { fromJSON(jo); }

  @Override
  public void fromJSON(JSONObject jo) { values = jo == null ? new JSONObject() : jo; }

  @Override
  public String toJson() { return values.toString(); }

  private JSONObject values;
}
