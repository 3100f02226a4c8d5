/*
 * Declares the order log's Column constants and lists them in ALL in declaration order. Each
 * passes a key, a second LBL_ string, a number, an alignment and an explicit value class.
 */
package app.columns;

import javax.swing.SwingConstants;

@SuppressWarnings("nls")
public interface OrderLogColumns {

	/**
	 * TIME is the only Long column and the only right-aligned one here; all the others are String
	 * and left-aligned.
	 */
	Column TIME = new Column("time", "LBL_TIME", 140, SwingConstants.RIGHT, Long.class);
	Column TYPE = new Column("type", "LBL_TYPE", 70, SwingConstants.LEFT, String.class);
	Column ACTION = new Column("action", "LBL_ACTION", 100, SwingConstants.LEFT, String.class);
	Column CONNECTION = new Column("connection", "LBL_CONNECTION", 90, SwingConstants.LEFT, String.class);
	Column SYMBOL = new Column("symbolExchange", "LBL_SYMBOL", 100, SwingConstants.LEFT, String.class);
	Column ORDER_STATUS = new Column("orderStatus", "LBL_ORDER_STATUS", 100, SwingConstants.LEFT, String.class);
	Column MESSAGE = new Column("message", "LBL_MESSAGE", 500, SwingConstants.LEFT, String.class);

	Column[] ALL = { TIME, TYPE, ACTION, CONNECTION, SYMBOL, ORDER_STATUS, MESSAGE };
}
