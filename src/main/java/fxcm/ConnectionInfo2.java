package fxcm;

import com.melsanex.common.CollectionUtil;

/**
 * One FXCM login session: the product (Demo or Real) and user it is made for, the trading host the
 * master server's host list named (its name is the server id every message carries), the session
 * id and host the login answered, the order host and the price terminal.
 */
public class ConnectionInfo2
{
  public ConnectionInfo2(String productName, String userId)
  {
    this.productName = productName;
    this.userId = userId;
  }

  public String getProductName() { return productName; }
  public String getUserId() { return userId; }

  /** The trader the account queries name: the user logged in. */
  public String getTraderId() { return userId; }

  public String getSessionId() { return sessionId; }
  public void setSessionId(String sessionId) { this.sessionId = sessionId; }

  /** The server id of the trading host, as a login names it. */
  public String getServer() { return endpoint == null ? "" : endpoint.name; }
  public String getServerName() { return getServer(); }

  /** The trading host; the login answers the one its session lives on. */
  public void setEndpoint(Host endpoint) { this.endpoint = endpoint; }
  public void setHost(String host) { this.host = host; }

  public String getHost()
  {
    if (!CollectionUtil.isEmpty(host)) return host;
    return endpoint == null ? "" : endpoint.host;
  }

  /** The host orders and accounts go to: the order host, else the trading host. */
  public void setOrderEndpoint(Host orderEndpoint) { this.orderEndpoint = orderEndpoint; }
  public String getSecureHost() { return orderEndpoint == null ? getHost() : orderEndpoint.host; }

  public String getBaseUrl() { return scheme(endpoint) + getHost(); }
  public String getSecureBaseUrl() { return scheme(orderEndpoint == null ? endpoint : orderEndpoint) + getSecureHost(); }
  public String getRequestUrl() { return getBaseUrl(); }
  public String getOrderUrl() { return getSecureBaseUrl(); }

  /** The price terminal that quote subscriptions name, the server itself when the login named none. */
  public void setPriceTerminal(String priceTerminal) { this.priceTerminal = priceTerminal; }
  public String getPriceServer() { return CollectionUtil.isEmpty(priceTerminal) ? getServer() : priceTerminal; }

  private static String scheme(Host host)
  {
    return host != null && host.secure ? "https://" : "http://";
  }

  @Override
  public String toString()
  {
    return productName + " " + userId + "@" + getHost();
  }

  private final String productName;
  private final String userId;
  private String sessionId;
  private String host;
  private String priceTerminal;
  private Host endpoint;
  private Host orderEndpoint;
}
