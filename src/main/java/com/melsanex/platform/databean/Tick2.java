package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.Tick;

/**
 * One trade or quote: price and size, with the bid and ask at that time. Ticks are made by
 * TickFactory and recorded by a LiveTicker, which links each to the tick before it.
 */
public class Tick2 implements Tick, Comparable<Tick2>
{
  protected Tick2(long time, float price, float volume, float bid, float bidSize, float ask, float askSize)
  {
    this.time = time;
    this.price = price;
    this.volume = volume;
    this.bidPrice = bid;
    this.bidSize = bidSize;
    this.askPrice = ask;
    this.askSize = askSize;
  }

  public long getTime() { return time; }

  /** Ticks order by time, those of one time (a history stamped in whole seconds) in the order they were made. */
  @Override
  public int compareTo(Tick2 t) { return time != t.time ? Long.compare(time, t.time) : Long.compare(made, t.made); }
  public void setTime(long t) { time = t; }
  public float getPrice() { return price; }
  /** The price; it is the same in any locale. */
  public float getPrice(java.util.Locale locale) { return getPrice(); }
  public int getVolume() { return (int) volume; }
  public float getVolumeAsFloat() { return volume; }
  public float getBidPrice() { return bidPrice; }
  public float getAskPrice() { return askPrice; }
  public float getBidSize() { return bidSize; }
  public float getAskSize() { return askSize; }

  /** True when the tick carries a bid and an ask. */
  public boolean hasQuote() { return bidPrice > 0 && askPrice > 0; }
  public boolean isValid() { return time > 0 && (price != 0 || hasQuote()) && !Float.isNaN(price); }

  public void setQuote(float bid, float bidSize, float ask, float askSize)
  {
    this.bidPrice = bid; this.bidSize = bidSize; this.askPrice = ask; this.askSize = askSize;
  }

  public void update(float bid, float bidSize, float ask, float askSize) { setQuote(bid, bidSize, ask, askSize); }

  /** A trade at or above the ask is a buy; when the side is not set it is worked out from the quote. */
  public boolean isAskTick()
  {
    if (askTick != null) return askTick;
    if (hasQuote()) return price >= askPrice;
    return prev != null && price > prev.price;
  }

  public void setAskTick(boolean b) { askTick = b; }
  public void setBuy(boolean b) { askTick = b; }
  /** 1 for a buy (at the ask), -1 for a sell (at the bid), 0 when it cannot be told. */
  public int getSide()
  {
    if (askTick != null) return askTick ? 1 : -1;
    if (!hasQuote()) return 0;
    if (price >= askPrice) return 1;
    if (price <= bidPrice) return -1;
    return 0;
  }

  public Tick2 getPrevious() { return prev; }
  public void setPrevious(Tick2 t) { prev = t; }
  public void setPrevTick(Tick2 t) { prev = t; }

  public LiveTicker getTicker() { return ticker; }
  public void setTicker(LiveTicker t) { ticker = t; }
  public void setLiveTicker(LiveTicker t) { ticker = t; }
  public void attach(LiveTicker t) { ticker = t; }

  public String getExchangeCode() { return exchangeCode; }
  public void setExchangeCode(String s) { exchangeCode = s; }
  public void setExchange(String s) { exchangeCode = s; }
  public void setLastPrice(float f) { price = f; }
  public String getConditions() { return conditions; }
  public void setConditions(String s) { conditions = s; }
  public int getSourceId() { return sourceId; }
  public void setSourceId(int i) { sourceId = i; }

  @Override
  public String toString() { return "Tick[" + time + " " + price + "x" + volume + " " + bidPrice + "/" + askPrice + "]"; }

  private long time;
  private float price, volume, bidPrice, bidSize, askPrice, askSize;
  private Boolean askTick;
  private Tick2 prev;
  private transient LiveTicker ticker;
  private String exchangeCode, conditions;
  private int sourceId;
  private final long made = MADE.incrementAndGet();
  private static final java.util.concurrent.atomic.AtomicLong MADE = new java.util.concurrent.atomic.AtomicLong();
}
