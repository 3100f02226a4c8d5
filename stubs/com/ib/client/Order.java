// Part of the stand-in for the broker's Java client library (com.ib.client), which no registry here
// serves; see EClientSocket. An order as placeOrder sends it and openOrder reports it; each field has
// a getter and a setter of its own name.
package com.ib.client;

public class Order
{
  private int orderId;
  private int clientId;
  private int permId;
  private int parentId;
  private String action;
  private double totalQuantity;
  private String orderType;
  private double lmtPrice;
  private double auxPrice;
  private String tif;
  private String goodTillDate;
  private boolean outsideRth;
  private String account;
  private String faGroup;
  private String faMethod;
  private String faProfile;
  private String ocaGroup;
  private int ocaType;

  public int orderId() { return orderId; }
  public void orderId(int v) { orderId = v; }
  public int clientId() { return clientId; }
  public void clientId(int v) { clientId = v; }
  public int permId() { return permId; }
  public void permId(int v) { permId = v; }
  public int parentId() { return parentId; }
  public void parentId(int v) { parentId = v; }
  /** BUY, SELL or SHORT. */
  public String action() { return action; }
  public void action(String v) { action = v; }
  public double totalQuantity() { return totalQuantity; }
  public void totalQuantity(double v) { totalQuantity = v; }
  /** MKT, LMT, STP, STPLMT... */
  public String orderType() { return orderType; }
  public void orderType(String v) { orderType = v; }
  public double lmtPrice() { return lmtPrice; }
  public void lmtPrice(double v) { lmtPrice = v; }
  /** The stop price of a stop order. */
  public double auxPrice() { return auxPrice; }
  public void auxPrice(double v) { auxPrice = v; }
  public String tif() { return tif; }
  public void tif(String v) { tif = v; }
  public String goodTillDate() { return goodTillDate; }
  public void goodTillDate(String v) { goodTillDate = v; }
  public boolean outsideRth() { return outsideRth; }
  public void outsideRth(boolean v) { outsideRth = v; }
  public String account() { return account; }
  public void account(String v) { account = v; }
  public String faGroup() { return faGroup; }
  public void faGroup(String v) { faGroup = v; }
  public String faMethod() { return faMethod; }
  public void faMethod(String v) { faMethod = v; }
  public String faProfile() { return faProfile; }
  public void faProfile(String v) { faProfile = v; }
  public String ocaGroup() { return ocaGroup; }
  public void ocaGroup(String v) { ocaGroup = v; }
  public int ocaType() { return ocaType; }
  public void ocaType(int v) { ocaType = v; }
}
