package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Calendar;
import java.util.Date;

/**
 * ICE index and currency futures: contracts in H,M,U,Z, the last trading day two days before the third Wednesday of the month.
 */
class IceFutures extends ContractSeries
{
  IceFutures(String code, double tickSize, double multiplier, String name, int decimals, int contractMonths, Enums.FuturesCategory category)
  {
    super(code, tickSize, multiplier, name, decimals, contractMonths, category);
  }

  IceFutures(String code, double tickSize, double priceMagnifier, double multiplier, String name, int decimals, int contractMonths, Enums.FuturesCategory category)
  {
    super(code, tickSize, priceMagnifier, multiplier, name, decimals, contractMonths, category);
  }

  @Override
  protected String getMonths()
  {
    return "HMUZ";
  }

  @Override
  protected Date getExpiry(int year, int month)
  {
    return nthWeekday(year, month, 3, Calendar.WEDNESDAY, -2);
  }
}
