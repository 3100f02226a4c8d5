/*
 * Gives studies an instrument whose trades a test adds with trade and reads back through
 * forEachTick. Prices round to a 0.25 tick and every time is inside trading hours. The day spans
 * one hour either side of TestSeries.T0 whatever time is passed, and the week and month bounds
 * throw.
 */
package com.melsanex.platform.study;

import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.TickOperation;

import java.util.ArrayList;
import java.util.List;

/** An instrument with a 0.25 tick, always trading, whose history is the trades a test adds. */
public class TestInstrument implements Instrument
{
  /**
   * Kept in the order added, not sorted by time; forEachTick replays them in that order.
   */
  final List<Tick> ticks = new ArrayList<>();

  public TestInstrument trade(long time, double price, int volume, boolean ask)
  {
    ticks.add(new Tick() {
      public long getTime() { return time; }
      public float getPrice() { return (float)price; }
      public int getVolume() { return volume; }
      public boolean isAskTick() { return ask; }
    });
    return this;
  }

  public String getSymbol() { return "ES"; }
  public String getExchangeSymbol() { return "CME"; }
  public double getTickSize() { return 0.25; }
  public float getLastPrice() { return 0; }
  public float getBidPrice() { return 0; }
  public float getAskPrice() { return 0; }
  /**
   * Counts quarters: 10.3 times 4 is 41.2, which rounds to 41 and gives back 10.25.
   */
  public float round(float price) { return Math.round(price * 4) / 4f; }
  public double round(double price) { return Math.round(price * 4) / 4.0; }
  public String format(double price) { return String.valueOf(price); }
  public boolean isInsideTradingHours(long time, boolean includeEH) { return true; }
  public long getStartOfDay(long time, boolean includeEH) { return TestSeries.T0 - 3600000; }
  public long getEndOfDay(long time, boolean includeEH) { return TestSeries.T0 + 3600000; }
  public long getStartOfWeek(long time, boolean includeEH) { throw new UnsupportedOperationException(); }
  public long getEndOfWeek(long time, boolean includeEH) { throw new UnsupportedOperationException(); }
  public long getStartOfMonth(long time, boolean includeEH) { throw new UnsupportedOperationException(); }
  public long getEndOfMonth(long time, boolean includeEH) { throw new UnsupportedOperationException(); }

  public void forEachTick(long start, long end, boolean includeEH, TickOperation op)
  {
    // Start inclusive, end exclusive, so a trade stamped exactly at end is left for the next
    // window.
    for(Tick t : ticks) if (t.getTime() >= start && t.getTime() < end) op.onTick(t);
  }
}
