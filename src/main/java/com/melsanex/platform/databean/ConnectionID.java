package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.ServiceHome;

import java.util.Objects;

/** Names a connection: the service it goes to and the connection's own name. */
public class ConnectionID
{
  public ConnectionID(ServiceType service, String connection)
  {
    this.service = service;
    this.connection = connection;
  }

  public ServiceType getService() { return service; }
  /** The connection's name. */
  public String getName() { return connection; }
  /** The connection of this id among the configured ones, or null. */
  public ServiceConnection getConnection() { return ServiceHome.findConnection(this); }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ConnectionID)) return false;
    ConnectionID c = (ConnectionID) o;
    return service == c.service && Objects.equals(connection, c.connection);
  }

  @Override
  public int hashCode() { return Objects.hash(service, connection); }

  @Override
  public String toString() { return connection == null ? String.valueOf(service) : service + " (" + connection + ")"; }

  private final ServiceType service;
  private final String connection;
}
