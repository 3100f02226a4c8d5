package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.ServiceType;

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
  public String getConnection() { return connection; }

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
