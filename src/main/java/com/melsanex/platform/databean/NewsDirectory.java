package com.melsanex.platform.databean;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.ServiceHome;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.Encoder;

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
   * The news history of a ticker's symbol: the news service of its instrument is asked for the news
   * since the latest one stored for the symbol, all it has when none is (onQuoteTime, where the news
   * services take that request), and registers it here; what is stored for the symbol is returned.
   */
  public static List<News> loadNewsHistory(LiveTicker ticker)
  {
    String symbol = ticker.getInstrument().getNewsSymbol();
    AbstractService service = ServiceHome.getNewsFeedForInstrument(ticker.getInstrument());
    if (service != null && service.isConnected() && service.getSettings().hasNews())
    {
      long since = 0;
      for (News n : getBySymbol(symbol)) since = Math.max(since, n.getTime());
      try { service.onQuoteTime(ticker, since); }
      catch (MWException e) { CollectionUtil.logger.warning("NewsDirectory::loadNewsHistory() " + symbol + ": " + e.getMessage()); }
    }
    return getBySymbol(symbol);
  }

  /**
   * The story of a headline, from the connected service that sent it (resolveSymbol, where the news
   * services look a story up by its id, URL-encoded); null when there is none.
   */
  public static String getStory(News news)
  {
    for (ServiceConnection cs : ServiceHome.getServices())
      for (AbstractService s : cs.getServices())
      {
        if (s.getServiceType() != news.getService() || !s.isConnected()) continue;
        try
        {
          String story = s.resolveSymbol(news.getStoryId(), null);
          if (story != null) return Encoder.decode(story);
        }
        catch (MWException e) { CollectionUtil.logger.warning("NewsDirectory::getStory() " + news.getStoryId() + ": " + e.getMessage()); }
      }
    return null;
  }

  /** The latest headline of each symbol. */
  public static List<News> requestLatest()
  {
    java.util.Map<String, News> latest = new java.util.LinkedHashMap<>();
    for (News n : news) {
      if (n.getSymbols() == null) continue;
      for (String s : n.getSymbols().split("[,\\s|]+")) {
        News o = latest.get(s);
        if (o == null || o.getTime() <= n.getTime()) latest.put(s, n);
      }
    }
    return new ArrayList<>(new java.util.LinkedHashSet<>(latest.values()));
  }

  private static File file() { return new File(Workspace.findDir("news.json"), "news.json"); }

  public static void load()
  {
    news.clear();
    File f = file();
    if (!f.exists()) return;
    try
    {
      for (JSONObject j : new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8")).asObjList())
        try { news.add(new News(j)); }
        catch (Exception e) { e.printStackTrace(); }
    }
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
