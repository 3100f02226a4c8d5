package com.melsanex.platform.databean;

import com.melsanex.common.CollectionUtil;

import java.util.Locale;

/**
 * A round trip of a strategy test: a position opened by one or more executions and closed by
 * others, with its P&L and the running totals of the test up to it, its worst and best P&L while
 * held (maximum adverse and favourable excursion), what it gave back from its best to its exit
 * (end trade drawdown) and the number of bars it was held.
 */
public class Trade
{
  Trade(int number, String symbol, boolean longTrade, float quantity, float entryPrice, long entryTime, float exitPrice,
      long exitTime, double pnl, double pips, double commission, double cumulativePnl, double cumulativeCommission, double mae, double mfe,
      double etd, int bars)
  {
    this.number = number; this.symbol = symbol; this.longTrade = longTrade; this.quantity = quantity;
    this.entryPrice = entryPrice; this.entryTime = entryTime; this.exitPrice = exitPrice; this.exitTime = exitTime;
    this.pnl = pnl; this.pips = pips; this.commission = commission; this.cumulativePnl = cumulativePnl;
    this.cumulativeCommission = cumulativeCommission; this.mae = mae; this.mfe = mfe; this.etd = etd; this.bars = bars;
  }

  public boolean isLong() { return longTrade; }
  public double getPnl() { return pnl; }

  /** A value of the trade as text, by the key of its column. */
  public String format(String key)
  {
    switch (key) {
      case "tradeNumber": return String.valueOf(number);
      case "symbol": return symbol;
      case "position": return longTrade ? "LONG" : "SHORT";
      case "quantity": return String.valueOf(quantity == Math.rint(quantity) ? String.valueOf((long) quantity) : String.valueOf(quantity));
      case "entryPrice": return String.valueOf(entryPrice);
      case "exitPrice": return String.valueOf(exitPrice);
      case "entryTime": return CollectionUtil.formatDateTime(entryTime);
      case "exitTime": return CollectionUtil.formatDateTime(exitTime);
      case "pnl": return money(pnl);
      case "pips": return String.format(Locale.US, "%.1f", pips);
      case "commission": return money(commission);
      case "cumulativePnl": return money(cumulativePnl);
      case "cumulativeCommission": return money(cumulativeCommission);
      case "MAEPnl": return money(mae);
      case "MFEPnl": return money(mfe);
      case "ETDPnl": return money(etd);
      case "bars": return String.valueOf(bars);
      default: return "";
    }
  }

  private static String money(double d) { return String.format(Locale.US, "%.2f", d); }

  private final int number;
  private final String symbol;
  private final boolean longTrade;
  private final float quantity, entryPrice, exitPrice;
  private final long entryTime, exitTime;
  private final double pnl, pips, commission, cumulativePnl, cumulativeCommission, mae, mfe, etd;
  private final int bars;
}
