// Part of the stand-in for the broker's Java client library (com.ib.client), which no registry here
// serves; see EClientSocket. One bar of a reqHistoricalData reply; with format 2 its time is the
// bar's start in seconds since 1970, else "yyyyMMdd" for days or "yyyyMMdd HH:mm:ss".
package com.ib.client;

public class Bar
{
  private final String time;
  private final double open, high, low, close;
  private final long volume;

  public Bar(String time, double open, double high, double low, double close, long volume)
  {
    this.time = time;
    this.open = open;
    this.high = high;
    this.low = low;
    this.close = close;
    this.volume = volume;
  }

  public String time() { return time; }
  public double open() { return open; }
  public double high() { return high; }
  public double low() { return low; }
  public double close() { return close; }
  public long volume() { return volume; }
}
