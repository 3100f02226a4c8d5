package com.melsanex.platform.sdk.common;

import java.awt.Color;

/**
 * The bars of one instrument and bar size as a study sees them, with the values the study stores
 * per bar under keys of its own (usually enum constants) and the calculations studies share.
 * Inputs are either a bar input (Enums.BarInput) or a key a value was stored under; a bar or key
 * without a value gives null. Index 0 is the oldest bar.
 */
public interface DataSeries
{
  /** The number of bars. */
  int size();

  BarSize getBarSize();

  Instrument getInstrument();

  boolean hasData();

  /** The index of the last visible bar. */
  int getEndIndex();

  /** The times the visible bars span. */
  long getVisibleStartTime();
  long getVisibleEndTime();

  /** The start time of the first bar. */
  long getStartTime();
  long getStartTime(int index);
  long getEndTime(int index);
  /** The index of the bar holding the time, or -1. */
  int findIndex(long time);

  float getOpen(int index);
  float getHigh(int index);
  float getLow(int index);
  float getClose(int index);
  long getVolume(int index);

  /** The open interest of the bar; 0 where the data holds none. */
  default long getOpenInterest(int index) { return 0; }

  /** The bar's closing ask and bid prices, from the bid and ask history; 0 where the data holds none. */
  default float getAskClose(int index) { return 0; }
  default float getBidClose(int index) { return 0; }

  /**
   * The bar input of another instrument the study names, its bars lined up with this series' bars;
   * the series' own instrument (or null) reads this series. A series that holds no other
   * instrument has no value for it.
   */
  default Double getDouble(int index, Enums.BarInput input, Instrument instrument)
  {
    return instrument == null || instrument.equals(getInstrument()) ? getDouble(index, input) : null;
  }

  /** max(high - low, previous close - low, high - previous close); null without a bar. */
  Float getTrueRange(int index);
  /** The up move when it beats the down move and is above 0, else 0; null without a previous bar. */
  Float getPositiveDM(int index);
  Float getNegativeDM(int index);

  Double getDouble(int index, Object input);
  double getDouble(int index, Object input, double defVal);
  void setDouble(int index, Object key, Double value);

  float getFloat(int index, Object input, float defVal);
  void setFloat(int index, Object key, Float value);

  void setBoolean(int index, Object key, Boolean value);

  void setValue(int index, Object key, Object value);

  /** A bar marked complete holds all its values and is not computed again. */
  void setComplete(int index);
  void setComplete(int index, boolean complete);
  boolean isComplete(int index);

  /** Whether the bar itself has closed (the last bar may still be forming). */
  boolean isBarComplete(int index);

  void setBarColor(int index, Object key, Color color);
  void setPriceBarColor(int index, Color color);

  /** Moving average by method over the period bars ending at index; SMA when method is null. */
  Double ma(Enums.MAMethod method, int index, int period, Object input);
  Double sma(int index, int period, Object input);
  Double smma(int index, int period, Object input);

  Double sum(int index, int period, Object input);
  Double highest(int index, int period, Object input);
  Double lowest(int index, int period, Object input);
  /** Average true range over the period bars ending at index. */
  Double atr(int index, int period);
  /**
   * Population standard deviation of the input over the period bars ending at index; null below
   * index period, as the averages.
   */
  Double std(int index, int period, Object input);
}
