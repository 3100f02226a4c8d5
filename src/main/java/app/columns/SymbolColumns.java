/*
 * Declares Column constants for symbol tables and lists all twenty-two in ALL in declaration
 * order. Several constants share one key and differ only in their number. None of them carries a
 * formatter.
 */
package app.columns;

import java.util.Date;

import javax.swing.SwingConstants;

/** Columns used by tables that display symbols. */
@SuppressWarnings("nls")
public interface SymbolColumns {

	Column UNDERLYING = new Column("underlying", 85, SwingConstants.LEFT);
	Column SYMBOL = new Column("symbolDisplay", 80, SwingConstants.LEFT);
	/**
	 * OPTION_SYMBOL and ORDER_TICKET_SYMBOL reuse SYMBOL's "symbolDisplay" key, with the numbers
	 * 180 and 170 instead of 80.
	 */
	Column OPTION_SYMBOL = new Column("symbolDisplay", 180, SwingConstants.LEFT);
	Column ORDER_TICKET_SYMBOL = new Column("symbolDisplay", 170, SwingConstants.LEFT);
	Column TYPE = new Column("type", 60, SwingConstants.CENTER);
	/**
	 * EXPIRY_DATE is the only column typed as java.util.Date, which is the reason for that import.
	 */
	Column EXPIRY_DATE = new Column("expiryDate", 100, SwingConstants.CENTER, Date.class);
	Column CURRENCY = new Column("currency", 60, SwingConstants.CENTER);
	Column EXCHANGE = new Column("exchange", 75, SwingConstants.LEFT);
	Column TITLE = new Column("title", 100, SwingConstants.LEFT);
	Column SECTOR = new Column("sectorName", 150, SwingConstants.LEFT);
	Column INDUSTRY_GROUP = new Column("industryGroupName", 200, SwingConstants.LEFT);
	Column DESCRIPTION = new Column("description", 200, SwingConstants.LEFT);

	/**
	 * Together with DESCRIPTION, these make four constants keyed "description", set apart only by
	 * the numbers 200, 500, 300 and 250.
	 */
	Column SEARCH_DESC = new Column("description", 500, SwingConstants.LEFT);
	Column SEARCH_DESC2 = new Column("description", 300, SwingConstants.LEFT);
	Column SEARCH_DESC3 = new Column("description", 250, SwingConstants.LEFT);

	Column PRIMARY_EXCHANGE = new Column("primaryExchange", 100, SwingConstants.LEFT);

	Column STRIKE_PRICE = new Column("strikePrice", 90, SwingConstants.RIGHT, Double.class);
	Column OPTION_TYPE = new Column("optionType", 80, SwingConstants.CENTER);

	Column PL_DIVISOR = new Column("pLDivisor", 70, SwingConstants.CENTER);
	Column PRICE_MAGNIFIER = new Column("priceMagnifier", 70, SwingConstants.CENTER);

	Column SERVICE_NAME = new Column("serviceName", 100, SwingConstants.LEFT);
	Column CONNECTION_NAME = new Column("connectionName", 100, SwingConstants.LEFT);

	/**
	 * ALL keeps every same-key variant, so "symbolDisplay" appears three times and "description"
	 * four times.
	 */
	Column[] ALL = { UNDERLYING, SYMBOL, OPTION_SYMBOL, ORDER_TICKET_SYMBOL, TYPE, EXPIRY_DATE, CURRENCY,
			EXCHANGE, TITLE, SECTOR, INDUSTRY_GROUP, DESCRIPTION, SEARCH_DESC, SEARCH_DESC2, SEARCH_DESC3,
			PRIMARY_EXCHANGE, STRIKE_PRICE, OPTION_TYPE, PL_DIVISOR, PRICE_MAGNIFIER, SERVICE_NAME,
			CONNECTION_NAME
	};

}
