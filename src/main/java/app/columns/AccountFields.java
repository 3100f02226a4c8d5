/*
 * Builds one Column object per account value once, when the interface is first initialized, then
 * groups those objects into fixed, ordered arrays declared after them. The arrays hold references,
 * not copies, so one object such as DEFAULT or UNREALIZED_PL sits in many arrays at once. Numeric
 * columns pass Double.class or Integer.class with SwingConstants.RIGHT, while text and flag
 * columns use LEFT or CENTER. Every array starts with DEFAULT at index 0, and all but one include
 * UNREALIZED_PL.
 */
package app.columns;

import app.renderers.PnlFormatter;
import javax.swing.SwingConstants;

/**
 * Interface fields are implicitly public, static and final, so the written modifiers add nothing,
 * and an implementing class can use these names unqualified.
 */
public interface AccountFields {
  /**
   * Four constructor shapes appear: a name, a number and an alignment; that plus a value class; an
   * LBL_ key before the number plus a class; and a PnlFormatter before the class. Each of the
   * eight columns that pass new PnlFormatter() gets its own formatter object. TYPE and TYPE_DESC
   * share the key LBL_ACCOUNT_TYPE, and STATUS and STATUS_DESC share LBL_ACCOUNT_STATUS. Every
   * Double or Integer column here is right-aligned.
   */
  public static final Column
    DEFAULT = new Column("default", 60, SwingConstants.CENTER),
    ACCOUNT_ID = new Column("accountID", 90, SwingConstants.LEFT),
    ACCOUNT = new Column("accountName", 90, SwingConstants.LEFT),
    BASE_CURRENCY = new Column("baseCurrency", 60, SwingConstants.CENTER),
    CASH_BALANCE = new Column("cashBalance", "LBL_CASH_BALANCE", 100, SwingConstants.RIGHT, Double.class),
    USD_BALANCE = new Column("usdBalance", "LBL_USD_BALANCE", 100, SwingConstants.RIGHT, Double.class),
    CAD_BALANCE = new Column("cadBalance", "LBL_CAD_BALANCE", 100, SwingConstants.RIGHT, Double.class),
    ACCOUNT_VALUE = new Column("accountValue", "LBL_ACCOUNT_VALUE", 100, SwingConstants.RIGHT, Double.class),
    BALANCE = new Column("balance", "LBL_BALANCE", 100, SwingConstants.RIGHT, Double.class),
    NET_ASSET_VALUE = new Column("netAssetValue", "LBL_NET_ASSET_VALUE", 100, SwingConstants.RIGHT, Double.class),
    EQUITY = new Column("equity", "LBL_EQUITY", 100, SwingConstants.RIGHT, Double.class),
    BUYING_POWER = new Column("buyingPower", "LBL_BUYING_POWER", 100, SwingConstants.RIGHT, Double.class),
    USED_BUYING_POWER = new Column("usedBuyingPower", "LBL_USED_BUYING_POWER", 100, SwingConstants.RIGHT, Double.class),
    RESERVED_BUYING_POWER = new Column("reservedBuyingPower", "LBL_RESERVED_BUYING_POWER", 100, SwingConstants.RIGHT, Double.class),
    UNREALIZED_PL = new Column("unrealizedPL", 100, SwingConstants.RIGHT, new PnlFormatter(), Double.class),
    SESSION_PL = new Column("sessionPL", 100, SwingConstants.RIGHT, new PnlFormatter(), Double.class),
    TOTAL_PL = new Column("totalPL", 100, SwingConstants.RIGHT, new PnlFormatter(), Double.class),
    AVAILABLE_FUNDS = new Column("availableFunds", 100, SwingConstants.RIGHT, Double.class),
    TYPE = new Column("type", "LBL_ACCOUNT_TYPE", 60, SwingConstants.LEFT, String.class),
    STATUS = new Column("status", "LBL_ACCOUNT_STATUS", 55, SwingConstants.LEFT, String.class),
    TYPE_DESC = new Column("typeDesc", "LBL_ACCOUNT_TYPE", 70, SwingConstants.LEFT, String.class),
    STATUS_DESC = new Column("statusDesc", "LBL_ACCOUNT_STATUS", 70, SwingConstants.LEFT, String.class),
    PRIMARY = new Column("primary", 60, SwingConstants.CENTER),
    BILLING = new Column("billing", 60, SwingConstants.CENTER),
    UNCLEARED_DEPOSITS = new Column("unclearedDeposit", "LBL_UNCLEARED_DEPOSITS", 70, SwingConstants.RIGHT, Double.class),
    EXCESS_EQUITY = new Column("excessEquity", "LBL_EXCESS_EQUITY", 70, SwingConstants.RIGHT, Double.class),
    PERCENT_EQUITY = new Column("percentEquity", "LBL_PERCENT_EQUITY", 70, SwingConstants.RIGHT, Double.class),
    MIN_MARGIN = new Column("minimumMargin", "LBL_MIN_MARGIN_BALANCE", 100, SwingConstants.RIGHT, Double.class),
    INITIAL_MARGIN = new Column("initialMarginBalance", 70, SwingConstants.RIGHT, Double.class),
    MARGIN_DEBIT = new Column("marginDebit", "LBL_MARGIN_DEBIT", 100, SwingConstants.RIGHT, Double.class),
    MARGIN_BALANCE = new Column("marginBalance", 100, SwingConstants.RIGHT, Double.class),
    MARGIN_AVAILABLE = new Column("marginAvailable", "LBL_MARGIN_AVAILABLE", 70, SwingConstants.RIGHT, Double.class),
    MARGIN_USED = new Column("marginUsed", "LBL_MARGIN_USED", 100, SwingConstants.RIGHT, Double.class),
    MARGIN_RATE = new Column("marginRate", "LBL_MARGIN_RATE", 100, SwingConstants.RIGHT, Double.class),
    MAINTENANCE_MARGIN = new Column("maintenanceMargin", 100, SwingConstants.RIGHT, Double.class),
    POSITION_VALUE = new Column("positionValue", "LBL_POSITION_VALUE", 100, SwingConstants.RIGHT, Double.class),
    READ_ONLY = new Column("readOnly", 60, SwingConstants.CENTER),
    NET_LIQUIDATION_VALUE = new Column("netLiquidationValue", 100, SwingConstants.RIGHT, Double.class),
    CURRENT_REQUIREMENT = new Column("currentRequirement", 100, SwingConstants.RIGHT, Double.class),
    MARKET_VALUE = new Column("marketValue", 100, SwingConstants.RIGHT, Double.class),
    TOTAL_EQUITY = new Column("totalEquity", 100, SwingConstants.RIGHT, Double.class),
    MIN_BALANCE = new Column("minimumBalance", "LBL_MIN_ACCOUNT_BALANCE", 100, SwingConstants.RIGHT, Double.class),
    LOSS_LIMIT = new Column("lossLimit", 70, SwingConstants.RIGHT, Double.class),
    BUY_LIMIT = new Column("buyLimit", 70, SwingConstants.RIGHT, Integer.class),
    SELL_LIMIT = new Column("sellLimit", 70, SwingConstants.RIGHT, Integer.class),
    OPEN = new Column("open", 70, SwingConstants.RIGHT, new PnlFormatter(), Double.class),
    CLOSED = new Column("closed", 70, SwingConstants.RIGHT, new PnlFormatter(), Double.class),
    OPTION_BUYING_POWER = new Column("optionBuyingPower", 100, SwingConstants.RIGHT, Double.class),
    STOCK_BUYING_POWER = new Column("stockBuyingPower", 100, SwingConstants.RIGHT, Double.class),
    OPTION_REQMT = new Column("optionRequirement", 100, SwingConstants.RIGHT, Double.class),
    LONG_VALUE = new Column("longValue", 100, SwingConstants.RIGHT, Double.class),
    SHORT_VALUE = new Column("shortValue", 100, SwingConstants.RIGHT, Double.class),
    PENDING_ORDERS = new Column("pendingOrders", 100, SwingConstants.RIGHT, Double.class),
    PENDING_CASH = new Column("pendingCash", 100, SwingConstants.RIGHT, Double.class),
    FCM_ID = new Column("fcmId", 80, SwingConstants.CENTER),
    OVERNIGHT_BUYING_POWER = new Column("overnightBuyingPower", 100, SwingConstants.RIGHT, Double.class),
    MORNING_EXCESS_EQUITY = new Column("morningExcessEquity", 100, SwingConstants.RIGHT, Double.class),
    OVERNIGHT_EXCESS_EQUITY = new Column("overnightExcessEquity", 100, SwingConstants.RIGHT, Double.class),
    ACCOUNT_CREDIT = new Column("accountCredit", 100, SwingConstants.RIGHT, Double.class),
    BROKER = new Column("broker", 80, SwingConstants.CENTER),
    COLLATERALS = new Column("collaterals", 100, SwingConstants.RIGHT, Double.class),
    MARKET_VALUE_OPTION = new Column("marketValueOption", 100, SwingConstants.RIGHT, Double.class),
    CASH_EXCESS = new Column("cashExcess", 100, SwingConstants.RIGHT, Double.class),
    PURCHASING_POWER = new Column("purchasingPower", 100, SwingConstants.RIGHT, Double.class),
    TOTAL_MARGIN = new Column("totalMargin", 100, SwingConstants.RIGHT, Double.class),
    STATEMENT_BALANCE = new Column("statementBalance", 100, SwingConstants.RIGHT, Double.class),
    OPEN_TRADE_EQUITY = new Column("openTradeEquity", 100, SwingConstants.RIGHT, new PnlFormatter(), Double.class),
    DAY_PL = new Column("dayPL", 100, SwingConstants.RIGHT, new PnlFormatter(), Double.class),
    GROSS_PL = new Column("grossPL", 100, SwingConstants.RIGHT, new PnlFormatter(), Double.class),
    USED_MARGIN = new Column("usedMargin", 100, SwingConstants.RIGHT, Double.class),
    USEABLE_MARGIN = new Column("useableMargin", 100, SwingConstants.RIGHT, Double.class),
    USEABLE_MARGIN_PER = new Column("useableMarginPercent", 100, SwingConstants.RIGHT, Double.class),
    MARGIN_CALL = new Column("marginCall", 50, SwingConstants.CENTER),
    HEDGING = new Column("hedging", 50, SwingConstants.CENTER),
    EQUITY_WITH_LOAN = new Column("equityWithLoanValue", 100, SwingConstants.RIGHT, Double.class),
    EXCESS_LIQUIDITY = new Column("excessLiquidity", 100, SwingConstants.RIGHT, Double.class),
    IB_TYPE = new Column("iBAccountType", "LBL_IB_ACCOUNT_TYPE", 70, SwingConstants.CENTER, String.class),
    DAY_TRADING_BALANCE = new Column("dayTradingBalance", 100, SwingConstants.RIGHT, Double.class),
    PENSON_ACCOUNT_TYPE = new Column("pensonAccountType", 100, SwingConstants.CENTER, String.class),
    ROUND_TRIPS = new Column("roundTrips", 60, SwingConstants.RIGHT, Integer.class),
    DAY_TRADING = new Column("dayTrading", 60, SwingConstants.RIGHT, Double.class),
    POSTED_MARGIN = new Column("postedMargin", 100, SwingConstants.RIGHT, Double.class),
    OPEN_POSITION = new Column("openPosition", 100, SwingConstants.RIGHT, Double.class),
    AVAILABLE_POSITION = new Column("availablePosition", 100, SwingConstants.RIGHT, Double.class),
    MAX_DEAL_SIZE = new Column("maxDealSize", 70, SwingConstants.RIGHT, Double.class),
    SERVICE_NAME = new Column("serviceName", 100, SwingConstants.LEFT),
    CONNECTION_NAME = new Column("connectionName", 100, SwingConstants.LEFT),
    NET_EQUITY = new Column("netEquity", 100, SwingConstants.RIGHT, Double.class),
    TRADABLE_FUNDS = new Column("tradableFunds", 100, SwingConstants.RIGHT, Double.class),
    TOTAL_MARGIN_REQUIREMENT = new Column("totalMarginRequirement", 100, SwingConstants.RIGHT, Double.class),
    FREE_TRADE_BALANCE = new Column("freeTradeBalance", 100, SwingConstants.RIGHT, Integer.class),
    LONG_ONLY = new Column("longOnly", 60, SwingConstants.CENTER, String.class),
    INTEREST_FREE = new Column("interestFree", 60, SwingConstants.CENTER, String.class),
    MAINTENANCE_EXCESS = new Column("maintenanceExcess", 100, SwingConstants.RIGHT, Double.class),
    AUTH_KEY = new Column("authKey", 150, SwingConstants.LEFT),
    EXCHANGE_NAME = new Column("exchangeName", 100, SwingConstants.LEFT),
    TRADING = new Column("trading", 60, SwingConstants.CENTER),
    ACTIVE = new Column("active", 60, SwingConstants.CENTER);

  /**
   * The arrays must follow the constants they list, because an interface field initializer cannot
   * use the simple name of a field declared later, so moving an array above its columns would not
   * compile. The final modifier fixes only the array reference; its elements can still be
   * reassigned.
   */
  public static final Column SIM[] = {DEFAULT, ACCOUNT, BASE_CURRENCY, BALANCE, UNREALIZED_PL, SESSION_PL, TOTAL_PL};

  /**
   * Eleven entries; ACCOUNT_ID comes before ACCOUNT, and ROUND_TRIPS, at index 10, is the only
   * Integer column in the array.
   */
  public static final Column TDA[] = {DEFAULT, ACCOUNT_ID, ACCOUNT, DAY_TRADING, UNREALIZED_PL,
      BALANCE, ACCOUNT_VALUE, CASH_BALANCE, MARGIN_BALANCE, AVAILABLE_FUNDS, ROUND_TRIPS};

  /**
   * Fourteen entries; it uses TYPE and STATUS rather than their _DESC variants, and
   * OPTION_BUYING_POWER through PENDING_CASH appear in no other array.
   */
  public static final Column TRADIER[] = {DEFAULT, ACCOUNT, TYPE, STATUS, ACCOUNT_VALUE, CASH_BALANCE,
      OPTION_BUYING_POWER, STOCK_BUYING_POWER, OPTION_REQMT, LONG_VALUE, SHORT_VALUE, PENDING_ORDERS, PENDING_CASH, UNREALIZED_PL};

  /**
   * Eleven entries; TYPE_DESC is paired with plain STATUS, and LONG_ONLY, INTEREST_FREE and the
   * Integer-typed FREE_TRADE_BALANCE appear only here.
   */
  public static final Column DW[] = {DEFAULT, ACCOUNT, TYPE_DESC, STATUS, BASE_CURRENCY, CASH_BALANCE,
      UNREALIZED_PL, MARGIN_RATE, LONG_ONLY, INTEREST_FREE, FREE_TRADE_BALANCE};

  /**
   * Seven entries; the two columns after UNREALIZED_PL's neighbours, the account-type column at
   * index 2 and DAY_TRADING_BALANCE at index 6, occur only in this array.
   */
  public static final Column DITTO[] = {DEFAULT, ACCOUNT, PENSON_ACCOUNT_TYPE, UNREALIZED_PL, CASH_BALANCE,
      MARGIN_BALANCE, DAY_TRADING_BALANCE};

  /**
   * Ten entries; TYPE_DESC is paired with STATUS_DESC, and UNCLEARED_DEPOSITS at the end appears
   * in no other array.
   */
  public static final Column TS[] = {DEFAULT, ACCOUNT, TYPE_DESC, STATUS_DESC, EQUITY, BUYING_POWER,
      CASH_BALANCE, UNREALIZED_PL, SESSION_PL, UNCLEARED_DEPOSITS};

  /**
   * Nine entries; MARGIN_DEBIT appears only here, while EXCESS_EQUITY is shared with the two
   * arrays that follow.
   */
  public static final Column MB[] = {DEFAULT, ACCOUNT, BASE_CURRENCY, BUYING_POWER, MARGIN_DEBIT,
      EXCESS_EQUITY, ACCOUNT_VALUE, UNREALIZED_PL, SESSION_PL};

  /**
   * Nine entries, repeated in the same order as the first nine of the next array; the two are
   * separate arrays, so editing one leaves the other unchanged.
   */
  public static final Column TK[] = {DEFAULT, ACCOUNT, TYPE_DESC, BASE_CURRENCY,
      ACCOUNT_VALUE, BUYING_POWER, MARGIN_RATE, EXCESS_EQUITY, UNREALIZED_PL};

  /**
   * Thirteen entries: indexes 0 to 8 match the array above exactly, and indexes 9 to 12 add the
   * morning and overnight values and ACCOUNT_CREDIT, none of which appear elsewhere.
   */
  public static final Column TK_ALL[] = {DEFAULT, ACCOUNT, TYPE_DESC, BASE_CURRENCY,
      ACCOUNT_VALUE, BUYING_POWER, MARGIN_RATE, EXCESS_EQUITY, UNREALIZED_PL,
      MORNING_EXCESS_EQUITY, OVERNIGHT_EXCESS_EQUITY, OVERNIGHT_BUYING_POWER, ACCOUNT_CREDIT};

  /**
   * Thirteen entries; IB_TYPE, EQUITY_WITH_LOAN and EXCESS_LIQUIDITY appear only here, and
   * INITIAL_MARGIN and MAINTENANCE_MARGIN close the array.
   */
  public static final Column IB[] = {DEFAULT, ACCOUNT, BASE_CURRENCY, IB_TYPE, UNREALIZED_PL,
      NET_LIQUIDATION_VALUE, EQUITY_WITH_LOAN,
      CASH_BALANCE, AVAILABLE_FUNDS, EXCESS_LIQUIDITY, BUYING_POWER, INITIAL_MARGIN, MAINTENANCE_MARGIN};

  /**
   * Thirteen entries: the twelve of the next array in the same order with HEDGING inserted at
   * index 3, so every later column sits one index further right than there.
   */
  public static final Column OANDA[] = {DEFAULT, ACCOUNT_ID, ACCOUNT, HEDGING, BASE_CURRENCY,
      BALANCE, NET_ASSET_VALUE, POSITION_VALUE, MARGIN_AVAILABLE, MARGIN_RATE, MARGIN_USED, UNREALIZED_PL, SESSION_PL};

  /**
   * Twelve entries, identical to the array above but without HEDGING; for example MARGIN_RATE is
   * at index 8 here and at index 9 above.
   */
  public static final Column SAXO_BANK[] = {DEFAULT, ACCOUNT_ID, ACCOUNT, BASE_CURRENCY,
      BALANCE, NET_ASSET_VALUE, POSITION_VALUE, MARGIN_AVAILABLE, MARGIN_RATE, MARGIN_USED, UNREALIZED_PL, SESSION_PL};

  /**
   * The trailing comma after HEDGING is legal in a Java array initializer and adds no element, so
   * the array holds twelve entries; DAY_PL and GROSS_PL each carry their own PnlFormatter.
   */
  public static final Column FXCM[] = {DEFAULT, ACCOUNT, BASE_CURRENCY, BALANCE, EQUITY, UNREALIZED_PL,
      DAY_PL, USED_MARGIN, USEABLE_MARGIN, USEABLE_MARGIN_PER, GROSS_PL, HEDGING,};

  /**
   * The trailing comma here also adds nothing, leaving eleven entries; POSTED_MARGIN,
   * OPEN_POSITION, AVAILABLE_POSITION and MAX_DEAL_SIZE appear only in this array.
   */
  public static final Column FOREX[] = {DEFAULT, ACCOUNT, BASE_CURRENCY, BALANCE, MARGIN_BALANCE, POSTED_MARGIN,
      UNREALIZED_PL, SESSION_PL, OPEN_POSITION, AVAILABLE_POSITION, MAX_DEAL_SIZE,};

  /**
   * Eleven entries; NET_EQUITY, TRADABLE_FUNDS and TOTAL_MARGIN_REQUIREMENT occur only here, and
   * OPEN_TRADE_EQUITY is shared with one later array.
   */
  public static final Column GFX[] = {DEFAULT, ACCOUNT, BASE_CURRENCY, CASH_BALANCE, MARGIN_AVAILABLE,
      NET_EQUITY, OPEN_TRADE_EQUITY, TRADABLE_FUNDS, TOTAL_MARGIN_REQUIREMENT, UNREALIZED_PL, SESSION_PL};

  /**
   * Eleven entries, including READ_ONLY, which passes no value class and occurs only here;
   * SESSION_PL comes before UNREALIZED_PL, the reverse of most arrays that hold both.
   */
  public static final Column OEC[] = {DEFAULT, ACCOUNT, TYPE, BASE_CURRENCY, READ_ONLY,
      CASH_BALANCE, INITIAL_MARGIN, MAINTENANCE_MARGIN, NET_LIQUIDATION_VALUE, SESSION_PL, UNREALIZED_PL};

  /**
   * Fifteen entries, with BROKER at index 1 ahead of ACCOUNT; the six columns from
   * STATEMENT_BALANCE to PURCHASING_POWER that are not shared elsewhere appear only in this array.
   */
  public static final Column CQG[] = {DEFAULT, BROKER, ACCOUNT, BASE_CURRENCY, BALANCE, STATEMENT_BALANCE,
      SESSION_PL, UNREALIZED_PL, COLLATERALS, MARKET_VALUE_OPTION, OPEN_TRADE_EQUITY, CASH_EXCESS,
      INITIAL_MARGIN, TOTAL_MARGIN, PURCHASING_POWER};

  /**
   * Seven entries and the only array without UNREALIZED_PL; TYPE is the only column in it given a
   * value class, the rest pass none.
   */
  public static final Column ZALVADEX[] = {DEFAULT, ACCOUNT, TYPE, EXCHANGE_NAME, AUTH_KEY, TRADING, ACTIVE};

  /**
   * Fifteen entries; STATUS comes last rather than beside ACCOUNT, and FCM_ID, CLOSED, MIN_MARGIN,
   * MIN_BALANCE, USED_BUYING_POWER, RESERVED_BUYING_POWER and LOSS_LIMIT appear only here.
   */
  public static final Column RITHMIC[] = {DEFAULT, ACCOUNT, FCM_ID, BALANCE, CASH_BALANCE,
      UNREALIZED_PL, CLOSED, MIN_MARGIN, MIN_BALANCE, MARGIN_BALANCE, BUYING_POWER, USED_BUYING_POWER, RESERVED_BUYING_POWER, LOSS_LIMIT, STATUS};

  /**
   * Fourteen entries; PRIMARY, BILLING, CAD_BALANCE, USD_BALANCE, MARKET_VALUE, TOTAL_EQUITY and
   * MAINTENANCE_EXCESS appear only here, with CAD_BALANCE directly after CASH_BALANCE.
   */
  public static final Column QT[] = {DEFAULT, ACCOUNT, TYPE, STATUS, PRIMARY, BILLING, UNREALIZED_PL,
      CASH_BALANCE, CAD_BALANCE, USD_BALANCE,
      MARKET_VALUE, TOTAL_EQUITY, BUYING_POWER, MAINTENANCE_EXCESS};
}
