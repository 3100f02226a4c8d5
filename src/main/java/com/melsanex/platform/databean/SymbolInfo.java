/*
 * Holds six final fields describing a symbol on one service; two instances are equal only when all
 * six match.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.ServiceType;

import java.util.Objects;

/** How one service names an instrument: its symbol, exchanges, currency and underlying there. */
public class SymbolInfo
{
  public SymbolInfo(ServiceType serviceType, String symbol, String exchange, String primaryExchange, String currency, String underlying)
  {
    this.serviceType = serviceType; this.symbol = symbol; this.exchange = exchange;
    this.primaryExchange = primaryExchange; this.currency = currency; this.underlying = underlying;
  }

  public ServiceType getServiceType() { return serviceType; }
  public String getSymbol() { return symbol; }
  public String getExchange() { return exchange; }
  public String getPrimaryExchange() { return primaryExchange; }
  public String getCurrency() { return currency; }
  public String getUnderlying() { return underlying; }

  @Override
  public boolean equals(Object o)
  {
    // A null argument fails the instanceof test and returns false.
    if (!(o instanceof SymbolInfo)) return false;
    SymbolInfo s = (SymbolInfo) o;
    // The service type is compared with ==; the string fields go through Objects.equals, so two
    // null fields count as equal.
    return serviceType == s.serviceType && Objects.equals(symbol, s.symbol) && Objects.equals(exchange, s.exchange)
        && Objects.equals(primaryExchange, s.primaryExchange) && Objects.equals(currency, s.currency) && Objects.equals(underlying, s.underlying);
  }

  /**
   * Hashes only service type, symbol and exchange, which equal objects always share, so it agrees
   * with equals; two entries differing only in currency are unequal but get the same hash.
   */
  @Override
  public int hashCode() { return Objects.hash(serviceType, symbol, exchange); }

  private final ServiceType serviceType;
  private final String symbol, exchange, primaryExchange, currency, underlying;
}
