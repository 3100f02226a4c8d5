package fxcm;

/**
 * The spread adjustment of one offer: what the server adds to its bid and ask prices, applied to
 * the quotes, bars and ticks of the offer.
 */
public class SymbolAdjust
{
  public SymbolAdjust(String id, String symbol, float bidAdjustment, float askAdjustment)
  {
    this.id = id;
    this.symbol = symbol;
    this.bidAdjustment = bidAdjustment;
    this.askAdjustment = askAdjustment;
  }

  public String getId() { return id; }
  public String getSymbol() { return symbol; }
  public float getBidAdjustment() { return bidAdjustment; }
  public float getAskAdjustment() { return askAdjustment; }

  private final String id;
  private final String symbol;
  private final float bidAdjustment;
  private final float askAdjustment;
}
