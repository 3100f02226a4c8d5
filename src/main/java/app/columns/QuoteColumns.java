/*
 * Defines shared column descriptors for a quote table and groups them into fixed column sets. Each
 * Column constant gets a key, a label resource key, a number, a SwingConstants alignment, its own
 * new TimeSalesFormatter instance and the Java type of its values. The arrays reference those same
 * constants, so one Column object appears in many sets.
 */
package app.columns;

import app.format.TimeSalesFormatter;
import javax.swing.SwingConstants;

public interface QuoteColumns {
  /**
   * TIME is the only column with Long values and uses 120 where most others use 60; the two
   * centered columns, ASK_TICK and EXCHANGE, are the only ones with String values.
   */
  Column TIME = new Column("time", "LBL_TIME", 120, SwingConstants.RIGHT, new TimeSalesFormatter(), Long.class);
  Column PRICE = new Column("price", "LBL_PRICE", 60, SwingConstants.RIGHT, new TimeSalesFormatter(), Float.class);
  Column VOLUME = new Column("volume", "LBL_VOLUME", 60, SwingConstants.RIGHT, new TimeSalesFormatter(), Integer.class);
  Column ASK_PRICE = new Column("askPrice", "LBL_ASK", 60, SwingConstants.RIGHT, new TimeSalesFormatter(), Float.class);
  Column ASK_SIZE = new Column("askSize", "LBL_ASK_SIZE", 60, SwingConstants.RIGHT, new TimeSalesFormatter(), Integer.class);
  Column BID_PRICE = new Column("bidPrice", "LBL_BID", 60, SwingConstants.RIGHT, new TimeSalesFormatter(), Float.class);
  Column BID_SIZE = new Column("bidSize", "LBL_BID_SIZE", 60, SwingConstants.RIGHT, new TimeSalesFormatter(), Integer.class);
  Column ASK_TICK = new Column("askTick", "LBL_ASK_TICK", 60, SwingConstants.CENTER, new TimeSalesFormatter(), String.class);
  Column EXCHANGE = new Column("exchange", "LBL_EXCHANGE", 90, SwingConstants.CENTER, new TimeSalesFormatter(), String.class);

  /**
   * Every set starts with TIME, and several sets hold identical columns in the same order, such as
   * this one and TK_ALL.
   */
  Column[] PRICE_COLS = {TIME, PRICE, VOLUME, ASK_TICK};
  Column[] OANDA_COLS = {TIME, PRICE, ASK_TICK};
  Column[] SAXO_BANK_COLS = {TIME, PRICE, ASK_TICK};
  Column[] GOOGLE_COLS = {TIME, PRICE};

  Column[] TK_ALL = {TIME, PRICE, VOLUME, ASK_TICK};
  Column[] FOREX_COLS = {TIME, BID_PRICE, ASK_PRICE, ASK_TICK};
  Column[] FOREX_ALL_COLS = {TIME, PRICE, BID_PRICE, ASK_PRICE, ASK_TICK};

  /**
   * Apart from ALL, BID_ASK is the only set that includes the two size columns.
   */
  Column[] BID_ASK = {TIME, BID_PRICE, BID_SIZE, ASK_PRICE, ASK_SIZE, ASK_TICK};

  Column[] TRUE_DATA = {TIME, PRICE, VOLUME};
  Column[] OEC_ALL = {TIME, PRICE, VOLUME, BID_PRICE, ASK_PRICE, ASK_TICK};
  Column[] FENLABEX_ALL = {TIME, PRICE, VOLUME, BID_PRICE, ASK_PRICE, ASK_TICK};
  Column[] CRYTPO_COMPARE = {TIME, PRICE, VOLUME, EXCHANGE};
  Column[] ZALVADEX = {TIME, PRICE, VOLUME, EXCHANGE};

  /**
   * ALL lists each of the nine constants once, but places the bid pair before the ask pair, unlike
   * the declaration order.
   */
  Column[] ALL = {TIME, PRICE, VOLUME, BID_PRICE, BID_SIZE, ASK_PRICE, ASK_SIZE, ASK_TICK, EXCHANGE};

}
