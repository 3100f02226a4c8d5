/*
 * Declares the columns of a trade table as constants, each built from a field key, an integer, an
 * alignment, an optional ColumnValueFormatter and, for most, a value class. They are gathered into
 * the ALL array below.
 */
package app.columns;

import app.renderers.ColumnValueFormatter;
import javax.swing.SwingConstants;

public interface TradeFields {

	public static final Column TRADE_NO = new Column("tradeNumber", 60, SwingConstants.RIGHT, Integer.class);
	/**
	 * Built with the three-argument form, so no value class is passed.
	 */
	public static final Column SYMBOL = new Column("symbol", 70, SwingConstants.LEFT);
	public static final Column QUANTITY = new Column("quantity", 70, SwingConstants.RIGHT, Integer.class);
	public static final Column ENTRY_PRICE = new Column("entryPrice", 80, SwingConstants.RIGHT, Double.class);
	public static final Column EXIT_PRICE = new Column("exitPrice", 80, SwingConstants.RIGHT, Double.class);
	/**
	 * Entry and exit times are typed Long, not Date.
	 */
	public static final Column ENTRY_TIME = new Column("entryTime", 80, SwingConstants.RIGHT, Long.class);
	public static final Column EXIT_TIME = new Column("exitTime", 80, SwingConstants.RIGHT, Long.class);
	/**
	 * Each PnL-style column gets its own ColumnValueFormatter instance from app.renderers rather
	 * than a QuoteFormatter.
	 */
	public static final Column PNL = new Column("pnl", 80, SwingConstants.RIGHT, new ColumnValueFormatter(), Double.class);
	/**
	 * A separate object from QuoteFields.PIPS. It has the same key but passes 80 instead of 55 and
	 * carries a formatter.
	 */
	public static final Column PIPS = new Column("pips", 80, SwingConstants.RIGHT, new ColumnValueFormatter(), Double.class);
	public static final Column COMMISSION = new Column("commission", 80, SwingConstants.RIGHT, Double.class);
	public static final Column POSITION = new Column("position", 80, SwingConstants.RIGHT, Integer.class);
	public static final Column CUMULATIVE_PNL = new Column("cumulativePnl", 80, SwingConstants.RIGHT, new ColumnValueFormatter(), Double.class);
	public static final Column CUMULATIVE_COM = new Column("cumulativeCommission", 80, SwingConstants.RIGHT, Double.class);
    /**
     * Keys use an upper-case prefix with a Pnl suffix, such as MAEPnl, not the bare constant name.
     */
    public static final Column MAE = new Column("MAEPnl", 80, SwingConstants.RIGHT, Double.class);
    public static final Column MFE = new Column("MFEPnl", 80, SwingConstants.RIGHT, Double.class);
    public static final Column ETD = new Column("ETDPnl", 80, SwingConstants.RIGHT, Double.class);
	public static final Column BARS = new Column("bars", 80, SwingConstants.RIGHT, Integer.class);
	/**
	 * Uses the shorthand array initializer, which is allowed only in a declaration like this one.
	 */
	public static final Column[] ALL = 
	{
		TRADE_NO,
	    SYMBOL,
	    QUANTITY,
	    ENTRY_PRICE,
	    EXIT_PRICE,
	    ENTRY_TIME,
	    EXIT_TIME,
	    PNL,
        PIPS,
	    COMMISSION,
	    CUMULATIVE_PNL,
		CUMULATIVE_COM,
		MAE,
		MFE,
		ETD,
		BARS
	};
}
