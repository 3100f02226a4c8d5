/*
 * Defines column descriptors keyed by order fields such as ticket, action, quantity and fill
 * price, and groups them into ordered arrays that choose which of those columns appear and in what
 * sequence. Each constant is built once, when the interface is initialised. It passes to the
 * Column constructor a key string, a number, a SwingConstants horizontal alignment, a fresh
 * ColumnComparator and, for numeric or date values, a Class token. The arrays hold references to
 * the shared constants rather than copies, so editing one constant's definition changes it in
 * every array that lists it.
 */
package app.columns;

import java.util.Date;

import table.ColumnComparator;
import javax.swing.SwingConstants;

/**
 * Fields declared in an interface are implicitly public, static and final, so these constants are
 * read through the interface name and shared by every implementer.
 */
public interface OrderColumns {
    /**
     * Each constant gets its own new ColumnComparator, so no comparator object is shared between
     * columns. Every constant that passes a Class token aligns RIGHT; of those without one, only
     * STATUS and GROUP_COLOR align RIGHT.
     */
    Column ACCOUNT_NAME = new Column("accountName", 60, SwingConstants.LEFT, new ColumnComparator());
    Column TICKET = new Column("ticket", 90, SwingConstants.LEFT, new ColumnComparator());
    Column SYMBOL = new Column("symbolDisplay", 70, SwingConstants.LEFT, new ColumnComparator());
    Column EXCHANGE = new Column("exchange", 75, SwingConstants.LEFT, new ColumnComparator());
    Column TRADE_ROUTE = new Column("tradeRoute", 90, SwingConstants.LEFT, new ColumnComparator());
    /**
     * ORDER_DATE passes Date.class, whereas FILL_TIME below passes Long.class for lastFillTime, so
     * the two time columns carry different value types.
     */
    Column ORDER_DATE = new Column("orderDate", 80, SwingConstants.RIGHT, new ColumnComparator(), Date.class);
    /**
     * EXPIRES, ACTION and TYPE are the only CENTER-aligned constants.
     */
    Column EXPIRES = new Column("adjustedExpires", 75, SwingConstants.CENTER, new ColumnComparator());
    Column ACTION = new Column("action", 60, SwingConstants.CENTER, new ColumnComparator());
    /**
     * QUANTITY and FILL_QTY are the only constants typed Integer.class; the price, P/L and
     * commission columns use Double.class.
     */
    Column QUANTITY = new Column("adjustedQuantity", 60, SwingConstants.RIGHT, new ColumnComparator(), Integer.class);
    Column TYPE = new Column("type", 60, SwingConstants.CENTER, new ColumnComparator());
    Column ORDER_PRICE = new Column("orderPrice", 70, SwingConstants.RIGHT, new ColumnComparator(), Double.class);
    Column TRIGGER_PRICE = new Column("adjustedTriggerPrice", 70, SwingConstants.RIGHT, new ColumnComparator(), Double.class);
    Column STOP_TRAIL_PRICE = new Column("stopTrailOrderPrice", 70, SwingConstants.RIGHT, new ColumnComparator(), Double.class);
    Column STOP_PL = new Column("stopOrderPL", 60, SwingConstants.RIGHT, new ColumnComparator(), Double.class);
    Column LIMIT_PRICE = new Column("limitOrderPrice", 70, SwingConstants.RIGHT, new ColumnComparator(), Double.class);
    Column LIMIT_PL = new Column("limitOrderPL", 60, SwingConstants.RIGHT, new ColumnComparator(), Double.class);
    Column COMMISSION = new Column("commission", 60, SwingConstants.RIGHT, new ColumnComparator(), Double.class);
    Column FILL_PRICE = new Column("avgFillPrice", 60, SwingConstants.RIGHT, new ColumnComparator(), Double.class);
    Column FILL_QTY = new Column("filled", 60, SwingConstants.RIGHT, new ColumnComparator(), Integer.class);
    Column FILL_TIME = new Column("lastFillTime", 80, SwingConstants.RIGHT, new ColumnComparator(), Long.class);
    Column STATUS = new Column("status", 60, SwingConstants.RIGHT, new ColumnComparator());
    Column GROUP_COLOR = new Column("groupColor", 60, SwingConstants.RIGHT, new ColumnComparator());
    Column SERVICE_NAME = new Column("serviceName", 100, SwingConstants.LEFT, new ColumnComparator());
    Column CONNECTION_NAME = new Column("connectionName", 100, SwingConstants.LEFT, new ColumnComparator());
    Column TRADE_ID = new Column("tradeId", 100, SwingConstants.LEFT, new ColumnComparator());
    Column CHAIN_ID = new Column("chainId", 100, SwingConstants.LEFT, new ColumnComparator());
    /**
     * SYMBOL2 uses the key symbolDisplay2 rather than SYMBOL's symbolDisplay, and only the last
     * two arrays list it.
     */
    Column SYMBOL2 = new Column("symbolDisplay2", 70, SwingConstants.LEFT, new ColumnComparator());

    /**
     * Baseline layout of 17 entries: account, ticket, symbol, order date, expiry, action,
     * quantity, type, the order, stop and limit price and P/L group, fill price and quantity,
     * status and group color. Five later arrays repeat it entry for entry, but each is a separate
     * array object, so editing one leaves the others unchanged.
     */
    Column[] FXCM = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        ORDER_DATE,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        FILL_PRICE,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };
    
    /**
     * Differs from the first array by dropping ORDER_DATE and inserting TRIGGER_PRICE right after
     * ORDER_PRICE, still 17 entries.
     */
    Column[] OANDA = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        TRIGGER_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        FILL_PRICE,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };
    
    /**
     * Same sequence as the array above; TRIGGER_PRICE appears only in these two arrays.
     */
    Column[] SAXO_BANK = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        TRIGGER_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        FILL_PRICE,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };
    
    /**
     * Identical to the first array, with ORDER_DATE in fourth place.
     */
    Column[] FOREX = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        ORDER_DATE,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        FILL_PRICE,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };
    
    /**
     * Replaces ORDER_DATE with EXCHANGE after SYMBOL; the next array and one later array share
     * this exact layout.
     */
    Column[] TDA = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        EXCHANGE,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        FILL_PRICE,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };
    
    /**
     * Same 17 entries as the array above.
     */
    Column[] IB = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        EXCHANGE,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        FILL_PRICE,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };  
    
    /**
     * The only array with TRADE_ROUTE, placed between SYMBOL and ORDER_DATE, which gives 18
     * entries.
     */
    Column[] RITHMIC = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        TRADE_ROUTE,
        ORDER_DATE,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        FILL_PRICE,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };      
    
    /**
     * Repeats the first array's layout.
     */
    Column[] TK = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        ORDER_DATE,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        FILL_PRICE,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };      
    
    /**
     * Repeats the first array's layout.
     */
    Column[] CQG = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        ORDER_DATE,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        FILL_PRICE,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };  
    
    /**
     * Same EXCHANGE-based layout as the two earlier arrays that put EXCHANGE where ORDER_DATE
     * would be.
     */
    Column[] DITTO = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        EXCHANGE,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        FILL_PRICE,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };  
    
    /**
     * EXCHANGE-based layout with two changes: FILL_PRICE moves up directly after ORDER_PRICE, and
     * COMMISSION sits between LIMIT_PL and FILL_QTY, giving 18 entries.
     */
    Column[] TS = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        EXCHANGE,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        FILL_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        COMMISSION,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };      
    
    /**
     * Matches the first array.
     */
    Column[] SIM = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        ORDER_DATE,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        FILL_PRICE,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };      
    
    /**
     * Like the first array, except that FILL_PRICE comes right after ORDER_PRICE instead of after
     * LIMIT_PL; COMMISSION is not added here.
     */
    Column[] OEC = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        ORDER_DATE,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        FILL_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };      
    
    /**
     * Matches the first array.
     */
    Column[] TRADIER = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        ORDER_DATE,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        FILL_PRICE,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };      
    
    /**
     * First-array layout with COMMISSION added between LIMIT_PL and FILL_PRICE, giving 18 entries;
     * the next array is identical.
     */
    Column[] QT = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        ORDER_DATE,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        COMMISSION,
        FILL_PRICE,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };      
    
    /**
     * Same as the array above. COMMISSION appears in only three arrays: this one, the one above
     * and the earlier one that also moves FILL_PRICE.
     */
    Column[] DW = {
        ACCOUNT_NAME,
        TICKET,
        SYMBOL,
        ORDER_DATE,
        EXPIRES,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE,
        STOP_TRAIL_PRICE,
        STOP_PL,
        LIMIT_PRICE,
        LIMIT_PL,
        COMMISSION,
        FILL_PRICE,
        FILL_QTY,
        STATUS,
        GROUP_COLOR
    };
    
    /**
     * A short six-entry list that leads with SYMBOL2 and omits the account, ticket, fill and
     * status columns; ACTION comes before EXPIRES here, the reverse of every other array.
     */
    Column[] OCO = {
        SYMBOL2,
        ACTION,
        EXPIRES,
        QUANTITY,
        TYPE,
        ORDER_PRICE
    };
    
    /**
     * Same as the array above minus EXPIRES, leaving five entries.
     */
    Column[] GAIN_OCO = {
        SYMBOL2,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE
    };
}
