package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Calendar;
import java.util.Date;

/**
 * Feeder cattle futures: contracts in F,H,J,K,Q,U,V,X, the last trading day the fourth Thursday of the month.
 */
class FeederCattleFutures extends ContractSeries
{
  FeederCattleFutures(String code, double tickSize, double multiplier, String name, int decimals, int contractMonths, Enums.FuturesCategory category)
  {
    super(code, tickSize, multiplier, name, decimals, contractMonths, category);
  }

  @Override
  protected String getMonths()
  {
    return "FHJKQUVX";
  }

  @Override
  protected Date getExpiry(int year, int month)
  {
    return nthWeekday(year, month, 4, Calendar.THURSDAY, 0);
  }
}
