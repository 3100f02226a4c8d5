package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Date;

/**
 * Orange juice quarterly futures: contracts in F,H,K,N,U,X, the last trading day fourteen business days before the last business day of the month.
 */
class OrangeJuiceQuarterlyFutures extends ContractSeries
{
  OrangeJuiceQuarterlyFutures(String code, double tickSize, double multiplier, String name, int decimals, int contractMonths, Enums.FuturesCategory category)
  {
    super(code, tickSize, multiplier, name, decimals, contractMonths, category);
  }

  @Override
  protected String getMonths()
  {
    return "FHKNUX";
  }

  @Override
  protected Date getExpiry(int year, int month)
  {
    return lastBusinessDay(year, month, 14);
  }
}
