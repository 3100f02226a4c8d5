package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Date;

/**
 * Cotton No. 2 quarterly futures: contracts in H,K,N,V,Z, the last trading day seventeen business days before the end of the month.
 */
class CottonQuarterlyFutures extends ContractSeries
{
  CottonQuarterlyFutures(String code, double tickSize, double multiplier, String name, int decimals, int contractMonths, Enums.FuturesCategory category)
  {
    super(code, tickSize, multiplier, name, decimals, contractMonths, category);
  }

  @Override
  protected String getMonths()
  {
    return "HKNVZ";
  }

  @Override
  protected Date getExpiry(int year, int month)
  {
    return lastBusinessDay(year, month, 16);
  }
}
