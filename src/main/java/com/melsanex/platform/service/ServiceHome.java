package com.melsanex.platform.service;

import app.columns.AccountFields;
import app.columns.Column;
import app.columns.OrderColumns;
import app.columns.PositionColumns;
import app.columns.PositionColumns2;
import app.columns.QuoteFields;
import app.columns.SummaryColumns;
import app.columns.TradeColumns;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.ConnectionID;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderPreset;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.component.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The program's way to its services. It keeps the connections of the workspace and the services
 * running over them, connects them, routes data requests and orders to the service that owns the
 * instrument or account, and tells its listeners when a service connects or drops.
 *
 * Bars imported from files are kept here per instrument and bar size and are served to the charts
 * before any service is asked. Orders on a replay account are filled here against the ticker's
 * current prices, since no broker stands behind such an account.
 */
public class ServiceHome
{
  private ServiceHome()
  {
  }

  // ------------------------------------------------------------------ services and connections

  /**
   * Registers a service over a connection of the workspace; a service of a connection already
   * known joins that connection. Returns the connection.
   */
  public static ServiceConnection register(BrokerService service, ConnectionInfo info)
  {
    ServiceConnection cs=null;
    for (ServiceConnection c : connections)
    {
      if (c.getConnection()==info || CollectionUtil.equal(c.getConnection().getConnectionID(), info.getConnectionID())) cs=c;
    }
    if (cs==null)
    {
      cs=new ServiceConnection(info, service.getSettings());
      connections.add(cs);
    }
    definitions.putIfAbsent(service.getServiceType(), service.getSettings());
    cs.addService(service);
    registerInstruments(cs, service.getSettings());
    return cs;
  }

  /**
   * The instruments a service's definition offers join the registry from its connection, so the
   * symbol search (which lists registered instruments) finds them; one already registered stays.
   */
  static void registerInstruments(ServiceConnection cs, ServiceDefinition definition)
  {
    MWInstrument.beginUpdate();
    try
    {
      for (InstrumentDef def : definition.getInstruments())
      {
        if (MWInstrument.getStrict(def.getSymbol(), definition.getServiceType())!=null) continue;
        MWInstrument instr=def.createInstrument();
        instr.setSource(cs.getConnection().getConnectionID());
        MWInstrument.create(instr);
      }
    }
    finally
    {
      MWInstrument.endUpdate();
    }
  }

  /**
   * Registers the connector of the workspace's service (ConnectorTable) over a connection to the
   * server its setting names, as the user last logged in; the connections of an earlier start are
   * removed. A workspace without a service has no connection.
   */
  public static void registerService(Workspace ws) throws MWException
  {
    for (ServiceConnection cs : connections) unregister(cs);
    Enums.ServiceType type=ws.getService();
    if (type==null) return;
    ServiceDefinition definition=ConnectorTable.createDefinition(type);
    if (definition!=null)
    {
      register(definition, new ConnectionInfo(type, null));
      return;
    }
    BrokerService service=ConnectorTable.create(type);
    ConnectionInfo info=service.getConnectionInfo()!=null ? service.getConnectionInfo() : new ConnectionInfo(type, null);
    if (info.getServiceType()==null) info.setServiceType(type);
    info.setServer(ConnectorTable.getServer(type));
    info.setUsername(ws.getUserName());
    register(service, info);
  }

  /**
   * Registers a service that is a definition alone (no connector, CALTAREX): a connection without
   * services, whose definition's default instruments become instruments of that connection, so the
   * lookups find them and the default watch lists hold them. Returns the connection.
   */
  public static ServiceConnection register(ServiceDefinition definition, ConnectionInfo info)
  {
    ServiceConnection cs=new ServiceConnection(info, definition);
    connections.add(cs);
    definitions.put(definition.getServiceType(), definition);
    registerInstruments(cs, definition);
    return cs;
  }

  /**
   * A workspace without watch lists starts with those its service's definition offers (the default
   * watch list of its instruments among them), each holding the known instruments it names.
   */
  public static void addDefaultWatchLists()
  {
    ServiceConnection cs=getPrimaryService();
    if (cs==null || !WatchListDirectory.getWatchLists().isEmpty()) return;
    for (Object o : cs.getDefinition().getWatchLists())
    {
      WatchListItem item=(WatchListItem)o;
      WatchList wl=new WatchList();
      wl.setName(item.getName());
      wl.setConfig(String.join(",", item.getSymbols()));
      if (!wl.getTickers().isEmpty()) WatchListDirectory.register(wl);
    }
  }

  /**
   * Removes a connection and its services, disconnecting them first; each service then closes what
   * it holds open (unregisterService).
   */
  public static void unregister(ServiceConnection cs)
  {
    if (cs==null) return;
    cs.unregister();
    connections.remove(cs);
  }

  public static List<ServiceConnection> getServices()
  {
    return new ArrayList<>(connections);
  }

  public static List getConnections()
  {
    return getServices();
  }

  /**
   * The connections whose services are enabled, connected or not.
   */
  public static List<ServiceConnection> getConnectedServices()
  {
    List<ServiceConnection> list=new ArrayList<>();
    for (ServiceConnection cs : connections) if (cs.getDefinition().isEnabled()) list.add(cs);
    return list;
  }

  public static ServiceDefinition getDefinition(Enums.ServiceType type)
  {
    if (type==null) return null;
    ServiceDefinition ms=definitions.get(type);
    if (ms!=null) return ms;
    for (ServiceConnection cs : connections)
    {
      for (BrokerService s : cs.getAllServices()) if (s.getServiceType()==type) return s.getSettings();
    }
    return null;
  }

  /**
   * The first connection: the one the program trades and looks instruments up with by default.
   */
  public static ServiceConnection getPrimaryService()
  {
    return connections.isEmpty() ? null : connections.get(0);
  }

  public static ServiceConnection getConnection(MWInstrument instrument)
  {
    ServiceConnection cs=findServiceForInstrument(instrument);
    return cs==null ? getPrimaryService() : cs;
  }

  /**
   * The connection an instrument belongs to: the one named by its source, or else the first of its
   * service type.
   */
  public static ServiceConnection findServiceForInstrument(MWInstrument instrument)
  {
    if (instrument==null) return null;
    ServiceConnection cs=findConnection(instrument.getSource());
    if (cs!=null) return cs;
    for (ServiceConnection c : connections)
    {
      if (c.getDefinition().getServiceType()==instrument.getSourceType()) return c;
    }
    return null;
  }

  public static ServiceConnection findServiceForAccount(Account account)
  {
    if (account==null) return null;
    for (ServiceConnection cs : connections)
    {
      for (BrokerService s : cs.getAllServices()) if (s.getAccount(account.getAccountID())!=null) return cs;
    }
    return null;
  }

  public static ServiceConnection findConnection(ConnectionID id)
  {
    if (id==null) return null;
    for (ServiceConnection cs : connections)
    {
      if (id.equals(cs.getConnection().getConnectionID())) return cs;
    }
    return null;
  }

  public static ConnectionID getConnectionIdForService(String name)
  {
    if (CollectionUtil.isEmpty(name)) return null;
    for (ServiceConnection cs : connections)
    {
      ConnectionInfo ci=cs.getConnection();
      if (name.equalsIgnoreCase(ci.getName()) || (ci.getServiceType()!=null && name.equalsIgnoreCase(ci.getServiceType().name()))) return ci.getConnectionID();
    }
    return null;
  }

  static AbstractService getService(ServiceConnection cs, ConnectionID feed)
  {
    ServiceConnection c=findConnection(feed);
    if (c!=null && c.getDefaultService()!=null) return c.getDefaultService();
    return cs==null ? null : cs.getDefaultService();
  }

  /**
   * The service that streams an instrument's quotes: its real-time source, or else its own.
   */
  public static AbstractService getRealTimeService(MWInstrument instrument)
  {
    if (instrument==null) return null;
    return getService(findServiceForInstrument(instrument), instrument.getRealTimeSource());
  }

  public static AbstractService getRealTimeFeed(MWInstrument instrument)
  {
    return getRealTimeService(instrument);
  }

  public static AbstractService getHistoricalService(MWInstrument instrument)
  {
    if (instrument==null) return null;
    return getService(findServiceForInstrument(instrument), instrument.getHistoricalSource());
  }

  public static AbstractService getService(MWInstrument instrument)
  {
    return getHistoricalService(instrument);
  }

  public static AbstractService getNewsFeedForInstrument(MWInstrument instrument)
  {
    if (instrument==null) return null;
    return getService(findServiceForInstrument(instrument), instrument.getNewsSource());
  }

  public static ServiceDefinition getProviderFor(MWInstrument instrument)
  {
    AbstractService s=getRealTimeService(instrument);
    return s==null ? null : s.getSettings();
  }

  static ServiceDefinition getDefinition(MWInstrument instrument)
  {
    ServiceConnection cs=findServiceForInstrument(instrument);
    if (cs==null) cs=getPrimaryService();
    return cs==null ? null : cs.getDefinition();
  }

  static ServiceDefinition getDefinition(Account account)
  {
    ServiceConnection cs=findServiceForAccount(account);
    return cs==null ? null : cs.getDefinition();
  }

  static boolean isServiceType(Account account, Enums.ServiceType... types)
  {
    ServiceDefinition ms=getDefinition(account);
    return ms!=null && CollectionUtil.isIn(ms.getServiceType(), types);
  }

  static boolean anyServiceType(Enums.ServiceType... types)
  {
    for (ServiceConnection cs : connections) if (CollectionUtil.isIn(cs.getDefinition().getServiceType(), types)) return true;
    return false;
  }

  // ------------------------------------------------------------------ connecting

  /**
   * Connects every enabled connection. All are tried; the first failure is passed on as the
   * MWException of the service, or as E_CONNECTION_FAILED for any other error.
   */
  public static void connectServices(ProgressListener progress) throws MWException
  {
    MWException error=null;
    for (ServiceConnection cs : connections)
    {
      if (!cs.getDefinition().isEnabled()) continue;
      if (progress!=null) progress.onMessage(cs.getName(), 0);
      try
      {
        connect(cs);
      }
      catch (MWException ex)
      {
        if (ex.isError(ErrorCodes.E_WORKSPACE_QUIT)) throw ex;
        if (error==null) error=ex;
      }
    }
    if (error!=null) throw error;
  }

  /**
   * Connects the services of one connection; false when a service refused the login.
   */
  public static boolean connect(ServiceConnection cs) throws MWException
  {
    try
    {
      return cs.connect();
    }
    catch (MWException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new MWException(ErrorCodes.E_CONNECTION_FAILED, ex.getMessage());
    }
  }

  /**
   * Disconnects every service: at shutdown and from the console's Disconnect.
   */
  public static void refreshServices() throws MWException
  {
    for (ServiceConnection cs : connections) cs.disconnect();
  }

  public static void restartAll()
  {
    com.melsanex.common.CommonContext.addTask(() -> {
      try
      {
        refreshServices();
        connectServices(null);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    });
  }

  public static void restoreSessions()
  {
    for (ServiceConnection cs : connections)
    {
      for (BrokerService s : cs.getAllServices())
      {
        if (s.isConnected2()) s.scheduleLoadOrders();
      }
    }
  }

  public static void reloadTradeHistory()
  {
    restoreSessions();
  }

  public static void onConnected(BrokerService service)
  {
    for (ConnectionListener l : connectionListeners)
    {
      try { if (service instanceof AbstractService) l.connected((AbstractService)service); }
      catch (Exception ex) { ex.printStackTrace(); }
    }
    fireServiceChanged(service);
  }

  public static void onDisconnected(BrokerService service, String message)
  {
    for (ConnectionListener l : connectionListeners)
    {
      try { if (service instanceof AbstractService) l.onServiceDisconnected((AbstractService)service, message); }
      catch (Exception ex) { ex.printStackTrace(); }
    }
    fireServiceChanged(service);
  }

  static void fireServiceChanged(Object source)
  {
    AbstractService service=null;
    if (source instanceof AbstractService) service=(AbstractService)source;
    else if (source instanceof ServiceConnection) service=((ServiceConnection)source).getDefaultService();
    else if (source instanceof BrokerService) service=((BrokerService)source).getSession().getFeed((BrokerService)source);
    for (ServiceListener l : serviceListeners)
    {
      try { l.serviceChanged(service); }
      catch (Exception ex) { ex.printStackTrace(); }
    }
  }

  public static void addConnectionListener(ConnectionListener l) { if (!connectionListeners.contains(l)) connectionListeners.add(l); }
  public static void removeConnectionListener(ConnectionListener l) { connectionListeners.remove(l); }
  public static void addServiceListener(ServiceListener l) { if (!serviceListeners.contains(l)) serviceListeners.add(l); }
  public static void addListener(ServiceListener l) { addServiceListener(l); }
  public static void removeListener(ServiceListener l) { serviceListeners.remove(l); }
  public static void addStatusListener(ProgressListener l) { if (!statusListeners.contains(l)) statusListeners.add(l); }

  /**
   * Passes a status message of a service on to the status listeners.
   */
  public static void showStatus(String message)
  {
    for (ProgressListener l : statusListeners) l.onMessage(message, 0);
  }

  public static void startAll()
  {
    for (ServiceConnection cs : connections)
      for (BrokerService s : cs.getAllServices()) if (s.isConnected2()) s.startThreads();
  }

  public static void stopAll()
  {
    for (ServiceConnection cs : connections)
      for (BrokerService s : cs.getAllServices()) s.stopThreads();
  }

  public static boolean isBrokerConnected()
  {
    for (ServiceConnection cs : connections) if (cs.getDefinition().supportsTrading() && cs.isConnected()) return true;
    return false;
  }

  public static boolean hasActiveConnection2()
  {
    for (ServiceConnection cs : connections) if (cs.hasActiveConnection2()) return true;
    return false;
  }

  public static boolean areAllFeedsConnected()
  {
    if (connections.isEmpty()) return false;
    for (ServiceConnection cs : getConnectedServices()) if (!cs.isConnected()) return false;
    return true;
  }

  public static boolean hasMultipleActiveServices()
  {
    int n=0;
    for (ServiceConnection cs : connections) if (cs.isConnected()) n++;
    return n>1;
  }

  public static boolean isOffline()
  {
    return !hasActiveConnection2();
  }

  public static boolean isLoginAllowed()
  {
    for (ServiceConnection cs : connections) if (!cs.getAllServices().isEmpty()) return true;
    return false;
  }

  public static boolean hasNewsService()
  {
    for (ServiceConnection cs : connections) if (cs.getDefinition().hasNews()) return true;
    return false;
  }

  public static boolean isAutoConnect() { return autoConnect; }
  public static void setAutoConnect(boolean b) { autoConnect=b; }

  public static boolean isSessionReady() { return sessionReady; }
  public static void setSessionReady(boolean b) { sessionReady=b; }

  public static boolean isTradingPaused() { return tradingPaused; }
  public static void setTradingPaused(boolean b) { tradingPaused=b; }

  public static boolean isQuiet() { return quiet; }
  public static boolean isQuietMode() { return isQuiet(); }

  public static Workspace getWorkspace() { return workspace; }
  public static void setWorkspace(Workspace ws) { workspace=ws; }

  public static void saveSession()
  {
    if (workspace!=null) workspace.save();
  }

  public static long getCurrentTime()
  {
    for (ServiceConnection cs : connections)
    {
      BrokerService s=cs.getFirstService();
      if (s!=null && s.isConnected2()) return s.getAdjustedTime();
    }
    return System.currentTimeMillis();
  }

  public static void lock() { LOCK.lock(); }
  public static void unlock() { if (LOCK.isHeldByCurrentThread()) LOCK.unlock(); }

  public static void beginUpdate() { updating++; }
  public static void endUpdate() { if (updating>0) updating--; }

  // ------------------------------------------------------------------ tickers

  public static void registerTicker(LiveTicker ticker)
  {
    if (ticker!=null && !tickers.contains(ticker)) tickers.add(ticker);
  }

  public static void unregisterTicker(LiveTicker ticker)
  {
    tickers.remove(ticker);
  }

  public static void addInstrumentListener(MWInstrument instrument, Object listener)
  {
    if (instrument==null || listener==null) return;
    instrumentListeners.computeIfAbsent(instrument.getKey(), k -> new CopyOnWriteArrayList<>()).add(listener);
  }

  // ------------------------------------------------------------------ stored bars

  /**
   * Keeps bars of an instrument; the size of the first bar is the size of them all. With
   * replaceExisting a stored bar at the same time is replaced, else it is kept.
   */
  public static void storeBars(MWInstrument instrument, List bars, boolean replaceExisting)
  {
    if (instrument==null || CollectionUtil.isEmpty(bars)) return;
    int size=((Bar)bars.get(0)).getBarSizeValue();
    TreeMap<Long, Bar> map=barStore.computeIfAbsent(barKey(instrument, size), k -> new TreeMap<>());
    synchronized (map)
    {
      for (Object o : bars)
      {
        Bar bar=(Bar)o;
        if (replaceExisting) map.put(bar.getStartTime(), bar);
        else map.putIfAbsent(bar.getStartTime(), bar);
      }
    }
  }

  /**
   * Keeps imported ticks of an instrument, in time order, for the tick requests (bar size 0). The
   * ticks replace those stored in their time range.
   */
  public static void storeTicks(MWInstrument instrument, List<Tick2> ticks)
  {
    if (instrument==null || CollectionUtil.isEmpty(ticks)) return;
    long first=Long.MAX_VALUE, last=Long.MIN_VALUE;
    for (Tick2 t : ticks)
    {
      first=Math.min(first, t.getTime());
      last=Math.max(last, t.getTime());
    }
    long from=first, to=last;
    List<Tick2> list=tickStore.computeIfAbsent(instrument.getKey(), k -> new ArrayList<>());
    synchronized (list)
    {
      list.removeIf(t -> t.getTime()>=from && t.getTime()<=to);
      list.addAll(ticks);
      list.sort(Comparator.comparingLong(Tick2::getTime));
    }
  }

  public static List<Tick2> getStoredTicks(MWInstrument instr, long start, long end)
  {
    List<Tick2> ticks=new ArrayList<>();
    List<Tick2> list=tickStore.get(instr.getKey());
    if (list==null) return ticks;
    synchronized (list)
    {
      for (Tick2 t : list) if (t.getTime()>=start && t.getTime()<=end) ticks.add(t);
    }
    return ticks;
  }

  public static void updateBars(MWInstrument instrument, List bars, boolean rth) throws MWException
  {
    storeBars(instrument, bars, true);
  }

  /**
   * The bars of the request between start and end, in time order. Stored bars of the bar size come
   * first; else stored bars of a smaller size that divides it are aggregated, where they reach back
   * to the start or no service can be asked; a connected service's bars from the last one's start on
   * replace those stored (the bars made since); else the historical service of the instrument is asked
   * and what it returns is stored, and joined into the bar size where it is smaller, or without
   * one, bars are made of the stored ticks.
   */
  public static List getBars(DataRequest request, long start, long end) throws MWException
  {
    MWInstrument instr=request.getInstrument();
    if (request.isTicks()) return getTicks(request, start, end);
    AbstractService svc=getHistoricalService(instr);
    boolean connected=svc!=null && svc.isConnected2();
    List<Bar> stored=getStoredBars(request, start, end, connected);
    if (!stored.isEmpty() && connected)
    {
      // The service's bars from the last stored one's start on: those made since it was stored (a live chart's reload)
      List more;
      try { more=svc.getHistory(request, stored.get(stored.size()-1).getStartTime(), end); }
      catch (MWException ex) { more=null; } // the service has none of those times (IB's error 162): the stored bars stand
      if (!CollectionUtil.isEmpty(more))
      {
        storeBars(instr, more, true);
        stored=getStoredBars(request, start, end, connected);
      }
    }
    if (!stored.isEmpty()) return stored;
    int size=request.getBarSize();
    if (!connected)
    {
      // No service: stored (imported) ticks make minute bars, joined into bars of the size
      List<Bar> minutes=new ArrayList<>();
      for (Tick2 t : getStoredTicks(instr, start, end))
      {
        long at=t.getTime()-Math.floorMod(t.getTime(), 60000L);
        if (minutes.isEmpty() || minutes.get(minutes.size()-1).getStartTime()!=at) minutes.add(new Bar(BarSize.getBarSize(1), at));
        minutes.get(minutes.size()-1).update(t, instr);
      }
      return BarSizeUtil.aggregate(minutes, 1, size, request.isRth(), instr);
    }
    List bars=svc.getHistory(request, start, end);
    if (CollectionUtil.isEmpty(bars)) return new ArrayList();
    sortBarsAscending(bars);
    storeBars(instr, bars, false);
    int got=((Bar)bars.get(0)).getBarSizeValue();
    return got>0 && got<size ? BarSizeUtil.aggregate(bars, got, size, request.isRth(), instr) : bars;
  }

  /**
   * The ticks of the request between start and end, in time order: the stored ones, then those the
   * historical service of the instrument returns from the last stored one on (its fetchHistory, where
   * each connector serves ticks; getHistory serves bars), which are then stored.
   */
  static List getTicks(DataRequest request, long start, long end) throws MWException
  {
    MWInstrument instr=request.getInstrument();
    List<Tick2> stored=getStoredTicks(instr, start, end);
    AbstractService svc=getHistoricalService(instr);
    if (svc==null || !svc.isConnected2()) return stored;
    // The service's ticks from the last stored one on: those made since they were stored (a Time & Sales window's load)
    List ticks;
    try { ticks=svc.fetchHistory(request, stored.isEmpty() ? start : stored.get(stored.size()-1).getTime(), end); }
    catch (MWException ex) { if (stored.isEmpty()) throw ex; ticks=null; }
    if (CollectionUtil.isEmpty(ticks)) return stored;
    storeTicks(instr, ticks);
    return getStoredTicks(instr, start, end);
  }

  public static List getBarsInRange(DataRequest request, long start, long end) throws MWException
  {
    return getBars(request, start, end);
  }

  /**
   * The stored bars of the request's size, else those of a smaller size that divides it joined into
   * it, where they reach back to the start or no service can be asked; empty when there are none.
   */
  public static List<Bar> getStoredBars(DataRequest request, long start, long end, boolean connected)
  {
    MWInstrument instr=request.getInstrument();
    int size=request.getBarSize();
    List<Bar> stored=getStoredBars(instr, size, start, end);
    // A regular-hours request keeps the intraday bars inside the session, as aggregate keeps them for a larger size
    if (request.isRth() && size<1440) stored.removeIf(b -> !BarSizeUtil.getTradingHours(instr).isInside(b.getStartTime(), false));
    if (!stored.isEmpty()) return stored;
    for (int smaller : getStoredSizes(instr))
    {
      if (smaller<=0 || smaller>=size || size%smaller!=0) continue;
      List<Bar> bars=getStoredBars(instr, smaller, start, end);
      if (!bars.isEmpty() && (!connected || bars.get(0).getStartTime()<start+size*60000L))
        return BarSizeUtil.aggregate(bars, smaller, size, request.isRth(), instr);
    }
    return stored;
  }

  static List<Bar> getStoredBars(MWInstrument instr, int size, long start, long end)
  {
    TreeMap<Long, Bar> map=barStore.get(barKey(instr, size));
    if (map==null) return new ArrayList<>();
    synchronized (map)
    {
      return new ArrayList<>(map.subMap(start, true, end, true).values());
    }
  }

  static List<Integer> getStoredSizes(MWInstrument instr)
  {
    List<Integer> sizes=new ArrayList<>();
    String prefix=instr.getKey()+"|";
    for (String key : barStore.keySet())
    {
      if (key.startsWith(prefix)) sizes.add(CollectionUtil.parseInt(key.substring(prefix.length())));
    }
    Collections.sort(sizes, Collections.reverseOrder());
    return sizes;
  }

  static String barKey(MWInstrument instr, int size)
  {
    return instr.getKey()+"|"+size;
  }

  /**
   * Drops the stored bars, of every size, that overlap the given bars, so they are loaded again.
   */
  public static void deleteBars2(MWInstrument instrument, List bars, boolean liveOnly)
  {
    if (instrument==null || CollectionUtil.isEmpty(bars)) return;
    for (Integer size : getStoredSizes(instrument))
    {
      TreeMap<Long, Bar> map=barStore.get(barKey(instrument, size));
      if (map==null) continue;
      synchronized (map)
      {
        for (Object o : bars)
        {
          Bar bar=(Bar)o;
          Iterator<Bar> it=map.values().iterator();
          while (it.hasNext())
          {
            Bar b=it.next();
            if (b.getStartTime()<bar.getEndTime() && b.getEndTime()>bar.getStartTime()) it.remove();
          }
        }
      }
    }
  }

  public static void clearCache(MWInstrument instrument)
  {
    if (instrument==null) return;
    String prefix=instrument.getKey()+"|";
    barStore.keySet().removeIf(k -> k.startsWith(prefix));
    tickStore.remove(instrument.getKey());
    historicalLimits.keySet().removeIf(k -> k.startsWith(prefix));
  }

  public static void clearAllData(MWInstrument instrument)
  {
    if (instrument!=null)
    {
      clearCache(instrument);
      return;
    }
    barStore.clear();
    tickStore.clear();
    historicalLimits.clear();
  }

  public static void sortBarsAscending(List bars)
  {
    if (bars==null) return;
    Collections.sort((List<Bar>)bars, Comparator.comparingLong(Bar::getStartTime));
  }

  /**
   * The earliest time a service has data for at a bar size; requests before it are not sent again.
   */
  public static void setHistoricalLimit(MWInstrument instr, int barSize, long time, boolean rth)
  {
    historicalLimits.put(barKey(instr, barSize)+(rth ? "|RTH" : ""), time);
  }

  public static void setHistoricalLimit2(MWInstrument instr, int barSize, long time, boolean rth)
  {
    setHistoricalLimit(instr, barSize, time, rth);
  }

  public static long getHistoricalLimit(MWInstrument instr, int barSize, boolean rth)
  {
    Long l=historicalLimits.get(barKey(instr, barSize)+(rth ? "|RTH" : ""));
    return l==null ? 0 : l;
  }

  /**
   * Reads the bars kept in the workspace: one file a stored series under data/bars, named by its
   * key, with a line a bar (start, end, open, high, low, close, volume); and the imported ticks
   * under data/ticks, as saveCacheFiles writes them.
   */
  public static void loadCacheFiles()
  {
    File[] files=getBarCacheDir().listFiles((d, n) -> n.endsWith(".csv"));
    if (files==null) return;
    for (File f : files)
    {
      String key=URLDecoder.decode(f.getName().substring(0, f.getName().length()-4), StandardCharsets.UTF_8);
      BarSize size=BarSize.getBarSize(CollectionUtil.parseInt(key.substring(key.lastIndexOf('|')+1)));
      TreeMap<Long, Bar> map=new TreeMap<>();
      try
      {
        for (String line : Files.readAllLines(f.toPath()))
        {
          String[] v=line.split(",");
          if (v.length<7) continue;
          Bar bar=new Bar(size, Long.parseLong(v[0]));
          bar.setEndTime(Long.parseLong(v[1]));
          bar.setOpen(Float.parseFloat(v[2]));
          bar.setHigh(Float.parseFloat(v[3]));
          bar.setLow(Float.parseFloat(v[4]));
          bar.setClose(Float.parseFloat(v[5]));
          bar.setVolume(Double.parseDouble(v[6]));
          map.put(bar.getStartTime(), bar);
        }
      }
      catch (IOException | RuntimeException e)
      {
        CollectionUtil.log.warning("ServiceHome::loadCacheFiles() "+f+": "+e);
        continue;
      }
      barStore.put(key, map);
    }
    files=getTickCacheDir().listFiles((d, n) -> n.endsWith(".csv"));
    if (files==null) return;
    for (File f : files)
    {
      List<Tick2> ticks=new ArrayList<>();
      try
      {
        for (String line : Files.readAllLines(f.toPath()))
        {
          String[] v=line.split(",");
          if (v.length<7) continue;
          ticks.add(TickFactory.create(Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]), Float.parseFloat(v[4]),
            Float.parseFloat(v[5]), Float.parseFloat(v[6]), Long.parseLong(v[0])));
        }
      }
      catch (IOException | RuntimeException e)
      {
        CollectionUtil.log.warning("ServiceHome::loadCacheFiles() "+f+": "+e);
        continue;
      }
      tickStore.put(URLDecoder.decode(f.getName().substring(0, f.getName().length()-4), StandardCharsets.UTF_8), ticks);
    }
  }

  /** Writes the stored bars and ticks to the workspace, where loadCacheFiles reads them at the next start */
  public static void saveCacheFiles()
  {
    File dir=getBarCacheDir();
    deleteClearedFiles(dir, barStore);
    deleteClearedFiles(getTickCacheDir(), tickStore);
    for (Map.Entry<String, TreeMap<Long, Bar>> e : barStore.entrySet())
    {
      StringBuilder sb=new StringBuilder();
      synchronized (e.getValue())
      {
        for (Bar b : e.getValue().values())
          sb.append(b.getStartTime()).append(',').append(b.getEndTime()).append(',').append(b.getOpen()).append(',')
            .append(b.getHigh()).append(',').append(b.getLow()).append(',').append(b.getClose()).append(',')
            .append(b.getVolumeAsDouble()).append('\n');
      }
      writeCacheFile(new File(dir, URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)+".csv"), sb);
    }
    // Imported ticks, one file an instrument under data/ticks, a line a tick (time, price, volume, bid, bid size, ask, ask size)
    for (Map.Entry<String, List<Tick2>> e : tickStore.entrySet())
    {
      StringBuilder sb=new StringBuilder();
      synchronized (e.getValue())
      {
        for (Tick2 t : e.getValue())
          sb.append(t.getTime()).append(',').append(t.getPrice()).append(',').append(t.getVolumeAsFloat()).append(',').append(t.getBidPrice()).append(',')
            .append(t.getBidSize()).append(',').append(t.getAskPrice()).append(',').append(t.getAskSize()).append('\n');
      }
      writeCacheFile(new File(getTickCacheDir(), URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)+".csv"), sb);
    }
  }

  /** Removes the files of the series cleared since the start (clearCache, clearAllData), so the next start does not read them back */
  private static void deleteClearedFiles(File dir, Map store)
  {
    File[] files=dir.listFiles((d, n) -> n.endsWith(".csv"));
    if (files==null) return;
    for (File f : files)
      if (!store.containsKey(URLDecoder.decode(f.getName().substring(0, f.getName().length()-4), StandardCharsets.UTF_8))) f.delete();
  }

  private static void writeCacheFile(File f, CharSequence text)
  {
    try
    {
      Files.writeString(f.toPath(), text);
    }
    catch (IOException ex)
    {
      CollectionUtil.log.warning("ServiceHome::saveCacheFiles() "+f+": "+ex);
    }
  }

  static File getBarCacheDir()
  {
    File dir=new File(new File(Workspace.getWorkspaceDir(), "data"), "bars");
    dir.mkdirs();
    return dir;
  }

  static File getTickCacheDir()
  {
    File dir=new File(getBarCacheDir().getParentFile(), "ticks");
    dir.mkdirs();
    return dir;
  }

  /**
   * The average range of the stored daily bars in ticks, or 0 without any.
   */
  public static int getAverageRangeTicks(MWInstrument instr)
  {
    TreeMap<Long, Bar> map=barStore.get(barKey(instr, 1440));
    if (map==null || map.isEmpty() || instr.getMinTick()<=0) return 0;
    double sum=0;
    synchronized (map)
    {
      for (Bar b : map.values()) sum+=b.getHigh()-b.getLow();
      return (int)Math.round(sum/map.size()/instr.getMinTick());
    }
  }

  // ------------------------------------------------------------------ accounts

  public static void addAccount(Account account)
  {
    if (account!=null && findAccount(account.getAccountID())==null) localAccounts.add(account);
  }

  public static void removeAccount(Account account)
  {
    localAccounts.remove(account);
    // a replay run's working orders end with its account: no later quote fills them, nor puts them back on the Orders page
    // (as the quote did that the removal of the run's positions, before this, made)
    for (List<MWOrder> working : workingReplayOrders.values())
      for (MWOrder o : working) if (CollectionUtil.equal(o.getAccountID(), account.getAccountID())) { working.remove(o); OrderDirectory.removeOrder(o); }
    // and from the accounts an Accounts page lists
    account.destroy();
  }

  public static List<Account> getAllAccounts()
  {
    List<Account> list=new ArrayList<>();
    for (ServiceConnection cs : connections)
      for (BrokerService s : cs.getAllServices()) list.addAll(s.getAccounts());
    list.addAll(localAccounts);
    return list;
  }

  public static List<Account> getAccounts(Enums.InstrumentType type)
  {
    List<Account> list=new ArrayList<>();
    for (ServiceConnection cs : connections)
    {
      if (type!=null && !cs.getDefinition().supports(type)) continue;
      for (BrokerService s : cs.getAllServices()) list.addAll(s.getAccounts());
    }
    list.addAll(localAccounts);
    return list;
  }

  public static Account findAccount(String accountId)
  {
    if (accountId==null) return null;
    for (Account a : getAllAccounts()) if (accountId.equals(a.getAccountID())) return a;
    return null;
  }

  public static Account getDefaultAccount()
  {
    List<Account> list=getAllAccounts();
    return list.isEmpty() ? null : list.get(0);
  }

  public static Account getDefaultAccount(MWInstrument instrument)
  {
    return getDefaultAccountForInstrument(instrument);
  }

  public static Account getDefaultAccountForInstrument(MWInstrument instrument)
  {
    ServiceConnection cs=findServiceForInstrument(instrument);
    if (cs!=null)
    {
      for (BrokerService s : cs.getAllServices()) if (!s.getAccounts().isEmpty()) return s.getAccounts().get(0);
    }
    return getDefaultAccount();
  }

  public static String getDefaultAccountIdForInstrument(MWInstrument instrument)
  {
    Account a=getDefaultAccountForInstrument(instrument);
    return a==null ? null : a.getAccountID();
  }

  public static boolean hasConnectedAccount()
  {
    for (ServiceConnection cs : connections) if (cs.isConnected() && cs.getFirstService().getAccounts().size()>0) return true;
    return false;
  }

  public static boolean hasLiveAccounts()
  {
    for (Account a : getAllAccounts()) if (isAccountLive(a)) return true;
    return false;
  }

  public static boolean hasNetOrdersAccount()
  {
    for (Account a : getAllAccounts()) if (a.isNetOrders()) return true;
    return false;
  }

  /**
   * An account can take orders: a replay account always, a broker's while it is connected.
   */
  public static boolean isAccountReady(Account account)
  {
    if (account==null) return false;
    if (account.isReplay()) return true;
    ServiceConnection cs=findServiceForAccount(account);
    return cs!=null && cs.isConnected();
  }

  public static boolean isAccountTradable(Account account)
  {
    if (account==null) return false;
    if (account.isReplay()) return true;
    ServiceDefinition ms=getDefinition(account);
    return ms!=null && ms.supportsTrading() && !tradingPaused;
  }

  public static boolean isAccountLive(Account account)
  {
    return account!=null && !account.isReplay() && !account.isSimulatedAccount();
  }

  public static boolean isLiveAccount(Account account) { return isAccountLive(account); }
  public static boolean isLiveTradingEnabled() { return hasLiveAccounts() && !tradingPaused; }
  public static boolean isPositionsEnabled() { return !getAllAccounts().isEmpty(); }

  public static boolean isAccountFutures(Account account)
  {
    ServiceDefinition ms=getDefinition(account);
    return ms!=null && ms.supports(Enums.InstrumentType.FUTURE);
  }

  public static boolean isFuturesAccount(Account account) { return isAccountFutures(account); }

  public static boolean isOandaAccount(Account account)
  {
    return isServiceType(account, Enums.ServiceType.OANDA, Enums.ServiceType.OANDAV20);
  }

  /**
   * Forex brokers keep separate long and short positions per instrument (hedging); the others net
   * them into one.
   */
  public static boolean isHedgingAccount(Account account)
  {
    return isServiceType(account, Enums.ServiceType.FXCM, Enums.ServiceType.FOREX);
  }

  public static boolean isNettingAccount(Account account) { return account!=null && !isHedgingAccount(account); }
  public static boolean preventsHedging(Account account) { return isOandaAccount(account); }
  public static boolean isPositionAccount(Account account) { return account!=null; }

  /**
   * Forex accounts quote orders and prices in pips.
   */
  public static boolean isAccountQuoting(Account account)
  {
    return isOandaAccount(account) || isHedgingAccount(account);
  }

  /** Exits in pips: only services whose orders carry the pips flag (FXCM's); City Index's take prices. */
  public static boolean supportsPips(Account account) { return isOandaAccount(account) || isServiceType(account, Enums.ServiceType.FXCM); }
  public static boolean usesTrailPips(Account account) { return isAccountQuoting(account); }
  /** A trailing order's auxPrice is its first stop price, from which the connector works out the trail (CQG, RalnoBex) or which it sends with the market's price (OEC) or as its rate (FXCM, unless in pips), or else the trail itself. */
  public static boolean isTrailOffset(Account account) { return !isTrailPrice(account); }
  public static boolean isTrailPrice(Account account) { return isOandaAccount(account) || isServiceType(account, Enums.ServiceType.CQG, Enums.ServiceType.AMP_CQG,
      Enums.ServiceType.DORMAN_CQG, Enums.ServiceType.DAW_CQG, Enums.ServiceType.OEC, Enums.ServiceType.STAGE5_OEC,
      Enums.ServiceType.TRADE_STATION, Enums.ServiceType.FXCM); }

  public static float getPriceOffset(Account account, MWInstrument instrument)
  {
    return 0f;
  }

  public static String getBaseCurrency()
  {
    Account a=getDefaultAccount();
    if (a!=null && !CollectionUtil.isEmpty(a.getBaseCurrency())) return a.getBaseCurrency();
    return "USD";
  }

  public static String getDefaultCurrency()
  {
    return getBaseCurrency();
  }

  // ------------------------------------------------------------------ what the services support

  static Enums.OrderType[] orderTypes(Account account)
  {
    // With no account (nothing connected yet) an order is entered with the types every account takes.
    if (account==null || account.isReplay()) return new Enums.OrderType[] { Enums.OrderType.MKT, Enums.OrderType.LMT, Enums.OrderType.STP };
    ServiceDefinition ms=getDefinition(account);
    return ms==null ? new Enums.OrderType[0] : ms.getOrderTypes();
  }

  static boolean supportsOrderType(Account account, Enums.OrderType type)
  {
    return CollectionUtil.isIn(type, orderTypes(account));
  }

  public static List getOrderTypes(Account account) { return CollectionUtil.toList(orderTypes(account)); }
  public static boolean supportsStopOrders(Account account) { return supportsOrderType(account, Enums.OrderType.STP); }
  public static boolean supportsStopLimitOrders(Account account) { return supportsOrderType(account, Enums.OrderType.STPLMT); }
  public static boolean supportsTrailOrders(Account account) { return supportsOrderType(account, Enums.OrderType.TRAIL); }
  public static boolean supportsTrailingStops(Account account) { return supportsTrailOrders(account); }
  public static boolean supportsTrailLimitOrders(Account account) { return supportsOrderType(account, Enums.OrderType.TRAILLMT); }
  public static boolean supportsTrailBrackets(Account account) { return supportsTrailOrders(account); }
  public static boolean supportsTrailFixed(Account account) { return supportsTrailOrders(account) && !isOandaAccount(account); }
  public static boolean supportsMarketRange(Account account) { return isOandaAccount(account); }
  /** The broker holds an entry's stop and target with it, one cancelling the other (CQG's compound, OEC's OSO, City Index's IfDone, FXCM's attached orders). */
  public static boolean supportsNativeOco(Account account) { return account!=null && !account.isReplay() && isServiceType(account, Enums.ServiceType.CQG, Enums.ServiceType.AMP_CQG,
      Enums.ServiceType.DORMAN_CQG, Enums.ServiceType.DAW_CQG, Enums.ServiceType.OEC, Enums.ServiceType.STAGE5_OEC, Enums.ServiceType.FOREX, Enums.ServiceType.FXCM); }
  public static boolean supportsNativeOCO(Account account) { return supportsNativeOco(account); }
  public static boolean supportsNativeOcoFor(Account account, MWInstrument instrument) { return supportsNativeOco(account); }
  public static boolean supportsTradeRoute(Account account) { return isServiceType(account, Enums.ServiceType.RITHMIC); }

  /** The trade routes the broker of an order's account offers on its instrument's exchange (Rithmic's getOrders of an exchange); none without a connected broker that routes. */
  public static List getTradeRoutes(MWOrder order)
  {
    if (!supportsTradeRoute(order.getAccount())) return new ArrayList();
    try
    {
      BrokerService s=brokerFor(order.getAccount(), ErrorCodes.E_PLACE_ORDER_NO_BROKER, ErrorCodes.E_PLACE_ORDER_NOT_CONNECTED);
      return s.getOrders(CollectionUtil.exchangeCode(order.getInstrument().getExchange(s.getServiceType())));
    }
    catch (MWException e)
    {
      return new ArrayList();
    }
  }
  public static boolean discardsNewOrders(Account account) { return account==null || !isAccountReady(account); }

  public static boolean supportsTif(Account account) { return account==null || !account.isReplay(); }
  public static boolean supportsTIF(Account account) { return supportsTif(account); }
  public static boolean canModifyTif(Account account) { return supportsTif(account) && !isOandaAccount(account); }
  public static boolean supportsExpiry(Account account) { return supportsTif(account); }

  public static List getTIFs(Account account, MWInstrument instrument, Enums.OrderType type)
  {
    if (!supportsTif(account)) return new ArrayList();
    ServiceDefinition ms=getDefinition(account);
    if (ms==null) ms=getDefinition(instrument);
    return ms==null ? new ArrayList() : ms.getTifs(account, type);
  }

  public static List getOrderExpiries(Account account, MWInstrument instrument)
  {
    return getTIFs(account, instrument, null);
  }

  /**
   * Whether orders of the instrument may be entered: on the replay account once a licence is
   * validated, through its broker when the licence grants trading.
   */
  public static boolean isInstrumentTradable(MWInstrument instrument)
  {
    if (instrument==null) return false;
    for (Account a : localAccounts) if (a.isReplay() && !FeatureFlags.isLocked()) return true;
    ServiceDefinition ms=getDefinition(instrument);
    return ms!=null && ms.supportsTrading() && FeatureFlags.isTradingEnabled();
  }

  public static boolean isTradable(MWInstrument instrument) { return isInstrumentTradable(instrument); }

  public static boolean isInstrumentReady(MWInstrument instrument)
  {
    AbstractService s=getRealTimeService(instrument);
    return s!=null && s.isConnected2();
  }

  public static boolean isRealTime(MWInstrument instrument)
  {
    ServiceDefinition ms=getProviderFor(instrument);
    return ms!=null && ms.hasRealTimeData();
  }

  static boolean hasStoredTicks(MWInstrument instrument)
  {
    if (instrument==null)
    {
      return !tickStore.isEmpty();
    }
    return tickStore.containsKey(instrument.getKey());
  }

  /**
   * Tick data comes from a streaming service or from ticks stored for the instrument.
   */
  public static boolean supportsTickData(MWInstrument instrument)
  {
    if (hasStoredTicks(instrument)) return true;
    if (instrument==null)
    {
      for (ServiceConnection cs : connections) if (cs.getDefinition().supportsStreaming()) return true;
      return false;
    }
    ServiceDefinition ms=getDefinition(instrument);
    return ms!=null && ms.supportsStreaming();
  }

  public static boolean hasTickData(MWInstrument instrument) { return supportsTickData(instrument); }
  public static boolean hasTickHistory(MWInstrument instrument) { return supportsTickData(instrument); }
  public static boolean isTickDataSupported(MWInstrument instrument) { return supportsTickData(instrument); }
  public static boolean isTickDataInstrument(MWInstrument instrument) { return supportsTickData(instrument); }
  public static boolean anyServiceTickData(MWInstrument instrument) { return supportsTickData(null); }
  public static boolean supportsTicks(MWInstrument instrument) { return supportsTickData(instrument); }
  public static boolean providesHistogram(MWInstrument instrument) { return false; }

  /**
   * Quotes come with bid and ask from a quoting service; cash pairs have no trades, only quotes.
   */
  public static boolean hasQuoteData(MWInstrument instrument)
  {
    ServiceDefinition ms=getDefinition(instrument);
    return ms!=null && ms.supportsQuotes();
  }

  public static boolean hasTradeData(MWInstrument instrument)
  {
    return instrument==null || !instrument.isCash() || hasStoredBars(instrument);
  }

  static boolean hasStoredBars(MWInstrument instrument)
  {
    return !getStoredSizes(instrument).isEmpty();
  }

  public static boolean hasQuoteTicks(MWInstrument instrument) { return hasQuoteData(instrument); }
  public static boolean supportsBidAsk(MWInstrument instrument) { return hasQuoteData(instrument); }
  public static boolean hasBidAskData(MWInstrument instrument) { return hasQuoteData(instrument); }
  public static boolean hasBarDataOptions(MWInstrument instrument) { return hasQuoteData(instrument) && hasTradeData(instrument); }
  public static boolean isBarDataSupported(MWInstrument instrument) { return hasBarDataOptions(instrument) || instrument==null; }
  public static boolean hasOhlcData(MWInstrument instrument) { return true; }
  public static boolean hasLastPrice(MWInstrument instrument) { return hasTradeData(instrument); }
  public static boolean usesLastPrice(MWInstrument instrument) { return hasLastPrice(instrument); }
  public static boolean isLastPriceMode(MWInstrument instrument) { return instrument==null || hasLastPrice(instrument); }
  public static boolean hasVolume(MWInstrument instrument) { return hasTradeData(instrument); }
  public static boolean hasVolumeData(MWInstrument instrument) { return hasVolume(instrument); }
  public static boolean supportsVolume(MWInstrument instrument) { return hasVolume(instrument); }
  public static boolean supportsConstantVolume(MWInstrument instrument) { return hasVolume(instrument); }
  public static boolean supportsFullQuotes(MWInstrument instrument) { return hasQuoteData(instrument); }
  public static boolean supportsExtendedData(MWInstrument instrument) { return instrument==null || !instrument.isCash(); }
  public static boolean supportsOrderPresets(MWInstrument instrument) { return isInstrumentTradable(instrument); }
  public static boolean canChangeBarSize(MWInstrument instrument) { return true; }
  public static boolean requiresLogin(MWInstrument instrument) { return isLoginAllowed(); }
  public static boolean isFuturesOption(MWInstrument instrument) { return instrument!=null && instrument.getType()==Enums.InstrumentType.FUTURE_OPTION; }

  public static boolean supportsHistoricalData(MWInstrument instrument)
  {
    if (instrument!=null && (hasStoredBars(instrument) || hasStoredTicks(instrument))) return true;
    ServiceDefinition ms=getDefinition(instrument);
    return ms!=null && ms.hasHistoricalData();
  }

  /**
   * Whether bars of the size may be stored for the instrument: daily and intraday sizes are.
   */
  public static boolean supportsFlag(MWInstrument instrument, int barSize)
  {
    return barSize>0 && barSize<=1440;
  }

  public static boolean supportsBarInput(MWInstrument instrument, com.melsanex.platform.sdk.common.Enums.BarInput input)
  {
    if (input==com.melsanex.platform.sdk.common.Enums.BarInput.MIDPOINT) return hasQuoteData(instrument);
    return true;
  }

  public static Enums.InstrumentType[] getSupportedTypes()
  {
    List<Enums.InstrumentType> list=new ArrayList<>();
    for (ServiceConnection cs : connections)
      for (Enums.InstrumentType t : cs.getDefinition().getInstrumentTypes()) if (!list.contains(t)) list.add(t);
    return list.toArray(new Enums.InstrumentType[0]);
  }

  public static List getInstrumentTypes()
  {
    Enums.InstrumentType[] types=getSupportedTypes();
    return CollectionUtil.toList(types.length==0 ? Enums.InstrumentType.values() : types);
  }

  public static boolean anyProviderHasFutures()
  {
    return CollectionUtil.isIn(Enums.InstrumentType.FUTURE, getSupportedTypes());
  }

  public static boolean anyProviderHasDepth()
  {
    for (ServiceConnection cs : connections) if (cs.getDefinition().supportsStreaming()) return true;
    return false;
  }

  public static List<String> getSupportedExchanges()
  {
    List<String> list=new ArrayList<>();
    for (ServiceConnection cs : connections)
      for (Object o : cs.getDefinition().getExchanges())
      {
        String code=o instanceof com.melsanex.common.NameValuePair ? String.valueOf(((com.melsanex.common.NameValuePair)o).getName()) : String.valueOf(o);
        if (!list.contains(code)) list.add(code);
      }
    return list;
  }

  public static boolean supportsExchanges() { return !getSupportedExchanges().isEmpty(); }
  public static boolean isMultiExchange() { return getSupportedExchanges().size()>1; }
  public static boolean isExchangeSelectionSupported() { return isMultiExchange(); }
  public static boolean showExchangeSelector() { return isMultiExchange(); }
  public static boolean showCurrencySelector() { return connections.isEmpty() || anyServiceType(Enums.ServiceType.IB); }
  public static boolean isDefineAllowed() { return connections.isEmpty() || isCaltaRex() || isTDA(); }
  public static boolean isUnderlyingEditable() { return connections.isEmpty(); }
  public static boolean isCaltaRex() { return anyServiceType(Enums.ServiceType.CALTAREX); }
  public static boolean isTDA() { return anyServiceType(Enums.ServiceType.TDA); }
  public static boolean isLegacyLayout() { return !hasNetOrdersAccount(); }

  public static List<String> getInstrumentSymbols()
  {
    List<String> list=new ArrayList<>();
    ServiceConnection cs=getPrimaryService();
    if (cs==null) return list;
    for (Object o : cs.getDefinition().getDefaultInstruments()) list.add(((InstrumentDef)o).getSymbol());
    return list;
  }

  // ------------------------------------------------------------------ orders

  /**
   * Sends a new order to the broker of its account. An order on a replay account is filled here; one
   * the broker rejects is refused with the broker's reason. A working order changed since it was sent (its
   * chart line dragged, OFA's stop resized) is sent as a change of itself, not as another order.
   */
  public static void submitOrder(MWOrder order, Object owner) throws MWException
  {
    if (order==null) return;
    // an exit held for its entry's fill (hold) takes in what its ticket or line gives it, as the chart's trade panel does, so that its line shows it; it goes at that fill
    if (heldExits.contains(order)) { order.commitChanges(); OrderDirectory.notifyModified(order); return; }
    if (order.isActive()) { modifyOrder5(order); return; }
    Account account=order.getAccount();
    if (account==null) throw new MWException(ErrorCodes.E_PLACE_ORDER_NO_ACCOUNT);
    if (account.isReplay())
    {
      fillReplayOrder(order);
      return;
    }
    order.clearRejectFlags();
    brokerFor(account, ErrorCodes.E_PLACE_ORDER_NO_BROKER, ErrorCodes.E_PLACE_ORDER_NOT_CONNECTED).placeOrder2(order);
    if (!CollectionUtil.isNullOrEmpty(order.getRejectCode()))
      throw new MWException(CollectionUtil.isNullOrEmpty(order.getRejectReason()) ? order.getRejectCode() : order.getRejectReason());
  }

  public static void placeOrder(MWOrder order, Object owner) throws MWException { submitOrder(order, owner); }
  public static void placeOrder3(MWOrder order, Object owner) throws MWException { submitOrder(order, owner); }

  /**
   * Places an entry with its stop and target exits; exits on a replay account wait for the entry, and
   * those the broker does not hold with their entry (client-attached ones, and all at a broker that
   * holds none) are sent when it fills.
   */
  public static void placeOrder(MWOrder entry, MWOrder stop, MWOrder target, MWOrder trail, MWOrder limit, boolean transmit, Object owner) throws MWException
  {
    List<MWOrder> held=new ArrayList<>();
    for (MWOrder o : new MWOrder[] { stop, target, trail, limit }) if (o!=null && o!=entry)
    {
      // an exit made apart from the directory (the ticket's, or one its refused entry took away) joins it new, so that the broker's reports find it
      if (OrderDirectory.findOrder(o.getOrderId())!=o) { o.setStatus(Enums.OrderStatus.NEW); OrderDirectory.createOrder(o); }
      if (o.isForceClientAttached() || !holdsExits(entry.getAccount())) held.add(o);
    }
    submitEntry(entry, held, () -> sendExits(held, owner), owner);
    for (MWOrder o : new MWOrder[] { stop, target, trail, limit })
    {
      if (o!=null && o!=entry && !held.contains(o)) sendExits(List.of(o), owner);
    }
  }

  /**
   * Sends an entry's exits, each on its own: a refused one goes from the directory and is shown as a refused ticket is (over the active window once the ticket has closed).
   * One kept back at a fill of its one-cancels-all group (keepBack) is not sent, or is cancelled once sent when it was being sent.
   */
  static void sendExits(List<MWOrder> exits, Object owner)
  {
    for (MWOrder h : exits)
    {
      // one that has ended (filled, cancelled or discarded meanwhile) is not placed again
      if (keptBack.remove(h) || !h.isNew() && !h.isActive()) { OrderDirectory.discardOrder(h); continue; }
      try { submitOrder(h, owner); }
      catch (MWException e)
      {
        OrderDirectory.discardOrder(h);
        // shown once the ticket's Submit is done: the ticket closes once its entry is sent
        javafx.application.Platform.runLater(() -> report(owner instanceof javafx.stage.Window && !((javafx.stage.Window)owner).isShowing() ? app.ui.fonts.UIUtil.getActiveStage() : owner, "TITLE_E_SUBMIT_ORDER", e));
      }
      if (keptBack.remove(h) && h.isActive()) OrderDirectory.cancelOcaOrder(h);
    }
  }

  /** The orders not yet working when another of their one-cancels-all group filled: sendExits does not send them, or cancels one it was sending. */
  static final java.util.Set<MWOrder> keptBack=Collections.synchronizedSet(Collections.newSetFromMap(new java.util.IdentityHashMap<>()));

  /** Keeps back an order not yet sent at a fill of its group (OrderDirectory.orderFilled); false for one sent, which the fill cancels. */
  public static boolean keepBack(MWOrder o)
  {
    // checked and kept under the set's lock, which sendExits's remove after a send takes: an order the fill found not yet working is cancelled by the one or the other
    synchronized (keptBack) { return o.isNew() && keptBack.add(o); }
  }

  /** The broker holds an entry's exits until it fills: IB's children, and the brokers that send them with it (supportsNativeOco); on a replay account the program fills them after it. */
  static boolean holdsExits(Account account)
  {
    return account==null || account.isReplay() || supportsNativeOco(account) || isServiceType(account, Enums.ServiceType.IB, Enums.ServiceType.MEINTRADE);
  }

  /**
   * The broker cancels the other orders of the order's one-cancels-all group when one fills (IB's OCA groups, FXCM's and City Index's, and at OEC and CQG
   * the other exit of an entry's OSO group, not a group the program made of orders it sent one by one, as a Close Position's); on a replay account the program is the broker.
   */
  public static boolean cancelsOcaGroup(MWOrder o)
  {
    Account account=o.getAccount();
    return account==null || account.isReplay() || isServiceType(account, Enums.ServiceType.IB, Enums.ServiceType.MEINTRADE, Enums.ServiceType.FXCM, Enums.ServiceType.FOREX)
        || o.hasParent() && isServiceType(account, Enums.ServiceType.OEC, Enums.ServiceType.STAGE5_OEC, Enums.ServiceType.CQG, Enums.ServiceType.AMP_CQG,
        Enums.ServiceType.DORMAN_CQG, Enums.ServiceType.DAW_CQG);
  }

  /** Submits the entry; the held exits are sent by send when it fills, and dropped when it ends unfilled or is refused. */
  static void submitEntry(MWOrder entry, List<MWOrder> held, task.Task send, Object owner) throws MWException
  {
    OrderListener hold=hold(entry, held, send);
    try { submitOrder(entry, owner); }
    catch (MWException e) { hold.orderCancelled(entry); throw e; }
  }

  /** The exits held here until their entry fills: a listener in memory holds them (hold). */
  static final java.util.Set<MWOrder> heldExits=Collections.synchronizedSet(Collections.newSetFromMap(new java.util.IdentityHashMap<>()));

  /** Holds the exits until the entry fills, when send sends them; they are dropped when it ends unfilled or is refused. */
  static OrderListener hold(MWOrder entry, List<MWOrder> held, task.Task send)
  {
    OrderListener hold=new OrderListener()
    {
      // the entry, or the order a reconnect's reload made of it under its id
      boolean isEntry(MWOrder o) { return o==entry || o!=null && o.is(entry.getOrderId()); }
      @Override public void orderFilled(MWOrder o) { if (isEntry(o) && release()) com.melsanex.common.CommonContext.addTask(send); }
      // a broker's order line that finds the entry filled (one that filled while the program was closed, read back) tells it as a change
      @Override public void orderModified(MWOrder o) { if (o!=null && o.isFilled()) orderFilled(o); }
      // an entry that ends unfilled takes its held exits with it
      @Override public void orderCancelled(MWOrder o) { if (isEntry(o) && release()) for (MWOrder h : held) OrderDirectory.discardOrder(h); }
      @Override public void orderRejected(MWOrder o) { orderCancelled(o); }
      boolean release() { OrderDirectory.removeListener(this); return heldExits.removeAll(held); }
    };
    heldExits.addAll(held);
    if (!held.isEmpty()) OrderDirectory.addListener(hold);
    return hold;
  }

  /**
   * The exits a start brought back held for their entry (orders.json, read once the brokers are connected): held again until
   * the entry fills, sent for an entry that filled meanwhile, dropped for one gone or ended unfilled.
   */
  public static void resumeHeldExits()
  {
    Map<String, List<MWOrder>> byEntry=new java.util.LinkedHashMap<>();
    for (MWOrder o : OrderDirectory.getAllOrders())
      if (o.isNew() && o.hasParent() && !heldExits.contains(o)) byEntry.computeIfAbsent(o.getParentId(), k -> new ArrayList<>()).add(o);
    for (Map.Entry<String, List<MWOrder>> e : byEntry.entrySet())
    {
      MWOrder entry=OrderDirectory.findOrder(e.getKey());
      List<MWOrder> held=e.getValue();
      if (entry==null) for (MWOrder h : held) OrderDirectory.discardOrder(h);
      if (entry==null || entry.isNew()) continue;
      OrderListener hold=hold(entry, held, () -> sendExits(held, null));
      if (entry.isFilled()) hold.orderFilled(entry);
      else if (!entry.isActive()) hold.orderCancelled(entry);
    }
  }

  public static void placeOrders(List orders, Object owner) throws MWException
  {
    placeOrders(orders, false);
  }

  /**
   * Places the orders as one group that cancel each other (the broker's onOrdersPlaced); on a replay
   * account each is filled here.
   */
  public static void placeOCOOrders(List orders, Object owner) throws MWException
  {
    placeOrders(orders, true);
  }

  private static void placeOrders(List orders, boolean oco) throws MWException
  {
    if (CollectionUtil.isEmpty(orders)) return;
    List<MWOrder> broker=new ArrayList<>();
    for (Object o : orders)
    {
      MWOrder order=(MWOrder)o;
      if (order.getAccount()!=null && order.getAccount().isReplay()) fillReplayOrder(order);
      else broker.add(order);
    }
    if (broker.isEmpty()) return;
    Account account=broker.get(0).getAccount();
    if (account==null) throw new MWException(ErrorCodes.E_PLACE_ORDERS_NO_ACCOUNT);
    BrokerService service=brokerFor(account, ErrorCodes.E_PLACE_ORDERS_NO_BROKER, ErrorCodes.E_PLACE_ORDERS_NOT_CONNECTED);
    if (oco) service.onOrdersPlaced(broker);
    else
    {
      // a parent goes first, so that its children are sent with its id (the broker holds them until it fills)
      List<MWOrder> parents=new ArrayList<>();
      for (MWOrder o : broker) if (o.hasChildren()) parents.add(o);
      broker.removeAll(parents);
      if (!parents.isEmpty()) service.placeOrders(parents);
      service.placeOrders(broker);
    }
  }

  public static void placeOrders2(List orders, Object owner) throws MWException { placeOrders(orders, owner); }
  public static void placeOCOOrders2(List orders, Object owner) throws MWException { placeOCOOrders(orders, owner); }

  public static void modifyOrder5(MWOrder order) throws MWException
  {
    if (order==null) return;
    Account account=order.getAccount();
    if (account==null) throw new MWException(ErrorCodes.E_MODIFY_ORDER_NO_ACCOUNT);
    if (account.isReplay())
    {
      fillReplayOrder(order);
      return;
    }
    brokerFor(account, ErrorCodes.E_MODIFY_ORDER_NO_BROKER, ErrorCodes.E_MODIFY_ORDER_NOT_CONNECTED).modifyOrder2(order);
  }

  /**
   * Modifies an order together with its exits. A new entry is placed: a broker that holds exits with
   * their entry (supportsNativeOco: its place method sends them with it) takes them with it, the
   * others get them through placeOrder, as exits newly ticked on a working entry do.
   */
  public static void modifyOrder3(MWOrder order, MWOrder stop, MWOrder limit, Object owner) throws MWException
  {
    if (order.isNew())
    {
      if (supportsNativeOco(order.getAccount())) submitOrder(order, owner);
      else placeOrder(order, stop, null, null, limit, true, owner);
      return;
    }
    order=current(order); stop=current(stop); limit=current(limit);
    // the exits first: an entry that fills at once has the server send them, as they then are; an entry they
    // carried (City Index sends an exit's change with its working entry) and filled is not sent again
    if (stop!=null && stop.isActive()) modifyOrder5(stop);
    if (limit!=null && limit.isActive()) modifyOrder5(limit);
    // exits newly ticked on a working entry (not yet in the directory) go as a new entry's do: sent, or held until it fills
    MWOrder newStop=stop!=null && OrderDirectory.findOrder(stop.getOrderId())!=stop ? stop : null, newLimit=limit!=null && OrderDirectory.findOrder(limit.getOrderId())!=limit ? limit : null;
    if (order.isActive() && (newStop!=null || newLimit!=null)) placeOrder(order, newStop, null, null, newLimit, true, owner);
    else if (order.isActive()) modifyOrder5(order);
  }

  /**
   * The order the directory holds under the id of a Modify window's order, taking the changes made in the window: a window
   * opened before a reconnect holds the orders from before it, while the reload made them again (the broker's reports reach those).
   */
  static MWOrder current(MWOrder o)
  {
    MWOrder c=o==null ? null : OrderDirectory.findOrder(o.getOrderId());
    if (c==null || c==o) return o;
    c.setAdjustedQuantity(o.getAdjustedQuantity()); c.setAdjustedLimitPrice(o.getAdjustedLimitPrice()); c.setAdjustedAuxPrice(o.getAdjustedAuxPrice());
    c.setAdjustedTif(o.getAdjustedTif()); c.setAdjustedGTD(o.getAdjustedGTD()); c.setAdjustedExpiryDate(o.getAdjustedExpiryDate());
    c.setAdjustedOutsideRTH(o.isAdjustedOutsideRTH()); c.setAdjustedUsePips(o.isAdjustedUsePips()); c.setAdjustedTrailFixed(o.isAdjustedTrailFixed()); c.setAdjustedTrailPoints(o.getAdjustedTrailPoints());
    return c;
  }

  public static void modifyOrders2(List orders) throws MWException
  {
    if (orders==null) return;
    for (Object o : orders) modifyOrder5((MWOrder)o);
  }

  public static void cancelOrder3(MWOrder order) throws MWException
  {
    if (order==null) return;
    Account account=order.getAccount();
    if (account==null) throw new MWException(ErrorCodes.E_CANCEL_ORDER_NO_ACCOUNT);
    if (account.isReplay())
    {
      OrderDirectory.cancelOrder(order.getOrderId());
      return;
    }
    brokerFor(account, ErrorCodes.E_CANCEL_ORDER_NO_BROKER, ErrorCodes.E_CANCEL_ORDER_NOT_CONNECTED).cancelOrder2(order);
  }

  public static void cancelOrders2(List orders) throws MWException
  {
    if (orders==null) return;
    for (Object o : orders)
    {
      MWOrder order=(MWOrder)o, entry=order.getParentOrder();
      // an exit the broker holds with its entry, not filled in any part, goes with the entry's cancel: its own would be refused once that is done
      if (entry!=null && !entry.isFilled() && entry.getFilled()==0 && orders.contains(entry) && holdsExits(order.getAccount()) && !order.isReplay()) continue;
      cancelOrder3(order);
    }
  }

  /** Cancels the order; a refusal is shown by the owner when it is a dialog or panel, else logged */
  public static void cancelOrderReporting(MWOrder order, Object owner)
  {
    try { cancelOrder3(order); }
    catch (MWException e) { report(owner, "TITLE_E_CANCEL_ORDER", e); }
  }

  public static void cancelOrdersReporting(List orders, Object owner)
  {
    try { cancelOrders2(orders); }
    catch (MWException e) { report(owner, "TITLE_E_CANCEL_ORDER", e); }
  }

  static void report(Object owner, String titleKey, MWException e)
  {
    if (owner instanceof app.window.DialogHelper)
      app.ui.fonts.UIUtil.runOnFxThread(() -> ((app.window.DialogHelper)owner).showError(titleKey, e.getMessage()));
    else CollectionUtil.log.warning("ServiceHome: "+e.getMessage());
  }

  static BrokerService brokerFor(Account account, com.melsanex.common.MessageKey noBroker, com.melsanex.common.MessageKey notConnected) throws MWException
  {
    ServiceConnection cs=findServiceForAccount(account);
    if (cs==null || cs.getFirstService()==null || !cs.getDefinition().supportsTrading()) throw new MWException(noBroker);
    for (BrokerService s : cs.getAllServices())
    {
      if (s.getAccount(account.getAccountID())!=null)
      {
        if (!s.isConnected2()) throw new MWException(notConnected);
        return s;
      }
    }
    throw new MWException(noBroker);
  }

  /** Sends an order made here; one refused is not left behind as a draft. */
  private static void submitNew(MWOrder order, Object owner) throws MWException
  {
    try { submitOrder(order, owner); }
    catch (MWException e) { OrderDirectory.discardOrder(order); throw e; }
  }

  public static void buyMarket(Ticker ticker, Account account, float qty, Object owner) throws MWException
  {
    submitNew(createOrder(Enums.OrderType.MKT, ticker, account, Enums.OrderAction.BUY, qty, Enums.TIF.DAY, null), owner);
  }

  public static void sellMarket(Ticker ticker, Account account, float qty, Object owner) throws MWException
  {
    submitNew(createOrder(Enums.OrderType.MKT, ticker, account, Enums.OrderAction.SELL, qty, Enums.TIF.DAY, null), owner);
  }

  public static void buyLimit(Ticker ticker, Account account, float qty, Object tif, Object expiry, Object owner) throws MWException
  {
    submitNew(createOrder(Enums.OrderType.LMT, ticker, account, Enums.OrderAction.BUY, qty, tif, expiry), owner);
  }

  public static void sellLimit(Ticker ticker, Account account, float qty, Object tif, Object expiry, Object owner) throws MWException
  {
    submitNew(createOrder(Enums.OrderType.LMT, ticker, account, Enums.OrderAction.SELL, qty, tif, expiry), owner);
  }

  public static void buyStop(Ticker ticker, Account account, float qty, Object tif, Object expiry, Object owner) throws MWException
  {
    submitNew(createOrder(Enums.OrderType.STP, ticker, account, Enums.OrderAction.BUY, qty, tif, expiry), owner);
  }

  public static void sellStop(Ticker ticker, Account account, float qty, Object tif, Object expiry, Object owner) throws MWException
  {
    submitNew(createOrder(Enums.OrderType.STP, ticker, account, Enums.OrderAction.SELL, qty, tif, expiry), owner);
  }

  // A chart trades its instrument through the instrument's live ticker.
  public static void buyMarket(MWInstrument instrument, Account account, float qty, Object owner) throws MWException { buyMarket(LiveTicker.get(instrument), account, qty, owner); }
  public static void sellMarket(MWInstrument instrument, Account account, float qty, Object owner) throws MWException { sellMarket(LiveTicker.get(instrument), account, qty, owner); }
  public static void buyLimit(MWInstrument instrument, Account account, float qty, Object tif, Object expiry, Object owner) throws MWException { buyLimit(LiveTicker.get(instrument), account, qty, tif, expiry, owner); }
  public static void sellLimit(MWInstrument instrument, Account account, float qty, Object tif, Object expiry, Object owner) throws MWException { sellLimit(LiveTicker.get(instrument), account, qty, tif, expiry, owner); }
  public static void buyStop(MWInstrument instrument, Account account, float qty, Object tif, Object expiry, Object owner) throws MWException { buyStop(LiveTicker.get(instrument), account, qty, tif, expiry, owner); }
  public static void sellStop(MWInstrument instrument, Account account, float qty, Object tif, Object expiry, Object owner) throws MWException { sellStop(LiveTicker.get(instrument), account, qty, tif, expiry, owner); }

  public static void placeComboOrder(Enums.OrderCombo combo, MWInstrument instrument, Account account, Enums.OrderAction action, float qty, Object tif, Object expiry, Object owner) throws MWException
  {
    placeComboOrder(combo, LiveTicker.get(instrument), account, action, qty, tif, expiry, owner);
  }

  /**
   * Places an order combination at the market. The entry is a market order, a limit at the bid or
   * ask, or a stop a tick through the market, by the combination's name; its exits follow the
   * name's end: _S a stop, _T a trailing stop, _SL and _TL the stop or trailing stop with a target
   * limit, one cancelling the other, at the offsets of the instrument's order preset. The OCO
   * combinations place two orders of which the first filled cancels the other: a limit at the
   * market and one on the other side, a stop through the market and one on the other side, or a
   * limit and a stop of the action on both sides of the market.
   */
  public static void placeComboOrder(Enums.OrderCombo combo, Ticker ticker, Account account, Enums.OrderAction action, float qty, Object tif, Object expiry, Object owner) throws MWException
  {
    String name=combo.name();
    if (name.startsWith("OCO"))
    {
      placeOCOOrders2(createOcoOrders(combo, ticker, account, action, qty, tif, expiry), owner);
      return;
    }
    Enums.OrderType type=Enums.OrderType.LMT;
    if (name.startsWith("MKT") || name.startsWith("MARKET")) type=Enums.OrderType.MKT;
    else if (name.startsWith("STOP") || name.startsWith("TRAIL")) type=Enums.OrderType.STP;
    MWOrder entry=createOrder(type, ticker, account, action, qty, tif, expiry);
    if (name.endsWith("_SL")) OrderHelper.addStopLimitOco(entry);
    else if (name.endsWith("_TL")) OrderHelper.addTrailLimitOco(entry);
    else if (name.endsWith("_S")) OrderHelper.addStopChild(entry);
    else if (name.endsWith("_T")) OrderHelper.addTrailChild(entry);
    List<MWOrder> exits=OrderDirectory.findChildOrders(entry.getOrderId());
    // A broker without native OCO is sent a stop and target as one group; one that does not hold exits with their entry, at its fill.
    task.Task send=() -> { if (exits.size()>1 && !supportsNativeOco(account)) placeOCOOrders(exits, owner); else for (MWOrder exit : exits) submitOrder(exit, owner); };
    boolean hold=!holdsExits(account);
    submitEntry(entry, hold ? exits : new ArrayList<>(), send, owner);
    if (!hold) send.execute();
  }

  static List<MWOrder> createOcoOrders(Enums.OrderCombo combo, Ticker ticker, Account account, Enums.OrderAction action, float qty, Object tif, Object expiry) throws MWException
  {
    boolean buy=action==Enums.OrderAction.BUY;
    Enums.OrderAction other=buy ? Enums.OrderAction.SELL : Enums.OrderAction.BUY;
    OrderPreset preset=ticker.getInstrument().getOrderPreset();
    float tick=(float)ticker.getTickSize();
    float mid=ticker.getMidOrLast();
    float limitOffset=preset.getLimitOffset()*tick, stopOffset=preset.getStopOffset()*tick;
    List<MWOrder> orders=new ArrayList<>();
    switch (combo)
    {
      case OCO_LIMIT:
        orders.add(createOrder(Enums.OrderType.LMT, ticker, account, action, qty, tif, expiry));
        orders.add(createOrder(Enums.OrderType.LMT, ticker, account, other, qty, tif, expiry, buy ? mid+limitOffset : mid-limitOffset));
        break;
      case OCO_STOP:
        orders.add(createOrder(Enums.OrderType.STP, ticker, account, action, qty, tif, expiry));
        orders.add(createOrder(Enums.OrderType.STP, ticker, account, other, qty, tif, expiry, buy ? mid-stopOffset : mid+stopOffset));
        break;
      default:
        orders.add(createOrder(Enums.OrderType.LMT, ticker, account, action, qty, tif, expiry, buy ? mid-limitOffset : mid+limitOffset));
        orders.add(createOrder(Enums.OrderType.STP, ticker, account, action, qty, tif, expiry, buy ? mid+stopOffset : mid-stopOffset));
    }
    OrderDirectory.createClientOCO(orders);
    return orders;
  }

  static Enums.TIF tifOf(Object tif)
  {
    return tif instanceof Enums.TIF ? (Enums.TIF)tif : Enums.TIF.DAY;
  }

  /**
   * A limit buys at the bid and sells at the ask; a stop buys a tick above the ask and sells a tick
   * below the bid. An expiry given with a good-till-date TIF dates the order.
   */
  static MWOrder createOrder(Enums.OrderType type, Ticker ticker, Account account, Enums.OrderAction action, float qty, Object tif, Object expiry) throws MWException
  {
    boolean buy=action==Enums.OrderAction.BUY;
    float tick=(float)ticker.getTickSize();
    float price=0;
    if (type==Enums.OrderType.LMT) price=buy ? ticker.getBidPrice() : ticker.getAskPrice();
    else if (type==Enums.OrderType.STP) price=buy ? ticker.getAskPrice()+tick : ticker.getBidPrice()-tick;
    return createOrder(type, ticker, account, action, qty, tif, expiry, price);
  }

  static MWOrder createOrder(Enums.OrderType type, Ticker ticker, Account account, Enums.OrderAction action, float qty, Object tif, Object expiry, float price) throws MWException
  {
    if (account==null) throw new MWException(ErrorCodes.E_CREATE_ORDER_NO_ACCOUNT);
    Enums.TIF t=tifOf(tif);
    MWOrder order;
    switch (type)
    {
      case LMT:
        order=OrderDirectory.createLimitOrder(account.getAccountID(), ticker, action, t, qty, price);
        break;
      case STP:
        order=OrderDirectory.createStopOrder(account.getAccountID(), ticker, action, t, qty, price);
        break;
      default:
        order=OrderDirectory.createMarketOrder(account.getAccountID(), ticker, action, t, qty);
    }
    if (expiry instanceof Enums.OrderExpiry && t.requiresDate()) order.setGTD(new java.util.Date(((Enums.OrderExpiry)expiry).toLong()));
    return order;
  }

  // ------------------------------------------------------------------ positions

  public static void closePosition(Position position) throws MWException
  {
    if (position==null || position.getQuantity()==0) return;
    Account account=findAccount(position.getAccountId());
    if (account==null) throw new MWException(ErrorCodes.E_CLOSE_POSITION_NO_ACCOUNT);
    // its exits are cancelled first (left working, one would open it again the other way); an order placed apart from them stays
    for (MWOrder o : PositionDirectory.getExits(position)) cancelOrder3(o);
    if (account.isReplay())
    {
      Enums.OrderAction action=position.getQuantity()>0 ? Enums.OrderAction.SELL : Enums.OrderAction.BUY;
      submitOrder(OrderDirectory.createMarketOrder(account.getAccountID(), position.getTicker(), action, Enums.TIF.GTC, Math.abs(position.getQuantity())), null);
      return;
    }
    brokerFor(account, ErrorCodes.E_CLOSE_POSITION_NO_BROKER, ErrorCodes.E_CLOSE_POSITION_NOT_CONNECTED).closePosition2(position);
  }

  public static void closePartialPosition(Position position, float qty) throws MWException
  {
    if (position==null || qty==0) return;
    Account account=findAccount(position.getAccountId());
    if (account==null) throw new MWException(ErrorCodes.E_CLOSE_POSITION_NO_ACCOUNT);
    if (account.isReplay())
    {
      Enums.OrderAction action=position.getQuantity()>0 ? Enums.OrderAction.SELL : Enums.OrderAction.BUY;
      submitOrder(OrderDirectory.createMarketOrder(account.getAccountID(), position.getTicker(), action, Enums.TIF.GTC, Math.abs(qty)), null);
      return;
    }
    brokerFor(account, ErrorCodes.E_CLOSE_POSITION_NO_BROKER, ErrorCodes.E_CLOSE_POSITION_NOT_CONNECTED).reducePosition(position, qty);
  }

  /**
   * Closes the open positions of an account in an instrument; with no instrument, all of them.
   */
  public static void closePositions(Account account, MWInstrument instrument) throws MWException
  {
    if (account==null) return;
    for (Position p : openPositions(account))
    {
      if (instrument==null || p.getInstrument()==instrument || CollectionUtil.equal(p.getInstrument().getKey(), instrument.getKey())) closePosition(p);
    }
  }

  public static void closeInstrumentPositions(Account account, MWInstrument instrument) throws MWException { closePositions(account, instrument); }

  public static void closeAllPositions() throws MWException
  {
    for (Account a : getAllAccounts()) closePositions(a, null);
  }

  /**
   * Cancels the working orders of the account in the instrument and closes its position.
   */
  public static void closeInstrument(Account account, MWInstrument instrument, Object owner) throws MWException
  {
    if (account==null || instrument==null) return;
    for (Object o : OrderDirectory.getOpenOrders())
    {
      MWOrder order=(MWOrder)o;
      if (CollectionUtil.equal(order.getAccountID(), account.getAccountID()) && order.getInstrument()==instrument) cancelOrder3(order);
    }
    closePositions(account, instrument);
  }

  public static void flattenPosition(Account account, MWInstrument instrument, Object owner) throws MWException
  {
    closeInstrument(account, instrument, owner);
  }

  /**
   * Turns the position around: a market order for twice its size on the other side.
   */
  public static void reversePosition(Account account, MWInstrument instrument, Object owner) throws MWException
  {
    if (account==null || instrument==null) return;
    float qty=PositionDirectory.getPosition(instrument, account);
    if (qty==0) return;
    Enums.OrderAction action=qty>0 ? Enums.OrderAction.SELL : Enums.OrderAction.BUY;
    submitOrder(OrderDirectory.createMarketOrder(account.getAccountID(), LiveTicker.get(instrument), action, Enums.TIF.DAY, Math.abs(qty)*2), owner);
  }

  /**
   * Moves the stop of the position to its average price.
   */
  public static void breakEven(Account account, MWInstrument instrument, Object owner) throws MWException
  {
    if (account==null || instrument==null) return;
    Position pos=null;
    for (Position p : openPositions(account)) if (p.getInstrument()==instrument) pos=p;
    if (pos==null) return;
    for (Object o : OrderDirectory.getOpenOrders())
    {
      MWOrder order=(MWOrder)o;
      if (order.getInstrument()!=instrument || !order.isStop() || !CollectionUtil.equal(order.getAccountID(), account.getAccountID())) continue;
      order.setAuxPrice(pos.getAvgPrice());
      modifyOrder5(order);
    }
  }

  static List<Position> openPositions(Account account)
  {
    List<Position> list=new ArrayList<>();
    for (Object o : PositionDirectory.getOpen())
    {
      Position p=(Position)o;
      if (CollectionUtil.equal(p.getAccountId(), account.getAccountID()) && p.getQuantity()!=0) list.add(p);
    }
    return list;
  }

  // ------------------------------------------------------------------ replay account

  /**
   * Fills an order of a replay account against the replayed prices (else the ticker's): a market order at once
   * at the ask (buy) or bid (sell), a limit or stop order when the price has reached it. An order
   * that cannot fill yet stays working. An order of no quantity is refused, as the brokers' servers refuse it.
   */
  static void fillReplayOrder(MWOrder order) throws MWException
  {
    if (order.getAdjustedQuantity()<=0) throw new MWException(ErrorCodes.INCORRECT_QUANTITY);
    // A placed or changed order takes the values it was edited to; one a quote filled meanwhile stays filled.
    synchronized (order)
    {
      if (order.isFilled()) return;
      order.commitChanges();
      if (fillReplayOrderNow(order)) return;
    }
    // Else it works until the market reaches its price: each quote of its ticker tries it again.
    if (order.isNew()) order.setStatus(Enums.OrderStatus.SUBMITTED);
    OrderDirectory.notifyModified(order);
    List<MWOrder> working=workingReplayOrders.computeIfAbsent(order.getTicker(), t -> {
      List<MWOrder> l=new CopyOnWriteArrayList<>();
      t.addPropertyChangeListener(e -> { for (MWOrder o : l) synchronized (o) { if (!o.isActive() || fillReplayOrderNow(o)) l.remove(o); } });
      return l;
    });
    if (!working.contains(order)) working.add(order);
  }

  /**
   * The tick a chart's replay played last in each ticker: a replay account trades at its prices, not at those of a
   * live feed that moves the same ticker.
   */
  static final Map<LiveTicker, Tick2> replayedTicks=new ConcurrentHashMap<>();

  public static void setReplayedTick(LiveTicker ticker, Tick2 tick) { replayedTicks.put(ticker, tick); }

  public static Tick2 getReplayedTick(Ticker ticker) { return ticker==null ? null : replayedTicks.get(ticker); }

  /** Fills a replay order at the market when the market has reached its price (an exit once its entry has filled); true when filled. */
  static boolean fillReplayOrderNow(MWOrder order)
  {
    LiveTicker ticker=order.getTicker();
    boolean buy=order.isBuy();
    Tick2 replayed=replayedTicks.get(ticker);
    float market=replayed!=null ? (buy ? replayed.getAskPrice() : replayed.getBidPrice()) : buy ? ticker.getAskPrice() : ticker.getBidPrice();
    if (!(market>0)) market=replayed!=null ? replayed.getPrice() : ticker.getLastPrice();
    float price;
    if (order.isMarket()) price=market;
    else if (order.isLimit()) price=(buy ? market<=order.getLimitPrice() : market>=order.getLimitPrice()) ? market : Float.NaN;
    else if (order.isStop()) price=(buy ? market>=order.getStopPrice() : market<=order.getStopPrice()) ? market : Float.NaN;
    else price=Float.NaN;
    MWOrder entry=order.getParentOrder();
    if (Float.isNaN(price) || !(price>0) || (entry!=null && !entry.isFilled()))
    {
      if (OrderDirectory.findOrder(order.getOrderId())==null) OrderDirectory.createOrder(order);
      return false;
    }
    long time=replayed!=null ? replayed.getTime() : ticker.getLastTimestamp()>0 ? ticker.getLastTimestamp() : getCurrentTime();
    int qty=order.getQuantity();
    // the replay settings' "include commissions" charges the instrument's commission
    if (order.getAccount() instanceof com.melsanex.platform.databean.ReplayAccount && ((com.melsanex.platform.databean.ReplayAccount)order.getAccount()).isIncludeCommission())
      order.setCommission(ticker.calcCommission(qty));
    order.setFilled(qty);
    order.setAvgFillPrice(price);
    order.setLastFillPrice(price);
    order.setLastFillTime(time);
    order.setStatus(Enums.OrderStatus.FILLED);
    OrderDirectory.orderFilled(order);
    // the fill joins the Trades page, as each broker's fill does (BrokerService.recordTradeHistory)
    TradeHistoryDirectory.register(ticker.getInstrument(), order.getOrderId()+"-"+time, null, order.getAccountID(), null, null, order.getOrderId(), time,
        ticker.getInstrument().getExchange(), order.getAction(), qty, price, order.getCommission(), true, 0.0);
    updateReplayPosition(order.getAccount(), ticker, buy ? qty : -qty, price, order.getCommission());
    return true;
  }

  /**
   * Adds a fill to the account's position in the ticker (Position.fill; a closed position is followed by a new one),
   * and to the account as a broker's statement does: its balance and session P&L take the P&L the fill realized less
   * its commission, and its unrealized P&L is that of its open positions.
   */
  static void updateReplayPosition(Account account, LiveTicker ticker, int qty, float price, double commission)
  {
    String key=(account.getAccountID()+":"+ticker.getInstrument().getKey()).intern();
    Position pos=PositionDirectory.find(key);
    boolean isNew=pos==null || pos.isClosed();
    if (isNew) pos=new Position(key, account.getAccountID(), "", ticker, true);
    if (isNew) pos.addPropertyChangeListener(e -> { double open=0; for (Position p : PositionDirectory.getOpen(account.getAccountID())) open+=p.getUnrealizedPnL(); account.setUnrealizedPL(open); });
    double pl=pos.fill(qty, price)-commission;
    account.setBalance(account.getBalance()+pl);
    account.setSessionPL(account.getSessionPL()+pl);
    pos.updateMarketValue();
    if (isNew) PositionDirectory.created(pos);
    else PositionDirectory.updated(pos);
  }

  // ------------------------------------------------------------------ columns

  public static List getOrderColumns() { return columns("getOrderColumns"); }
  public static List getCompactOrderColumns() { return columns("getCompactOrderColumns"); }
  public static List getPositionColumns() { return columns("getPositionColumns"); }
  public static List getPortfolioColumns() { return columns("getPortfolioColumns"); }
  public static List getNetPositionColumns() { return columns("getNetPositionColumns"); }
  public static List getClosedTradeColumns() { return columns("getClosedTradeColumns"); }
  public static List getExecutionColumns() { return columns("getExecutionColumns"); }
  public static List getAccountColumns() { return columns("getAccountColumns"); }
  public static List getMetricColumns() { return columns("getMetricColumns"); }
  /** The columns a watch list shows, then every other quote column it offers (QuoteFields.ALL), hidden. */
  public static List getCustomTableColumns()
  {
    List list=columns("getCustomTableColumns");
    for (Column c : QuoteFields.ALL) if (!list.contains(c)) { Column hidden=c.copy(); hidden.setVisible(false); list.add(hidden); }
    return list;
  }
  public static List getSymbolFilterColumns() { return columns("getSymbolFilterColumns"); }
  public static List getExchangeOverrideColumns() { return columns("getExchangeOverrideColumns"); }

  /**
   * The columns set for a kind; while no connector has set them, those of the replay account,
   * which ServiceHome trades itself.
   */
  static List columns(String kind)
  {
    List list=columnSets.get(kind);
    if (list==null && SIM_COLUMNS.containsKey(kind)) return new ArrayList(java.util.Arrays.asList(SIM_COLUMNS.get(kind)));
    return list==null ? new ArrayList() : new ArrayList(list);
  }

  /**
   * Sets the columns a kind of table offers, such as the order columns of the connected brokers.
   */
  public static void setColumns(String kind, List columns)
  {
    columnSets.put(kind, new ArrayList(columns));
  }

  // ------------------------------------------------------------------ state

  private static final List<ServiceConnection> connections=new CopyOnWriteArrayList<>();
  private static final Map<Enums.ServiceType, ServiceDefinition> definitions=new ConcurrentHashMap<>();
  private static final List<Account> localAccounts=new CopyOnWriteArrayList<>();
  private static final Map<String, TreeMap<Long, Bar>> barStore=new ConcurrentHashMap<>();
  private static final Map<String, List<Tick2>> tickStore=new ConcurrentHashMap<>();
  private static final Map<String, Long> historicalLimits=new ConcurrentHashMap<>();
  private static final Map<String, List> columnSets=new ConcurrentHashMap<>();
  private static final Map<String, Column[]> SIM_COLUMNS=Map.of("getOrderColumns", OrderColumns.SIM, "getCompactOrderColumns", OrderColumns.SIM, "getPositionColumns", PositionColumns2.SIM,
      "getClosedTradeColumns", PositionColumns.SIM, "getAccountColumns", AccountFields.SIM, "getCustomTableColumns", QuoteFields.QUOTE_ALL,
      "getPortfolioColumns", SummaryColumns.CQG, "getExecutionColumns", TradeColumns.ALL);
  private static final Map<LiveTicker, List<MWOrder>> workingReplayOrders=new ConcurrentHashMap<>();
  private static final List<ConnectionListener> connectionListeners=new CopyOnWriteArrayList<>();
  private static final List<ServiceListener> serviceListeners=new CopyOnWriteArrayList<>();
  private static final List<ProgressListener> statusListeners=new CopyOnWriteArrayList<>();
  private static final Map<String, List<Object>> instrumentListeners=new ConcurrentHashMap<>();
  private static final List<LiveTicker> tickers=new CopyOnWriteArrayList<>();
  private static final ReentrantLock LOCK=new ReentrantLock();
  private static volatile Workspace workspace;
  private static volatile boolean sessionReady, tradingPaused, quiet;
  private static volatile boolean autoConnect=true;
  private static int updating;
}
