package com.melsanex.platform.databean;

import app.columns.Column;
import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.service.ServiceHome;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A named list of tickers. A plain watch list holds one list; a quote sheet holds its tickers in
 * named groups. Rows may carry a format (colors) by ticker key. It is saved as JSON; a list of
 * symbols (one a line, or separated by commas) can be set as its config too.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class WatchList implements JsonText, JsonPersistable
{
  public WatchList() {}

  public WatchList(JSONObject jo) { fromJSON(jo); }

  public String getName() { return name; }
  public void setName(String s) { name = s; }
  public boolean isQuoteSheet() { return quoteSheet; }
  public void setQuoteSheet(boolean b) { quoteSheet = b; }
  public boolean isWatchList() { return !quoteSheet; }

  public List getTickers() { return tickers; }
  public void setTickers(List l) { tickers = l == null ? new ArrayList() : l; }
  public List getGroups() { return groups; }
  public void addGroup(GroupInfo g) { groups.add(g); }
  /** The list's columns: a list without its own takes the default columns, else those the services offer. */
  public List getColumns()
  {
    if (columns.isEmpty()) {
      List defaults = CollectionUtil.isEmpty(AppSettings.getDefaultColumns()) ? ServiceHome.getCustomTableColumns() : AppSettings.getDefaultColumns();
      for (Column c : (List<Column>) defaults) columns.add(c.copy());
    }
    return columns;
  }

  public GroupInfo getGroup(String name)
  {
    for (GroupInfo g : (List<GroupInfo>) groups) if (CollectionUtil.isEqual(name, g.getName())) return g;
    return null;
  }

  /** Every ticker of the list: the plain list and those of all groups, each once. */
  public List<LiveTicker> getActiveTickers()
  {
    List<LiveTicker> all = new ArrayList<>();
    for (Object t : tickers) if (!all.contains(t)) all.add((LiveTicker) t);
    for (GroupInfo g : (List<GroupInfo>) groups) for (Object t : g.getTickers()) if (!all.contains(t)) all.add((LiveTicker) t);
    return all;
  }

  /** Inserts a ticker: into the list, or into the first group of a quote sheet. */
  public void addTicker(int index, LiveTicker t)
  {
    List l = tickers;
    if (quoteSheet) {
      if (groups.isEmpty()) groups.add(new GroupInfo("Default", new ArrayList()));
      l = ((GroupInfo) groups.get(0)).getTickers();
    }
    if (l.contains(t)) return;
    l.add(Math.max(0, Math.min(index, l.size())), t);
  }

  public void removeTicker(LiveTicker t)
  {
    tickers.remove(t);
    for (GroupInfo g : (List<GroupInfo>) groups) g.getTickers().remove(t);
  }

  public void removeTickers(List l) { for (Object t : new ArrayList(l)) removeTicker((LiveTicker) t); }

  /** The row format of a ticker, or null. */
  public RowFormat getFormat(Ticker t) { return t == null ? null : formats.get(t.getKey()); }
  public void setFormat(RowFormat f) { formats.put(f.getKey(), f); }

  /** Takes a list of symbols: the known instruments among them become the tickers. */
  public void setConfig(String config)
  {
    tickers = new ArrayList();
    if (quoteSheet && !groups.isEmpty()) ((GroupInfo) groups.get(0)).getTickers().clear();
    if (config == null) return;
    for (String s : config.split("[\\r\\n,;\\t]+")) {
      MWInstrument i = MWInstrument.get(s.trim());
      if (i != null) addTicker(Integer.MAX_VALUE, LiveTicker.get(i));
    }
  }

  /** The JSON text of the list. */
  public String serialize() { return toJson(); }

  private static List<String> symbols(List tickers)
  {
    List<String> l = new ArrayList<>();
    for (Object t : tickers) if (t != null) l.add(((Ticker) t).getSymbol());
    return l;
  }

  private static List tickersOf(List symbols)
  {
    List l = new ArrayList();
    if (symbols == null) return l;
    for (Object s : symbols) {
      MWInstrument i = MWInstrument.get(String.valueOf(s));
      if (i != null) l.add(LiveTicker.get(i));
    }
    return l;
  }

  @Override
  public List getNVPs()
  {
    List<String> g = new ArrayList<>();
    for (GroupInfo gi : (List<GroupInfo>) groups) {
      g.add(toObject(nvpString("name", gi.getName()), nvp("link", gi.getLink() == null ? null : gi.getLink().name()),
          listNvp("tickers", symbols(gi.getTickers()))));
    }
    List<String> f = new ArrayList<>();
    for (RowFormat rf : formats.values()) f.add(rf.toJson());
    return CollectionUtil.asList(nvpString("name", name), nvp("quoteSheet", quoteSheet, false), listNvp("tickers", symbols(tickers)),
        rawNvp("groups", "[" + String.join(",", g) + "]"), rawNvp("formats", "[" + String.join(",", f) + "]"));
  }

  @Override
  public void fromJSON(JSONObject jo)
  {
    name = jo.str("name");
    quoteSheet = jo.is("quoteSheet", false);
    tickers = tickersOf(jo.getList("tickers"));
    groups = new ArrayList();
    for (JSONObject g : jo.getObjList("groups")) {
      GroupInfo gi = new GroupInfo(g.str("name"), tickersOf(g.getList("tickers")));
      if (g.str("link") != null) gi.setLink(ChartLink.valueOf(g.str("link")));
      groups.add(gi);
    }
    formats.clear();
    for (JSONObject f : jo.getObjList("formats")) { RowFormat rf = new RowFormat(f); formats.put(rf.getKey(), rf); }
  }

  @Override
  public String toString() { return name; }

  private String name;
  private boolean quoteSheet;
  private List tickers = new ArrayList(), groups = new ArrayList(), columns = new ArrayList();
  private final Map<String, RowFormat> formats = new LinkedHashMap<>();
}
