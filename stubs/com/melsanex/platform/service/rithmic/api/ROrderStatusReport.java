package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's ROrderStatusReport (an order accepted and working). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class ROrderStatusReport extends ROrderReport {
  public int confirmedSize;
  public String orderDuration;
  public double triggerPrice;
  public double priceToFill;
}
