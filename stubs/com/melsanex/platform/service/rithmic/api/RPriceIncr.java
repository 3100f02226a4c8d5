package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's RPriceIncr (a price band of an instrument and its tick). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class RPriceIncr {
  /** The band starts at this price. */
  public double firstPrice;
  public double increment;

  public com.melsanex.platform.databean.MWInstrument.TickRule toRule() {
    return new com.melsanex.platform.databean.MWInstrument.TickRule(firstPrice, increment);
  }
}
