package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Calendar;
import java.util.Date;

/**
 * Eurex futures, quoted in their own currency: contracts in H,M,U,Z, the last trading day the third Friday of the month.
 */
class EurexFutures extends ContractSeries
{
  EurexFutures(String code, double tickSize, double multiplier, String name, int decimals, int contractMonths, String currency, Enums.FuturesCategory category)
  {
    super(code, tickSize, multiplier, name, decimals, contractMonths, category);
    this.currency=currency;
  }

  @Override
  protected String getMonths()
  {
    return "HMUZ";
  }

  @Override
  protected Date getExpiry(int year, int month)
  {
    return nthWeekday(year, month, 3, Calendar.FRIDAY, 0);
  }
}
