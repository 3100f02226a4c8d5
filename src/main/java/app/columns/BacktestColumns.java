/*
 * Builds the Column constants for backtest result tables once, when the interface is initialized,
 * and gathers them in one ordered array. Each passes a key, a number and a Swing alignment, and
 * some also pass a formatter and a value class.
 */
package app.columns;

import javax.swing.SwingConstants;

import app.renderers.ColumnValueFormatter;

/** Columns used by backtest tables */
@SuppressWarnings("nls")
public interface BacktestColumns {

	public Column SYMBOL = new Column("symbol", 70, SwingConstants.LEFT);
	public Column PARAMETERS = new Column("parameters", 130, SwingConstants.LEFT);
	public Column START_TIME = new Column("startTime", 70, SwingConstants.LEFT, Long.class);
	public Column END_TIME = new Column("endTime", 70, SwingConstants.LEFT, Long.class);
	/**
	 * Only the three profit columns get a ColumnValueFormatter, each its own instance. COMMISSIONS
	 * and MAX_DRAWDOWN also carry Double but pass none.
	 */
	public Column GROSS_PROFIT = new Column("grossProfit", 80, SwingConstants.RIGHT, new ColumnValueFormatter(), Double.class);
	public Column GROSS_LOSS = new Column("grossLoss", 80, SwingConstants.RIGHT, new ColumnValueFormatter(), Double.class);
	public Column NET_PROFIT = new Column("netProfit", 80, SwingConstants.RIGHT, new ColumnValueFormatter(), Double.class);
	public Column EXECUTIONS = new Column("executionCount", 80, SwingConstants.RIGHT, Integer.class);
	public Column COMMISSIONS = new Column("commissions", 80, SwingConstants.RIGHT, Double.class);
	public Column MAX_DRAWDOWN = new Column("maxDrawdown", 80, SwingConstants.RIGHT, Double.class);

	/**
	 * Array order differs from declaration order: NET_PROFIT comes before GROSS_PROFIT and
	 * GROSS_LOSS.
	 */
	public Column[] ALL = { SYMBOL, PARAMETERS, START_TIME, END_TIME, NET_PROFIT, GROSS_PROFIT, GROSS_LOSS, EXECUTIONS, COMMISSIONS, MAX_DRAWDOWN };
}
