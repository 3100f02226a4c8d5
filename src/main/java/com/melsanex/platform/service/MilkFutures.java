package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Date;

/**
 * Milk futures: contracts in every month, the last trading day the last business day of the month.
 */
class MilkFutures extends ContractSeries
{
  MilkFutures(String code, double tickSize, double multiplier, String name, int decimals, int contractMonths, Enums.FuturesCategory category)
  {
    super(code, tickSize, multiplier, name, decimals, contractMonths, category);
  }

  @Override
  protected String getMonths()
  {
    return "FGHJKMNQUVXZ";
  }

  @Override
  protected Date getExpiry(int year, int month)
  {
    return lastBusinessDay(year, month, 0);
  }
}
