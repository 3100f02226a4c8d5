package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Date;

/**
 * Soybean meal and oil futures: contracts in F,H,K,N,Q,U,V,Z, the last trading day the business day before the 15th of the month.
 */
class SoybeanProductFutures extends ContractSeries
{
  SoybeanProductFutures(String code, double tickSize, double multiplier, String name, int decimals, int contractMonths, Enums.FuturesCategory category)
  {
    super(code, tickSize, multiplier, name, decimals, contractMonths, category);
  }

  @Override
  protected String getMonths()
  {
    return "FHKNQUVZ";
  }

  @Override
  protected Date getExpiry(int year, int month)
  {
    return businessDayBefore(year, month, 15);
  }
}
