// Part of the stand-in for the broker's Java client library (com.ib.client), which no registry here
// serves; see EClientSocket. What the gateway tells of one contract in reply to reqContractDetails.
package com.ib.client;

public class ContractDetails
{
  private Contract contract = new Contract();
  private String longName;
  private double minTick;
  private int priceMagnifier = 1;
  private int underConid;
  private String underSymbol;

  public Contract contract() { return contract; }
  public void contract(Contract v) { contract = v; }
  public int conid() { return contract.conid(); }
  public String longName() { return longName; }
  public void longName(String v) { longName = v; }
  public double minTick() { return minTick; }
  public void minTick(double v) { minTick = v; }
  public int priceMagnifier() { return priceMagnifier; }
  public void priceMagnifier(int v) { priceMagnifier = v; }
  /** The contract id of the underlying of an option or a future option. */
  public int underConid() { return underConid; }
  public void underConid(int v) { underConid = v; }
  public String underSymbol() { return underSymbol; }
  public void underSymbol(String v) { underSymbol = v; }
}
