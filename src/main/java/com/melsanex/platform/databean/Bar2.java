package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;

/** A bar with bid and ask prices beside its trade prices. */
public class Bar2 extends Bar
{
  public Bar2(long time) { super(time); bidAsk = true; }

  public Bar2(long time, BarSize bs) { super(bs, time); bidAsk = true; }

  /** A new bar that starts with the high and low of the bar before it. */
  public Bar2(BarSize bs, long time, float high, float low)
  {
    super(bs, time);
    this.high = high;
    this.low = low;
    bidAsk = true;
  }

  /** A bar from bid and ask prices; its trade prices are the midpoints. */
  public Bar2(BarSize bs, long time, float bidHigh, float bidLow, float bidOpen, float bidClose, float askHigh,
      float askLow, float askOpen, float askClose, float volume, MWInstrument instrument)
  {
    super(bs, time);
    this.bidHigh = bidHigh; this.bidLow = bidLow; this.bidOpen = bidOpen; this.bidClose = bidClose;
    this.askHigh = askHigh; this.askLow = askLow; this.askOpen = askOpen; this.askClose = askClose;
    this.volume = volume;
    this.instrument = instrument;
    bidAsk = true;
    open = mid(bidOpen, askOpen); high = mid(bidHigh, askHigh); low = mid(bidLow, askLow); close = mid(bidClose, askClose);
  }

  private float mid(float bid, float ask)
  {
    float m = (bid + ask) / 2;
    return instrument == null ? m : instrument.round(m);
  }

  public void setInstrument(MWInstrument i) { instrument = i; }

  /** A bid or ask price set keeps the trade price at the midpoint of the two. */
  @Override public void setBidOpen(float f) { super.setBidOpen(f); open = mid(bidOpen, askOpen); }
  @Override public void setBidHigh(float f) { super.setBidHigh(f); high = mid(bidHigh, askHigh); }
  @Override public void setBidLow(float f) { super.setBidLow(f); low = mid(bidLow, askLow); }
  @Override public void setBidClose(float f) { super.setBidClose(f); close = mid(bidClose, askClose); }
  @Override public void setAskOpen(float f) { super.setAskOpen(f); open = mid(bidOpen, askOpen); }
  @Override public void setAskHigh(float f) { super.setAskHigh(f); high = mid(bidHigh, askHigh); }
  @Override public void setAskLow(float f) { super.setAskLow(f); low = mid(bidLow, askLow); }
  @Override public void setAskClose(float f) { super.setAskClose(f); close = mid(bidClose, askClose); }

  @Override public BarData getBarData() { return BarData.MIDPOINT; }

  /** Adds a tick: the trade prices as in Bar, and the bid and ask ranges from the tick's quote. */
  @Override
  public void update(Tick2 tick, MWInstrument instrument)
  {
    boolean first = !isValid();
    super.update(tick, instrument);
    if (!tick.hasQuote()) return;
    float b = tick.getBidPrice(), a = tick.getAskPrice();
    if (first || bidOpen == 0) { bidOpen = bidHigh = bidLow = b; askOpen = askHigh = askLow = a; }
    bidHigh = Math.max(bidHigh, b); bidLow = Math.min(bidLow, b); bidClose = b;
    askHigh = Math.max(askHigh, a); askLow = Math.min(askLow, a); askClose = a;
  }

}
