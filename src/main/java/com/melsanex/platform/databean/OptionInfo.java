package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.OptionType;

/** What an option symbol says: its symbol, underlying, put or call, strike, expiry and exchange. */
public class OptionInfo
{
  public String symbol;
  public String underlying;
  public OptionType putCall;
  public double strikePrice;
  /** The expiry time. */
  public long expires;
  public Exchange exchange;
}
