package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarInput;

/**
 * A price bar: open, high, low and close over [startTime, endTime), with volume and open interest.
 * Bar3 is the plain OHLC bar, TimedBar a Bar3 kept by a timer, Bar2 adds bid and ask prices. The
 * time of a bar is its start time. High and low may be fixed (overridden) by the user.
 */
public class Bar implements IBar
{
  public Bar(long time) { this.startTime = time; }

  public Bar(BarSize barSize, long time)
  {
    this(time);
    this.barSize = barSize;
  }

  /** A new bar for a tick's price at a time; a bid/ask bar when the bar size asks for one. */
  public static Bar create(MWInstrument instrument, BarSize bs, long time, float price, float bid, float ask)
  {
    Bar b;
    if (bs != null && bs.isBidAsk()) {
      Bar2 b2 = new Bar2(bs, time, price, price);
      b2.setOpenBid(bid); b2.setHighBid(bid); b2.setLowBid(bid); b2.setCloseBid(bid);
      b2.setOpenAsk(ask); b2.setHighAsk(ask); b2.setLowAsk(ask); b2.setCloseAsk(ask);
      b2.setInstrument(instrument);
      b = b2;
    }
    else b = new Bar3(bs, time, price);
    b.open = b.high = b.low = b.close = price;
    return b;
  }

  /** Adds a tick: the close moves to its price and the range widens to take it in. */
  public void update(Tick2 tick, MWInstrument instrument)
  {
    float p = instrument == null ? tick.getPrice() : instrument.round(tick.getPrice());
    if (!isValid()) { open = high = low = p; }
    if (!highFixed && p > high) high = p;
    if (!lowFixed && p < low) low = p;
    close = p;
    volume += tick.getVolumeAsFloat();
    lastTickTime = tick.getTime();
  }

  public boolean isValid() { return high >= low && high != 0 && !Float.isNaN(high) && !Float.isNaN(low); }

  /** Valid and with all prices valid for the instrument. */
  public boolean isValid(MWInstrument i)
  {
    return isValid() && (i == null || (i.isValueValid(open) && i.isValueValid(high) && i.isValueValid(low) && i.isValueValid(close)));
  }

  /** Valid for the instrument, with the open and close inside the high and low (Data Edit's check of an edit). */
  public boolean isValidFor(MWInstrument i) { return isValid(i) && Math.max(open, close) <= high && Math.min(open, close) >= low; }
  public boolean validateFor(MWInstrument i) { return isValid(i); }
  public boolean belongsTo(MWInstrument i) { return instrument == null || instrument.equals(i); }

  /** Rounds the prices to the instrument's tick. */
  public void adjustTo(MWInstrument i)
  {
    if (i == null) return;
    open = i.round(open); high = i.round(high); low = i.round(low); close = i.round(close);
  }

  public boolean containsTime(long t) { return t >= getStartTime() && t < getEndTime(); }
  public boolean contains(long t) { return containsTime(t); }

  public long getTime() { return startTime; }
  public long getStartTime() { return startTime; }
  public void setTime(long t) { startTime = t; }

  /** The end of a time bar is its start plus the bar size; other bars end at their last tick. */
  public long getEndTime()
  {
    if (endTime > 0) return endTime;
    if (barSize != null && barSize.isFixedSize()) return startTime + barSize.getSizeMillis();
    return Math.max(startTime, lastTickTime) + 1;
  }

  public void setEndTime(long t) { endTime = t; }
  public long getLastTickTime() { return lastTickTime; }

  public BarSize getBarSize() { return barSize; }
  public void setBarSize(BarSize bs) { barSize = bs; }
  /** Sets a linear bar size in minutes. */
  public void setBarSize(int minutes) { barSize = BarSize.getBarSize(minutes); }
  /** The bar size in minutes, as the store and the import count it (a daily bar is 1440). */
  public int getBarSizeValue() { return barSize == null ? 0 : barSize.getIntervalMinutes(); }
  public int getSize() { return getBarSizeValue(); }

  public float getOpen() { return open; }
  public float getHigh() { return highFixed && highOverride != 0 ? highOverride : high; }
  public float getLow() { return lowFixed && lowOverride != 0 ? lowOverride : low; }
  public float getClose() { return close; }
  public void setOpen(float f) { open = f; }
  public void setHigh(float f) { high = f; }
  public void setLow(float f) { low = f; }
  public void setClose(float f) { close = f; }
  public float getRawHigh() { return high; }
  public float getRawLow() { return low; }
  public float getRangeHigh() { return Math.max(getHigh(), getAltHigh()); }
  public float getRangeLow() { return getAltLow() == 0 ? getLow() : Math.min(getLow(), getAltLow()); }
  public float getAltHigh() { return altHigh; }
  public float getAltLow() { return altLow; }

  /** Bid and ask prices; a bar that has none set answers its trade prices. */
  public float getBidOpen() { return bidAsk ? bidOpen : getOpen(); }
  public float getBidHigh() { return bidAsk ? bidHigh : getHigh(); }
  public float getBidLow() { return bidAsk ? bidLow : getLow(); }
  public float getBidClose() { return bidAsk ? bidClose : getClose(); }
  public float getAskOpen() { return bidAsk ? askOpen : getOpen(); }
  public float getAskHigh() { return bidAsk ? askHigh : getHigh(); }
  public float getAskLow() { return bidAsk ? askLow : getLow(); }
  public float getAskClose() { return bidAsk ? askClose : getClose(); }
  public boolean hasBidAsk() { return bidAsk; }

  public void setBidOpen(float f) { bidOpen = f; bidAsk = true; }
  public void setBidHigh(float f) { bidHigh = f; bidAsk = true; }
  public void setBidLow(float f) { bidLow = f; bidAsk = true; }
  public void setBidClose(float f) { bidClose = f; bidAsk = true; }
  public void setAskOpen(float f) { askOpen = f; bidAsk = true; }
  public void setAskHigh(float f) { askHigh = f; bidAsk = true; }
  public void setAskLow(float f) { askLow = f; bidAsk = true; }
  public void setAskClose(float f) { askClose = f; bidAsk = true; }

  /** Takes the trade, bid and ask prices of another bar. */
  public void setPrices(Bar b)
  {
    open = b.open; high = b.high; low = b.low; close = b.close; bidAsk = b.bidAsk;
    bidOpen = b.bidOpen; bidHigh = b.bidHigh; bidLow = b.bidLow; bidClose = b.bidClose;
    askOpen = b.askOpen; askHigh = b.askHigh; askLow = b.askLow; askClose = b.askClose;
  }

  public void setOpenBid(float f) { setBidOpen(f); }
  public void setHighBid(float f) { setBidHigh(f); }
  public void setLowBid(float f) { setBidLow(f); }
  public void setCloseBid(float f) { setBidClose(f); }
  public void setOpenAsk(float f) { setAskOpen(f); }
  public void setHighAsk(float f) { setAskHigh(f); }
  public void setLowAsk(float f) { setAskLow(f); }
  public void setCloseAsk(float f) { setAskClose(f); }

  /**
   * The prices a bar is drawn with. Heikin-Ashi types smooth them: the close is the average of the
   * four prices, the open the midpoint of the previous bar's drawn open and close, and high and low
   * take those in.
   */
  public float getPlotOpen(BarData d, BarType t)
  {
    if (!isHeikinAshi(t)) return getOpen(d);
    return haOpen(d, t, 64);
  }

  /** A bar's weight in the open halves a bar back: 64 bars back it is far below a float's precision. */
  private float haOpen(BarData d, BarType t, int depth)
  {
    if (prev == null || depth == 0) return (getOpen(d) + getClose(d)) / 2;
    return (prev.haOpen(d, t, depth - 1) + prev.getPlotClose(d, t)) / 2;
  }

  public float getPlotClose(BarData d, BarType t)
  {
    if (!isHeikinAshi(t)) return getClose(d);
    return (getOpen(d) + getHigh(d) + getLow(d) + getClose(d)) / 4;
  }

  public float getPlotHigh(BarData d, BarType t)
  {
    if (!isHeikinAshi(t)) return getHigh(d);
    return Math.max(getHigh(d), Math.max(getPlotOpen(d, t), getPlotClose(d, t)));
  }

  public float getPlotLow(BarData d, BarType t)
  {
    if (!isHeikinAshi(t)) return getLow(d);
    return Math.min(getLow(d), Math.min(getPlotOpen(d, t), getPlotClose(d, t)));
  }

  public float getOpen(BarData d, BarType t) { return getPlotOpen(d, t); }
  public float getHigh(BarData d, BarType t) { return getPlotHigh(d, t); }
  public float getLow(BarData d, BarType t) { return getPlotLow(d, t); }
  public float getClose(BarData d, BarType t) { return getPlotClose(d, t); }
  public float getHighOf(BarData d, BarType t) { return getPlotHigh(d, t); }
  public float getLowOf(BarData d, BarType t) { return getPlotLow(d, t); }

  private static boolean isHeikinAshi(BarType t)
  {
    return t == BarType.HA_CANDLE || t == BarType.HA_HOLLOW || t == BarType.HA_OHLC || t == BarType.HA_TREND;
  }

  /** One value of the bar, as a line chart or a study takes it. */
  public float getValue(BarInput input, BarData d, BarType t)
  {
    float o = getPlotOpen(d, t), h = getPlotHigh(d, t), l = getPlotLow(d, t), c = getPlotClose(d, t);
    if (input == null) return c;
    switch (input) {
      case OPEN: return o;
      case HIGH: return h;
      case LOW: return l;
      case MIDPOINT: return (h + l) / 2;
      case TP: return (h + l + c) / 3;
      case WP: return (h + l + 2 * c) / 4;
      case WAP: return (o + h + l + c) / 4;
      case TR:
        float pc = prev == null ? c : prev.getPlotClose(d, t);
        return Math.max(h, pc) - Math.min(l, pc);
      case VOLUME: return (float) volume;
      default: return c;
    }
  }

  public float getOpen(BarData d) { return pick(d, getOpen(), getBidOpen(), getAskOpen()); }
  public float getHigh(BarData d) { return pick(d, getHigh(), getBidHigh(), getAskHigh()); }
  public float getLow(BarData d) { return pick(d, getLow(), getBidLow(), getAskLow()); }
  public float getClose(BarData d) { return pick(d, getClose(), getBidClose(), getAskClose()); }

  private static float pick(BarData d, float price, float bid, float ask)
  {
    if (d == null) return price;
    switch (d) {
      case BID: return bid;
      case ASK: return ask;
      case MIDPOINT: return (bid + ask) / 2;
      default: return price;
    }
  }

  public long getVolume() { return (long) volume; }
  public float getVolumeAsFloat() { return (float) volume; }
  public double getVolumeAsDouble() { return volume; }
  public void setVolume(long v) { volume = v; }
  public void setVolume(int v) { volume = v; }
  public void setVolume(double v) { volume = v; }
  public int getOpenInterest() { return openInterest; }
  public void setOpenInterest(int i) { openInterest = i; }

  public boolean isHighFixed() { return highFixed; }
  public boolean isLowFixed() { return lowFixed; }
  public float getHighOverride() { return highOverride; }
  public float getLowOverride() { return lowOverride; }
  public void setHighOverride(float f) { highOverride = f; highFixed = f != 0; }
  public void setLowOverride(float f) { lowOverride = f; lowFixed = f != 0; }

  public boolean isComplete() { return closed; }
  public void setClosed(boolean b) { closed = b; }
  /** A bar that holds a place in the series before data has arrived. */
  public boolean isPlaceholder() { return !isValid(); }
  public boolean isFlipped() { return close < open; }
  public boolean isRenko() { return barSize != null && barSize.isRenko(); }
  public boolean isHRenko() { return barSize != null && barSize.isHybridRenko(); }
  /** A reversal bar of a brick chart moves against the bar before it. */
  public boolean isReversal() { return prev != null && prev.isFlipped() != isFlipped(); }
  public boolean isTimer() { return false; }
  public boolean isCountdown() { return false; }
  /** The length of a countdown bar: the bar size's interval (ticks, volume or seconds). */
  public int getTimerLength() { return barSize == null ? 0 : barSize.getInterval(); }

  public float getFloatValue(BarInput input, BarData d, BarType t) { return getValue(input, d, t); }
  public float getInputValue(BarInput input, BarData d, BarType t) { return getValue(input, d, t); }
  /** A value of the bar; a bar holds one instrument's prices, so the instrument does not change it. */
  public double getDoubleValue(com.melsanex.platform.sdk.common.Instrument instrument, BarInput input, BarData d, BarType t) { return input == BarInput.VOLUME ? volume : getValue(input, d, t); }

  public Bar getPrevious() { return prev; }
  public Bar getPreviousBar() { return prev; }
  public boolean isHybridRenko() { return isHRenko(); }
  /** The last bar, still taking ticks. */
  public boolean isLive() { return !closed; }
  public boolean isPlotted() { return plotted; }
  public void setPlotted(boolean b) { plotted = b; }
  /** A bar of the chart's own data rather than of an overlaid series. */
  public boolean isPrimary() { return primary; }
  public void setPrimary(boolean b) { primary = b; }
  public Bar getPrevBar() { return prev; }
  public void setPrevious(Bar b) { prev = b; }

  public String getSource() { return source; }
  public void setSource(String s) { source = s; }
  public Object getExtra() { return extra; }
  public void setExtra(Object o) { extra = o; }
  public BarData getBarData() { return BarData.PRICE; }

  /** Bars order by start time. */
  @Override
  public int compareTo(IBar b) { return Long.compare(getTime(), b.getTime()); }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + startTime + " O=" + open + " H=" + getHigh() + " L=" + getLow() + " C=" + close + " V=" + volume + "]";
  }

  protected long startTime, endTime, lastTickTime;
  protected BarSize barSize;
  protected float open, high, low, close, altHigh, altLow, highOverride, lowOverride;
  protected double volume;
  protected int openInterest;
  protected boolean highFixed, lowFixed, closed, bidAsk, plotted = true, primary = true;
  protected float bidOpen, bidHigh, bidLow, bidClose, askOpen, askHigh, askLow, askClose;
  protected Bar prev;
  protected MWInstrument instrument;
  private String source;
  private Object extra;
}
