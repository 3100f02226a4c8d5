/*
 * Holds one connection's settings: service type, name, server and port, login, client id,
 * environment, mode and extra headers. The ConnectionID is built lazily from type and name and
 * cached; setting either clears the cache so the next call rebuilds it. copyTo is the one copy
 * path, used both for clone and for the Credentials handed to a service at login, and it gives
 * each copy its own headers map.
 */
package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.ConnectionID;

import java.util.HashMap;
import java.util.Map;

/**
 * Where and as whom a service connects: one entry of the workspace's connections. The connection
 * id names it for the instruments whose data or orders go through it.
 */
public class ConnectionInfo implements Cloneable
{
  public ConnectionInfo()
  {
  }

  public ConnectionInfo(Enums.ServiceType serviceType, String name)
  {
    this.serviceType=serviceType;
    this.name=name;
  }

  public ConnectionID getConnectionID()
  {
    // Stays null while no service type is set. Uses the name field, not getName, so with type IB
    // and no name the id is built from IB and null.
    if (connectionID==null && serviceType!=null) connectionID=new ConnectionID(serviceType, name);
    return connectionID;
  }

  public Enums.ServiceType getServiceType() { return serviceType; }
  public void setServiceType(Enums.ServiceType serviceType) { this.serviceType=serviceType; connectionID=null; }

  /**
   * With no name set, the enum constant's name stands in, so type IB gives "IB"; toString shows
   * this too.
   */
  public String getName() { return name==null && serviceType!=null ? serviceType.name() : name; }
  public void setName(String name) { this.name=name; connectionID=null; }

  public String getServer() { return server; }
  public void setServer(String server) { this.server=server; }

  public int getPort() { return port; }
  public void setPort(int port) { this.port=port; }

  public String getUsername() { return username; }
  public void setUsername(String username) { this.username=username; }

  public String getPassword() { return password; }
  public void setPassword(String password) { this.password=password; }

  /**
   * Falls back to the username when no user id was set.
   */
  public String getUserId() { return userId==null ? username : userId; }
  public void setUserId(String userId) { this.userId=userId; }

  public int getClientId() { return clientId; }
  public void setClientId(int clientId) { this.clientId=clientId; }

  public String getEnvironment() { return environment; }
  public void setEnvironment(String environment) { this.environment=environment; }

  public String getMode() { return mode; }
  public void setMode(String mode) { this.mode=mode; }

  public String getServerMode() { return mode; }

  /**
   * The live map is returned, so callers that add headers change this connection.
   */
  public Map<String, String> getHeaders() { return headers; }

  /**
   * A connection to the Google stocks feed, whose symbols can be looked up by name.
   */
  public boolean isGoogleStocks()
  {
    return serviceType==Enums.ServiceType.GOOGLE;
  }

  /**
   * The login data of this connection, as a copy the service may change while it logs in.
   */
  public Credentials toCredentials()
  {
    Credentials c=new Credentials();
    copyTo(c);
    return c;
  }

  @Override
  public ConnectionInfo clone()
  {
    ConnectionInfo c=new ConnectionInfo();
    copyTo(c);
    return c;
  }

  /**
   * The cached connectionID is not copied, so the copy builds its own on first use.
   */
  void copyTo(ConnectionInfo c)
  {
    c.serviceType=serviceType;
    c.name=name;
    c.server=server;
    c.port=port;
    c.username=username;
    c.password=password;
    c.userId=userId;
    c.clientId=clientId;
    c.environment=environment;
    c.mode=mode;
    // A fresh map keeps header changes on a copy from reaching this object.
    c.headers=new HashMap<>(headers);
  }

  @Override
  public String toString()
  {
    return getName();
  }

  private Enums.ServiceType serviceType;
  private String name;
  private String server;
  private int port;
  private String username;
  private String password;
  private String userId;
  private int clientId;
  private String environment;
  private String mode;
  private Map<String, String> headers=new HashMap<>();
  private ConnectionID connectionID;
}
