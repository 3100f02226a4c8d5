package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's ROrderModifyReport (an order modified). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class ROrderModifyReport extends ROrderReport {
  public int newSize;
  public String orderDuration;
  public double triggerPrice;
  public double priceToFill;
}
