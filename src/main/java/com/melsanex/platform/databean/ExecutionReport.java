package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.BackTestType;
import com.melsanex.platform.common.Enums.OptimizeMetric;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.order_mgmt.Execution;
import com.melsanex.platform.sdk.study.Study;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of running a strategy over a time range: its executions paired into trades (first in,
 * first out), and the figures worked out from them: net profit, drawdown, percent profitable,
 * profit factor and win/loss ratio, over all trades and the long and short ones apart.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ExecutionReport
{
  public ExecutionReport(StrategyAnalysis analysis, BackTestType type, MWInstrument instrument, double initialAccountValue,
      long startTime, long endTime, Study strategy, List executions, List bars)
  {
    this.analysis = analysis;
    this.type = type;
    this.instrument = instrument;
    this.initialAccountValue = initialAccountValue;
    this.startTime = startTime;
    this.endTime = endTime;
    if (executions != null) for (Object e : executions) if (((Execution) e).isEnabled()) this.executions.add((Execution) e);
    if (strategy != null) {
      Settings s = strategy.getSettings();
      for (java.util.Set<String> keys : List.of(s.getInputs(), s.getMAMethods(), s.getValues()))
        for (String key : keys) parameterMap.put(key, s.getValue(key));
    }
    buildTrades(analysis != null && analysis.isIncludeCommission(), bars);
  }

  /**
   * Pairs the executions into trades: each closing fill is matched with the oldest open fills. A
   * trade's excursions are those of the test's bars from its entry's on, before its exit's, and of
   * its entry and exit prices.
   */
  private void buildTrades(boolean commission, List bars)
  {
    List<double[]> open = new ArrayList<>();   // quantity left, price, time of each open fill
    List<Boolean> openSide = new ArrayList<>();
    double cumPnl = 0, cumCom = 0;
    for (Execution e : executions) {
      boolean buy = e.isBuy();
      float qty = e.getQuantity();
      while (qty > 0 && !open.isEmpty() && openSide.get(0) != buy) {
        double[] o = open.get(0);
        float q = (float) Math.min(qty, o[0]);
        boolean longTrade = !buy;
        double diff = longTrade ? e.getPrice() - o[1] : o[1] - e.getPrice();
        double pnl = pnl(diff, q);
        double com = commission && instrument != null ? instrument.calcCommission(q) * 2 : 0;
        pnl -= com;
        cumPnl += pnl;
        cumCom += com;
        double pips = instrument == null || instrument.getPointSize() == 0 ? diff : diff / instrument.getPointSize();
        // Prices times the side's sign (-1 short), so that higher is better
        double sign = longTrade ? 1 : -1, best = Math.max(sign * o[1], sign * e.getPrice()), worst = Math.min(sign * o[1], sign * e.getPrice());
        int held = 0;
        double from = barStart(bars, o[2]), to = barStart(bars, e.getTime());
        for (Object b : bars) {
          Bar bar = (Bar) b;
          if (bar.getStartTime() < from || bar.getStartTime() >= to) continue;
          held++;
          best = Math.max(best, sign * (longTrade ? bar.getHigh() : bar.getLow()));
          worst = Math.min(worst, sign * (longTrade ? bar.getLow() : bar.getHigh()));
        }
        trades.add(new Trade(trades.size() + 1, instrument == null ? "" : instrument.getSymbol(), longTrade, q, (float) o[1], (long) o[2],
            e.getPrice(), e.getTime(), pnl, pips, com, cumPnl, cumCom, pnl(worst - sign * o[1], q), pnl(best - sign * o[1], q),
            pnl(best - sign * e.getPrice(), q), held));
        o[0] -= q;
        qty -= q;
        if (o[0] <= 0) { open.remove(0); openSide.remove(0); }
      }
      if (qty > 0) { open.add(new double[] { qty, e.getPrice(), e.getTime() }); openSide.add(buy); }
    }
  }

  private double pnl(double diff, float q) { return instrument == null ? diff * q : instrument.calcPnL(diff, q); }

  /** The start time of the bar that holds the given time: the latest bar start at or before it. */
  private static double barStart(List bars, double t)
  {
    double s = Double.NEGATIVE_INFINITY;
    for (Object b : bars) {
      double st = ((Bar) b).getStartTime();
      if (st <= t && st > s) s = st;
    }
    return s;
  }

  //**************************************************************************
  // Figures
  //**************************************************************************

  private interface Filter { boolean take(Trade t); }

  private static final Filter ALL = t -> true, LONG = Trade::isLong, SHORT = t -> !t.isLong();

  private double netProfit(Filter f)
  {
    double s = 0;
    for (Trade t : trades) if (f.take(t)) s += t.getPnl();
    return s;
  }

  /** The largest fall of the running P&L from a peak, as a positive amount. */
  private double drawdown(Filter f)
  {
    double cum = 0, peak = 0, dd = 0;
    for (Trade t : trades) {
      if (!f.take(t)) continue;
      cum += t.getPnl();
      peak = Math.max(peak, cum);
      dd = Math.max(dd, peak - cum);
    }
    return dd;
  }

  private double percentProfitable(Filter f)
  {
    int n = 0, w = 0;
    for (Trade t : trades) if (f.take(t)) { n++; if (t.getPnl() > 0) w++; }
    return n == 0 ? 0 : (double) w / n;
  }

  /** Gross profit over gross loss; infinite with profits and no losses. */
  private double profitFactor(Filter f)
  {
    double win = 0, loss = 0;
    for (Trade t : trades) if (f.take(t)) { if (t.getPnl() > 0) win += t.getPnl(); else loss -= t.getPnl(); }
    if (loss == 0) return win > 0 ? Double.POSITIVE_INFINITY : 0;
    return win / loss;
  }

  /** The average win over the average loss. */
  private double winLossRatio(Filter f)
  {
    double win = 0, loss = 0;
    int nw = 0, nl = 0;
    for (Trade t : trades) {
      if (!f.take(t)) continue;
      if (t.getPnl() > 0) { win += t.getPnl(); nw++; }
      else if (t.getPnl() < 0) { loss -= t.getPnl(); nl++; }
    }
    if (nl == 0) return nw > 0 ? Double.POSITIVE_INFINITY : 0;
    return nw == 0 ? 0 : (win / nw) / (loss / nl);
  }

  /** One figure, as optimizing ranks the reports by it. */
  public double getMetric(OptimizeMetric m)
  {
    switch (m) {
      case NET_PROFIT: return netProfit(ALL);
      case NET_PROFIT_LONG: return netProfit(LONG);
      case NET_PROFIT_SHORT: return netProfit(SHORT);
      case DRAWDOWN: return drawdown(ALL);
      case DRAWDOWN_LONG: return drawdown(LONG);
      case DRAWDOWN_SHORT: return drawdown(SHORT);
      case PERCENT_PROFITABLE: return percentProfitable(ALL);
      case PERCENT_PROFITABLE_LONG: return percentProfitable(LONG);
      case PERCENT_PROFITABLE_SHORT: return percentProfitable(SHORT);
      case PROFIT_FACTOR: return profitFactor(ALL);
      case PROFIT_FACTOR_LONG: return profitFactor(LONG);
      case PROFIT_FACTOR_SHORT: return profitFactor(SHORT);
      case WIN_LOSS_RATIO: return winLossRatio(ALL);
      case WIN_LOSS_RATIO_LONG: return winLossRatio(LONG);
      case WIN_LOSS_RATIO_SHORT: return winLossRatio(SHORT);
      default: return 0;
    }
  }

  public List<StrategyMetric> getMetrics()
  {
    List<StrategyMetric> l = new ArrayList<>();
    l.add(new StrategyMetric("LBL_NET_PROFIT", netProfit(ALL), netProfit(LONG), netProfit(SHORT), true));
    l.add(new StrategyMetric("LBL_DRAWDOWN", drawdown(ALL), drawdown(LONG), drawdown(SHORT), true));
    l.add(new StrategyMetric("LBL_PERCENT_PROFITABLE", percentProfitable(ALL), percentProfitable(LONG), percentProfitable(SHORT), false));
    l.add(new StrategyMetric("LBL_PROFIT_FACTOR", profitFactor(ALL), profitFactor(LONG), profitFactor(SHORT), false));
    l.add(new StrategyMetric("LBL_WIN_LOSS_RATIO", winLossRatio(ALL), winLossRatio(LONG), winLossRatio(SHORT), false));
    return l;
  }

  public StrategyAnalysis getAnalysis() { return analysis; }
  public BackTestType getType() { return type; }
  public String getSymbol() { return instrument == null ? "" : instrument.getSymbol(); }
  public long getStartTime() { return startTime; }
  public long getEndTime() { return endTime; }
  public long getOptimizeStartTime() { return optimizeStartTime; }
  public void setOptimizeStartTime(long l) { optimizeStartTime = l; }
  public long getOptimizeEndTime() { return optimizeEndTime; }
  public void setOptimizeEndTime(long l) { optimizeEndTime = l; }
  public List<Execution> getExecutions() { return executions; }
  public List<Trade> getTrades() { return trades; }
  /** The strategy's setting values the test ran with. */
  public Map<String, Object> getParameterMap() { return parameterMap; }

  /** The settings as text: key=value, separated by commas. */
  public String getParameters()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> e : parameterMap.entrySet()) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(e.getKey()).append('=').append(e.getValue());
    }
    return sb.toString();
  }

  private final StrategyAnalysis analysis;
  private final BackTestType type;
  private final MWInstrument instrument;
  private final double initialAccountValue;
  private final long startTime, endTime;
  private long optimizeStartTime, optimizeEndTime;
  private final List<Execution> executions = new ArrayList<>();
  private final List<Trade> trades = new ArrayList<>();
  private final Map<String, Object> parameterMap = new LinkedHashMap<>();
}
