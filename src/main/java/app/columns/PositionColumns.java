/*
 * Declares position-table Column constants and nine fixed column sets. The arrays reference the
 * same constant objects rather than separate ones. ACCOUNT, SYMBOL and PNL appear in all nine
 * sets; the other columns vary from set to set.
 */
package app.columns;

import javax.swing.SwingConstants;

import format.ColumnFormatter;

@SuppressWarnings("nls")
public interface PositionColumns {

	Column ACCOUNT = new Column("accountName", 120, SwingConstants.LEFT, String.class);
	Column ACCOUNT_CURRENCY = new Column("accountCurrency", 100, SwingConstants.CENTER, String.class);
	Column TICKET = new Column("ticket", 120, SwingConstants.CENTER, String.class);
	Column SYMBOL = new Column("symbolDisplay", 150, SwingConstants.LEFT, String.class);
	Column CURRENCY = new Column("currency", 70, SwingConstants.CENTER);
	Column QUANTITY = new Column("quantity", 90, SwingConstants.RIGHT, Integer.class);
	Column OPEN_PRICE = new Column("openPrice", 90, SwingConstants.RIGHT, Double.class);
	Column CLOSE_PRICE = new Column("avgClosePrice", 90, SwingConstants.RIGHT, Double.class);
	/**
	 * PNL and NET_PNL are the only columns here with a formatter. They use format.ColumnFormatter,
	 * not the ColumnValueFormatter used by the backtest and trade columns.
	 */
	Column PNL = new Column("pnl", 100, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
	Column PIPS = new Column("pips", 80, SwingConstants.RIGHT, Double.class);
	Column NET_PNL = new Column("netPnl", 90, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
	Column OPEN_TIME = new Column("openTime", 120, SwingConstants.RIGHT, Long.class);
	Column CLOSE_TIME = new Column("closeTime", 120, SwingConstants.RIGHT, Long.class);
	Column ROLL = new Column("roll", 60, SwingConstants.RIGHT, Double.class);
	Column COMMISSION = new Column("commission", 100, SwingConstants.RIGHT, Double.class);

	/**
	 * SERVICE_NAME, CONNECTION_NAME and CURRENCY are declared but placed in none of the sets
	 * below.
	 */
	Column SERVICE_NAME = new Column("serviceName", 100, SwingConstants.LEFT);
	Column CONNECTION_NAME = new Column("connectionName", 100, SwingConstants.LEFT);

	/**
	 * The first two sets alone include TICKET, PIPS and OPEN_TIME. Only the first has NET_PNL,
	 * which the second replaces with ROLL.
	 */
	Column[] FOREX = { ACCOUNT, TICKET, SYMBOL, QUANTITY, OPEN_PRICE, CLOSE_PRICE, PNL, PIPS, NET_PNL, OPEN_TIME, CLOSE_TIME };
	Column[] FXCM = { ACCOUNT, TICKET, SYMBOL, QUANTITY, OPEN_PRICE, CLOSE_PRICE, PNL, PIPS, ROLL, OPEN_TIME, CLOSE_TIME };
	Column[] OEC = { ACCOUNT, SYMBOL, QUANTITY, OPEN_PRICE, CLOSE_PRICE, PNL, COMMISSION };
	/**
	 * This set and the next hold identical columns and are the only ones with ACCOUNT_CURRENCY.
	 */
	Column[] OANDA = { ACCOUNT, ACCOUNT_CURRENCY, SYMBOL, QUANTITY, OPEN_PRICE, CLOSE_PRICE, PNL, CLOSE_TIME };
	Column[] SAXO_BANK = { ACCOUNT, ACCOUNT_CURRENCY, SYMBOL, QUANTITY, OPEN_PRICE, CLOSE_PRICE, PNL, CLOSE_TIME };
	Column[] SIM = { ACCOUNT, SYMBOL, QUANTITY, OPEN_PRICE, CLOSE_PRICE, PNL, COMMISSION, CLOSE_TIME };
	Column[] CQG = { ACCOUNT, SYMBOL, QUANTITY, OPEN_PRICE, CLOSE_PRICE, PNL, CLOSE_TIME };
	/**
	 * The final set drops even QUANTITY, keeping only ACCOUNT, SYMBOL and PNL.
	 */
	Column[] QT = { ACCOUNT, SYMBOL, QUANTITY, PNL };
	Column[] RITHMIC = { ACCOUNT, SYMBOL, PNL };
}
