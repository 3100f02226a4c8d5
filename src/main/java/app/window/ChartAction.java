package app.window;

import app.chart.Chart;

/** What an order action does with the current chart (its instrument, account and quantity). */
public interface ChartAction
{
  void exec(Chart chart);
}
