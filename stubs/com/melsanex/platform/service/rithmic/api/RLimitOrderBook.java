package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's RLimitOrderBook (the whole depth book of an instrument, as rebuilt on request). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class RLimitOrderBook {
  public String symbol;
  public String exchange;
  public double[] bidPrices;
  public int[] bidSizes;
  public double[] askPrices;
  public int[] askSizes;
}
