/*
 * Declares the trade-table Column constants and lists all twelve in ALL in declaration order.
 * Every numeric column carries a Long, Integer or Double value class and is right-aligned.
 */
package app.columns;

import javax.swing.SwingConstants;

import app.renderers.ColumnValueFormatter;

/** Columns used by trades tables */
@SuppressWarnings("nls")
public interface TradeColumns {

	Column ID = new Column("id", 70, SwingConstants.LEFT);
	Column SYMBOL = new Column("symbol", 70, SwingConstants.LEFT);
	/**
	 * TIME is typed Long rather than Date, unlike the expiry column in the symbol tables.
	 */
	Column TIME = new Column("time", 155, SwingConstants.RIGHT, Long.class);
	Column ACTION = new Column("action", 80, SwingConstants.CENTER);
	Column QUANTITY = new Column("quantity", 70, SwingConstants.RIGHT, Integer.class);
	Column AVG_PRICE = new Column("avgPrice", 80, SwingConstants.RIGHT, Double.class);
	Column ENTRY_PRICE = new Column("entryPrice", 80, SwingConstants.RIGHT, Double.class);
	Column TYPE = new Column("type", 80, SwingConstants.CENTER);
	/**
	 * PNL alone gets a ColumnValueFormatter. The other Double columns, such as PIPS and
	 * COMMISSION, pass none.
	 */
	Column PNL = new Column("pnl", 80, SwingConstants.RIGHT, new ColumnValueFormatter(), Double.class);
	Column PIPS = new Column("pips", 80, SwingConstants.RIGHT, Double.class);
	Column COMMISSION = new Column("commission", 80, SwingConstants.RIGHT, Double.class);
	Column POSITION = new Column("position", 80, SwingConstants.RIGHT, Integer.class);

	Column[] ALL = { ID, SYMBOL, TIME, ACTION, QUANTITY, AVG_PRICE, ENTRY_PRICE, TYPE, PNL, PIPS, COMMISSION, POSITION };
}
