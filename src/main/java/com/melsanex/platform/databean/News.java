package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.ServiceType;

import org.json.JSONObject;

/** A news headline for one or more symbols, as a news service sent it. */
public class News
{
  News(String symbols, String storyId, String headline, long time, String source, String publisher, String ric, ServiceType service)
  {
    this.symbols = symbols; this.storyId = storyId; this.headline = headline; this.time = time; this.source = source;
    this.publisher = publisher; this.ric = ric; this.service = service;
  }

  News(JSONObject j)
  {
    this(j.str("symbols"), j.str("storyId"), j.str("headline"), (long) j.getDouble("time", 0), j.str("source"), j.str("publisher"),
        j.str("ric"), j.str("service") == null ? null : ServiceType.valueOf(j.str("service")));
  }

  JSONObject toJSON()
  {
    JSONObject j = new JSONObject();
    j.put("symbols", symbols); j.put("storyId", storyId); j.put("headline", headline); j.put("time", time);
    j.put("source", source); j.put("publisher", publisher); j.put("ric", ric); j.put("service", service == null ? null : service.name());
    return j;
  }

  public String getSymbols() { return symbols; }
  public String getStoryId() { return storyId; }
  public String getHeadline() { return headline; }
  public long getTime() { return time; }
  /** When it was released: its time, as the news panel's column reads it. */
  public long getReleased() { return time; }
  public String getSource() { return source; }
  public String getPublisher() { return publisher; }
  /** The service that sent it. */
  public ServiceType getService() { return service; }

  /** True when the news is about the symbol (one of its symbols, separated by commas, spaces or |, as the feeds join them). */
  public boolean isFor(String symbol)
  {
    if (symbols == null || symbol == null) return false;
    for (String s : symbols.split("[,\\s|]+")) if (s.equalsIgnoreCase(symbol)) return true;
    return false;
  }

  @Override
  public String toString() { return headline == null ? "" : headline; }

  private final String symbols, storyId, headline, source, publisher, ric;
  private final long time;
  private final ServiceType service;
}
