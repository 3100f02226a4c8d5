package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Date;

/**
 * Rough rice futures: contracts in F,H,K,N,U,X, the last trading day the business day before the 15th of the month.
 */
class RiceFutures extends ContractSeries
{
  RiceFutures(String code, double tickSize, double multiplier, String name, int decimals, int contractMonths, Enums.FuturesCategory category)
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
    return businessDayBefore(year, month, 15);
  }
}
