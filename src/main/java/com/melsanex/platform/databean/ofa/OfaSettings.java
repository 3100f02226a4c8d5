package com.melsanex.platform.databean.ofa;

import app.util.JsonPersistable;

import org.json.JSONObject;

/**
 * How order flow (OFA) bars are drawn on a chart. The values are kept as saved, by name, so a chart writes back what it read.
 */
public class OfaSettings implements JsonPersistable
{
  public OfaSettings() { this(new JSONObject()); }

  public OfaSettings(JSONObject jo) { fromJSON(jo); }

  @Override
  public void fromJSON(JSONObject jo) { values = jo == null ? new JSONObject() : jo; }

  @Override
  public String toJson() { return values.toString(); }

  private JSONObject values;
}
