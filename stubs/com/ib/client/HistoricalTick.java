// Part of the stand-in for the broker's Java client library (com.ib.client), which no registry here
// serves; see EClientSocket. One tick of a reqHistoricalTicks reply: a trade (price and size) for
// TRADES, a quote (bid and ask) for BID_ASK; its time is in seconds since 1970.
package com.ib.client;

public class HistoricalTick
{
  private final long time;
  private final double price, priceBid, priceAsk;
  private final long size, sizeBid, sizeAsk;

  public HistoricalTick(long time, double price, long size, double priceBid, long sizeBid, double priceAsk, long sizeAsk)
  {
    this.time = time;
    this.price = price;
    this.size = size;
    this.priceBid = priceBid;
    this.sizeBid = sizeBid;
    this.priceAsk = priceAsk;
    this.sizeAsk = sizeAsk;
  }

  public long time() { return time; }
  public double price() { return price; }
  public long size() { return size; }
  public double priceBid() { return priceBid; }
  public long sizeBid() { return sizeBid; }
  public double priceAsk() { return priceAsk; }
  public long sizeAsk() { return sizeAsk; }
}
