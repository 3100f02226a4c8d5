package com.melsanex.platform.service;

/**
 * A route an order can take to an exchange: the clearing firm (FCM), the introducing broker (IB),
 * the exchange and the route's name.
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

  public String getFcmId() { return fcmId; }
  public String getIbId() { return ibId; }
  public String getExchange() { return exchange; }
  public String getRoute() { return route; }

  @Override
  public String toString() { return route; }

  private final String fcmId, ibId, exchange, route;
}
