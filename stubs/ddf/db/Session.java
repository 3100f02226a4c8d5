package ddf.db;

/**
 * Stand-in for a session of the old Barchart ddf client's quote (ddf.db.Session), which no registry serves:
 * one trading session's prices, sizes and times as the feed's messages last gave them (0 when never given).
 */
public class Session
{
  float last, open, high, low, close, close2, previous;
  int lastSize, openInterest;
  long tradeTimestamp, volume;

  public float getLast() { return last; }
  public int getLastSize() { return lastSize; }
  public float getOpen() { return open; }
  public float getHigh() { return high; }
  public float getLow() { return low; }
  public float getClose() { return close; }
  public float getClose2() { return close2; }
  /** The previous session's close. */
  public float getPrevious() { return previous; }
  public int getOpenInterest() { return openInterest; }
  /** Epoch milliseconds of the last trade. */
  public long getTradeTimestamp() { return tradeTimestamp; }
  public long getVolume() { return volume; }
}
