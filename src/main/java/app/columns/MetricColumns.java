/*
 * Declares the four columns of the strategy metrics sheet as interface constants and gathers them
 * in ALL in the order the sheet shows them.
 */
package app.columns;

import javax.swing.SwingConstants;

/** Columns of the strategy metrics sheet (StrategyMetric rows, which format these fields). */
@SuppressWarnings("nls")
public interface MetricColumns {

  /**
   * The metric name is the only left-aligned column; the three trade columns align right.
   */
  Column METRIC = new Column("metric", "LBL_METRIC", 200, SwingConstants.LEFT, String.class);
  Column ALL_TRADES = new Column("allTrades", "LBL_ALL_TRADES", 100, SwingConstants.RIGHT, String.class);
  Column LONG_TRADES = new Column("longTrades", "LBL_LONG_TRADES", 100, SwingConstants.RIGHT, String.class);
  Column SHORT_TRADES = new Column("shortTrades", "LBL_SHORT_TRADES", 100, SwingConstants.RIGHT, String.class);

  Column[] ALL = { METRIC, ALL_TRADES, LONG_TRADES, SHORT_TRADES };
}
