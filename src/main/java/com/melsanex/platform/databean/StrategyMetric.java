/*
 * Holds one named figure for all, long and short trades and turns a column key into that column's
 * text: the name, or a value with two decimals for money and three otherwise.
 */
package com.melsanex.platform.databean;

import java.util.Locale;

/** One figure of a strategy test, over all trades and over the long and the short trades. */
public class StrategyMetric
{
  StrategyMetric(String name, double all, double longTrades, double shortTrades, boolean money)
  {
    this.name = name; this.all = all; this.longTrades = longTrades; this.shortTrades = shortTrades; this.money = money;
  }

  public String getName() { return name; }
  public double getAll() { return all; }
  public double getLong() { return longTrades; }
  public double getShort() { return shortTrades; }

  public String format(String key)
  {
    // Any other key gives an empty string.
    switch (key) {
      case "metric": return name;
      case "allTrades": return value(all);
      case "longTrades": return value(longTrades);
      case "shortTrades": return value(shortTrades);
      default: return "";
    }
  }

  private String value(double d)
  {
    // Infinity shows as a dash; the US locale keeps a dot as the decimal separator, so 1.5 gives
    // 1.50 for money or 1.500 otherwise.
    if (Double.isInfinite(d)) return "-";
    return String.format(Locale.US, money ? "%.2f" : "%.3f", d);
  }

  private final String name;
  private final double all, longTrades, shortTrades;
  private final boolean money;
}
