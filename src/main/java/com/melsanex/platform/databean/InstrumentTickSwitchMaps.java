/*
 * Builds two lookup tables that turn an enum constant's ordinal into a small positive case number:
 * one for instrument types and one for tick types. A caller indexes a table with
 * `constant.ordinal()` and switches on the result, so the switch depends on these fixed numbers
 * rather than on ordinals, which can shift when an enum is reordered. Both tables are filled once
 * in the static initializer, which the JVM runs before either field is first read. Every
 * assignment sits in its own try block, so a constant that no longer exists in the loaded enum
 * leaves its slot at 0 while the other slots are still filled. A 0 therefore means no mapped case,
 * and a switch over it falls to its default branch.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.TickType;

/**
 * Switch maps translating enum ordinals into switch case indices.
 * Constants missing at runtime are skipped.
 */
class InstrumentTickSwitchMaps
{
  /**
   * Indexed by `TickType` ordinal and holding case numbers 1 through 105. It is declared without
   * an initializer because it is a static final field: the static block must assign it exactly
   * once, at the allocation before the tick entries, and no path through the block may skip that
   * assignment.
   */
  static final int[] TICK_TYPE_SWITCH_MAP;
  /**
   * Sized from the enum's current constant count, so any ordinal of a loaded `InstrumentType` is a
   * valid index and no index can overflow. Slots for constants not listed below keep Java's
   * default 0. This array is created by its field initializer before the static block runs, so the
   * block can write into it straight away.
   */
  static final int[] INSTRUMENT_TYPE_SWITCH_MAP = new int[Enums.InstrumentType.values().length];

  static {
    // Each try wraps one store. Resolving a constant that the runtime `InstrumentType` class lacks
    // throws `NoSuchFieldError`, and the empty catch swallows it. Without this, one removed
    // constant would fail class initialization. Every later access to this class would then fail
    // with `NoClassDefFoundError`, not just the missing case.
    try {
      // Case numbers follow the order of this block, not the enum's ordinals. For example, if
      // `STOCK` had ordinal 4, slot 4 would hold 1. A switch mapped through this table would then
      // take its first case for `STOCK` wherever the constant sits in the enum.
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.STOCK.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      // The numbers rise by one per entry. To keep every mapping stable, a new instrument type
      // must take the next unused number, 20, rather than shift the existing entries.
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.INDEX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.CASH.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.BOND.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.FUTURE.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      // `FUTURE` and `CONT_FUTURE` are separate constants with separate numbers, 5 and 6. A switch
      // driven by this table treats them as distinct cases unless its own case labels share a
      // body.
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.CONT_FUTURE.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.FUTURE_OPTION.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.CFD.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.COMMODITY.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.FORWARD.ordinal()] = 10;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.INDEX_OPTION.ordinal()] = 11;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.INDICATOR.ordinal()] = 12;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.OPTION.ordinal()] = 13;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.CURRENCY_OPTION.ordinal()] = 14;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.MUTUAL_FUND.ordinal()] = 15;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.WARRANT.ordinal()] = 16;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.SPOT.ordinal()] = 17;
    } catch (NoSuchFieldError e) {}
    try {
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.SWAPS.ordinal()] = 18;
    } catch (NoSuchFieldError e) {}
    try {
      // This is the highest instrument case number, 19. With 19 mapped constants, any enum
      // constants beyond them keep slot value 0.
      INSTRUMENT_TYPE_SWITCH_MAP[Enums.InstrumentType.CRYPTO_CURRENCY.ordinal()] = 19;
    } catch (NoSuchFieldError e) {}
    // The tick table is allocated here, after all instrument entries, and must come before the
    // first tick store below. Storing into it before this line would read a null final field and
    // throw `NullPointerException` during class initialization. It is sized from
    // `TickType.values().length` for the same in-range guarantee as the instrument table.
    TICK_TYPE_SWITCH_MAP = new int[TickType.values().length];
    // Same pattern as the instrument table: each `TickType` reference is isolated so that a
    // missing constant costs only its own slot.
    try {
      // Tick case numbers also start at 1, leaving 0 as the unmapped marker. For example,
      // `ASK_PRICE` stores 1 at its ordinal's slot, and a switch on that value reaches the first
      // tick case.
      TICK_TYPE_SWITCH_MAP[TickType.ASK_PRICE.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.BID_PRICE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.LAST_PRICE.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.LIMIT_UP_PRICE.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.LIMIT_DOWN_PRICE.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.HIGH.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.LOW.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.OPEN.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.CLOSE.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
    try {
      // The three size ticks take 10 to 12, directly after the nine price ticks 1 to 9. Lookups
      // depend only on each constant's own number, so adjacency here carries no meaning to the
      // switch.
      TICK_TYPE_SWITCH_MAP[TickType.ASK_SIZE.ordinal()] = 10;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.BID_SIZE.ordinal()] = 11;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.LAST_SIZE.ordinal()] = 12;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.LAST_TIMESTAMP.ordinal()] = 13;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.VOLUME.ordinal()] = 14;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.CALL_VOLUME.ordinal()] = 15;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.PUT_VOLUME.ordinal()] = 16;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.YESTERDAY_VOLUME.ordinal()] = 17;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.SHORTABLE.ordinal()] = 18;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.AVG_VOLUME.ordinal()] = 19;
    } catch (NoSuchFieldError e) {}
    try {
      // The range ticks pair lows and highs: each low takes the even number and the matching high
      // the next odd one. For example, 13-week low is 20 and high is 21, and the lifetime pair is
      // 26 and 27.
      TICK_TYPE_SWITCH_MAP[TickType.LOW_13_WEEK.ordinal()] = 20;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.HIGH_13_WEEK.ordinal()] = 21;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.LOW_26_WEEK.ordinal()] = 22;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.HIGH_26_WEEK.ordinal()] = 23;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.LOW_52_WEEK.ordinal()] = 24;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.HIGH_52_WEEK.ordinal()] = 25;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.LOW_LIFE.ordinal()] = 26;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.HIGH_LIFE.ordinal()] = 27;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.LOW_CAL_YEAR.ordinal()] = 28;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.HIGH_CAL_YEAR.ordinal()] = 29;
    } catch (NoSuchFieldError e) {}
    try {
      // The date variants of the 52-week and calendar-year ranges take 30 to 33. They are separate
      // constants from the value ticks at 24, 25, 28 and 29, so each gets its own case.
      TICK_TYPE_SWITCH_MAP[TickType.LOW_52_WEEK_DATE.ordinal()] = 30;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.HIGH_52_WEEK_DATE.ordinal()] = 31;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.LOW_CAL_YEAR_DATE.ordinal()] = 32;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.HIGH_CAL_YEAR_DATE.ordinal()] = 33;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.PE.ordinal()] = 34;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.PRICE_TO_BOOK_RATIO.ordinal()] = 35;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.DIVIDEND_AMT.ordinal()] = 36;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.DIVIDEND_YIELD.ordinal()] = 37;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.DIVIDEND_RATE.ordinal()] = 38;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.DIVIDEND_PAY_DATE.ordinal()] = 39;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.DIVIDEND_EX_DATE.ordinal()] = 40;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.HALTED.ordinal()] = 41;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.BID_EXCHANGE.ordinal()] = 42;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.LAST_EXCHANGE.ordinal()] = 43;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.ASK_EXCHANGE.ordinal()] = 44;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.OPEN_INTEREST.ordinal()] = 45;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.CALL_OPEN_INTEREST.ordinal()] = 46;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.PUT_OPEN_INTEREST.ordinal()] = 47;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.HISTORICAL_VOLATILITY.ordinal()] = 48;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.IMPLIED_VOLATILITY.ordinal()] = 49;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.TIME_VALUE.ordinal()] = 50;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.INTRINSIC_VALUE.ordinal()] = 51;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.THEORETICAL_VALUE.ordinal()] = 52;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.THEORETICAL_PRICE.ordinal()] = 53;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.DAYS_TO_EXPIRE.ordinal()] = 54;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.BETA.ordinal()] = 55;
    } catch (NoSuchFieldError e) {}
    try {
      // The plain Greek ticks run from 55 to 60. The bid-side set repeats them at 63 to 68 and the
      // ask-side set at 71 to 76. In each sided block, implied volatility and time value come
      // first, taking 61 to 62 for bid and 69 to 70 for ask.
      TICK_TYPE_SWITCH_MAP[TickType.DELTA.ordinal()] = 56;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.GAMMA.ordinal()] = 57;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.THETA.ordinal()] = 58;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.VEGA.ordinal()] = 59;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.RHO.ordinal()] = 60;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.BID_IMPLIED_VOLATILITY.ordinal()] = 61;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.BID_TIME_VALUE.ordinal()] = 62;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.BID_BETA.ordinal()] = 63;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.BID_DELTA.ordinal()] = 64;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.BID_GAMMA.ordinal()] = 65;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.BID_THETA.ordinal()] = 66;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.BID_VEGA.ordinal()] = 67;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.BID_RHO.ordinal()] = 68;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.ASK_IMPLIED_VOLATILITY.ordinal()] = 69;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.ASK_TIME_VALUE.ordinal()] = 70;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.ASK_BETA.ordinal()] = 71;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.ASK_DELTA.ordinal()] = 72;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.ASK_GAMMA.ordinal()] = 73;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.ASK_THETA.ordinal()] = 74;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.ASK_VEGA.ordinal()] = 75;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.ASK_RHO.ordinal()] = 76;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.SHORT_INTEREST.ordinal()] = 77;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.EPS.ordinal()] = 78;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.EPS_DILUTED.ordinal()] = 79;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.EPS_DATE.ordinal()] = 80;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.EPS_DILUTED_DATE.ordinal()] = 81;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.NEXT_YEAR_EPS.ordinal()] = 82;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.EPS_GROWTH_5_YEAR.ordinal()] = 83;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.PERCENT_HELD.ordinal()] = 84;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.LEAPS.ordinal()] = 85;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.CURRENT_ASSETS.ordinal()] = 86;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.CURRENT_LIABILITIES.ordinal()] = 87;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.BALANCE_SHEET_DATE.ordinal()] = 88;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.LONG_TERM_DEBT.ordinal()] = 89;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.COMMON_SHARES_OUTSTANDING.ordinal()] = 90;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.YEAR_END_CLOSE.ordinal()] = 91;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.MARKET_CAP.ordinal()] = 92;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.SUPPLY.ordinal()] = 93;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.YIELD_7_DAY.ordinal()] = 94;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.AVG_MATURITY_DAYS.ordinal()] = 95;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.NET_ASSET_VALUE.ordinal()] = 96;
    } catch (NoSuchFieldError e) {}
    try {
      // `NET_ASSET_VALUE2` is its own constant and gets 97, distinct from `NET_ASSET_VALUE` at 96.
      TICK_TYPE_SWITCH_MAP[TickType.NET_ASSET_VALUE2.ordinal()] = 97;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.PERCENT_OFF_AVG_VOLUME.ordinal()] = 98;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.SETTLE.ordinal()] = 99;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.SETTLEMENT_DATE.ordinal()] = 100;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.DEALABLE.ordinal()] = 101;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.DOMAIN.ordinal()] = 102;
    } catch (NoSuchFieldError e) {}
    try {
      // `ROLL_S` and `ROLL_B` take 103 and 104 as written. Their names are used as they stand.
      TICK_TYPE_SWITCH_MAP[TickType.ROLL_S.ordinal()] = 103;
    } catch (NoSuchFieldError e) {}
    try {
      TICK_TYPE_SWITCH_MAP[TickType.ROLL_B.ordinal()] = 104;
    } catch (NoSuchFieldError e) {}
    try {
      // The last entry gives the highest tick case number, 105. New tick types should take numbers
      // from 106 upward so that existing case values stay fixed.
      TICK_TYPE_SWITCH_MAP[TickType.MMR.ordinal()] = 105;
    } catch (NoSuchFieldError e) {}
  }
}
