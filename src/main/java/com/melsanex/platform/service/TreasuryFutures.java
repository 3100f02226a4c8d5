package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Date;

/**
 * Treasury futures: contracts in H,M,U,Z, the last trading day seven business days before the last business day of the month.
 */
class TreasuryFutures extends ContractSeries
{
  TreasuryFutures(String code, double tickSize, double multiplier, String name, Enums.FuturesCategory category)
  {
    super(code, tickSize, multiplier, name, category);
  }

  @Override
  protected String getMonths()
  {
    return "HMUZ";
  }

  @Override
  protected Date getExpiry(int year, int month)
  {
    return lastBusinessDay(year, month, 7);
  }
}
