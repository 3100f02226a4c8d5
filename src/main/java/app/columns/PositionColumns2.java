/*
 * Defines shared column descriptors for position tables as interface constants, then groups them
 * into named arrays that set which columns each array lists and in what order. Each Column is
 * created once, when the interface is initialized. The arrays hold references to those same
 * objects, so one descriptor can appear in many arrays without being copied. Every array begins
 * with ACCOUNT and ends with CLOSE. The descriptors must be declared above the arrays, because an
 * interface field initializer cannot refer by simple name to a field declared later.
 */
package app.columns;

import format.ColumnFormatter;
import javax.swing.SwingConstants;

public interface PositionColumns2 {

    /**
     * The form used here takes a key string, an integer, a SwingConstants alignment and a value
     * class; the key "accountName" is also used by SummaryColumns.ACCOUNT.
     */
    Column ACCOUNT = new Column("accountName", 100, SwingConstants.LEFT, String.class);
    Column ACCOUNT_CURRENCY = new Column("accountCurrency", 100, SwingConstants.CENTER, String.class);
    Column TICKET = new Column("ticket", 100, SwingConstants.LEFT, String.class);
    /**
     * The key is "symbolDisplay", not the "symbol" key that ScanColumns.SYMBOL uses.
     */
    Column SYMBOL = new Column("symbolDisplay", 130, SwingConstants.LEFT, String.class);
    /**
     * EXCHANGE, PRIMARY_EXCHANGE and CURRENCY use the three-argument form, which has no value
     * class.
     */
    Column EXCHANGE = new Column("exchange", 80, SwingConstants.LEFT);
    Column PRIMARY_EXCHANGE = new Column("primaryExchange", 100, SwingConstants.LEFT);
    Column CURRENCY = new Column("currency", 70, SwingConstants.CENTER);
    Column QUANTITY = new Column("quantity", 90, SwingConstants.RIGHT, Integer.class);
    Column ENTRY_PRICE = new Column("entryPrice", 110, SwingConstants.RIGHT, Double.class);
    Column CLOSED_QUANTITY = new Column("closedQuantity", 70, SwingConstants.RIGHT, Integer.class);
    Column AVG_CLOSE_PRICE = new Column("avgClosePrice", 110, SwingConstants.RIGHT, Double.class);
    Column STOP_TRAIL_PRICE = new Column("stopTrailPrice", 100, SwingConstants.RIGHT, Double.class);
    /**
     * Each formatted column gets its own new ColumnFormatter instance; no formatter object is
     * shared between columns.
     */
    Column STOP_PL = new Column("stopOrderPL", 90, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column LIMIT_PRICE = new Column("limitPrice", 90, SwingConstants.RIGHT, Double.class);
    Column LIMIT_PL = new Column("limitOrderPL", 90, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column UNREALIZED_PNL = new Column("unrealizedPnL", 110, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column RAW_UNREALIZED_PNL = new Column("rawUnrealizedPnL", 110, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    /**
     * The constant name and the key differ: REALIZED_PNL is keyed "pnl", the same key as
     * SummaryColumns.PNL.
     */
    Column REALIZED_PNL = new Column("pnl", 100, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column NET_PNL = new Column("netPnl", 80, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column MARKET_VALUE = new Column("marketValue", 110, SwingConstants.RIGHT, Double.class);
    Column RAW_MARKET_VALUE = new Column("rawMarketValue", 110, SwingConstants.RIGHT, Double.class);
    Column PIPS = new Column("pips", 50, SwingConstants.RIGHT, Double.class);
    Column ROLL = new Column("roll", 40, SwingConstants.RIGHT, Double.class);
    Column BID_PRICE = new Column("bidPrice", 60, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column ASK_PRICE = new Column("askPrice", 60, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column SPREAD = new Column("spread", 60, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column LAST_PRICE = new Column("lastPrice", 100, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    /**
     * LAST_TIMESTAMP and OPEN_TIME are the only Long-typed columns here.
     */
    Column LAST_TIMESTAMP = new Column("lastTimestamp", 110, SwingConstants.RIGHT, Long.class);
    Column OPEN_TIME = new Column("openTime", 130, SwingConstants.RIGHT, Long.class);
    Column CHANGE = new Column("change", 70, SwingConstants.RIGHT, new ColumnFormatter(), Double.class);
    Column HIGH = new Column("high", 60, SwingConstants.RIGHT, Double.class);
    Column LOW = new Column("low", 60, SwingConstants.RIGHT, Double.class);
    Column COMMISSION = new Column("commission", 100, SwingConstants.RIGHT, Double.class);
    Column INITIAL_MARGIN = new Column("initialMargin", 110, SwingConstants.RIGHT, Double.class);
    Column MAINTENANCE_MARGIN = new Column("maintenanceMargin", 110, SwingConstants.RIGHT, Double.class);
    /**
     * CLOSE is the only descriptor here built without an alignment or a value class; it gets just
     * a key, an integer and a formatter.
     */
    Column CLOSE = new Column("close", 90, new ColumnFormatter());
    Column SERVICE_NAME = new Column("serviceName", 100, SwingConstants.LEFT);
    Column CONNECTION_NAME = new Column("connectionName", 100, SwingConstants.LEFT);

    /**
     * In this array UNREALIZED_PNL comes after the stop and limit group, which runs
     * STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL.
     */
    Column[] FOREX = {
            ACCOUNT, SYMBOL, QUANTITY, ENTRY_PRICE,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            UNREALIZED_PNL,
            PIPS, BID_PRICE, ASK_PRICE, SPREAD, LAST_TIMESTAMP, HIGH, LOW, CHANGE,
            CLOSE
    };

    /**
     * Same as FOREX except that PIPS and SPREAD are dropped and LAST_PRICE is added before
     * LAST_TIMESTAMP.
     */
    Column[] RITHMIC = {
            ACCOUNT, SYMBOL, QUANTITY, ENTRY_PRICE,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            UNREALIZED_PNL,
            BID_PRICE, ASK_PRICE, LAST_PRICE, LAST_TIMESTAMP, HIGH, LOW, CHANGE,
            CLOSE
    };

    /**
     * UNREALIZED_PNL moves ahead of the stop and limit group, and the array has no PIPS, SPREAD or
     * LAST_PRICE.
     */
    Column[] TK = {
            ACCOUNT, SYMBOL, QUANTITY, ENTRY_PRICE,
            UNREALIZED_PNL,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            BID_PRICE, ASK_PRICE, LAST_TIMESTAMP, HIGH, LOW, CHANGE,
            CLOSE
    };

    /**
     * Same lead as the array above plus LAST_PRICE; this is the only array that lists COMMISSION,
     * INITIAL_MARGIN and MAINTENANCE_MARGIN.
     */
    Column[] OEC = {
            ACCOUNT, SYMBOL, QUANTITY, ENTRY_PRICE,
            UNREALIZED_PNL,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            BID_PRICE, ASK_PRICE, LAST_PRICE, LAST_TIMESTAMP, HIGH, LOW, CHANGE,
            COMMISSION, INITIAL_MARGIN, MAINTENANCE_MARGIN,
            CLOSE
    };

    /**
     * Has no bid, ask or spread columns, and adds OPEN_TIME just before CLOSE.
     */
    Column[] CQG = {
            ACCOUNT, SYMBOL, QUANTITY, ENTRY_PRICE,
            UNREALIZED_PNL,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            LAST_PRICE, LAST_TIMESTAMP, HIGH, LOW, CHANGE,
            OPEN_TIME,
            CLOSE
    };

    /**
     * TICKET sits between ACCOUNT and SYMBOL, and this is the only array that lists ROLL.
     */
    Column[] FXCM = {
            ACCOUNT, TICKET, SYMBOL, QUANTITY, ENTRY_PRICE,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            UNREALIZED_PNL,
            PIPS, SPREAD, ROLL, OPEN_TIME,
            CLOSE
    };

    /**
     * Only this array and the next one list ACCOUNT_CURRENCY, CLOSED_QUANTITY, AVG_CLOSE_PRICE and
     * REALIZED_PNL.
     */
    Column[] OANDA = {
            ACCOUNT, ACCOUNT_CURRENCY, TICKET, SYMBOL, QUANTITY, ENTRY_PRICE, CLOSED_QUANTITY, AVG_CLOSE_PRICE,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            REALIZED_PNL, UNREALIZED_PNL,
            PIPS, SPREAD, OPEN_TIME,
            CLOSE
    };

    /**
     * Same entries, in the same order, as the array above.
     */
    Column[] SAXO_BANK = {
            ACCOUNT, ACCOUNT_CURRENCY, TICKET, SYMBOL, QUANTITY, ENTRY_PRICE, CLOSED_QUANTITY, AVG_CLOSE_PRICE,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            REALIZED_PNL, UNREALIZED_PNL,
            PIPS, SPREAD, OPEN_TIME,
            CLOSE
    };

    /**
     * The only array with CURRENCY; ENTRY_PRICE is placed after the stop and limit group, next to
     * UNREALIZED_PNL and MARKET_VALUE, and there is no LAST_TIMESTAMP.
     */
    Column[] IB = {
            ACCOUNT, SYMBOL, EXCHANGE, CURRENCY, QUANTITY,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            ENTRY_PRICE, UNREALIZED_PNL, MARKET_VALUE,
            BID_PRICE, ASK_PRICE, LAST_PRICE, HIGH, LOW, CHANGE,
            CLOSE
    };

    /**
     * Adds EXCHANGE after SYMBOL, and lists PIPS and MARKET_VALUE ahead of the bid, ask and last
     * quotes.
     */
    Column[] TDA = {
            ACCOUNT, SYMBOL, EXCHANGE, QUANTITY, ENTRY_PRICE,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            UNREALIZED_PNL,
            PIPS, MARKET_VALUE, BID_PRICE, ASK_PRICE, LAST_PRICE,
            LAST_TIMESTAMP, HIGH, LOW, CHANGE,
            CLOSE
    };

    Column[] DITTO_TRADE = {
            ACCOUNT, SYMBOL, EXCHANGE, QUANTITY, ENTRY_PRICE,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            UNREALIZED_PNL,
            MARKET_VALUE, LAST_PRICE,
            LAST_TIMESTAMP, HIGH, LOW, CHANGE,
            CLOSE
    };

    /**
     * Same entries, in the same order, as the array above.
     */
    Column[] TS = {
            ACCOUNT, SYMBOL, EXCHANGE, QUANTITY, ENTRY_PRICE,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            UNREALIZED_PNL,
            MARKET_VALUE, LAST_PRICE,
            LAST_TIMESTAMP, HIGH, LOW, CHANGE,
            CLOSE
    };

    /**
     * Same as the two arrays above but without EXCHANGE.
     */
    Column[] TRADIER = {
            ACCOUNT, SYMBOL, QUANTITY, ENTRY_PRICE,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            UNREALIZED_PNL,
            MARKET_VALUE, LAST_PRICE, LAST_TIMESTAMP, HIGH, LOW, CHANGE,
            CLOSE
    };

    /**
     * Ends its quote columns at LAST_TIMESTAMP, with no HIGH, LOW or CHANGE.
     */
    Column[] QT = {
            ACCOUNT, SYMBOL, QUANTITY, ENTRY_PRICE,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            UNREALIZED_PNL,
            MARKET_VALUE, LAST_PRICE, LAST_TIMESTAMP,
            CLOSE
    };

    /**
     * Lists bid and ask but no LAST_PRICE or LAST_TIMESTAMP.
     */
    Column[] DW = {
            ACCOUNT, SYMBOL, QUANTITY, ENTRY_PRICE,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            UNREALIZED_PNL,
            MARKET_VALUE, BID_PRICE, ASK_PRICE,
            CLOSE
    };

    /**
     * Combines TICKET with the full set of bid, ask, spread and last-price quotes.
     */
    Column[] SIM = {
            ACCOUNT, TICKET, SYMBOL, QUANTITY, ENTRY_PRICE,
            STOP_TRAIL_PRICE, STOP_PL, LIMIT_PRICE, LIMIT_PL,
            UNREALIZED_PNL,
            BID_PRICE, ASK_PRICE, SPREAD, LAST_PRICE,
            LAST_TIMESTAMP,
            CLOSE
    };
}
