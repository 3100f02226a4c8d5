package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's RAccount (an account the user may trade, from the account list). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class RAccount {
  public String id;
  public String fcmId;
  public String status;
  public double cashOnHand;
  public double minAccountBalance;
  public double minMarginBalance;
  public double lossLimit;
  public double buyLimit;
  public double sellLimit;
}
