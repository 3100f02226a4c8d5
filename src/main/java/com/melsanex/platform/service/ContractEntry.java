package com.melsanex.platform.service;

import java.util.Date;

/**
 * One contract of a futures series: its month code with the year (such as "H4", or "H24" for
 * historical symbols), the symbol it trades under and the day it expires.
 */
public class ContractEntry
{
  ContractEntry(ContractSeries series, String code, Date expiryDate)
  {
    this.series=series;
    this.code=code;
    this.expiryDate=expiryDate;
  }

  public String getCode() { return code; }
  public String getSymbol() { return series.code+code; }
  public Date getExpiryDate() { return expiryDate; }
  public ContractSeries getSeries() { return series; }

  @Override
  public String toString() { return getSymbol(); }

  private final ContractSeries series;
  private final String code;
  private final Date expiryDate;
}
