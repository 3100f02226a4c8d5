package com.melsanex.platform.service;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.PositionDirectory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * A connector's test class leaves the program's global registries as it found them: put
 * {@code @ExtendWith(RestoreGlobalState.class)} on the class. Once the class has ended (its own
 * AfterAll included), the connections it registered are unregistered, the tickers it made are
 * destroyed, and the registries below hold again what they held before the class began: the
 * instruments, tickers, stored bars and ticks, news, orders, positions and accounts of one
 * connection's test are no longer found by the next class in the JVM, which the program (one
 * workspace, one connection a process) never meets.
 */
public class RestoreGlobalState implements BeforeAllCallback, AfterAllCallback
{
  static final Object[][] REGISTRIES={
    {ServiceHome.class, "definitions", "localAccounts", "barStore", "tickStore", "historicalLimits", "tickers", "instrumentListeners"},
    {MWInstrument.class, "registry"}, {LiveTicker.class, "directory", "currencyConverters"}, {NewsDirectory.class, "news"},
    {OrderDirectory.class, "orders"}, {PositionDirectory.class, "positions"}};

  final Map<Field, Object> saved=new LinkedHashMap<>();
  List<ServiceConnection> connections;

  @Override
  public void beforeAll(ExtensionContext context) throws Exception
  {
    connections=ServiceHome.getServices();
    for (Object[] registry : REGISTRIES)
      for (int i=1; i<registry.length; i++)
      {
        Field f=((Class)registry[0]).getDeclaredField((String)registry[i]);
        f.setAccessible(true);
        saved.put(f, copy(f.get(null)));
      }
  }

  @Override
  public void afterAll(ExtensionContext context) throws Exception
  {
    for (ServiceConnection cs : ServiceHome.getServices()) if (!connections.contains(cs)) ServiceHome.unregister(cs);
    Collection<LiveTicker> tickers=((Map)saved.get(LiveTicker.class.getDeclaredField("directory"))).values();
    for (LiveTicker lt : LiveTicker.getAllLoaded()) if (!tickers.contains(lt)) LiveTicker.deleteTicker(lt.getInstrument());
    for (Map.Entry<Field, Object> e : saved.entrySet())
    {
      Object now=e.getKey().get(null);
      synchronized (now)
      {
        if (now instanceof Map) { ((Map)now).clear(); ((Map)now).putAll((Map)e.getValue()); }
        else { ((Collection)now).clear(); ((Collection)now).addAll((Collection)e.getValue()); }
      }
    }
  }

  /** A copy of a registry, with copies of the lists and maps it holds (the bars of a series, the ticks of an instrument...). */
  static Object copy(Object registry)
  {
    if (registry instanceof Collection) return new ArrayList((Collection)registry);
    Map copy=new LinkedHashMap();
    for (Map.Entry e : ((Map<?, ?>)registry).entrySet())
    {
      Object v=e.getValue();
      copy.put(e.getKey(), v instanceof TreeMap ? new TreeMap((TreeMap)v) : v instanceof List ? new ArrayList((List)v) : v);
    }
    return copy;
  }
}
