package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Date;

/**
 * Sugar No. 11 quarterly futures: contracts in H,K,N,V, the last trading day the last business day of the month before.
 */
class SugarQuarterlyFutures extends ContractSeries
{
  SugarQuarterlyFutures(String code, double tickSize, double multiplier, String name, int decimals, int contractMonths, Enums.FuturesCategory category)
  {
    super(code, tickSize, multiplier, name, decimals, contractMonths, category);
  }

  @Override
  protected String getMonths()
  {
    return "HKNV";
  }

  @Override
  protected Date getExpiry(int year, int month)
  {
    return lastBusinessDay(year, month-1, 0);
  }
}
