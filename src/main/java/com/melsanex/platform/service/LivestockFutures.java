package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Date;

/**
 * Live cattle and hog futures: contracts in G,J,M,Q,V,Z, the last trading day the last business day of the month.
 */
class LivestockFutures extends ContractSeries
{
  LivestockFutures(String code, double tickSize, double multiplier, String name, int decimals, int contractMonths, Enums.FuturesCategory category)
  {
    super(code, tickSize, multiplier, name, decimals, contractMonths, category);
  }

  @Override
  protected String getMonths()
  {
    return "GJMQVZ";
  }

  @Override
  protected Date getExpiry(int year, int month)
  {
    return lastBusinessDay(year, month, 0);
  }
}
