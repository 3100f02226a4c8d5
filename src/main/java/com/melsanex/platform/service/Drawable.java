package com.melsanex.platform.service;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;

/**
 * One quote a feed posted for an instrument. A service queues it with postQuote2 and a quote
 * consumer applies it to the instrument's ticker: the level 1 fields that are set, or, for a depth
 * update, the price levels to the ticker's depth book. Zero or NaN means "not in this quote".
 */
public class Drawable
{
  public Drawable(MWInstrument instrument)
  {
    this.instrument=instrument;
  }

  public Drawable(MWInstrument instrument, long time, double price, double size, double bid, double bidSize, double ask,
      double askSize, double open, double close, double high, double low, double volume, long openInterest)
  {
    this(instrument);
    this.time=time;
    this.price=(float)price;
    this.size=(int)size;
    this.bidPrice=(float)bid;
    this.bidSize=(int)bidSize;
    this.askPrice=(float)ask;
    this.askSize=(int)askSize;
    this.open=(float)open;
    this.close=(float)close;
    this.high=(float)high;
    this.low=(float)low;
    this.volume=(long)volume;
    this.openInterest=(int)openInterest;
  }

  public MWInstrument getInstrument() { return instrument; }
  public float getBidPrice() { return bidPrice; }
  public float getAskPrice() { return askPrice; }
  public float[] getAskPrices() { return askPrices; }
  public float[] getAskSizes() { return askSizes; }
  public int getAskCount() { return askCount; }
  public float[] getBidPrices() { return bidPrices; }
  public float[] getBidSizes() { return bidSizes; }
  public int getBidCount() { return bidCount; }

  /**
   * Applies this quote to the ticker. A trade carries its price, size and time; the other fields
   * are applied when set.
   */
  public void consume(LiveTicker ticker, BrokerService service)
  {
    if (depthUpdate)
    {
      service.updateBook2(this, ticker);
      return;
    }
    if (valid(bidPrice)) ticker.update(TickType.BID_PRICE, bidPrice);
    if (bidSize>0) ticker.update(TickType.BID_SIZE, bidSize);
    if (valid(askPrice)) ticker.update(TickType.ASK_PRICE, askPrice);
    if (askSize>0) ticker.update(TickType.ASK_SIZE, askSize);
    if (valid(open)) ticker.update(TickType.OPEN, open);
    if (valid(high)) ticker.update(TickType.HIGH, high);
    if (valid(low)) ticker.update(TickType.LOW, low);
    if (valid(close)) ticker.update(TickType.CLOSE, close);
    if (volume>0) ticker.update(TickType.VOLUME, volume);
    if (openInterest>0) ticker.update(TickType.OPEN_INTEREST, openInterest);
    if (valid(price))
    {
      if (size>0) ticker.update(TickType.LAST_SIZE, size);
      if (time>0) ticker.update(TickType.LAST_TIMESTAMP, time);
      ticker.update(TickType.LAST_PRICE, price);
    }
  }

  static boolean valid(float value)
  {
    return value!=0 && !Float.isNaN(value);
  }

  @Override
  public String toString()
  {
    return (instrument==null ? "" : instrument.getKey())+" bid: "+bidPrice+" ask: "+askPrice+" last: "+price+" time: "+time;
  }

  public MWInstrument instrument;
  public long time;
  public float price;
  public int size;
  public float bidPrice;
  public int bidSize;
  public float askPrice;
  public int askSize;
  public float open;
  public float close;
  public float high;
  public float low;
  public long volume;
  public int openInterest;
  public boolean trade;
  public boolean depthUpdate;
  public float[] askPrices;
  public float[] askSizes;
  public int askCount;
  public float[] bidPrices;
  public float[] bidSizes;
  public int bidCount;
}
