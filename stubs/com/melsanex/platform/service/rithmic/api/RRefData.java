package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's RRefData (the reference data of an instrument). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class RRefData {
  public String symbol;
  public String exchange;
  /** Future, Future Option, Equity, Index or Spread. */
  public String instrumentType;
  public String currency;
  public String description;
  public String underlying;
  public String productCode;
  /** yyyyMMdd. */
  public String expiration;
  /** PUT or CALL, blank for anything but an option. */
  public String putCallIndicator;
  public double singlePointValue;
  public double strikePrice;

  @Override
  public String toString() {
    return "RRefData " + symbol + "." + exchange + " " + instrumentType;
  }
}
