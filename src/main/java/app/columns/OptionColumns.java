/*
 * Declares table columns as shared constants and groups them into ordered arrays. Each Column is
 * built from a key string, a number, a SwingConstants alignment, a new OptionChainFormatter and
 * the Java class of its values. Symbol columns align LEFT and all others RIGHT. The arrays only
 * select and order these same Column objects, so one instance can sit in many arrays at once.
 * Besides a full and a reduced call/put pair, each named group supplies a full call array, a full
 * put array and eight-column default call and put arrays, all built from columns declared above
 * them.
 */
package app.columns;

import formatters.OptionChainFormatter;
import javax.swing.SwingConstants;

/**
 * All fields are implicitly public, static and final, so every reader shares one set of Column
 * objects. Interface field initializers run in textual order, and naming a later field by its
 * simple name in an initializer is a compile error. An array must therefore stay below every
 * column it lists. The array references are final but their elements are not, so writing into any
 * array changes it for every reader.
 */
public interface OptionColumns {

	/**
	 * The only column with neither a call nor a put prefix; like the price columns it declares
	 * Double values and right alignment.
	 */
	Column STRIKE_PRICE = new Column("strikePrice", 90, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);

	// Call columns
	Column CALL_SYMBOL = new Column("callSymbol", 90, SwingConstants.LEFT, new OptionChainFormatter(), String.class);
	/**
	 * Each Column gets its own OptionChainFormatter instance; none is shared between columns. The third
	 * constructor argument is 2 only for the two symbol columns and 4 for every other column.
	 */
	Column CALL_LAST_PRICE = new Column("callLastPrice", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	/**
	 * Each price column declares Double and its size column Integer. Order, position, open
	 * interest and volume are Integer as well, while every other single-value measure declares
	 * Double.
	 */
	Column CALL_ASK_PRICE = new Column("callAskPrice", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_ASK_SIZE = new Column("callAskSize", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Integer.class);
	Column CALL_BID_PRICE = new Column("callBidPrice", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_BID_SIZE = new Column("callBidSize", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Integer.class);
	/**
	 * 110 is the largest second argument of any column in this interface, shared only with
	 * PUT_ORDER.
	 */
	Column CALL_ORDER = new Column("callOrder", 110, SwingConstants.RIGHT, new OptionChainFormatter(), Integer.class);
	Column CALL_PNL = new Column("callPnl", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_POSITION = new Column("callPosition", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Integer.class);
	Column CALL_SPREAD = new Column("callSpread", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_OPEN_INTEREST = new Column("callOpenInterest", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Integer.class);
	Column CALL_VOLUME = new Column("callVolume", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Integer.class);
	Column CALL_CHANGE = new Column("callChange", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_CHANGE_PER = new Column("callChangePer", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_TIME_VALUE = new Column("callTimeValue", 80, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_IMPLIED_VOL = new Column("callImpliedVol", 80, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_THEO_VALUE = new Column("callTheoreticalValue", 80, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_THEO_PRICE = new Column("callTheoreticalPrice", 80, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_INTRINSIC_VALUE = new Column("callIntrinsicValue", 80, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_BETA = new Column("callBeta", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_DELTA = new Column("callDelta", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_GAMMA = new Column("callGamma", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_THETA = new Column("callTheta", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_VEGA = new Column("callVega", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column CALL_RHO = new Column("callRho", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);

	/**
	 * Each bid-ask column declares String rather than the Double of the single-value column with
	 * the same measure. All sixteen bid-ask columns, call and put, take 100 as the second
	 * argument.
	 */
	Column CALL_BID_ASK_TIME_VALUE = new Column("callBidAskTimeValue", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);
	Column CALL_BID_ASK_IMPLIED_VOL = new Column("callBidAskImpliedVol", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);
	Column CALL_BID_ASK_BETA = new Column("callBidAskBeta", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);
	Column CALL_BID_ASK_DELTA = new Column("callBidAskDelta", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);
	Column CALL_BID_ASK_GAMMA = new Column("callBidAskGamma", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);
	Column CALL_BID_ASK_THETA = new Column("callBidAskTheta", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);
	Column CALL_BID_ASK_VEGA = new Column("callBidAskVega", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);
	Column CALL_BID_ASK_RHO = new Column("callBidAskRho", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);

	// Put columns
	Column PUT_SYMBOL = new Column("putSymbol", 90, SwingConstants.LEFT, new OptionChainFormatter(), String.class);
	/**
	 * Put columns repeat the call columns' arguments apart from the key prefix. The one other
	 * difference is PUT_POSITION's second argument, 90 against CALL_POSITION's 70.
	 */
	Column PUT_LAST_PRICE = new Column("putLastPrice", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_ASK_PRICE = new Column("putAskPrice", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_ASK_SIZE = new Column("putAskSize", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Integer.class);
	Column PUT_BID_PRICE = new Column("putBidPrice", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_BID_SIZE = new Column("putBidSize", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Integer.class);
	Column PUT_ORDER = new Column("putOrder", 110, SwingConstants.RIGHT, new OptionChainFormatter(), Integer.class);
	Column PUT_PNL = new Column("putPnl", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_POSITION = new Column("putPosition", 90, SwingConstants.RIGHT, new OptionChainFormatter(), Integer.class);
	Column PUT_SPREAD = new Column("putSpread", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_OPEN_INTEREST = new Column("putOpenInterest", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Integer.class);
	Column PUT_VOLUME = new Column("putVolume", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Integer.class);
	Column PUT_CHANGE = new Column("putChange", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_CHANGE_PER = new Column("putChangePer", 70, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_TIME_VALUE = new Column("putTimeValue", 80, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_THEO_VALUE = new Column("putTheoreticalValue", 80, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_THEO_PRICE = new Column("putTheoreticalPrice", 80, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_INTRINSIC_VALUE = new Column("putIntrinsicValue", 80, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_IMPLIED_VOL = new Column("putImpliedVol", 80, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_BETA = new Column("putBeta", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_DELTA = new Column("putDelta", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_GAMMA = new Column("putGamma", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_THETA = new Column("putTheta", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_VEGA = new Column("putVega", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	Column PUT_RHO = new Column("putRho", 60, SwingConstants.RIGHT, new OptionChainFormatter(), Double.class);
	
	/**
	 * The put bid-ask block lists the same eight measures, in the same order, as the call bid-ask
	 * block.
	 */
	Column PUT_BID_ASK_TIME_VALUE = new Column("putBidAskTimeValue", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);
	Column PUT_BID_ASK_IMPLIED_VOL = new Column("putBidAskImpliedVol", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);
	Column PUT_BID_ASK_BETA = new Column("putBidAskBeta", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);
	Column PUT_BID_ASK_DELTA = new Column("putBidAskDelta", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);
	Column PUT_BID_ASK_GAMMA = new Column("putBidAskGamma", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);
	Column PUT_BID_ASK_THETA = new Column("putBidAskTheta", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);
	Column PUT_BID_ASK_VEGA = new Column("putBidAskVega", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);
	Column PUT_BID_ASK_RHO = new Column("putBidAskRho", 100, SwingConstants.RIGHT, new OptionChainFormatter(), String.class);

	/**
	 * Full call and put column sets. Neither includes the strike price column.
	 */
	Column[] ALL_CALL_COLS = {
			CALL_SYMBOL,
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE,
			CALL_SPREAD,
			CALL_OPEN_INTEREST,
			CALL_VOLUME,
			CALL_CHANGE,
			CALL_CHANGE_PER,
			CALL_INTRINSIC_VALUE,
			CALL_TIME_VALUE,
			CALL_IMPLIED_VOL,
			CALL_BETA,
			CALL_DELTA,
			CALL_GAMMA,
			CALL_THETA,
			CALL_VEGA,
			CALL_RHO,
			CALL_BID_ASK_TIME_VALUE,
			CALL_BID_ASK_IMPLIED_VOL,
			CALL_BID_ASK_BETA,
			CALL_BID_ASK_DELTA,
			CALL_BID_ASK_GAMMA,
			CALL_BID_ASK_THETA,
			CALL_BID_ASK_VEGA,
			CALL_BID_ASK_RHO,
	};
	/**
	 * Holds 31 columns like ALL_CALL_COLS, but its first nine differ. After the symbol comes last
	 * price, then the bid/ask block in unchanged order, then order, P&L and position. Compared
	 * with the call array, last price moves to the front and the order/P&L/position trio moves to
	 * the end in reversed order.
	 */
	Column[] ALL_PUT_COLS = {
			PUT_SYMBOL,
			PUT_LAST_PRICE,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION,
			PUT_SPREAD,
			PUT_OPEN_INTEREST,
			PUT_VOLUME,
			PUT_CHANGE,
			PUT_CHANGE_PER,
			PUT_INTRINSIC_VALUE,
			PUT_TIME_VALUE,
			PUT_IMPLIED_VOL,
			PUT_BETA,
			PUT_DELTA,
			PUT_GAMMA,
			PUT_THETA,
			PUT_VEGA,
			PUT_RHO,
			PUT_BID_ASK_TIME_VALUE,
			PUT_BID_ASK_IMPLIED_VOL,
			PUT_BID_ASK_BETA,
			PUT_BID_ASK_DELTA,
			PUT_BID_ASK_GAMMA,
			PUT_BID_ASK_THETA,
			PUT_BID_ASK_VEGA,
			PUT_BID_ASK_RHO
	};

	/**
	 * Reduced call and put column sets.
	 */
	Column[] CALL_COLS = {
			CALL_SYMBOL,
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_LAST_PRICE,
			CALL_IMPLIED_VOL,
			CALL_INTRINSIC_VALUE,
			CALL_TIME_VALUE
	};
	/**
	 * Has nine columns to CALL_COLS's ten. It starts at last price with no symbol column and
	 * places implied volatility second. Its order/P&L/position run is reversed relative to the
	 * call set.
	 */
	Column[] PUT_COLS = {
			PUT_LAST_PRICE,
			PUT_IMPLIED_VOL,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION,
			PUT_INTRINSIC_VALUE,
			PUT_TIME_VALUE
	};

	/********************************* RITHMIC COLS *******************************************/

	/** Common Rithmic Columns */
	Column[] RITHMIC_CALL_COLS = {
			CALL_SYMBOL,
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE,
			CALL_IMPLIED_VOL,
			CALL_SPREAD,
			CALL_DELTA,
			CALL_GAMMA,
			CALL_RHO,
			CALL_THETA,
			CALL_VEGA,
			CALL_TIME_VALUE,
			CALL_INTRINSIC_VALUE,
			CALL_OPEN_INTEREST,
			CALL_VOLUME,
			CALL_CHANGE,
			CALL_CHANGE_PER
};
	/**
	 * Lists the same 22 measures as the call array above in a mirrored layout: last price and
	 * implied volatility follow the symbol, then the bid/ask block, then order, P&L and position.
	 * Neither side lists beta or any bid-ask column.
	 */
	Column[] RITHMIC_PUT_COLS = {
			PUT_SYMBOL,
			PUT_LAST_PRICE,
			PUT_IMPLIED_VOL,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION,
			PUT_SPREAD,
			PUT_OPEN_INTEREST,
			PUT_VOLUME,
			PUT_DELTA,
			PUT_GAMMA,
			PUT_RHO,
			PUT_THETA,
			PUT_VEGA,
			PUT_TIME_VALUE,
			PUT_INTRINSIC_VALUE,
			PUT_CHANGE,
			PUT_CHANGE_PER
	};
	/**
	 * Equals elements one to eight of the full call array above, in the same order: that array's
	 * leading run without its symbol column. Every group's default call array holds these same
	 * eight columns.
	 */
	Column[] RITHMIC_DEFAULT_CALL_COLS = {
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE
	};
	/**
	 * Holds the same eight measures as the default call set, with last price first and position
	 * last. This matches their relative order in the full put array.
	 */
	Column[] RITHMIC_DEFAULT_PUT_COLS = {
			PUT_LAST_PRICE,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION
	};

	/********************************* IB COLS *******************************************/

	/** Common IB Columns */
	Column[] IB_CALL_COLS = {
			CALL_SYMBOL,
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE,
			CALL_SPREAD,
			CALL_OPEN_INTEREST,
			CALL_VOLUME,
			CALL_CHANGE,
			CALL_CHANGE_PER,
			CALL_IMPLIED_VOL,
			CALL_TIME_VALUE,
			CALL_INTRINSIC_VALUE,
			CALL_DELTA,
			CALL_GAMMA,
			CALL_THETA,
			CALL_VEGA,
			CALL_RHO,
			CALL_BID_ASK_IMPLIED_VOL,
			CALL_BID_ASK_TIME_VALUE,
			CALL_BID_ASK_DELTA,
			CALL_BID_ASK_GAMMA,
			CALL_BID_ASK_THETA,
			CALL_BID_ASK_VEGA
	};
	/**
	 * Among the per-group arrays, only this pair carries bid-ask columns. Each side has six,
	 * covering implied volatility, time value, delta, gamma, theta and vega but not beta or rho,
	 * for 28 columns per side.
	 */
	Column[] IB_PUT_COLS = {
			PUT_SYMBOL,
			PUT_LAST_PRICE,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION,
			PUT_SPREAD,
			PUT_OPEN_INTEREST,
			PUT_VOLUME,
			PUT_CHANGE,
			PUT_CHANGE_PER,
			PUT_IMPLIED_VOL,
			PUT_DELTA,
			PUT_GAMMA,
			PUT_THETA,
			PUT_VEGA,
			PUT_RHO,
			PUT_TIME_VALUE,
			PUT_INTRINSIC_VALUE,
			PUT_BID_ASK_IMPLIED_VOL,
			PUT_BID_ASK_TIME_VALUE,
			PUT_BID_ASK_DELTA,
			PUT_BID_ASK_GAMMA,
			PUT_BID_ASK_THETA,
			PUT_BID_ASK_VEGA
	};
	/**
	 * Each group declares its own default arrays even where the contents match another group's.
	 * Replacing an element here leaves the other groups' defaults untouched.
	 */
	Column[] IB_DEFAULT_CALL_COLS = {
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE
	};
	/**
	 * Put default for this group, with the same eight columns and order as every other group's put
	 * default.
	 */
	Column[] IB_DEFAULT_PUT_COLS = {
			PUT_LAST_PRICE,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION
	};

	/********************************* OEC COLS *******************************************/

	/** Common OEC Columns */
	Column[] OEC_CALL_COLS = {
			CALL_SYMBOL,
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE,
			CALL_IMPLIED_VOL,
			CALL_SPREAD,
			CALL_DELTA,
			CALL_GAMMA,
			CALL_RHO,
			CALL_THETA,
			CALL_VEGA,
			CALL_TIME_VALUE,
			CALL_INTRINSIC_VALUE,
			CALL_OPEN_INTEREST,
			CALL_VOLUME,
			CALL_CHANGE,
			CALL_CHANGE_PER
	};
	/**
	 * Holds the same 22 columns in the same order as the first group's put array, yet is a
	 * separate array object. A change made to one does not reach the other.
	 */
	Column[] OEC_PUT_COLS = {
			PUT_SYMBOL,
			PUT_LAST_PRICE,
			PUT_IMPLIED_VOL,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION,
			PUT_SPREAD,
			PUT_OPEN_INTEREST,
			PUT_VOLUME,
			PUT_DELTA,
			PUT_GAMMA,
			PUT_RHO,
			PUT_THETA,
			PUT_VEGA,
			PUT_TIME_VALUE,
			PUT_INTRINSIC_VALUE,
			PUT_CHANGE,
			PUT_CHANGE_PER
	};
	/**
	 * Call default for this group, again elements one to eight of its full call array.
	 */
	Column[] OEC_DEFAULT_CALL_COLS = {
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE
	};
	/**
	 * Put default for this group; its columns appear in the same relative order within the full
	 * put array above.
	 */
	Column[] OEC_DEFAULT_PUT_COLS = {
			PUT_LAST_PRICE,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION
	};

	/************************ TDA COLS *****************************/

	/** Common TDA Columns */
	Column[] TDA_CALL_COLS = {
			CALL_SYMBOL,
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE,
			CALL_SPREAD,
			CALL_OPEN_INTEREST,
			CALL_VOLUME,
			CALL_CHANGE,
			CALL_CHANGE_PER,
			CALL_IMPLIED_VOL,
			CALL_TIME_VALUE,
			CALL_INTRINSIC_VALUE,
			CALL_DELTA,
			CALL_GAMMA,
			CALL_RHO,
			CALL_THETA,
			CALL_VEGA
	};
	/**
	 * Has 22 columns like the call side. Open interest, volume and both change columns come before
	 * implied volatility, then time and intrinsic value precede the greeks, ordered delta, gamma,
	 * rho, theta, vega.
	 */
	Column[] TDA_PUT_COLS = {
			PUT_SYMBOL,
			PUT_LAST_PRICE,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION,
			PUT_SPREAD,
			PUT_OPEN_INTEREST,
			PUT_VOLUME,
			PUT_CHANGE,
			PUT_CHANGE_PER,
			PUT_IMPLIED_VOL,
			PUT_TIME_VALUE,
			PUT_INTRINSIC_VALUE,
			PUT_DELTA,
			PUT_GAMMA,
			PUT_RHO,
			PUT_THETA,
			PUT_VEGA
	};
	/**
	 * Call default for this group, matching elements one to eight of its full call array.
	 */
	Column[] TDA_DEFAULT_CALL_COLS = {
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE
	};
	/**
	 * Put default for this group, identical in content to the other groups' put defaults.
	 */
	Column[] TDA_DEFAULT_PUT_COLS = {
			PUT_LAST_PRICE,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION
	};

	/************************ TK COLS *****************************/

	/** Common TK Columns */
	Column[] TK_CALL_COLS = {
			CALL_SYMBOL,
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE,
			CALL_IMPLIED_VOL,
			CALL_SPREAD,
			CALL_OPEN_INTEREST,
			CALL_VOLUME,
			CALL_DELTA,
			CALL_GAMMA,
			CALL_RHO,
			CALL_THETA,
			CALL_VEGA,
			CALL_TIME_VALUE,
			CALL_INTRINSIC_VALUE,
			CALL_CHANGE,
			CALL_CHANGE_PER
	};
	/**
	 * Has 22 columns. Here volume sits after intrinsic value beside the change columns, whereas
	 * the call array above places it after open interest.
	 */
	Column[] TK_PUT_COLS = {
			PUT_SYMBOL,
			PUT_LAST_PRICE,
			PUT_IMPLIED_VOL,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION,
			PUT_SPREAD,
			PUT_OPEN_INTEREST,
			PUT_DELTA,
			PUT_GAMMA,
			PUT_RHO,
			PUT_THETA,
			PUT_VEGA,
			PUT_TIME_VALUE,
			PUT_INTRINSIC_VALUE,
			PUT_VOLUME,
			PUT_CHANGE,
			PUT_CHANGE_PER
};

	/**
	 * Call default for this group, matching elements one to eight of its full call array.
	 */
	Column[] TK_DEFAULT_CALL_COLS = {
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE
	};
	/**
	 * Put default for this group; all eight columns also appear in the full put array above.
	 */
	Column[] TK_DEFAULT_PUT_COLS = {
			PUT_LAST_PRICE,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION
	};

	/************************ TS COLS *****************************/

	/** Common TS Columns */
	Column[] TS_CALL_COLS = {
			CALL_SYMBOL,
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE,
			CALL_IMPLIED_VOL,
			CALL_SPREAD,
			CALL_DELTA,
			CALL_GAMMA,
			CALL_RHO,
			CALL_THETA,
			CALL_VEGA,
			CALL_TIME_VALUE,
			CALL_INTRINSIC_VALUE,
			CALL_VOLUME,
			CALL_CHANGE,
			CALL_CHANGE_PER
	};
	/**
	 * Has 21 columns per side. This group and the three after it are the per-group arrays without
	 * an open-interest column.
	 */
	Column[] TS_PUT_COLS = {
			PUT_SYMBOL,
			PUT_LAST_PRICE,
			PUT_IMPLIED_VOL,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION,
			PUT_SPREAD,
			PUT_DELTA,
			PUT_GAMMA,
			PUT_RHO,
			PUT_THETA,
			PUT_VEGA,
			PUT_TIME_VALUE,
			PUT_INTRINSIC_VALUE,
			PUT_VOLUME,
			PUT_CHANGE,
			PUT_CHANGE_PER
};
	/**
	 * Call default for this group, matching elements one to eight of its full call array.
	 */
	Column[] TS_DEFAULT_CALL_COLS = {
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE
	};
	/**
	 * Put default for this group, identical in content to the other groups' put defaults.
	 */
	Column[] TS_DEFAULT_PUT_COLS = {
			PUT_LAST_PRICE,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION
	};

	/*********************** TRADIER COLS ***********************************************/

	/** Common Tradier Columns */
	Column[] TRADIER_CALL_COLS = {
			CALL_SYMBOL,
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE,
			CALL_IMPLIED_VOL,
			CALL_SPREAD,
			CALL_DELTA,
			CALL_GAMMA,
			CALL_RHO,
			CALL_THETA,
			CALL_VEGA,
			CALL_TIME_VALUE,
			CALL_INTRINSIC_VALUE,
			CALL_VOLUME,
			CALL_CHANGE,
			CALL_CHANGE_PER
	};
	/**
	 * Has the same columns and order as TS_PUT_COLS, in a separate array object.
	 */
	Column[] TRADIER_PUT_COLS = {
			PUT_SYMBOL,
			PUT_LAST_PRICE,
			PUT_IMPLIED_VOL,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION,
			PUT_SPREAD,
			PUT_DELTA,
			PUT_GAMMA,
			PUT_RHO,
			PUT_THETA,
			PUT_VEGA,
			PUT_TIME_VALUE,
			PUT_INTRINSIC_VALUE,
			PUT_VOLUME,
			PUT_CHANGE,
			PUT_CHANGE_PER
	};
	/**
	 * Call default for this group, matching elements one to eight of its full call array.
	 */
	Column[] TRADIER_DEFAULT_CALL_COLS = {
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE
	};
	/**
	 * Put default for this group; all eight columns also appear in the full put array above.
	 */
	Column[] TRADIER_DEFAULT_PUT_COLS = {
			PUT_LAST_PRICE,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION
	};

	/*********************** MS COLS ***********************************************/

	/** Common MS Columns */
	Column[] MS_CALL_COLS = {
			CALL_SYMBOL,
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE,
			CALL_SPREAD,
			CALL_VOLUME,
			CALL_CHANGE,
			CALL_CHANGE_PER,
			CALL_IMPLIED_VOL,
			CALL_DELTA,
			CALL_GAMMA,
			CALL_RHO,
			CALL_THETA,
			CALL_VEGA,
			CALL_TIME_VALUE,
			CALL_INTRINSIC_VALUE,
	};
	/**
	 * On each side volume and both change columns follow spread directly, ahead of implied
	 * volatility and the greeks. Like the call array, it has 21 columns and no open interest.
	 */
	Column[] MS_PUT_COLS = {
			PUT_SYMBOL,
			PUT_LAST_PRICE,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION,
			PUT_SPREAD,
			PUT_VOLUME,
			PUT_CHANGE,
			PUT_CHANGE_PER,
			PUT_IMPLIED_VOL,
			PUT_DELTA,
			PUT_GAMMA,
			PUT_RHO,
			PUT_THETA,
			PUT_VEGA,
			PUT_TIME_VALUE,
			PUT_INTRINSIC_VALUE,
	};
	/**
	 * Call default for this group, matching elements one to eight of its full call array.
	 */
	Column[] MS_DEFAULT_CALL_COLS = {
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE
	};
	/**
	 * Put default for this group, identical in content to the other groups' put defaults.
	 */
	Column[] MS_DEFAULT_PUT_COLS = {
			PUT_LAST_PRICE,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION
	};

	/*********************** QT COLS ***********************************************/

	/** Common QT Columns */
	Column[] QT_CALL_COLS = {
			CALL_SYMBOL,
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE,
			CALL_IMPLIED_VOL,
			CALL_SPREAD,
			CALL_DELTA,
			CALL_GAMMA,
			CALL_RHO,
			CALL_THETA,
			CALL_VEGA,
			CALL_TIME_VALUE,
			CALL_INTRINSIC_VALUE,
			CALL_VOLUME,
			CALL_CHANGE,
			CALL_CHANGE_PER
	};
	/**
	 * Matches TS_PUT_COLS element for element, with 21 columns and no open interest.
	 */
	Column[] QT_PUT_COLS = {
			PUT_SYMBOL,
			PUT_LAST_PRICE,
			PUT_IMPLIED_VOL,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION,
			PUT_SPREAD,
			PUT_DELTA,
			PUT_GAMMA,
			PUT_RHO,
			PUT_THETA,
			PUT_VEGA,
			PUT_TIME_VALUE,
			PUT_INTRINSIC_VALUE,
			PUT_VOLUME,
			PUT_CHANGE,
			PUT_CHANGE_PER
	};
	/**
	 * Call default for this group, matching elements one to eight of its full call array.
	 */
	Column[] QT_DEFAULT_CALL_COLS = {
			CALL_POSITION,
			CALL_PNL,
			CALL_ORDER,
			CALL_BID_SIZE,
			CALL_BID_PRICE,
			CALL_ASK_PRICE,
			CALL_ASK_SIZE,
			CALL_LAST_PRICE
	};
	/**
	 * Put default for this group; all eight columns also appear in the full put array above.
	 */
	Column[] QT_DEFAULT_PUT_COLS = {
			PUT_LAST_PRICE,
			PUT_BID_SIZE,
			PUT_BID_PRICE,
			PUT_ASK_PRICE,
			PUT_ASK_SIZE,
			PUT_ORDER,
			PUT_PNL,
			PUT_POSITION
	};
}
