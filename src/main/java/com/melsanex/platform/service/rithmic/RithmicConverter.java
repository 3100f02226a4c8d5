package com.melsanex.platform.service.rithmic;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;

/**
 * Converts between the engine's codes (sides B and S, order types, durations, order states, times in
 * seconds and microseconds) and the program's enums.
 */
public class RithmicConverter {

  public static long toEpochMillis(int seconds, int usecs) {
    return seconds * 1000L + usecs / 1000;
  }

  public static InstrumentType toInstrumentType(String type) {
    if (CollectionUtil.isBlank(type)) return null;
    switch (type.toUpperCase()) {
      case "FUTURE": return InstrumentType.FUTURE;
      case "FUTURE OPTION": return InstrumentType.FUTURE_OPTION;
      case "OPTION": return InstrumentType.OPTION;
      case "EQUITY": return InstrumentType.STOCK;
      case "INDEX": return InstrumentType.INDEX;
      case "FOREX": return InstrumentType.FOREX;
      case "CRYPTO": return InstrumentType.CRYPTO_CURRENCY;
      case "SPREAD": return InstrumentType.SPREAD;
      default: return InstrumentType.UNKNOWN;
    }
  }

  /**
   * The completion reason, when the order is complete, says how it ended; else the status: O open, F
   * filled, C cancelled, R rejected (inactive; the order is also marked rejected).
   */
  public static OrderStatus toOrderStatus(String status, String completionReason) {
    String s = !CollectionUtil.isBlank(completionReason) ? completionReason : status;
    if (CollectionUtil.isBlank(s)) return OrderStatus.SUBMITTED;
    switch (s.toUpperCase()) {
      case "F": return OrderStatus.FILLED;
      case "C": return OrderStatus.CANCELED;
      case "R": return OrderStatus.INACTIVE;
      default: return OrderStatus.SUBMITTED;
    }
  }

  public static OrderType toOrderType(String type) {
    if (CollectionUtil.isBlank(type)) return null;
    try {
      return OrderType.valueOf(type.toUpperCase());
    }
    catch (IllegalArgumentException ex) {
      return null;
    }
  }

  public static String toRithmicSide(OrderAction action) {
    return action != null && action.isBuy() ? "B" : "S";
  }

  public static OrderAction toSide(String side) {
    return CollectionUtil.sameText(side, "B") ? OrderAction.BUY : OrderAction.SELL;
  }

  public static String toRithmicTif(TIF tif) {
    return tif == null ? TIF.DAY.name() : tif.name();
  }

  public static TIF toTif(String duration) {
    if (CollectionUtil.isBlank(duration)) return TIF.DAY;
    try {
      return TIF.valueOf(duration.toUpperCase());
    }
    catch (IllegalArgumentException ex) {
      return TIF.DAY;
    }
  }
}
