package com.melsanex.platform.service;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickFactory;

import java.util.Date;
import java.util.Map;

/**
 * One quote a feed posted for an instrument. A service queues it with postQuote2 and a quote
 * consumer applies it to the instrument's ticker: the level 1 fields that are set, or, for a depth
 * update, the price levels to the ticker's depth book; a quote with levels beside its level 1 fields
 * does both. Zero or NaN means "not in this quote".
 * The feeds name some fields in their own words (bid for bidPrice, lastPrice or tradePrice for
 * price...); each name is read. A trade (trade, isTrade, changed, or uptick with a trade volume)
 * is also recorded as a tick of the ticker.
 */
public class Quote
{
  public Quote(MWInstrument instrument)
  {
    this.instrument=instrument;
  }

  public Quote(MWInstrument instrument, long time, double price, double size, double bid, double bidSize, double ask,
      double askSize, double open, double close, double high, double low, double volume, long openInterest)
  {
    this(instrument);
    this.time=time;
    this.price=(float)price;
    this.size=(float)size;
    this.bidPrice=(float)bid;
    this.bidSize=(float)bidSize;
    this.askPrice=(float)ask;
    this.askSize=(float)askSize;
    this.open=(float)open;
    this.close=(float)close;
    this.high=(float)high;
    this.low=(float)low;
    this.volume=volume;
    this.openInterest=openInterest;
  }

  public MWInstrument getInstrument() { return instrument; }
  public float getBidPrice() { return valid(bid) ? bid : bidPrice; }
  public float getAskPrice() { return valid(ask) ? ask : askPrice; }
  public float[] getAskPrices() { return askPrices; }
  public float[] getAskSizes() { return askSizes; }
  public int getAskCount() { return askCount>0 ? askCount : askLevels; }
  public float[] getBidPrices() { return bidPrices; }
  public float[] getBidSizes() { return bidSizes; }
  public int getBidCount() { return bidCount>0 ? bidCount : bidLevels; }

  /** The price of the last trade. */
  public float getLastPrice() { return valid(lastPrice) ? lastPrice : valid(tradePrice) ? tradePrice : price; }

  /** The size of the last trade. */
  public float getLastSize() { return first(lastSize, tradeSize, size, incrementalVolume); }

  /** When the last trade was, 0 when the quote does not tell. */
  public long getLastTime()
  {
    if (time>0) return time;
    if (tradeTime>0) return tradeTime;
    if (timestamp>0) return timestamp;
    return lastTradeDate==null ? 0 : lastTradeDate.getTime();
  }

  /** A quote that carries a new trade. */
  public boolean isTrade() { return trade || isTrade || changed || (uptick && tradeVolume>0); }

  /**
   * Applies this quote to the ticker. A trade carries its price, size and time; the other fields
   * are applied when set.
   */
  public void consume(LiveTicker ticker, BrokerService service)
  {
    if (historical)
    {
      if (history!=null) ticker.updateHistogram(history);
      return;
    }
    if (depthUpdate || isBook)
    {
      service.updateBook2(this, ticker);
      return;
    }
    if (valid(getBidPrice())) ticker.update(TickType.BID_PRICE, getBidPrice());
    if (bidSize>0) ticker.update(TickType.BID_SIZE, bidSize);
    if (valid(getAskPrice())) ticker.update(TickType.ASK_PRICE, getAskPrice());
    if (askSize>0) ticker.update(TickType.ASK_SIZE, askSize);
    // a quote that carries its book's levels beside its best bid and ask updates the book as well
    if (askPrices!=null || bidPrices!=null) service.updateBook2(this, ticker);
    update(ticker, TickType.OPEN, valid(open) ? open : auxPrice1);
    update(ticker, TickType.HIGH, valid(high) ? high : auxPrice2);
    update(ticker, TickType.LOW, valid(low) ? low : auxPrice3);
    update(ticker, TickType.CLOSE, valid(close) ? close : valid(auxPrice4) ? auxPrice4 : previousDay);
    double dayVolume=volume>0 ? volume : totalVolume;
    if (dayVolume>0) ticker.update(TickType.VOLUME, dayVolume);
    if (openInterest>0) ticker.update(TickType.OPEN_INTEREST, openInterest);
    update(ticker, TickType.DIVIDEND_YIELD, dividendYield);
    update(ticker, TickType.HISTORICAL_VOLATILITY, historicalVolatility);
    update(ticker, TickType.BETA, beta);
    update(ticker, TickType.EPS, eps);
    update(ticker, TickType.NEXT_YEAR_EPS, nextYearEps);
    update(ticker, TickType.EPS_GROWTH_5_YEAR, epsGrowth);
    update(ticker, TickType.PERCENT_HELD, percentHeld);
    update(ticker, TickType.SHORT_INTEREST, shortInterest);
    float last=getLastPrice();
    if (!valid(last)) return;
    float lastSz=getLastSize();
    long lastTime=getLastTime();
    if (lastSz>0) ticker.update(TickType.LAST_SIZE, lastSz);
    if (lastTime>0 && realtime) ticker.update(TickType.LAST_TIMESTAMP, lastTime);
    ticker.update(TickType.LAST_PRICE, last);
    if (!isTrade()) return;
    float tradeSz=first(volumeChange, tradeVolume, lastSz);
    Tick2 tick=TickFactory.createTick(last, tradeSz, bidSize>0 ? getBidPrice() : 0, bidSize, askSize>0 ? getAskPrice() : 0, askSize,
        lastTime>0 && realtime ? lastTime : service.getAdjustedTime());
    if (buy!=null) tick.setAskTick(buy);
    else if (upTick!=null) tick.setAskTick(upTick);
    if (exchange!=null) tick.setExchangeCode(exchange);
    ticker.recordTick(tick);
  }

  private static void update(LiveTicker ticker, TickType type, float value)
  {
    if (valid(value)) ticker.update(type, value);
  }

  private static float first(float... values)
  {
    for (float v : values) if (v>0) return v;
    return 0;
  }

  static boolean valid(float value)
  {
    return value!=0 && !Float.isNaN(value);
  }

  @Override
  public String toString()
  {
    return (instrument==null ? "" : instrument.getKey())+" bid: "+getBidPrice()+" ask: "+getAskPrice()+" last: "+getLastPrice()+" time: "+getLastTime();
  }

  public MWInstrument instrument;
  public long time;
  public float price;
  public float size;
  public float bidPrice;
  public float bidSize;
  public float askPrice;
  public float askSize;
  public float open;
  public float close;
  public float high;
  public float low;
  public double volume;
  public double openInterest;
  public boolean trade;
  public boolean depthUpdate;
  public float[] askPrices;
  public float[] askSizes;
  public int askCount;
  public float[] bidPrices;
  public float[] bidSizes;
  public int bidCount;

  // the same fields under the names some feeds give them
  public float bid, ask;
  public float lastPrice, tradePrice;
  public float lastSize, tradeSize, incrementalVolume;
  public long timestamp, tradeTime;
  public Date lastTradeDate;
  public float totalVolume;
  public boolean isTrade, isBook;
  public int askLevels, bidLevels;
  /** The feed's open, high, low and close (or settlement). */
  public float auxPrice1, auxPrice2, auxPrice3, auxPrice4;
  /** The previous day's close, taken when the quote has no close. */
  public float previousDay;

  /** A trade: the price or volume changed since the last quote (changed), by how much it traded. */
  public boolean changed;
  public float volumeChange, tradeVolume;
  /** A trade at the ask (buy) or above the last trade (upTick); null when the feed does not tell. */
  public Boolean buy, upTick;
  /** The quote carries a trade (a feed that marks trades so). */
  public boolean uptick;
  public String exchange;
  /** A quote timed more than the feed allows away from the server clock does not set the trade time. */
  public boolean realtime=true;
  /** The feed's own status code of the quote, and of the market session. */
  public int status, sessionStatus;

  /** The day's volume at each price (historical set), which replaces the ticker's histogram. */
  public boolean historical;
  public Map<Float, Float> history;

  public float dividendYield, historicalVolatility, beta, eps, nextYearEps, epsGrowth, percentHeld, shortInterest;
}
