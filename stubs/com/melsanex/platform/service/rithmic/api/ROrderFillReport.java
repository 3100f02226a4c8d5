package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's ROrderFillReport (a fill of an order, also given by the execution replay). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class ROrderFillReport extends ROrderReport {
  /** B or S. */
  public String buySellType;
  public int fillSize;
  public double fillPrice;
}
