package ddf.db;

/**
 * Stand-in for the old Barchart ddf client's order book of a symbol (ddf.db.BookQuote), which no registry
 * serves: each side as {float[] prices, int[] sizes}, best first.
 */
public class BookQuote
{
  final String symbol;
  final Object[] askData, bidData;

  BookQuote(String symbol, float[] askPrices, int[] askSizes, float[] bidPrices, int[] bidSizes)
  {
    this.symbol = symbol;
    askData = new Object[] { askPrices, askSizes };
    bidData = new Object[] { bidPrices, bidSizes };
  }

  public String getSymbol() { return symbol; }
  public Object[] getAskData() { return askData; }
  public Object[] getBidData() { return bidData; }
}
