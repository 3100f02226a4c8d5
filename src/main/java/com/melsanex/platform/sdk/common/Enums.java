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

  /** Moving average methods. */
  public enum MAMethod { SMA, EMA, WMA, DEMA, TEMA, TMA, MEMA, SMMA, KAMA, VWMA }

  public enum ValueType { DOUBLE, INTEGER, BOOLEAN, STRING }

  public enum MarkerType { TRIANGLE, ARROW, CIRCLE, SQUARE, DIAMOND }

  public enum Size { TINY, VERY_SMALL, SMALL, MEDIUM, LARGE }

  public enum PointType { DOT }

  public enum Position { TOP, BOTTOM }

  public enum ShadeType { ABOVE, BELOW, BOTH }

  public enum StackPolicy { ABOVE, BELOW }

  public enum ResizeType { ALL, HORIZONTAL, VERTICAL }

  public enum StrategyState { INACTIVE, ACTIVE, DORMANT }

  public enum EntryState { NONE }

  /** Which positions a strategy may take. */
  public enum PositionType { BOTH, LONG, SHORT }

  public enum OrderAction { BUY, SELL }

  public enum OrderType { MARKET, LIMIT, STOP, TRAIL }

  public enum TIF { DAY, GTC }
}
