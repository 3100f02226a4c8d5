/*
 * Defines error message keys as constants of one interface. Each constant is a MessageKey built
 * from a string that matches its field name and from the shared base name rb. Nothing here holds
 * logic or mutable state. Code elsewhere picks a constant by name, and the two strings inside the
 * key are all that tells one key from another. The MessageKey objects are created together, in
 * declaration order, when the interface is first initialized. A class that implements ErrorCodes
 * can then refer to them, and to those of ErrorMessages, by simple name.
 */
package com.melsanex.platform.common;

import com.melsanex.common.ErrorMessages;
import com.melsanex.common.MessageKey;

/**
 * Every field sits in an interface, so it is implicitly public, static and final, and the
 * modifiers written out change nothing. Because ErrorCodes extends ErrorMessages, an implementing
 * class reaches both sets of constants unqualified. If ErrorMessages declares a field with the
 * same name as one here, the field here hides it for references made through ErrorCodes.
 */
public interface ErrorCodes extends ErrorMessages {
	/**
	 * rb is a compile-time constant, so the compiler copies its value into each class that reads
	 * ErrorCodes.rb, and those classes must be recompiled if it changes. The MessageKey fields are
	 * not constants: they are built when the interface initializes, so a new rb reaches them at
	 * once. Every MessageKey below passes rb as its second argument, so changing this one value
	 * moves every key at the same time.
	 */
	public static final String rb = "com.melsanex.platform.common.nls.errors";

	/**
	 * In every declaration in this interface, the first argument spells the field name exactly,
	 * character for character. New keys should keep that rule. A line copied with only the field
	 * name changed would leave two constants carrying the same string, and nothing else would tell
	 * them apart.
	 */
	public static final MessageKey E_MAXIMUM_TICKERS_REACHED  = new MessageKey("E_MAXIMUM_TICKERS_REACHED", rb);
	public static final MessageKey E_SYMBOL_NOT_AUTHORIZED    = new MessageKey("E_SYMBOL_NOT_AUTHORIZED", rb);
	public static final MessageKey E_TOO_MANY_REQUESTS        = new MessageKey("E_TOO_MANY_REQUESTS", rb);
  /**
   * The E_IMPORT_ keys split import errors by what was unrecognized or invalid: bar size, overall
   * format, date format, or format detection. Each is its own key, so each can carry its own text.
   */
  public static final MessageKey E_IMPORT_INVALID_BAR_SIZE  = new MessageKey("E_IMPORT_INVALID_BAR_SIZE", rb);
  public static final MessageKey E_IMPORT_UNRECOGNIZED_FORMAT = new MessageKey("E_IMPORT_UNRECOGNIZED_FORMAT", rb);
  public static final MessageKey E_IMPORT_UNRECOGNIZED_DATE_FORMAT = new MessageKey("E_IMPORT_UNRECOGNIZED_DATE_FORMAT", rb);
  public static final MessageKey E_IMPORT_DETECT_FORMAT     = new MessageKey("E_IMPORT_DETECT_FORMAT", rb);
  public static final MessageKey E_PRICE_HISTORY_NOT_SUPPORTED = new MessageKey("E_PRICE_HISTORY_NOT_SUPPORTED", rb);
  /**
   * E_NO_DATA, E_INVALID_LICENSE and E_WORKSPACE_QUIT are general keys with no operation or
   * connector prefix.
   */
  public static final MessageKey E_NO_DATA                  = new MessageKey("E_NO_DATA", rb);
	public static final MessageKey E_INVALID_LICENSE          = new MessageKey("E_INVALID_LICENSE", rb);
	public static final MessageKey E_WORKSPACE_QUIT          = new MessageKey("E_WORKSPACE_QUIT", rb);
  /**
   * These four connection keys carry no connector prefix. The prefixed blocks further down declare
   * their own connect, timeout and credential keys, so which one is used depends on the calling
   * code, not on this file.
   */
  public static final MessageKey E_CONNECTION_FAILED        = new MessageKey("E_CONNECTION_FAILED", rb);
  public static final MessageKey E_CONNECTION_INVALID_CREDENTIALS  = new MessageKey("E_CONNECTION_INVALID_CREDENTIALS", rb);
  public static final MessageKey E_CONNECTION_IN_USE        = new MessageKey("E_CONNECTION_IN_USE", rb);
  public static final MessageKey E_CONNECTION_TIMEOUT       = new MessageKey("E_CONNECTION_TIMEOUT", rb);
  public static final MessageKey E_LOAD_ACCOUNTS            = new MessageKey("E_LOAD_ACCOUNTS", rb);
  public static final MessageKey E_LOAD_TRADES              = new MessageKey("E_LOAD_TRADES", rb);
  public static final MessageKey E_FIND_OPTIONS             = new MessageKey("E_FIND_OPTIONS", rb);
  public static final MessageKey E_FIND_EXP_DATES           = new MessageKey("E_FIND_EXP_DATES", rb);
  public static final MessageKey E_FIND_STRIKE_PRICES       = new MessageKey("E_FIND_STRIKE_PRICES", rb);
  public static final MessageKey E_SYMBOL_NOT_FOUND         = new MessageKey("E_SYMBOL_NOT_FOUND", rb);
  /**
   * Closing has three not-connected variants: one position, all positions, and an instrument. Two
   * general failure keys follow them. The no-account and no-broker keys for closing are declared
   * further down as E_CLOSE_POSITION_NO_ACCOUNT and E_CLOSE_POSITION_NO_BROKER.
   */
  public static final MessageKey E_CLOSE_POSITION_NOT_CONNECTED  = new MessageKey("E_CLOSE_POSITION_NOT_CONNECTED", rb);
  public static final MessageKey E_CLOSE_ALL_POSITIONS_NOT_CONNECTED = new MessageKey("E_CLOSE_ALL_POSITIONS_NOT_CONNECTED", rb);
  public static final MessageKey E_CLOSE_INSTRUMENT_NOT_CONNECTED = new MessageKey("E_CLOSE_INSTRUMENT_NOT_CONNECTED", rb);
  public static final MessageKey E_CLOSE_ALL_POSITIONS      = new MessageKey("E_CLOSE_ALL_POSITIONS", rb);
  public static final MessageKey E_CLOSE_POSITION           = new MessageKey("E_CLOSE_POSITION", rb);
  public static final MessageKey E_REVERSE_POSITION         = new MessageKey("E_REVERSE_POSITION", rb);
  /**
   * The order keys form a grid of operation by cause. The operations are place, modify and cancel,
   * each in singular and plural form. The suffixes are NOT_CONNECTED, NO_ACCOUNT, NO_BROKER,
   * SYMBOL_NOT_FOUND and PARENT_NOT_FOUND, and a bare key per operation covers the general case.
   * For example, a failed multi-order cancel with no broker uses E_CANCEL_ORDERS_NO_BROKER. The
   * declarations are not in grid order, so find keys by name, not by position.
   */
  public static final MessageKey E_PLACE_ORDER_NOT_CONNECTED = new MessageKey("E_PLACE_ORDER_NOT_CONNECTED", rb);
  /**
   * E_CREATE_ORDER_NO_ACCOUNT is the only key with CREATE_ORDER in its name. It differs from
   * E_PLACE_ORDER_NO_ACCOUNT on the next line only in that word, so the two are easy to confuse
   * when choosing one.
   */
  public static final MessageKey E_CREATE_ORDER_NO_ACCOUNT  = new MessageKey("E_CREATE_ORDER_NO_ACCOUNT", rb);
  public static final MessageKey E_PLACE_ORDER_NO_ACCOUNT   = new MessageKey("E_PLACE_ORDER_NO_ACCOUNT", rb);
  public static final MessageKey E_PLACE_ORDER_NO_BROKER    = new MessageKey("E_PLACE_ORDER_NO_BROKER", rb);
  public static final MessageKey E_MODIFY_ORDER_NOT_CONNECTED = new MessageKey("E_MODIFY_ORDER_NOT_CONNECTED", rb);
  public static final MessageKey E_MODIFY_ORDER_NO_ACCOUNT  = new MessageKey("E_MODIFY_ORDER_NO_ACCOUNT", rb);
  public static final MessageKey E_MODIFY_ORDER_NO_BROKER   = new MessageKey("E_MODIFY_ORDER_NO_BROKER", rb);
  public static final MessageKey E_CANCEL_ORDER_NOT_CONNECTED= new MessageKey("E_CANCEL_ORDER_NOT_CONNECTED", rb);
  public static final MessageKey E_PLACE_ORDERS_NOT_CONNECTED= new MessageKey("E_PLACE_ORDERS_NOT_CONNECTED", rb);
  public static final MessageKey E_MODIFY_ORDERS_NOT_CONNECTED = new MessageKey("E_MODIFY_ORDERS_NOT_CONNECTED", rb);
  public static final MessageKey E_CANCEL_ORDERS_NOT_CONNECTED = new MessageKey("E_CANCEL_ORDERS_NOT_CONNECTED", rb);
  public static final MessageKey E_CANCEL_ORDER_NO_ACCOUNT  = new MessageKey("E_CANCEL_ORDER_NO_ACCOUNT", rb);
  public static final MessageKey E_CANCEL_ORDER_NO_BROKER   = new MessageKey("E_CANCEL_ORDER_NO_BROKER", rb);
  public static final MessageKey E_PLACE_ORDERS             = new MessageKey("E_PLACE_ORDERS", rb);
  public static final MessageKey E_PLACE_ORDERS_NO_ACCOUNT  = new MessageKey("E_PLACE_ORDERS_NO_ACCOUNT", rb);
  public static final MessageKey E_PLACE_ORDERS_NO_BROKER   = new MessageKey("E_PLACE_ORDERS_NO_BROKER", rb);
  public static final MessageKey E_CANCEL_ORDERS            = new MessageKey("E_CANCEL_ORDERS", rb);
  /**
   * The PARENT_NOT_FOUND suffix appears here only for cancel and modify.
   */
  public static final MessageKey E_CANCEL_PARENT_NOT_FOUND  = new MessageKey("E_CANCEL_PARENT_NOT_FOUND", rb);
  public static final MessageKey E_MODIFY_PARENT_NOT_FOUND  = new MessageKey("E_MODIFY_PARENT_NOT_FOUND", rb);
  public static final MessageKey E_MODIFY_ORDERS            = new MessageKey("E_MODIFY_ORDERS", rb);
  public static final MessageKey E_MODIFY_ORDERS_NO_ACCOUNT = new MessageKey("E_MODIFY_ORDERS_NO_ACCOUNT", rb);
  public static final MessageKey E_MODIFY_ORDERS_NO_BROKER  = new MessageKey("E_MODIFY_ORDERS_NO_BROKER", rb);
  /**
   * E_ORDER_TIMEOUT and E_ORDER_FAILED carry no operation word, unlike the place, modify and
   * cancel keys around them.
   */
  public static final MessageKey E_ORDER_TIMEOUT            = new MessageKey("E_ORDER_TIMEOUT", rb);
  public static final MessageKey E_ORDER_FAILED             = new MessageKey("E_ORDER_FAILED", rb);
  public static final MessageKey E_PLACE_ORDER              = new MessageKey("E_PLACE_ORDER", rb);
  /**
   * E_ORDER_IMPACT sits among the order keys but names no operation or cause suffix from the grid
   * above.
   */
  public static final MessageKey E_ORDER_IMPACT             = new MessageKey("E_ORDER_IMPACT", rb);
  /**
   * The SYMBOL_NOT_FOUND suffix appears for place and modify here. The general E_SYMBOL_NOT_FOUND,
   * declared earlier, has no operation word.
   */
  public static final MessageKey E_PLACE_ORDER_SYMBOL_NOT_FOUND = new MessageKey("E_PLACE_ORDER_SYMBOL_NOT_FOUND", rb);
  public static final MessageKey E_MODIFY_ORDER_SYMBOL_NOT_FOUND = new MessageKey("E_MODIFY_ORDER_SYMBOL_NOT_FOUND", rb);
  public static final MessageKey E_MODIFY_ORDER             = new MessageKey("E_MODIFY_ORDER", rb);
  public static final MessageKey E_CANCEL_ORDER             = new MessageKey("E_CANCEL_ORDER", rb);
  /**
   * E_CANCEL_ORDERS_NO_BROKER belongs with the plural cancel keys declared earlier, although it is
   * declared apart from them.
   */
  public static final MessageKey E_CANCEL_ORDERS_NO_BROKER  = new MessageKey("E_CANCEL_ORDERS_NO_BROKER", rb);
  /**
   * The digit at the end of E_PLACE_OCO_ORDER_SUPPORTS_ONLY_2 is part of both the field name and
   * the key string. A rename has to change both, or the name-equals-string rule breaks.
   */
  public static final MessageKey E_PLACE_OCO_ORDER					= new MessageKey("E_PLACE_OCO_ORDER", rb);
  public static final MessageKey E_PLACE_OCO_ORDER_SUPPORTS_ONLY_2	= new MessageKey("E_PLACE_OCO_ORDER_SUPPORTS_ONLY_2", rb);
  /**
   * E_GET_HISTORICAL_DATA is the unprefixed form. Prefixed forms such as E_TS_GET_HISTORICAL_DATA
   * and E_PFG_GET_HISTORICAL_DATA are separate keys declared below.
   */
  public static final MessageKey E_GET_HISTORICAL_DATA      = new MessageKey("E_GET_HISTORICAL_DATA", rb);
  public static final MessageKey E_CLOSE_POSITION_NO_ACCOUNT= new MessageKey("E_CLOSE_POSITION_NO_ACCOUNT", rb);
  public static final MessageKey E_CLOSE_POSITION_NO_BROKER = new MessageKey("E_CLOSE_POSITION_NO_BROKER", rb);
  public static final MessageKey E_CONNECTION_LOST          = new MessageKey("E_CONNECTION_LOST", rb);
  public static final MessageKey E_GET_DATA_NO_CONNECTION   = new MessageKey("E_GET_DATA_NO_CONNECTION", rb);
  /**
   * Six price-check keys follow, one for each side and order kind: buy or sell, combined with
   * stop, trail or limit. Choosing one needs both facts. For example, a sell limit order with a
   * rejected price maps to E_ORDER_SELL_LIMIT_INVALID_PRICE, not to either buy key.
   */
  public static final MessageKey E_ORDER_BUY_STOP_INVALID_PRICE = new MessageKey("E_ORDER_BUY_STOP_INVALID_PRICE", rb);
  public static final MessageKey E_ORDER_SELL_STOP_INVALID_PRICE =  new MessageKey("E_ORDER_SELL_STOP_INVALID_PRICE", rb);
  public static final MessageKey E_ORDER_BUY_TRAIL_INVALID_PRICE = new MessageKey("E_ORDER_BUY_TRAIL_INVALID_PRICE", rb);
  public static final MessageKey E_ORDER_SELL_TRAIL_INVALID_PRICE = new MessageKey("E_ORDER_SELL_TRAIL_INVALID_PRICE", rb);
  public static final MessageKey E_ORDER_BUY_LIMIT_INVALID_PRICE = new MessageKey("E_ORDER_BUY_LIMIT_INVALID_PRICE", rb);
  public static final MessageKey E_ORDER_SELL_LIMIT_INVALID_PRICE = new MessageKey("E_ORDER_SELL_LIMIT_INVALID_PRICE", rb);
  public static final MessageKey E_SEND_EMAIL               = new MessageKey("E_SEND_EMAIL", rb);
  /**
   * The three E_LOAD_LIBRARY_ keys differ only by their suffix. Each string repeats that suffix
   * exactly.
   */
  public static final MessageKey E_LOAD_LIBRARY_VS10        = new MessageKey("E_LOAD_LIBRARY_VS10", rb);
  public static final MessageKey E_LOAD_LIBRARY_VS8         = new MessageKey("E_LOAD_LIBRARY_VS8", rb);
  public static final MessageKey E_LOAD_LIBRARY_OSX         = new MessageKey("E_LOAD_LIBRARY_OSX", rb);
  /**
   * The E_GET_ keys split data requests by kind: ticks, market data, historical news and a single
   * news story. E_TIMEOUT_LOADING_DATA is separate from them and from the order timeout key.
   */
  public static final MessageKey E_GET_TICK_DATA            = new MessageKey("E_GET_TICK_DATA", rb);
  public static final MessageKey E_GET_MARKET_DATA          = new MessageKey("E_GET_MARKET_DATA", rb);
  public static final MessageKey E_GET_HISTORICAL_NEWS      = new MessageKey("E_GET_HISTORICAL_NEWS", rb);
  public static final MessageKey E_GET_NEWS_STORY           = new MessageKey("E_GET_NEWS_STORY", rb);
	public static final MessageKey E_TIMEOUT_LOADING_DATA     = new MessageKey("E_TIMEOUT_LOADING_DATA", rb);
  public static final MessageKey E_CALL_ACTION              = new MessageKey("E_CALL_ACTION", rb);

	// caltaRex specific error messages
	public static final MessageKey E_CALTAREX_CONNECT_FAILED = new MessageKey("E_CALTAREX_CONNECT_FAILED", rb);
	/**
	 * This block shares one prefix across five keys: connect failure, bad credentials, connect
	 * timeout, data loading and data timeout.
	 */
	public static final MessageKey E_CALTAREX_INVALID_USERNAME_PASSWORD = new MessageKey("E_CALTAREX_INVALID_USERNAME_PASSWORD", rb);
	public static final MessageKey E_CALTAREX_CONNECT_TIMEOUT  = new MessageKey("E_CALTAREX_CONNECT_TIMEOUT", rb);
	public static final MessageKey E_CALTAREX_LOAD_DATA        = new MessageKey("E_CALTAREX_LOAD_DATA", rb);
	public static final MessageKey E_CALTAREX_DATA_TIMEOUT     = new MessageKey("E_CALTAREX_DATA_TIMEOUT", rb);

	// Rithmic specific error messages
	public static final MessageKey E_RITHMIC_DATA_TIMEOUT     = new MessageKey("E_RITHMIC_DATA_TIMEOUT", rb);
	/**
	 * This block gives connection timeout and connection failure their own keys, separate from its
	 * data timeout key above.
	 */
	public static final MessageKey E_RITHMIC_CONNECTION_TIMEOUT  = new MessageKey("E_RITHMIC_CONNECTION_TIMEOUT", rb);
	public static final MessageKey E_RITHMIC_CONNECTION_FAILED= new MessageKey("E_RITHMIC_CONNECTION_FAILED", rb);

	// OEC specific error messages
	public static final MessageKey E_CONNECT_DATA_SERVER      = new MessageKey("E_CONNECT_DATA_SERVER", rb);
	/**
	 * E_CONNECT_DATA_SERVER, declared just above under the same heading, lacks this block's
	 * prefix, so a search by prefix finds only the four keys from here down.
	 */
	public static final MessageKey E_OEC_CONNECTOR_NOT_FOUND  = new MessageKey("E_OEC_CONNECTOR_NOT_FOUND", rb);
	public static final MessageKey E_OEC_START                = new MessageKey("E_OEC_START", rb);
	public static final MessageKey E_OEC_DATA_TIMEOUT         = new MessageKey("E_OEC_DATA_TIMEOUT", rb);
	public static final MessageKey E_OEC_LOAD_DATA            = new MessageKey("E_OEC_LOAD_DATA", rb);

	// MS specific error messages
	public static final MessageKey E_MS_CONNECTOR_NOT_FOUND  = new MessageKey("E_MS_CONNECTOR_NOT_FOUND", rb);
	/**
	 * The keys here reuse the suffixes of the four prefixed keys in the previous block:
	 * CONNECTOR_NOT_FOUND, START, DATA_TIMEOUT and LOAD_DATA.
	 */
	public static final MessageKey E_MS_START                = new MessageKey("E_MS_START", rb);
	public static final MessageKey E_MS_DATA_TIMEOUT         = new MessageKey("E_MS_DATA_TIMEOUT", rb);
	public static final MessageKey E_MS_LOAD_DATA            = new MessageKey("E_MS_LOAD_DATA", rb);

	// OANDA specific error messages
	public static final MessageKey E_OANDA_STOP_ENTRY_ORDERS_NOT_SUPPORTED = new MessageKey("E_OANDA_STOP_ENTRY_ORDERS_NOT_SUPPORTED", rb);
	/**
	 * Each key in this block is tied to one case named by its suffix. Stop entry orders, entry
	 * order lookup, token approval and the rate stream each get a separate key.
	 */
	public static final MessageKey E_OANDA_ENTRY_ORDER_NOT_FOUND = new MessageKey("E_OANDA_ENTRY_ORDER_NOT_FOUND", rb);
	public static final MessageKey E_OANDA_TOKEN_NOT_APPROVED = new MessageKey("E_OANDA_TOKEN_NOT_APPROVED", rb);
	public static final MessageKey E_OANDA_START_RATE_STREAM  = new MessageKey("E_OANDA_START_RATE_STREAM", rb);

	// TS specific error messages
	public static final MessageKey E_TS_GET_AUTH_TOKEN  = new MessageKey("E_TS_GET_AUTH_TOKEN", rb);
	/**
	 * E_TS_GET_AUTH_TOKEN and E_TS_GET_AUTH_TOKEN_EXC are distinct keys whose strings differ only
	 * by the _EXC suffix. The next block repeats the same pair.
	 */
	public static final MessageKey E_TS_GET_AUTH_TOKEN_EXC  = new MessageKey("E_TS_GET_AUTH_TOKEN_EXC", rb);
	public static final MessageKey E_TS_LOAD_ACCOUNTS   = new MessageKey("E_TS_LOAD_ACCOUNTS", rb);
	public static final MessageKey E_TS_GET_HISTORICAL_DATA  = new MessageKey("E_TS_GET_HISTORICAL_DATA", rb);
	public static final MessageKey E_TS_ORDER_BAD_RESPONSE  = new MessageKey("E_TS_ORDER_BAD_RESPONSE", rb);
	public static final MessageKey E_TS_ORDER_NO_STATUS = new MessageKey("E_TS_ORDER_NO_STATUS", rb);

  // Tradier specific error messages
  public static final MessageKey E_TRADIER_GET_AUTH_TOKEN  = new MessageKey("E_TRADIER_GET_AUTH_TOKEN", rb);
  public static final MessageKey E_TRADIER_GET_AUTH_TOKEN_EXC  = new MessageKey("E_TRADIER_GET_AUTH_TOKEN_EXC", rb);
  public static final MessageKey E_TRADIER_TOKEN_NOT_APPROVED  = new MessageKey("E_TRADIER_TOKEN_NOT_APPROVED", rb);
  public static final MessageKey E_TRADIER_GET_MARKET_SESSION_ID  = new MessageKey("E_TRADIER_GET_MARKET_SESSION_ID", rb);
  /**
   * Two session id keys are kept apart. One is for a failed request
   * (E_TRADIER_GET_MARKET_SESSION_ID) and one for an empty result
   * (E_TRADIER_EMPTY_MARKET_SESSION_ID).
   */
  public static final MessageKey E_TRADIER_EMPTY_MARKET_SESSION_ID  = new MessageKey("E_TRADIER_EMPTY_MARKET_SESSION_ID", rb);

  // QS specific error messages
  public static final MessageKey E_QS_TOKEN_NOT_APPROVED  = new MessageKey("E_QS_TOKEN_NOT_APPROVED", rb);

	// DW specific error messages
	public static final MessageKey E_DW_LOGIN_ERROR1          = new MessageKey("E_DW_LOGIN_ERROR1", rb);
	/**
	 * The numbered suffixes make E_DW_LOGIN_ERROR1 and E_DW_LOGIN_ERROR2 separate keys. Nothing in
	 * this file distinguishes them except those strings.
	 */
	public static final MessageKey E_DW_LOGIN_ERROR2          = new MessageKey("E_DW_LOGIN_ERROR2", rb);
	public static final MessageKey E_DW_LOGIN_INVALID_CREDENTIALS  = new MessageKey("E_DW_LOGIN_INVALID_CREDENTIALS", rb);

	/**
	 * This block of eight keys with a shared prefix has no heading comment. The keys cover
	 * connecting, socket creation, search and market data I/O, symbols, offline mode and timeouts.
	 */
	public static final MessageKey E_FENLABEX_CONNECT_FAILED    = new MessageKey("E_FENLABEX_CONNECT_FAILED", rb);
	public static final MessageKey E_FENLABEX_CREATE_SOCKETS    = new MessageKey("E_FENLABEX_CREATE_SOCKETS", rb);
  public static final MessageKey E_FENLABEX_SEARCH_IO         = new MessageKey("E_FENLABEX_SEARCH_IO", rb);
  public static final MessageKey E_FENLABEX_MKT_DATA_IO       = new MessageKey("E_FENLABEX_MKT_DATA_IO", rb);
	public static final MessageKey E_FENLABEX_INVALID_SYMBOL    = new MessageKey("E_FENLABEX_INVALID_SYMBOL", rb);
	public static final MessageKey E_FENLABEX_WORK_OFFLINE      = new MessageKey("E_FENLABEX_WORK_OFFLINE", rb);
	public static final MessageKey E_FENLABEX_CONNECT_TIMEOUT   = new MessageKey("E_FENLABEX_CONNECT_TIMEOUT", rb);
	public static final MessageKey E_FENLABEX_UNABLE_TO_GET_CONNECTION = new MessageKey("E_FENLABEX_UNABLE_TO_GET_CONNECTION", rb);

  // BC errors
  public static final MessageKey E_BC_CONNECT_FAILED        = new MessageKey("E_BC_CONNECT_FAILED", rb);
  /**
   * These are two connect-related keys, one for a general failure and one for an unknown host.
   */
  public static final MessageKey E_BC_UNKNOWN_HOST          = new MessageKey("E_BC_UNKNOWN_HOST", rb);

  // SW errors
  public static final MessageKey E_SW_CONNECT_FAILED        = new MessageKey("E_SW_CONNECT_FAILED", rb);
  /**
   * This block has three separate connect keys: failure, error and listener. Each string matches
   * its field name exactly.
   */
  public static final MessageKey E_SW_CONNECT_ERROR         = new MessageKey("E_SW_CONNECT_ERROR", rb);
  public static final MessageKey E_SW_CONNECT_LISTENER      = new MessageKey("E_SW_CONNECT_LISTENER", rb);

  // FXCM errors
  public static final MessageKey E_FXCM_CONNECT_ERROR = new MessageKey("E_FXCM_CONNECT_ERROR", rb);
  public static final MessageKey E_FXCM_NO_HISTORICAL_DATA = new MessageKey("E_FXCM_NO_HISTORICAL_DATA", rb);
  public static final MessageKey E_FXCM_ORDER_TOO_CLOSE_TO_PRICE = new MessageKey("E_FXCM_ORDER_TOO_CLOSE_TO_PRICE", rb);
  public static final MessageKey E_FXCM_INVALID_USERNAME_PASSWORD = new MessageKey("E_FXCM_INVALID_USERNAME_PASSWORD", rb);
  public static final MessageKey E_FXCM_UNKNOWN_ERROR = new MessageKey("E_FXCM_UNKNOWN_ERROR", rb);
  public static final MessageKey E_FXCM_ORDER_NO_RESPONSE = new MessageKey("E_FXCM_ORDER_NO_RESPONSE", rb);
  public static final MessageKey E_FXCM_SERVICE_UNAVAILABLE = new MessageKey("E_FXCM_SERVICE_UNAVAILABLE", rb);
	public static final MessageKey E_FXCM_INCORRECT_LOGIN		= new MessageKey("E_FXCM_INCORRECT_LOGIN", rb);
	public static final MessageKey E_FXCM_UNAVAILABLE_SATURDAY		= new MessageKey("E_FXCM_UNAVAILABLE_SATURDAY", rb);

	// Forex connector errors
  public static final MessageKey E_FOREX_CONNECT_RATE_SRVC  = new MessageKey("E_FOREX_CONNECT_RATE_SRVC", rb);
  public static final MessageKey E_FOREX_MODIFY_TRAIL_ORDER = new MessageKey("E_FOREX_MODIFY_TRAIL_ORDER", rb);
  public static final MessageKey E_FOREX_PLACE_ATTACHED_TRAIL_ORDER = new MessageKey("E_FOREX_PLACE_ATTACHED_TRAIL_ORDER", rb);
  /**
   * E_FAILED_MARGIN is declared inside this block but does not carry its prefix.
   */
  public static final MessageKey E_FAILED_MARGIN            = new MessageKey("E_FAILED_MARGIN", rb);
	public static final MessageKey E_FOREX_CONNECT_FAILED     = new MessageKey("E_FOREX_CONNECT_FAILED", rb);
	public static final MessageKey E_FOREX_LOAD_DATA          = new MessageKey("E_FOREX_LOAD_DATA", rb);
	public static final MessageKey E_FOREX_LOAD_ACCT_INFO     = new MessageKey("E_FOREX_LOAD_ACCT_INFO", rb);
	public static final MessageKey E_FOREX_PLACE_ORDER        = new MessageKey("E_FOREX_PLACE_ORDER", rb);
	public static final MessageKey E_FOREX_CANCEL_ORDER       = new MessageKey("E_FOREX_CANCEL_ORDER", rb);
	public static final MessageKey E_FOREX_MODIFY_ORDER       = new MessageKey("E_FOREX_MODIFY_ORDER", rb);
	public static final MessageKey E_FOREX_LOAD_ORDERS        = new MessageKey("E_FOREX_LOAD_ORDERS", rb);
	public static final MessageKey E_FOREX_LOAD_POSITIONS     = new MessageKey("E_FOREX_LOAD_POSITIONS", rb);
	public static final MessageKey E_FOREX_LOAD_TRADES        = new MessageKey("E_FOREX_LOAD_TRADES", rb);

	/**
	 * These keys carry no E_ prefix. Each string keeps the field's spelling exactly, including
	 * SURVEILLENCE_OPTION, so anything matched against these strings must use the same spelling.
	 * OTHER and UNKNOWN are the two general keys in this run.
	 */
	public static final MessageKey BROKER_EXCHANGE_OPTION     = new MessageKey("BROKER_EXCHANGE_OPTION", rb);
	public static final MessageKey DUPLICATE_ORDER            = new MessageKey("DUPLICATE_ORDER", rb);
	public static final MessageKey DUPLICATE_VERBAL_ORDER     = new MessageKey("DUPLICATE_VERBAL_ORDER", rb);
	public static final MessageKey EXCHANGE_CLOSED            = new MessageKey("EXCHANGE_CLOSED", rb);
	public static final MessageKey INCORRECT_ALLOCATED_QUANTITY = new MessageKey("INCORRECT_ALLOCATED_QUANTITY", rb);
	public static final MessageKey INCORRECT_QUANTITY         = new MessageKey("INCORRECT_QUANTITY", rb);
	public static final MessageKey INVALID_INVESTOR_ID        = new MessageKey("INVALID_INVESTOR_ID", rb);
	public static final MessageKey ORDER_EXCEEDS_LIMIT        = new MessageKey("ORDER_EXCEEDS_LIMIT", rb);
	public static final MessageKey OTHER                      = new MessageKey("OTHER", rb);
	public static final MessageKey STALE_ORDER                = new MessageKey("STALE_ORDER", rb);
	public static final MessageKey SURVEILLENCE_OPTION        = new MessageKey("SURVEILLENCE_OPTION", rb);
	public static final MessageKey TOO_LATE_TO_ENTER          = new MessageKey("TOO_LATE_TO_ENTER", rb);
	public static final MessageKey TRADE_ALONG_REQUIRED       = new MessageKey("TRADE_ALONG_REQUIRED", rb);
	public static final MessageKey UNKNOWN_ACCOUNT            = new MessageKey("UNKNOWN_ACCOUNT", rb);
	public static final MessageKey UNKNOWN_ORDER              = new MessageKey("UNKNOWN_ORDER", rb);
	public static final MessageKey UNKNOWN_SYMBOL             = new MessageKey("UNKNOWN_SYMBOL", rb);
	public static final MessageKey UNSUPPORTED_ORDER_CHARACTERISTIC = new MessageKey("UNSUPPORTED_ORDER_CHARACTERISTIC", rb);
  public static final MessageKey UNKNOWN                    = new MessageKey("UNKNOWN", rb);
	/**
	 * E_ORDER_REJECTED follows the unprefixed run but keeps the E_ prefix.
	 */
	public static final MessageKey E_ORDER_REJECTED           = new MessageKey("E_ORDER_REJECTED", rb);

	/**
	 * In this block, cancel and modify each have a timeout key separate from their general failure
	 * key. E_TDA_TOO_LATE_TO_CANCEL is a third cancel key.
	 */
	public static final MessageKey E_TDA_CONNECT_FAILED       = new MessageKey("E_TDA_CONNECT_FAILED", rb);
	public static final MessageKey E_TDA_NOT_CONNECTED        = new MessageKey("E_TDA_NOT_CONNECTED", rb);
	public static final MessageKey E_TDA_INVALID_SESSION      = new MessageKey("E_TDA_INVALID_SESSION", rb);
	public static final MessageKey E_TDA_SEARCH_SYMBOL        = new MessageKey("E_TDA_SEARCH_SYMBOL", rb);
	public static final MessageKey E_TDA_SEARCH_OPTION        = new MessageKey("E_TDA_SEARCH_OPTION", rb);
	public static final MessageKey E_TDA_PRICE_HISTORY        = new MessageKey("E_TDA_PRICE_HISTORY", rb);
	public static final MessageKey E_TDA_GET_STREAMER         = new MessageKey("E_TDA_GET_STREAMER", rb);
	public static final MessageKey E_TDA_GET_MESSAGE_KEY      = new MessageKey("E_TDA_GET_MESSAGE_KEY", rb);
	public static final MessageKey E_TDA_BAD_STREAM           = new MessageKey("E_TDA_BAD_STREAM", rb);
	public static final MessageKey E_TDA_GET_BP               = new MessageKey("E_TDA_GET_BP", rb);
  public static final MessageKey E_TDA_PLACE_ORDER          = new MessageKey("E_TDA_PLACE_ORDER", rb);
  public static final MessageKey E_TDA_CANCEL_ORDER         = new MessageKey("E_TDA_CANCEL_ORDER", rb);
  public static final MessageKey E_TDA_CANCEL_TIMEOUT       = new MessageKey("E_TDA_CANCEL_TIMEOUT", rb);
  public static final MessageKey E_TDA_MODIFY_ORDER         = new MessageKey("E_TDA_MODIFY_ORDER", rb);
  public static final MessageKey E_TDA_MODIFY_TIMEOUT       = new MessageKey("E_TDA_MODIFY_TIMEOUT", rb);
  public static final MessageKey E_TDA_GET_OPEN_ORDERS      = new MessageKey("E_TDA_GET_OPEN_ORDERS", rb);
  public static final MessageKey E_TDA_TOO_LATE_TO_CANCEL   = new MessageKey("E_TDA_TOO_LATE_TO_CANCEL", rb);
  public static final MessageKey E_TDA_GET_HISTORICAL_NEWS  = new MessageKey("E_TDA_GET_HISTORICAL_NEWS", rb);

	/**
	 * This block has seven keys, each named after the step that failed, from address lookup
	 * through connecting and subscribing.
	 */
	public static final MessageKey E_PFG_GET_IP_ADDRESSES     = new MessageKey("E_PFG_GET_IP_ADDRESSES", rb);
	public static final MessageKey E_PFG_CONNECT              = new MessageKey("E_PFG_CONNECT", rb);
	public static final MessageKey E_PFG_CONNECT_TIMED_OUT    = new MessageKey("E_PFG_CONNECT_TIMED_OUT", rb);
	public static final MessageKey E_PFG_GET_HISTORICAL_DATA  = new MessageKey("E_PFG_GET_HISTORICAL_DATA", rb);
	public static final MessageKey E_PFG_CREATE_QUOTE_SOCKET  = new MessageKey("E_PFG_CREATE_QUOTE_SOCKET", rb);
	public static final MessageKey E_PFG_INVALID_RESPONSE     = new MessageKey("E_PFG_INVALID_RESPONSE", rb);
	public static final MessageKey E_PFG_SUBSCRIBE            = new MessageKey("E_PFG_SUBSCRIBE", rb);

	/**
	 * This is the largest connector block. For cancel and modify, it has keys for an invalid order
	 * id that are separate from the general failure keys.
	 */
	public static final MessageKey E_IB_CONNECT_FAILED        = new MessageKey("E_IB_CONNECT_FAILED", rb);
	public static final MessageKey E_IB_NOT_CONNECTED         = new MessageKey("E_IB_NOT_CONNECTED", rb);
	public static final MessageKey E_IB_CONN_INACTIVE         = new MessageKey("E_IB_CONN_INACTIVE", rb);
	public static final MessageKey E_IB_HISTORY_NOT_AVAILABLE = new MessageKey("E_IB_HISTORY_NOT_AVAILABLE", rb);
	public static final MessageKey E_IB_CONNECT               = new MessageKey("E_IB_CONNECT", rb);
	public static final MessageKey E_IB_BAD_REQUEST           = new MessageKey("E_IB_BAD_REQUEST", rb);
	public static final MessageKey E_IB_NO_MARKET_DATA_PERMISSION = new MessageKey("E_IB_NO_MARKET_DATA_PERMISSION", rb);
	public static final MessageKey E_IB_INVALID_INSTRUMENT    = new MessageKey("E_IB_INVALID_INSTRUMENT", rb);
	public static final MessageKey E_IB_PACING_VIOLATION      = new MessageKey("E_IB_PACING_VIOLATION", rb);
	public static final MessageKey E_IB_CONNECTIVITY_LOST     = new MessageKey("E_IB_CONNECTIVITY_LOST", rb);
	public static final MessageKey E_IB_CONNECTION_IN_USE     = new MessageKey("E_IB_CONNECTION_IN_USE", rb);
	public static final MessageKey E_IB_CANCEL_ORDER          = new MessageKey("E_IB_CANCEL_ORDER", rb);
	public static final MessageKey E_IB_CANCEL_ORDER_INVALID_ORDER_ID = new MessageKey("E_IB_CANCEL_ORDER_INVALID_ORDER_ID", rb);
	public static final MessageKey E_IB_MODIFY_ORDER_INVALID_ORDER_ID = new MessageKey("E_IB_MODIFY_ORDER_INVALID_ORDER_ID", rb);
	public static final MessageKey E_IB_MODIFY_ORDER          = new MessageKey("E_IB_MODIFY_ORDER", rb);
	public static final MessageKey E_IB_INVALID_PRICE         = new MessageKey("E_IB_INVALID_PRICE", rb);
	public static final MessageKey E_IB_ORDER_REJECTED        = new MessageKey("E_IB_ORDER_REJECTED", rb);
	public static final MessageKey E_IB_DUPLICATE_ORDER_ID    = new MessageKey("E_IB_DUPLICATE_ORDER_ID", rb);
	/**
	 * W_IB_ORDER_NO_RESPONSE is the only key in this interface whose name and string start with W_
	 * instead of E_.
	 */
	public static final MessageKey W_IB_ORDER_NO_RESPONSE     = new MessageKey("W_IB_ORDER_NO_RESPONSE", rb);
	public static final MessageKey E_IB_ORDER_SIZE_CONSTRAINTS= new MessageKey("E_IB_ORDER_SIZE_CONSTRAINTS", rb);
	public static final MessageKey E_IB_ORDER_INVALID_EXCHANGE= new MessageKey("E_IB_ORDER_INVALID_EXCHANGE", rb);
	public static final MessageKey E_IB_ORDER_INVALID_PRICE   = new MessageKey("E_IB_ORDER_INVALID_PRICE", rb);
	public static final MessageKey E_IB_HISTORICAL_LIMIT      = new MessageKey("E_IB_HISTORICAL_LIMIT", rb);
	public static final MessageKey E_IB_ORDER_NOT_ACCEPTED    = new MessageKey("E_IB_ORDER_NOT_ACCEPTED", rb);
	public static final MessageKey E_IB_UNDERLYING_NOT_FOUND  = new MessageKey("E_IB_UNDERLYING_NOT_FOUND", rb);
	public static final MessageKey E_IB_LOAD_TICK_DATA        = new MessageKey("E_IB_LOAD_TICK_DATA", rb);

	/**
	 * Three workspace and data-source keys are followed by single keys for files, I/O and
	 * historical limits. E_HISTORICAL_LIMIT is separate from E_IB_HISTORICAL_LIMIT.
	 */
	public static final MessageKey E_CREATE_WORKSPACE         = new MessageKey("E_CREATE_WORKSPACE", rb);
	public static final MessageKey E_INVALID_DATA_PROVIDER    = new MessageKey("E_INVALID_DATA_PROVIDER", rb);
	public static final MessageKey E_LOAD_DATASOURCE          = new MessageKey("E_LOAD_DATASOURCE", rb);

	public static final MessageKey E_INVALID_FILE             = new MessageKey("E_INVALID_FILE", rb);

	public static final MessageKey E_IO_ERROR                 = new MessageKey("E_IO_ERROR", rb);

	public static final MessageKey E_HISTORICAL_LIMIT         = new MessageKey("E_HISTORICAL_LIMIT", rb);

	/**
	 * The three analysis keys cover an unset file, a file that does not exist and an invalid file.
	 */
	public static final MessageKey E_ANALYSIS_FILE_NOT_SET    = new MessageKey("E_ANALYSIS_FILE_NOT_SET", rb);
	public static final MessageKey E_ANALYSIS_NO_EXIST        = new MessageKey("E_ANALYSIS_NO_EXIST", rb);
	public static final MessageKey E_INVALID_ANALYSIS_FILE    = new MessageKey("E_INVALID_ANALYSIS_FILE", rb);

	public static final MessageKey E_INVALID_INSTRUMENT   = new MessageKey("E_INVALID_INSTRUMENT", rb);

  /**
   * E_MAX_TEMPLATES_REACHED matches the pattern of E_MAXIMUM_TICKERS_REACHED at the top of this
   * interface, but its spelling differs (MAX, not MAXIMUM).
   */
  public static final MessageKey E_MAX_TEMPLATES_REACHED = new MessageKey("E_MAX_TEMPLATES_REACHED", rb);

  /**
   * Save and rename of a read-only analysis are separate keys.
   */
  public static final MessageKey E_ANALYSIS_SAVE_READONLY = new MessageKey("E_ANALYSIS_SAVE_READONLY", rb);
  public static final MessageKey E_ANALYSIS_RENAME_READONLY = new MessageKey("E_ANALYSIS_RENAME_READONLY", rb);

	public static final MessageKey E_HTTP_CONNECT_MW          = new MessageKey("E_HTTP_CONNECT_MW", rb);

  public static final MessageKey E_GOOG_SEARCH_SYMBOL       = new MessageKey("E_GOOG_SEARCH_SYMBOL", rb);

  /**
   * This block covers authentication, connection, the quote socket, order place, modify and
   * cancel, subscriptions, and closing one or all positions.
   */
  public static final MessageKey E_DT_AUTH_SOCKET_SERVER    = new MessageKey("E_DT_AUTH_SOCKET_SERVER", rb);
  public static final MessageKey E_DT_CONNECT_INVALID_RESPONSE= new MessageKey("E_DT_CONNECT_INVALID_RESPONSE", rb);
  public static final MessageKey E_DT_INVALID_USERNAME_OR_PASSWORD = new MessageKey("E_DT_INVALID_USERNAME_OR_PASSWORD", rb);
  public static final MessageKey E_DT_CONNECT               = new MessageKey("E_DT_CONNECT", rb);
  public static final MessageKey E_DT_CONNECT_QUOTE_SOCKET  = new MessageKey("E_DT_CONNECT_QUOTE_SOCKET", rb);
  public static final MessageKey E_DT_PLACE_ORDER           = new MessageKey("E_DT_PLACE_ORDER", rb);
  public static final MessageKey E_DT_MODIFY_ORDER          = new MessageKey("E_DT_MODIFY_ORDER", rb);
  public static final MessageKey E_DT_CANCEL_ORDER          = new MessageKey("E_DT_CANCEL_ORDER", rb);
  public static final MessageKey E_DT_SUBSCRIBE_SYMBOL      = new MessageKey("E_DT_SUBSCRIBE_SYMBOL", rb);
  public static final MessageKey E_DT_SUBSCRIBE_ACCOUNT     = new MessageKey("E_DT_SUBSCRIBE_ACCOUNT", rb);
  public static final MessageKey E_DT_CLOSE_POSITION        = new MessageKey("E_DT_CLOSE_POSITION", rb);
  public static final MessageKey E_DT_CLOSE_ALL_POSITIONS   = new MessageKey("E_DT_CLOSE_ALL_POSITIONS", rb);

  public static final MessageKey E_CQG_API_ACCESS_FEE       = new MessageKey("E_CQG_API_ACCESS_FEE", rb);

  public static final MessageKey E_RENAME_WORKSPACE_DIR     = new MessageKey("E_RENAME_WORKSPACE_DIR", rb);

  /**
   * This block's keys cover reading a file, extracting a path, and put, get, remove and list.
   * E_MWC_REMOVE_WS is a separate key from E_MWC_REMOVE.
   */
  public static final MessageKey E_MWC_READ_FILE            = new MessageKey("E_MWC_READ_FILE", rb);
  public static final MessageKey E_MWC_EXTRACT_PATH         = new MessageKey("E_MWC_EXTRACT_PATH", rb);
  public static final MessageKey E_MWC_PUT                  = new MessageKey("E_MWC_PUT", rb);
  public static final MessageKey E_MWC_GET                  = new MessageKey("E_MWC_GET", rb);
  public static final MessageKey E_MWC_REMOVE               = new MessageKey("E_MWC_REMOVE", rb);
  public static final MessageKey E_MWC_REMOVE_WS            = new MessageKey("E_MWC_REMOVE_WS", rb);
  public static final MessageKey E_MWC_LIST                 = new MessageKey("E_MWC_LIST", rb);
}
