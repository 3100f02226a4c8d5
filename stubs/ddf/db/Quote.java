package ddf.db;

/**
 * Stand-in for the old Barchart ddf client's quote of a symbol (ddf.db.Quote), which no registry serves:
 * the inside market and the sessions of a symbol, kept up to date by DataMaster from the feed's messages.
 */
public class Quote
{
  final String symbol;
  char flag = ' ', baseCode = 'A';
  float bid, ask;
  int bidSize, askSize;
  boolean tick;
  final Session combined = new Session(), previous = new Session();
  boolean hasPrevious;

  Quote(String symbol) { this.symbol = symbol; }

  public String getSymbol() { return symbol; }
  /** The message's flag (the feed marks settlement quotes 'S' or 's'). */
  public char getFlag() { return flag; }
  /** The price format: '1'-'7' fractions 1/4 to 1/256, '8' whole units, '9'-'F' 1 to 7 decimals. */
  public char getBaseCode() { return baseCode; }
  public float getBid() { return bid; }
  public float getAsk() { return ask; }
  public int getBidSize() { return bidSize; }
  public int getAskSize() { return askSize; }
  /** Whether the last message was a trade. */
  public boolean isTick() { return tick; }
  public Session getCombinedSession() { return combined; }
  /** The electronic session, which this feed does not tell apart: null. */
  public Session getElectronicSession() { return null; }
  public Session getPreviousSession() { return hasPrevious ? previous : null; }
}
