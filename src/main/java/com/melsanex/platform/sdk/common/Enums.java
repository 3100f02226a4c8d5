package com.melsanex.platform.sdk.common;

/**
 * The enumerations of the study SDK: bar inputs and bar data, bar size types, moving average
 * methods, drawing styles and the strategy and order values.
 */
public class Enums
{
  /** A value of a price bar that a study can take as its input. */
  public enum BarInput { OPEN, HIGH, LOW, CLOSE, MIDPOINT, TP, WP, WAP, TR, VOLUME }

  /** The prices a bar is built from. */
  public enum BarData { PRICE, BID, ASK, MIDPOINT }

  public enum BarSizeType { LINEAR, TICK, RENKO, HYBRID_RENKO, RANGE, POINT_AND_FIGURE, CONSTANT_VOLUME, BID_ASK, OFA, OFA_LINEAR }

  /** The unit of a linear (time based) bar size. */
  public enum IntervalType
  {
    SECOND(1000L), MINUTE(60000L), HOUR(3600000L), DAY(86400000L), WEEK(7*86400000L), MONTH(30*86400000L);

    private final long millis;
    IntervalType(long millis) { this.millis = millis; }

    /** The length of one unit in milliseconds; a month counts as 30 days. */
    public long getMillis() { return millis; }
  }

  /** How price bars are drawn. */
  public enum PriceBarType { BAR, BAR_3D, BAR_FLAT, CANDLESTICK, FLATSTICK, HLC, OHLC, LINE, HOLLOWSTICK, LINE_FILL, LINE_GRADIENT, THREED_STICK, TRENDSTICK }

  /** Moving average methods. */
  public enum MAMethod { SMA, EMA, WMA, DEMA, TEMA, TMA, MEMA, SMMA, KAMA, VWMA }

  public enum ValueType { DOUBLE, INTEGER, BOOLEAN, CHOICE }

  public enum MarkerType { TRIANGLE, ARROW, CIRCLE, SQUARE, DIAMOND }

  public enum Size { TINY, VERY_SMALL, SMALL, MEDIUM, LARGE }

  public enum PointType { DOT }

  public enum Position { TOP, BOTTOM }

  public enum ShadeType { ABOVE, BELOW, BOTH }

  public enum StackPolicy { ABOVE, BELOW }

  public enum ResizeType { ALL, HORIZONTAL, VERTICAL }

  public enum StrategyState { INACTIVE, ACTIVE, DORMANT }

  public enum EntryState { NONE }

  /** The brokers and data services an instrument can come from. */
  public enum Service
  {
    IB, MEINTRADE, FXCM, ATC, FOREX, TDA, GOOGLE, BARCHART, FENLABEX, CALTAREX, METASTOCK, JALNOZO, DITTO_TRADE,
    TRADE_STATION, TRADIER, QUESTRADE, TRANSACT, DEEP_DISCOUNT, STAGE5_OEC, STAGE5, EMINI_FUTURES, TF4L,
    TOP_STEP, TRADE_PRO_FUTURES, OPTIMUS, AMP, AMP_CQG, DORMAN_CQG, DAW_CQG, DT, CQG, OANDA, OANDAV20, TRADEKING,
    RITHMIC, OEC, DRIVE_WEALTH, DIRECTFX, MONEYNET, SAXO_BANK, CRYPTO_COMPARE, ZALVADEX, COINBASE,
    GLOBAL_DATA_FEEDS, TRUEDATA
  }

  /** Which positions a strategy may take. */
  public enum PositionType { BOTH, LONG, SHORT }

  /** The kind of an instrument as studies see it */
  public enum InstrumentType
  {
    STOCK, INDEX, FOREX, BOND, FUTURE, FUTURE_OPTION, CFD, COMMODITY, FORWARD, INDEX_OPTION, INDICATOR, OPTION,
    CURRENCY_OPTION, MUTUAL_FUND, WARRANT, SPOT, SWAP, CRYPTO_CURRENCY, UNKNOWN
  }

  public enum OrderAction { BUY, SELL }

  public enum OrderType { MARKET, LIMIT, STOP, TRAIL }

  public enum TIF { DAY, GTC }
}
