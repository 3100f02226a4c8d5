package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's RAlertInfo (an alert on one of the engine's connections: ready, failed, closed). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class RAlertInfo {
  /** 4: connection ready, 5: login failed, 7: connection closed. */
  public int type;
  /** 1: market data, 2: trading. */
  public int connectionId;
  public String message;
  public String codeStr;

  @Override
  public String toString() {
    return "RAlertInfo type: " + type + " connection: " + connectionId + " " + message + " " + codeStr;
  }
}
