// Part of the stand-in for the broker's Java client library (com.ib.client), which no registry here
// serves; see EClientSocket. A contract as a request names it and as the gateway describes it; each
// field has a getter and a setter of its own name.
package com.ib.client;

public class Contract
{
  private int conid;
  private String symbol;
  private String secType;
  private String lastTradeDateOrContractMonth;
  private double strike;
  private String right;
  private String multiplier;
  private String exchange;
  private String primaryExch;
  private String currency;
  private String localSymbol;
  private boolean includeExpired;

  public int conid() { return conid; }
  public void conid(int v) { conid = v; }
  public String symbol() { return symbol; }
  public void symbol(String v) { symbol = v; }
  public String secType() { return secType; }
  public void secType(String v) { secType = v; }
  public void secType(Types.SecType v) { secType = v == null ? null : v.name(); }
  public String lastTradeDateOrContractMonth() { return lastTradeDateOrContractMonth; }
  public void lastTradeDateOrContractMonth(String v) { lastTradeDateOrContractMonth = v; }
  public double strike() { return strike; }
  public void strike(double v) { strike = v; }
  /** "C" for a call, "P" for a put. */
  public String right() { return right; }
  public void right(String v) { right = v; }
  public String multiplier() { return multiplier; }
  public void multiplier(String v) { multiplier = v; }
  public String exchange() { return exchange; }
  public void exchange(String v) { exchange = v; }
  public String primaryExch() { return primaryExch; }
  public void primaryExch(String v) { primaryExch = v; }
  public String currency() { return currency; }
  public void currency(String v) { currency = v; }
  public String localSymbol() { return localSymbol; }
  public void localSymbol(String v) { localSymbol = v; }
  public boolean includeExpired() { return includeExpired; }
  public void includeExpired(boolean v) { includeExpired = v; }
}
