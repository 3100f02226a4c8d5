// Part of the stand-in for the broker's Java client library (com.ib.client), which no registry here
// serves; see EClientSocket. One fill, as execDetails reports it.
package com.ib.client;

public class Execution
{
  private String execId;
  private int orderId;
  private int clientId;
  private int permId;
  /** "yyyyMMdd HH:mm:ss z". */
  private String time;
  private String acctNumber;
  /** BOT or SLD. */
  private String side;
  private double shares;
  private double price;
  private double cumQty;
  private double avgPrice;

  public String execId() { return execId; }
  public void execId(String v) { execId = v; }
  public int orderId() { return orderId; }
  public void orderId(int v) { orderId = v; }
  public int clientId() { return clientId; }
  public void clientId(int v) { clientId = v; }
  public int permId() { return permId; }
  public void permId(int v) { permId = v; }
  public String time() { return time; }
  public void time(String v) { time = v; }
  public String acctNumber() { return acctNumber; }
  public void acctNumber(String v) { acctNumber = v; }
  public String side() { return side; }
  public void side(String v) { side = v; }
  public double shares() { return shares; }
  public void shares(double v) { shares = v; }
  public double price() { return price; }
  public void price(double v) { price = v; }
  public double cumQty() { return cumQty; }
  public void cumQty(double v) { cumQty = v; }
  public double avgPrice() { return avgPrice; }
  public void avgPrice(double v) { avgPrice = v; }
}
