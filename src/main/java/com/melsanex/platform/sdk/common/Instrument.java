package com.melsanex.platform.sdk.common;

/** A traded instrument as studies see it: its symbol, its price steps and its trading hours. */
public interface Instrument
{
  String getSymbol();
  String getExchangeSymbol();

  /** The price step volume is grouped by (the minimum tick unless set otherwise). */
  double getTickSize();

  float getLastPrice();
  float getBidPrice();
  float getAskPrice();

  /** Rounds a price to the nearest tick. */
  float round(float price);
  double round(double price);

  /** A price formatted with the instrument's decimals. */
  String format(double price);

  // includeEH: whether the extended (outside regular) trading hours count

  boolean isInsideTradingHours(long time, boolean includeEH);
  long getStartOfDay(long time, boolean includeEH);
  long getEndOfDay(long time, boolean includeEH);
  long getStartOfWeek(long time, boolean includeEH);
  long getEndOfWeek(long time, boolean includeEH);
  long getStartOfMonth(long time, boolean includeEH);
  long getEndOfMonth(long time, boolean includeEH);

  /** Hands each historical tick from start to end to the operation. */
  void forEachTick(long start, long end, boolean includeEH, TickOperation op);

  /** Tells the listener of each update of the market depth; an instrument without depth never does. */
  default void addListener(DOMListener listener) {}
  default void removeListener(DOMListener listener) {}
}
