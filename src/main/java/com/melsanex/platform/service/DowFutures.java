package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Calendar;
import java.util.Date;

/**
 * Dow index futures: contracts in H,M,U,Z, the last trading day the third Friday of the month.
 */
class DowFutures extends ContractSeries
{
  DowFutures(String code, double tickSize, double multiplier, String name, Enums.FuturesCategory category)
  {
    super(code, tickSize, multiplier, name, category);
  }

  DowFutures(String code, double tickSize, double priceMagnifier, double multiplier, String name, Enums.FuturesCategory category)
  {
    super(code, tickSize, priceMagnifier, multiplier, name, category);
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
