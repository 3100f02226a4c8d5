/*
 * Quarterly currency futures series on top of ContractSeries: getMonths lists the contract months
 * and getExpiry dates each contract. All three constructors pass the code, tick size, multiplier,
 * name and category on, and two of them also pass a price magnifier.
 */
package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Calendar;
import java.util.Date;

/**
 * Currency futures: contracts in H,M,U,Z, the last trading day two days before the third Wednesday of the month.
 */
class CurrencyFutures extends ContractSeries
{
  CurrencyFutures(String code, double tickSize, double multiplier, String name, Enums.FuturesCategory category)
  {
    super(code, tickSize, multiplier, name, category);
  }

  CurrencyFutures(String code, double tickSize, double priceMagnifier, double multiplier, String name, Enums.FuturesCategory category)
  {
    super(code, tickSize, priceMagnifier, multiplier, name, category);
  }

  CurrencyFutures(String code, double tickSize, double priceMagnifier, double multiplier, double quoteTick, String priceFormat, String name, Enums.FuturesCategory category)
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
    // The third Wednesday shifted two days back: a month whose third Wednesday is the 17th expires
    // on Monday the 15th.
    return nthWeekday(year, month, 3, Calendar.WEDNESDAY, -2);
  }
}
