package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.Date;

/**
 * Energy futures: contracts in every month, the last trading day a few business days before the 25th of the month before.
 */
class EnergyFutures extends ContractSeries
{
  EnergyFutures(String code, double tickSize, double multiplier, String name, int decimals, int contractMonths, Enums.FuturesCategory category)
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
    return businessDayBefore(year, month-1, 22);
  }
}
