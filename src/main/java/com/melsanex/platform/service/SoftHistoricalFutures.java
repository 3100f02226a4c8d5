package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Date;

/**
 * Cocoa and coffee futures under their historical codes: contracts in H,K,N,U,Z, the last trading day eleven business days before the last business day of the month.
 */
class SoftHistoricalFutures extends ContractSeries
{
  SoftHistoricalFutures(String code, double tickSize, double multiplier, String name, int decimals, int contractMonths, Enums.FuturesCategory category)
  {
    super(code, tickSize, multiplier, name, decimals, contractMonths, category);
  }

  @Override
  protected String getMonths()
  {
    return "HKNUZ";
  }

  @Override
  protected Date getExpiry(int year, int month)
  {
    return lastBusinessDay(year, month, 11);
  }
}
