package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.Instrument;

import java.beans.PropertyChangeListener;

/**
 * Live prices of one instrument, which is also what studies see as an instrument. LiveTicker is
 * the program's implementation; the properties it fires carry the names of its F_ constants.
 */
public interface Ticker extends Instrument
{
  MWInstrument getInstrument();
  String getKey();
  String getSymbol();
  String getSymbolDisplay();
  String getExchangeSymbol();
  String getRateId();

  float getAskPrice();
  float getBidPrice();
  float getLastPrice();
  float getBuyPrice();
  float getSellPrice();
  float getMidpoint();
  float getSpread();
  float getOpen();
  float getHigh();
  float getLow();
  float getPreviousClose();
  float getChange();
  float getHigh13Week();
  float getLow13Week();
  float getHigh26Week();
  float getLow26Week();
  float getHigh52Week();
  float getLow52Week();
  float getHighCalendarYear();
  float getLowCalendarYear();
  float getCurrentPrice(float qty);
  double getTickSize();
  long getLastTimestamp();
  long getLastUpdate(String prop);

  /** The midpoint when both bid and ask are valid, else the last price. */
  default float getMidOrLast()
  {
    MWInstrument i = getInstrument();
    if (i.isValueValid(getBidPrice()) && i.isValueValid(getAskPrice())) return getMidpoint();
    return getLastPrice();
  }

  /** The time of the latest tick, or now when none has arrived. */
  default long getCurrentTime()
  {
    long t = getLastTimestamp();
    return t > 0 ? t : System.currentTimeMillis();
  }

  default boolean isReplay() { return false; }

  Object getProperty(String property);
  boolean hasProperty(String property);

  /** A numeric property as a double; 0 when it is missing or not a number. */
  default double getDouble(String property)
  {
    Object v = getProperty(property);
    return v instanceof Number ? ((Number) v).doubleValue() : 0;
  }

  String format(String prop);
  String format(float price);
  String formatPrice(float price);

  void addPropertyChangeListener(PropertyChangeListener l);
  void addPropertyChangeListener(String property, PropertyChangeListener l);
  void removePropertyChangeListener(PropertyChangeListener l);
  void removePropertyChangeListener(String property, PropertyChangeListener l);
  void addTickListener(TickListener l);
  void removeTickListener(TickListener l);

  /** P&L of a quantity for a price difference. */
  default double calcPnL(double priceDiff, int qty) { return getInstrument().calcPnL(priceDiff, qty); }

  void destroy();
}
