package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's RLineInfo (an order's line: its state as a whole, sent on each change and on replays). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class RLineInfo {
  public String orderNum;
  public String tag;
  /** O open, F filled, C cancelled, R rejected. */
  public String status;
  /** Set once the order is complete: F filled, C cancelled, R rejected. */
  public String completionReason;
  public String symbol;
  public String exchange;
  public String accountId;
  public String tradeRoute;
  /** B or S. */
  public String buySellType;
  /** MKT, LMT, STP or STPLMT. */
  public String orderType;
  /** DAY, GTC, IOC or FOK. */
  public String orderDuration;
  public int seconds;
  public int usecs;
  public int quantityToFill;
  public int filled;
  public double triggerPrice;
  public double priceToFill;
  public double avgFillPrice;

  @Override
  public String toString() {
    return "RLineInfo " + orderNum + " " + tag + " " + symbol + "." + exchange + " " + buySellType + " " + orderType + " " + status;
  }
}
