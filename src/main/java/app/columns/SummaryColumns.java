/*
 * Defines column descriptors for summary tables and groups them into named arrays, each of which
 * begins with ACCOUNT and ends with CLOSE. As with the position columns, each descriptor is a
 * single object referenced from every array that lists it, and each formatted column owns a
 * separate ColumnFormatter.
 */
package app.columns;

import format.ColumnFormatter;
import javax.swing.SwingConstants;

public interface SummaryColumns {

    Column ACCOUNT = new Column("accountName", 100, SwingConstants.LEFT, String.class);
    Column ACCOUNT_CURRENCY = new Column("accountCurrency", 100, SwingConstants.CENTER, String.class);
    Column QUANTITY = new Column("quantity", 90, SwingConstants.RIGHT, Integer.class);
    Column AVG_PRICE = new Column("avgPrice", 90, SwingConstants.RIGHT, Double.class);
    /**
     * Keyed "pnl", the same key as PositionColumns2.REALIZED_PNL.
     */
    Column PNL = new Column("pnl", 90, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column PIPS = new Column("pips", 70, SwingConstants.RIGHT, Double.class);
    Column SYMBOL = new Column("symbolDisplay", 120, SwingConstants.LEFT, String.class);
    Column AVG_BUY = new Column("buyPrice", 70, SwingConstants.RIGHT, Double.class);
    Column BUY_QUANTITY = new Column("buyQuantity", 70, SwingConstants.RIGHT, Integer.class);
    Column BUY_PNL = new Column("buyPnl", 80, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column AVG_SELL = new Column("sellPrice", 70, SwingConstants.RIGHT, Double.class);
    Column SELL_QUANTITY = new Column("sellQuantity", 70, SwingConstants.RIGHT, Integer.class);
    Column SELL_PNL = new Column("sellPnl", 80, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column BUY_PIPS = new Column("buyPips", 60, SwingConstants.RIGHT, Double.class);
    Column SELL_PIPS = new Column("sellPips", 60, SwingConstants.RIGHT, Double.class);
    /**
     * CLOSE_BUY and CLOSE_SELL are Double-typed and formatted, unlike CLOSE, which has no value
     * class.
     */
    Column CLOSE_BUY = new Column("closeBuyPrice", 80, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column CLOSE_SELL = new Column("closeSellPrice", 80, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column BID_PRICE = new Column("bidPrice", 60, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column ASK_PRICE = new Column("askPrice", 60, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column SPREAD = new Column("spread", 60, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column LAST_PRICE = new Column("lastPrice", 80, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column LAST_TIMESTAMP = new Column("lastTimestamp", 110, SwingConstants.RIGHT, Long.class);
    Column CHANGE = new Column("change", 70, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column HIGH = new Column("high", 60, SwingConstants.RIGHT, Double.class);
    Column LOW = new Column("low", 60, SwingConstants.RIGHT, Double.class);
    Column ROLL = new Column("roll", 80, SwingConstants.RIGHT, Double.class);
    /**
     * Built the same way as PositionColumns2.CLOSE but with the integer 65 instead of 90.
     */
    Column CLOSE = new Column("close", 65, new ColumnFormatter());
    /**
     * Of the arrays below, only FXCM_NET lists the four NET_ stop and limit columns.
     */
    Column NET_STOP_TRAIL_PRICE = new Column("netStopTrailPrice", 70, SwingConstants.RIGHT, Double.class);
    Column NET_STOP_PL = new Column("netStopOrderPL", 60, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column NET_LIMIT_PRICE = new Column("netLimitPrice", 70, SwingConstants.RIGHT, Double.class);
    Column NET_LIMIT_PL = new Column("netLimitOrderPL", 60, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column SERVICE_NAME = new Column("serviceName", 100, SwingConstants.LEFT);
    Column CONNECTION_NAME = new Column("connectionName", 100, SwingConstants.LEFT);

    /**
     * CLOSE_SELL comes before CLOSE_BUY here, while both FXCM arrays list CLOSE_BUY first.
     */
    Column[] OANDA = {
            ACCOUNT, ACCOUNT_CURRENCY, SYMBOL, QUANTITY, AVG_PRICE,
            CLOSE_SELL, CLOSE_BUY,
            PNL, PIPS,
            CLOSE
    };

    /**
     * Same entries, in the same order, as the array above.
     */
    Column[] SAXO_BANK = {
            ACCOUNT, ACCOUNT_CURRENCY, SYMBOL, QUANTITY, AVG_PRICE,
            CLOSE_SELL, CLOSE_BUY,
            PNL, PIPS,
            CLOSE
    };
    
    /**
     * The only array here with bid, ask, spread, last price, timestamp, change, high and low
     * columns.
     */
    Column[] CQG = {
            ACCOUNT, SYMBOL, QUANTITY, AVG_PRICE, PNL,
            BID_PRICE, ASK_PRICE, SPREAD, LAST_PRICE, LAST_TIMESTAMP,
            CHANGE, HIGH, LOW,
            CLOSE
    };

    /**
     * Sell-side columns come before CLOSE_BUY and CLOSE_SELL and buy-side columns after them, so
     * the two price columns sit between AVG_SELL and AVG_BUY; ROLL appears only in this array.
     */
    Column[] FXCM = {
            ACCOUNT, SYMBOL,
            SELL_PNL, SELL_PIPS, SELL_QUANTITY, AVG_SELL, CLOSE_BUY, CLOSE_SELL,
            AVG_BUY, BUY_QUANTITY, BUY_PNL, BUY_PIPS,
            PNL, PIPS, ROLL,
            CLOSE
    };

    /**
     * Drops SELL_PIPS, BUY_PIPS and ROLL from FXCM, and inserts the four NET_ stop and limit
     * columns just before CLOSE.
     */
    Column[] FXCM_NET = {
            ACCOUNT, SYMBOL, SELL_PNL, SELL_QUANTITY, AVG_SELL,
            CLOSE_BUY, CLOSE_SELL,
            AVG_BUY, BUY_QUANTITY, BUY_PNL,
            PNL, PIPS,
            NET_STOP_TRAIL_PRICE, NET_STOP_PL, NET_LIMIT_PRICE, NET_LIMIT_PL,
            CLOSE
    };
}
