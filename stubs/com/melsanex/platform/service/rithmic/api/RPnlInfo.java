package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's RPnlInfo (profit and loss of an account (symbol blank) or of its position in one instrument; a use flag other than 0 says its value is given). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class RPnlInfo {
  public String accountId;
  public String symbol;
  public String exchange;
  public int useAccountBalance;
  public double accountBalance;
  public int useCashOnHand;
  public double cashOnHand;
  public int useMarginBalance;
  public double marginBalance;
  public int useAvailableBuyingPower;
  public double availableBuyingPower;
  public int useReservedBuyingPower;
  public double reservedBuyingPower;
  public int useUsedBuyingPower;
  public double usedBuyingPower;
  public int useClosedPnl;
  public double closedPnl;
  public int useOpenPnl;
  public double openPnl;
  public int usePosition;
  public long position;
  public int useAvgOpenFillPrice;
  public double avgOpenFillPrice;
}
