package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's ROrderReport (a report on one order: the fields all reports share; onOtherReport and onTriggerPulledReport give it as is). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class ROrderReport {
  public String orderNum;
  public String tag;
  public String symbol;
  public String exchange;
  public String acctId;
  public String text;
  public int seconds;
  public int usecs;
  public double avgFillPrice;
  public int totalFilled;
  public int totalUnfilled;
}
