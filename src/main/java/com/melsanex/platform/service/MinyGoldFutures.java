package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Date;

/**
 * Miny gold futures: contracts in G,J,M,Q,V,Z, the last trading day the third last business day of the month.
 */
class MinyGoldFutures extends ContractSeries
{
  MinyGoldFutures(String code, double tickSize, double multiplier, String name, int decimals, int contractMonths, Enums.FuturesCategory category)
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
    return lastBusinessDay(year, month, 2);
  }
}
