package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.ServiceType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The news headlines the services sent, newest last, saved to news.json in the workspace config
 * dir. A story sent twice (same id) is kept once.
 */
public class NewsDirectory
{
  private NewsDirectory() {}

  public static News register(String symbols, String storyId, String headline, long time, String source, String publisher,
      String ric, ServiceType service)
  {
    for (News n : news) if (storyId != null && Objects.equals(storyId, n.getStoryId())) return n;
    News n = new News(symbols, storyId, headline, time, source, publisher, ric, service);
    news.add(n);
    return n;
  }

  public static List<News> getAll() { return new ArrayList<>(news); }

  public static List<News> getBySymbol(String symbol)
  {
    List<News> l = new ArrayList<>();
    for (News n : news) if (n.isFor(symbol)) l.add(n);
    return l;
  }

  /**
   * The news history of a ticker's symbol. The services send news as quotes arrive; what they sent
   * is kept here, so the history is what is stored for the symbol.
   */
  public static List<News> loadNewsHistory(LiveTicker ticker) { return getBySymbol(ticker.getInstrument().getNewsSymbol()); }

  /** The latest headline of each symbol. */
  public static List<News> requestLatest()
  {
    java.util.Map<String, News> latest = new java.util.LinkedHashMap<>();
    for (News n : news) {
      News o = latest.get(n.getSymbols());
      if (o == null || o.getTime() <= n.getTime()) latest.put(n.getSymbols(), n);
    }
    return new ArrayList<>(latest.values());
  }

  private static File file() { return new File(Workspace.findDir("news.json"), "news.json"); }

  public static void load()
  {
    news.clear();
    File f = file();
    if (!f.exists()) return;
    try { for (JSONObject j : new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8")).asObjList()) news.add(new News(j)); }
    catch (Exception e) { e.printStackTrace(); }
  }

  public static void save()
  {
    JSONArray arr = new JSONArray();
    for (News n : news) arr.put(n.toJSON());
    try { Files.write(file().toPath(), arr.toString().getBytes("UTF-8")); }
    catch (Exception e) { e.printStackTrace(); }
  }

  private static final List<News> news = new CopyOnWriteArrayList<>();
}
