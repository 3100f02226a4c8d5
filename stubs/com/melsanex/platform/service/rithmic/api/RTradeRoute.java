package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's RTradeRoute (a trade route: the way orders go to an exchange through an FCM and IB). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class RTradeRoute {
  public String tradeRoute;
  public String exchange;
  public String fcmId;
  public String ibId;
  public String type;
  public String status;

  @Override
  public String toString() {
    return "RTradeRoute " + tradeRoute + " " + exchange + " " + fcmId + "/" + ibId + " " + status;
  }
}
