/*
 * Defines a fixed catalogue of quote-table columns as shared constants. Each is a Column built
 * from a field key string, an integer, a SwingConstants alignment, an optional QuoteFormatter and,
 * for all but two, a value class. The constants are then grouped into preset arrays: three short
 * layouts that begin with a symbol column taken from SymbolColumns, and ALL, which lists the
 * columns declared here. Interface fields are implicitly static and final and are initialized in
 * textual order. The arrays must therefore stay below the constants they name, because a forward
 * reference by simple name would not compile.
 */
package app.columns;

import java.util.Date;

import format.QuoteFormatter;
import javax.swing.SwingConstants;

/**
 * Holds constants only, so a class implementing it can use the names unqualified. A class
 * implementing both this and TradeFields would find PIPS, POSITION and ALL ambiguous and would
 * have to qualify them.
 */
public interface QuoteFields {

	/**
	 * The first string is the field key, and it does not always match the constant name: VOLUME
	 * uses "dayVolume", ROLLS uses "rollSell" and ROLLB uses "rollBuy". Rename a key only together
	 * with every place that reads it. Each column that takes a QuoteFormatter gets its own
	 * instance, so no converter object is shared between columns.
	 */
	public static final Column ASK_PRICE = new Column("askPrice", 70, SwingConstants.RIGHT, new QuoteFormatter(), Double.class);
	/**
	 * Size columns pass Integer.class while the price columns beside them pass Double.class. The
	 * class given last is the only type information each Column receives in this file.
	 */
	public static final Column ASK_SIZE = new Column("askSize", 60, SwingConstants.RIGHT, new QuoteFormatter(), Integer.class);
	public static final Column BID_PRICE = new Column("bidPrice", 70, SwingConstants.RIGHT, new QuoteFormatter(), Double.class);
	public static final Column BID_SIZE = new Column("bidSize", 60, SwingConstants.RIGHT, new QuoteFormatter(), Integer.class);
	/**
	 * The combined size is its own key, bidAskSize, and is not built here from BID_SIZE and
	 * ASK_SIZE.
	 */
	public static final Column BID_ASK_SIZE = new Column("bidAskSize", 60, SwingConstants.RIGHT, new QuoteFormatter(), Integer.class);
	/**
	 * Uses the four-argument form with no QuoteFormatter, unlike the bid and ask prices next to
	 * it. QUOTE_BA_ONLY and QUOTE_BA_LAST therefore mix columns that carry a formatter with one
	 * that does not.
	 */
	public static final Column SPREAD = new Column("spread", 60, SwingConstants.RIGHT, Double.class);
	/**
	 * Volumes are typed Long, whereas AVG_VOLUME further down is typed Double.
	 */
	public static final Column VOLUME = new Column("dayVolume", 70, SwingConstants.RIGHT, Long.class);
	public static final Column YESTERDAY_VOLUME = new Column("yesterdayVolume", 70, SwingConstants.RIGHT, Long.class);
	public static final Column LAST_PRICE = new Column("lastPrice", 70, SwingConstants.RIGHT, new QuoteFormatter(), Double.class);
	public static final Column LAST_SIZE = new Column("lastSize", 60, SwingConstants.RIGHT, new QuoteFormatter(), Integer.class);
	/**
	 * The timestamp is declared as a Long rather than a Date. Any conversion for display is left
	 * to the QuoteFormatter passed here.
	 */
	public static final Column LAST_TIMESTAMP = new Column("lastTimestamp", 100, SwingConstants.RIGHT, new QuoteFormatter(), Long.class);
	public static final Column HIGH = new Column("high", 70, SwingConstants.RIGHT, Double.class);
	public static final Column LOW = new Column("low", 70, SwingConstants.RIGHT, Double.class);
	public static final Column CLOSE = new Column("close", 60, SwingConstants.RIGHT, Double.class);
	public static final Column OPEN = new Column("open", 60, SwingConstants.RIGHT, Double.class);
	/**
	 * The change and inverse-change columns all carry their own QuoteFormatter. The two inverse
	 * ones pass larger integers, 80 and 85, than CHANGE's 70.
	 */
	public static final Column CHANGE = new Column("change", 70, SwingConstants.RIGHT, new QuoteFormatter(), Double.class);
	public static final Column CHANGE_PER = new Column("changePer", 80, SwingConstants.RIGHT, new QuoteFormatter(), Double.class);
	public static final Column INV_CHANGE = new Column("invChange", 80, SwingConstants.RIGHT, new QuoteFormatter(), Double.class);
	public static final Column INV_CHANGE_PER = new Column("invChangePer", 85, SwingConstants.RIGHT, new QuoteFormatter(), Double.class);
	/**
	 * The three percent-off columns take a QuoteFormatter, while DAY_RANGE_PERCENT and
	 * PERCENT_OFF_AVG_VOLUME are built without one.
	 */
	public static final Column PERCENT_OFF_HIGH = new Column("percentOffHigh", 70, SwingConstants.RIGHT, new QuoteFormatter(), Double.class);
	public static final Column PERCENT_OFF_LOW = new Column("percentOffLow", 70, SwingConstants.RIGHT, new QuoteFormatter(), Double.class);
	public static final Column PERCENT_OFF_OPEN = new Column("percentOffOpen", 70, SwingConstants.RIGHT, new QuoteFormatter(), Double.class);
	public static final Column DAY_RANGE = new Column("dayRange", 80, SwingConstants.RIGHT, Double.class);
	public static final Column DAY_RANGE_PERCENT = new Column("dayRangePercent", 80, SwingConstants.RIGHT, Double.class);
	/**
	 * This single object is listed in QUOTE_ALL, QUOTE_BA_ONLY, QUOTE_BA_LAST and ALL, so an edit
	 * to this declaration shows up in all four layouts at once.
	 */
	public static final Column POSITION = new Column("position", 70, SwingConstants.RIGHT, Integer.class);
	public static final Column PIPS = new Column("pips", 55, SwingConstants.RIGHT, Double.class);
	public static final Column ROLLS = new Column("rollSell", 55, SwingConstants.RIGHT, Double.class);
	public static final Column ROLLB = new Column("rollBuy", 55, SwingConstants.RIGHT, Double.class);
	public static final Column MMR = new Column("mmr", 55, SwingConstants.RIGHT, Double.class);
	public static final Column PIP_COST = new Column("pipCost", 55, SwingConstants.RIGHT, Double.class);
	public static final Column AVG_PRICE = new Column("avgPrice", 65, SwingConstants.RIGHT, Double.class);
	/**
	 * Both PnL columns get a QuoteFormatter, while MARKET_VALUE right after them does not.
	 */
	public static final Column UNREALIZED_PNL = new Column("unrealizedPnL", 80, SwingConstants.RIGHT, new QuoteFormatter(), Double.class);
	public static final Column REALIZED_PNL = new Column("realizedPnL", 80, SwingConstants.RIGHT, new QuoteFormatter(), Double.class);
	public static final Column MARKET_VALUE = new Column("marketValue", 90, SwingConstants.RIGHT, Double.class);
	/**
	 * The only column in this interface aligned with SwingConstants.CENTER. The other Boolean
	 * column, IN_THE_MONEY, is right-aligned.
	 */
	public static final Column SHORTABLE = new Column("shortable", 70, SwingConstants.CENTER, Boolean.class);
	public static final Column AVG_VOLUME = new Column("avgVolume", 70, SwingConstants.RIGHT, Double.class);
	public static final Column LOW_13_WEEK = new Column("low13Week", 85, SwingConstants.RIGHT, Double.class);
	public static final Column HIGH_13_WEEK = new Column("high13Week", 85, SwingConstants.RIGHT, Double.class);
	public static final Column LOW_26_WEEK = new Column("low26Week", 85, SwingConstants.RIGHT, Double.class);
	public static final Column HIGH_26_WEEK = new Column("high26Week", 85, SwingConstants.RIGHT, Double.class);
	public static final Column LOW_52_WEEK = new Column("low52Week", 85, SwingConstants.RIGHT, Double.class);
	public static final Column HIGH_52_WEEK = new Column("high52Week", 85, SwingConstants.RIGHT, Double.class);
	/**
	 * The calendar-year and life extremes pass 70, while the 13-, 26- and 52-week extremes above
	 * pass 85.
	 */
	public static final Column LOW_CALENDAR_YEAR = new Column("lowCalendarYear", 70, SwingConstants.RIGHT, Double.class);
	public static final Column HIGH_CALENDAR_YEAR = new Column("highCalendarYear", 70, SwingConstants.RIGHT, Double.class);
	public static final Column LOW_LIFE = new Column("lowLife", 70, SwingConstants.RIGHT, Double.class);
	public static final Column HIGH_LIFE = new Column("highLife", 70, SwingConstants.RIGHT, Double.class);
	public static final Column LOW_52_WEEK_DATE = new Column("low52WeekDate", 70, SwingConstants.RIGHT, Double.class);
	public static final Column HIGH_52_WEEK_DATE = new Column("high52WeekDate", 70, SwingConstants.RIGHT, Double.class);
	public static final Column LOW_YEAR_DATE = new Column("lowYearDate", 70, SwingConstants.RIGHT, Double.class);
	public static final Column HIGH_YEAR_DATE = new Column("highYearDate", 70, SwingConstants.RIGHT, Double.class);
	/**
	 * The key keeps its upper-case spelling, as do EPS, EPSDate, EPSDiluted, EPSDilutedDate and
	 * EPSGrowth5Year. A lookup must use exactly this string, since a different casing is a
	 * different key.
	 */
	public static final Column PE = new Column("PE", 70, SwingConstants.RIGHT, Double.class);
	public static final Column PRICE_TO_BOOK_RATIO = new Column("priceToBookRatio", 70, SwingConstants.RIGHT, Double.class);
	public static final Column DIVIDEND_AMOUNT = new Column("dividendAmount", 70, SwingConstants.RIGHT, Double.class);
	public static final Column DIVIDEND_RATE = new Column("dividendRate", 70, SwingConstants.RIGHT, Double.class);
	public static final Column DIVIDEND_YIELD = new Column("dividendYield", 70, SwingConstants.RIGHT, Double.class);
	/**
	 * One of the four columns typed java.util.Date, which is why Date is imported. The others are
	 * DIVIDEND_EX_DATE, BALANCE_SHEET_DATE and SETTLEMENT_DATE.
	 */
	public static final Column DIVIDEND_PAY_DATE = new Column("dividendPayDate", 70, SwingConstants.RIGHT, Date.class);
	/**
	 * The key puts the words in a different order from the constant name: exDividendDate, not
	 * dividendExDate.
	 */
	public static final Column DIVIDEND_EX_DATE = new Column("exDividendDate", 70, SwingConstants.RIGHT, Date.class);
	/**
	 * The three exchange columns are String values aligned left. LEAPS, DOMAIN and DEALABLE are
	 * also String but stay right-aligned.
	 */
	public static final Column BID_EXCHANGE = new Column("bidExchange", 70, SwingConstants.LEFT, String.class);
	public static final Column ASK_EXCHANGE = new Column("askExchange", 70, SwingConstants.LEFT, String.class);
	public static final Column LAST_EXCHANGE = new Column("lastExchange", 70, SwingConstants.LEFT, String.class);
	public static final Column OPEN_INTEREST = new Column("openInterest", 80, SwingConstants.RIGHT, Integer.class);
	/**
	 * The constant name abbreviates to VOL but the key spells out impliedVolatility. The same
	 * holds for HISTORICAL_VOL and the bid and ask implied-volatility columns.
	 */
	public static final Column IMPLIED_VOL = new Column("impliedVolatility", 70, SwingConstants.RIGHT, Double.class);
	public static final Column HISTORICAL_VOL = new Column("historicalVolatility", 70, SwingConstants.RIGHT, Double.class);
	/**
	 * A Boolean column aligned right, unlike SHORTABLE, which is centered.
	 */
	public static final Column IN_THE_MONEY = new Column("inTheMoney", 80, SwingConstants.RIGHT, Boolean.class);
	public static final Column THEORETICAL_VALUE = new Column("theoreticalValue", 70, SwingConstants.RIGHT, Double.class);
	public static final Column THEORETICAL_PRICE = new Column("theoreticalPrice", 70, SwingConstants.RIGHT, Double.class);
	public static final Column INTRINSIC_VALUE = new Column("intrinsicValue", 70, SwingConstants.RIGHT, Double.class);
	public static final Column BETA = new Column("beta", 70, SwingConstants.RIGHT, Double.class);
	public static final Column DELTA = new Column("delta", 70, SwingConstants.RIGHT, Double.class);
	public static final Column GAMMA= new Column("gamma", 70, SwingConstants.RIGHT, Double.class);
	public static final Column THETA = new Column("theta", 70, SwingConstants.RIGHT, Double.class);
	public static final Column VEGA = new Column("vega", 70, SwingConstants.RIGHT, Double.class);
	public static final Column RHO = new Column("rho", 70, SwingConstants.RIGHT, Double.class);
    /**
     * The bid group repeats the time value, implied volatility and greeks with a bid prefix on
     * each key. The ask group below does the same with an ask prefix, and ALL keeps both groups in
     * this order.
     */
    public static final Column BID_TIME_VALUE = new Column("bidTimeValue", 70, SwingConstants.RIGHT, Double.class);
    public static final Column BID_IMPLIED_VOL =new Column("bidImpliedVolatility", 70, SwingConstants.RIGHT, Double.class);
	public static final Column BID_BETA = new Column("bidBeta", 70, SwingConstants.RIGHT, Double.class);
	public static final Column BID_DELTA = new Column("bidDelta", 70, SwingConstants.RIGHT, Double.class);
	public static final Column BID_GAMMA= new Column("bidGamma", 70, SwingConstants.RIGHT, Double.class);
	public static final Column BID_THETA = new Column("bidTheta", 70, SwingConstants.RIGHT, Double.class);
	public static final Column BID_VEGA = new Column("bidVega", 70, SwingConstants.RIGHT, Double.class);
	public static final Column BID_RHO = new Column("bidRho", 70, SwingConstants.RIGHT, Double.class);
    public static final Column ASK_TIME_VALUE = new Column("askTimeValue", 70, SwingConstants.RIGHT, Double.class);
    public static final Column ASK_IMPLIED_VOL =new Column("askImpliedVolatility", 70, SwingConstants.RIGHT, Double.class);
	public static final Column ASK_BETA = new Column("askBeta", 70, SwingConstants.RIGHT, Double.class);
	public static final Column ASK_DELTA = new Column("askDelta", 70, SwingConstants.RIGHT, Double.class);
	public static final Column ASK_GAMMA= new Column("askGamma", 70, SwingConstants.RIGHT, Double.class);
	public static final Column ASK_THETA = new Column("askTheta", 70, SwingConstants.RIGHT, Double.class);
	public static final Column ASK_VEGA = new Column("askVega", 70, SwingConstants.RIGHT, Double.class);
	public static final Column ASK_RHO = new Column("askRho", 70, SwingConstants.RIGHT, Double.class);
	/**
	 * Day counts are typed Integer, unlike the maturity day average further down, which is typed
	 * Double.
	 */
	public static final Column DAYS_TO_EXPIRE = new Column("daysToExpire", 70, SwingConstants.RIGHT, Integer.class);
	public static final Column TIME_VALUE = new Column("timeValue", 70, SwingConstants.RIGHT, Double.class);
	/**
	 * Typed Integer, while COMMON_SHARES_OUTSTANDING is typed Double.
	 */
	public static final Column SHORT_INTEREST = new Column("shortInterest", 70, SwingConstants.RIGHT, Integer.class);
	public static final Column EPS = new Column("EPS", 70, SwingConstants.RIGHT, Double.class);
	public static final Column EPS_DATE = new Column("EPSDate", 70, SwingConstants.RIGHT, Double.class);
	public static final Column EPS_DILUTED = new Column("EPSDiluted", 70, SwingConstants.RIGHT, Double.class);
	public static final Column EPS_DILUTED_DATE = new Column("EPSDilutedDate", 70, SwingConstants.RIGHT, Double.class);
	public static final Column NEXT_YEAR_EPS = new Column("nextYearEPS", 70, SwingConstants.RIGHT, Double.class);
	public static final Column EPS_GROWTH_5_YEAR = new Column("EPSGrowth5Year", 70, SwingConstants.RIGHT, Double.class);
	public static final Column PERCENT_HELD = new Column("percentHeld", 70, SwingConstants.RIGHT, Double.class);
	public static final Column LEAPS = new Column("leaps", 70, SwingConstants.RIGHT, String.class);
	public static final Column CURRENT_ASSETS = new Column("currentAssets", 70, SwingConstants.RIGHT, Double.class);
	public static final Column CURRENT_LIABILITIES = new Column("currentLiabilities", 70, SwingConstants.RIGHT, Double.class);
	public static final Column BALANCE_SHEET_DATE = new Column("balanceSheetDate", 70, SwingConstants.RIGHT, Date.class);
	public static final Column LONG_TERM_DEBT = new Column("longTermDebt", 70, SwingConstants.RIGHT, Double.class);
	public static final Column COMMON_SHARES_OUTSTANDING = new Column("commonSharesOutstanding", 70, SwingConstants.RIGHT, Double.class);
	public static final Column YEAR_END_CLOSE = new Column("yearEndClose", 70, SwingConstants.RIGHT, Double.class);
	public static final Column MARKET_CAP = new Column("marketCap", 70, SwingConstants.RIGHT, Double.class);
	public static final Column SUPPLY = new Column("supply", 70, SwingConstants.RIGHT, Double.class);
	public static final Column YIELD_7_DAY = new Column("yield7Day", 70, SwingConstants.RIGHT, Double.class);
	public static final Column AVG_MATURITY_DAYS = new Column("avgMaturityDays", 70, SwingConstants.RIGHT, Double.class);
	public static final Column NET_ASSET_VALUE = new Column("netAssetValue", 70, SwingConstants.RIGHT, Double.class);
	/**
	 * A separate key with a digit suffix, so netAssetValue and netAssetValue2 are two distinct
	 * fields.
	 */
	public static final Column NET_ASSET_VALUE2 = new Column("netAssetValue2", 70, SwingConstants.RIGHT, Double.class);
	public static final Column PERCENT_OFF_AVG_VOLUME = new Column("percentOffAvgVolume", 70, SwingConstants.RIGHT, Double.class);
	public static final Column SETTLE = new Column("settle", 70, SwingConstants.RIGHT, Double.class);
	public static final Column SETTLEMENT_DATE = new Column("settlementDate", 70, SwingConstants.RIGHT, Date.class);
	public static final Column DOMAIN = new Column("domain", 70, SwingConstants.RIGHT, String.class);
	public static final Column DEALABLE = new Column("dealable", 70, SwingConstants.RIGHT, String.class);
	/**
	 * Built with the three-argument form, which takes neither a formatter nor a value class.
	 * CONNECTION_NAME is built the same way.
	 */
	public static final Column SERVICE_NAME = new Column("serviceName", 100, SwingConstants.LEFT);
	public static final Column CONNECTION_NAME = new Column("connectionName", 100, SwingConstants.LEFT);
	public static final Column LIMIT_UP_PRICE = new Column("limitUpPrice", 70, SwingConstants.RIGHT, Double.class);
	public static final Column LIMIT_DOWN_PRICE = new Column("limitDownPrice", 70, SwingConstants.RIGHT, Double.class);

	/**
	 * The first entry is referenced through SymbolColumns. Reading it triggers initialization of
	 * SymbolColumns if that has not happened yet, because a Column field is not a compile-time
	 * constant. The bid side is listed before the ask side here: size, price, price, size.
	 */
	public static final Column[] QUOTE_ALL = new Column[]
	{
		SymbolColumns.ORDER_TICKET_SYMBOL,
		POSITION,
		BID_SIZE,
		BID_PRICE,
		ASK_PRICE,
		ASK_SIZE,
		LAST_PRICE
	};

	/**
	 * Keeps the prices and drops every size column and the last price, adding SPREAD in their
	 * place.
	 */
	public static final Column[] QUOTE_BA_ONLY = new Column[]
	{
		SymbolColumns.ORDER_TICKET_SYMBOL,
		POSITION,
		BID_PRICE,
		ASK_PRICE,
		SPREAD
	};

	/**
	 * Same sequence as QUOTE_BA_ONLY with LAST_PRICE appended at the end.
	 */
	public static final Column[] QUOTE_BA_LAST = new Column[]
	{
		SymbolColumns.ORDER_TICKET_SYMBOL,
		POSITION,
		BID_PRICE,
		ASK_PRICE,
		SPREAD,
		LAST_PRICE
	};
	/**
	 * Lists every Column declared above exactly once, in declaration order, with no symbol column.
	 * A new constant appears here only if it is added to this list by hand.
	 */
	public static final Column[] ALL = new Column[]
	{
		ASK_PRICE,
		ASK_SIZE,
		BID_PRICE,
		BID_SIZE,
		BID_ASK_SIZE,
		SPREAD,
		VOLUME,
		YESTERDAY_VOLUME,
		LAST_PRICE,
		LAST_SIZE,
		LAST_TIMESTAMP,
		HIGH,
		LOW,
		CLOSE,
		OPEN,
		CHANGE,
		CHANGE_PER,
		INV_CHANGE,
		INV_CHANGE_PER,
		PERCENT_OFF_HIGH,
		PERCENT_OFF_LOW,
		PERCENT_OFF_OPEN,
		DAY_RANGE,
		DAY_RANGE_PERCENT,
		POSITION,
		PIPS,
		ROLLS,
		ROLLB,
		MMR,
		PIP_COST,
		AVG_PRICE,
		UNREALIZED_PNL,
		REALIZED_PNL,
		MARKET_VALUE,
		SHORTABLE,
		AVG_VOLUME,
		LOW_13_WEEK,
		HIGH_13_WEEK,
		LOW_26_WEEK,
		HIGH_26_WEEK,
		LOW_52_WEEK,
		HIGH_52_WEEK,
		LOW_CALENDAR_YEAR,
		HIGH_CALENDAR_YEAR,
		LOW_LIFE,
		HIGH_LIFE,
		LOW_52_WEEK_DATE,
		HIGH_52_WEEK_DATE ,
		LOW_YEAR_DATE,
		HIGH_YEAR_DATE,
		PE,
		PRICE_TO_BOOK_RATIO,
		DIVIDEND_AMOUNT,
		DIVIDEND_RATE,
		DIVIDEND_YIELD,
		DIVIDEND_PAY_DATE,
		DIVIDEND_EX_DATE,
		BID_EXCHANGE,
		ASK_EXCHANGE,
		LAST_EXCHANGE,
		OPEN_INTEREST,
		IMPLIED_VOL,
		HISTORICAL_VOL,
		IN_THE_MONEY,
		THEORETICAL_VALUE,
		THEORETICAL_PRICE,
		INTRINSIC_VALUE,
		BETA,
		DELTA,
		GAMMA,
		THETA,
		VEGA,
		RHO,
        BID_TIME_VALUE,
        BID_IMPLIED_VOL,
		BID_BETA,
		BID_DELTA,
		BID_GAMMA,
		BID_THETA,
		BID_VEGA,
		BID_RHO,
        ASK_TIME_VALUE,
        ASK_IMPLIED_VOL,
		ASK_BETA,
		ASK_DELTA,
		ASK_GAMMA,
		ASK_THETA,
		ASK_VEGA,
		ASK_RHO,
		DAYS_TO_EXPIRE,
		TIME_VALUE,
		SHORT_INTEREST,
		EPS,
		EPS_DATE,
		EPS_DILUTED,
		EPS_DILUTED_DATE,
		NEXT_YEAR_EPS,
		EPS_GROWTH_5_YEAR,
		PERCENT_HELD,
		LEAPS,
		CURRENT_ASSETS,
		CURRENT_LIABILITIES,
		BALANCE_SHEET_DATE,
		LONG_TERM_DEBT,
		COMMON_SHARES_OUTSTANDING,
		YEAR_END_CLOSE,
		MARKET_CAP,
		SUPPLY,
		YIELD_7_DAY,
		AVG_MATURITY_DAYS,
		NET_ASSET_VALUE,
		NET_ASSET_VALUE2,
		PERCENT_OFF_AVG_VOLUME,
		SETTLE,
		SETTLEMENT_DATE,
		DOMAIN,
		DEALABLE,
		SERVICE_NAME,
		CONNECTION_NAME,
		LIMIT_UP_PRICE,
		LIMIT_DOWN_PRICE
	};
}
