package com.melsanex.platform.ui.strategy_analysis;

import com.melsanex.platform.common.Enums.OptimizeMetric;
import com.melsanex.platform.databean.ExecutionReport;

import java.util.Comparator;

/**
 * Orders the reports of an optimization best first by the chosen metric: the lowest drawdown, or
 * the highest value of any other metric.
 */
class ReportComparator implements Comparator<ExecutionReport> {
  private final OptimizeMetric metric;

  ReportComparator(OptimizeMetric metric) {
    this.metric = metric;
  }

  @Override
  public int compare(ExecutionReport r1, ExecutionReport r2) {
    int c = Double.compare(r1.getMetric(metric), r2.getMetric(metric));
    boolean lowerFirst = metric == OptimizeMetric.DRAWDOWN || metric == OptimizeMetric.DRAWDOWN_LONG || metric == OptimizeMetric.DRAWDOWN_SHORT;
    return lowerFirst ? c : -c;
  }
}
