package com.melsanex.platform.service;

/**
 * A route an order can take to an exchange: the clearing firm (FCM), the introducing broker (IB),
 * the exchange and the route's name; a service that lists its routes also gives their type and
 * their status, which it updates as the server reports it.
 */
public class TradeRoute
{
  public TradeRoute(String fcmId, String ibId, String exchange, String route)
  {
    this.fcmId=fcmId;
    this.ibId=ibId;
    this.exchange=exchange;
    this.route=route;
  }

  public TradeRoute(String route, String exchange, String fcmId, String ibId, String type, String status)
  {
    this(fcmId, ibId, exchange, route);
    this.type=type;
    this.status=status;
  }

  public String getFcmId() { return fcmId; }
  public String getIbId() { return ibId; }
  public String getExchange() { return exchange; }
  public String getRoute() { return route; }
  public String getType() { return type; }
  public String getStatus() { return status; }
  public void setStatus(String status) { this.status=status; }

  @Override
  public String toString() { return route; }

  private final String fcmId, ibId, exchange, route;
  private String type;
  private volatile String status;
}
