package com.melsanex.platform.service;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One connection of the workspace with the services that run over it. The first service is the
 * default one: it trades and serves the connection's instruments; a connection may add feeds that
 * serve real-time, historical or news data for its instruments. A service that extends
 * BrokerService alone serves its data through a BrokerFeed, as an AbstractService does.
 */
public class ServiceConnection
{
  public ServiceConnection(ConnectionInfo connection, ServiceDefinition definition)
  {
    this.connection=connection;
    this.definition=definition;
  }

  public ConnectionInfo getConnection() { return connection; }

  public ServiceDefinition getDefinition() { return definition; }
  public ServiceDefinition getServiceDef() { return definition; }
  public String getTitleName() { return definition.getTitleName(); }
  public String getDemoLogin() { return definition.getDemoLogin(); }
  public String getName() { return connection.getName(); }

  /**
   * Adds a service to this connection; the service learns its session and connection from it.
   */
  public void addService(BrokerService service)
  {
    synchronized (services)
    {
      if (services.contains(service)) return;
      services.add(service);
    }
    service.setSession(this);
    if (service.getConnectionInfo()==null) service.setConnectionInfo(connection);
    if (!(service instanceof AbstractService))
    {
      BrokerFeed feed=new BrokerFeed(service);
      feed.setSession(this);
      synchronized (services)
      {
        feeds.put(service, feed);
      }
    }
    service.registerService();
  }

  public List<AbstractService> getServices()
  {
    List<AbstractService> list=new ArrayList<>();
    synchronized (services)
    {
      for (BrokerService s : services) list.add(s instanceof AbstractService ? (AbstractService)s : feeds.get(s));
    }
    return list;
  }

  /** The feed that serves a service extending BrokerService alone. */
  BrokerFeed getFeed(BrokerService service)
  {
    synchronized (services)
    {
      return feeds.get(service);
    }
  }

  List<BrokerService> getAllServices()
  {
    synchronized (services)
    {
      return new ArrayList<>(services);
    }
  }

  public AbstractService getService()
  {
    return getDefaultService();
  }

  BrokerService getFirstService()
  {
    synchronized (services)
    {
      return services.isEmpty() ? null : services.get(0);
    }
  }

  public AbstractService getDefaultService()
  {
    List<AbstractService> list=getServices();
    return list.isEmpty() ? null : list.get(0);
  }

  public AbstractService getPrimaryFeed() { return getFeed(0); }
  public AbstractService getSecondaryFeed() { return getFeed(1); }
  public AbstractService getTertiaryFeed() { return getFeed(2); }

  public AbstractService getOptionsService() { return getDefaultService(); }

  private AbstractService getFeed(int index)
  {
    List<AbstractService> list=getServices();
    return index<list.size() ? list.get(index) : null;
  }

  public boolean isConnected()
  {
    BrokerService s=getFirstService();
    return s!=null && s.isConnected2();
  }

  public boolean hasActiveConnection2()
  {
    for (BrokerService s : getAllServices()) if (s.isConnected2()) return true;
    return false;
  }

  public boolean isActive() { return definition.isEnabled() && isConnected(); }

  /** The service that loads the connection's accounts, orders and positions. */
  public BrokerService getLoader() { return getFirstService(); }

  /**
   * Connects every service of this connection. The first failure is passed on after all have been
   * tried.
   */
  public boolean connect() throws MWException
  {
    MWException error=null;
    boolean ret=true;
    for (BrokerService s : getAllServices())
    {
      try
      {
        if (!s.isConnected2() && !s.connect2()) ret=false;
      }
      catch (MWException ex)
      {
        if (error==null) error=ex;
        ret=false;
      }
    }
    if (error!=null) throw error;
    return ret;
  }

  /**
   * Drops the link of every connected service (onDisconnect, while closed tells its threads the drop
   * is meant, as reconnect2 does), then tells the program (disconnect2).
   */
  public void disconnect()
  {
    for (BrokerService s : getAllServices())
    {
      if (!s.isConnected2()) continue;
      s.setClosed(true);
      try
      {
        s.onDisconnect();
      }
      finally
      {
        s.setClosed(false);
      }
      s.disconnect2();
    }
  }

  /**
   * The connection leaves the program: its services disconnect and close what they hold open.
   */
  void unregister()
  {
    disconnect();
    for (BrokerService s : getAllServices()) s.unregisterService();
  }

  public ServiceConnection getBroker() { return this; }

  /**
   * Called when the connection's accounts, orders and positions are loaded (again, as at a fill):
   * their views follow the directories they load into. No service changes by it, so the service
   * listeners (a chart reloads its bars) are not told; ServiceHome tells them when a service
   * connects or disconnects.
   */
  public void refresh()
  {
  }

  /**
   * CQG connections name futures by their legacy root codes.
   */
  public boolean usesLegacyCodes()
  {
    return definition.getServiceType()!=null && definition.getServiceType().isCQG();
  }

  public ServiceConnection getProfile() { return this; }

  public boolean supportsOptions()
  {
    return definition.supports(Enums.InstrumentType.OPTION) || definition.supports(Enums.InstrumentType.FUTURE_OPTION);
  }

  public boolean usesOptionColumns() { return supportsOptions(); }
  public boolean showsOptionColumns() { return supportsOptions(); }
  public boolean usesBasicColumns() { return !supportsOptions() && !definition.supports(Enums.InstrumentType.FUTURE); }
  public boolean showsDescriptionColumn() { return usesBasicColumns(); }
  public boolean usesPrimaryExchangeColumn() { return definition.getServiceType()!=null && definition.getServiceType().isIB(); }
  public boolean showsPrimaryExchange() { return usesPrimaryExchangeColumn(); }
  public boolean usesCompactColumns() { return definition.getExchanges().isEmpty(); }

  @Override
  public String toString() { return getName(); }

  private final ConnectionInfo connection;
  private final ServiceDefinition definition;
  private final List<BrokerService> services=new ArrayList<>();
  private final Map<BrokerService, BrokerFeed> feeds=new HashMap<>();
}
