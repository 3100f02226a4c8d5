package com.melsanex.platform.databean;

/**
 * Converts amounts of an instrument's currency to a base currency. The plain converter uses the
 * rates of the Currency registry; DirectConverter uses the price of a currency pair's ticker and
 * CrossConverter chains two converters through a third currency. A converter made from live prices
 * expires after a minute so that a better one is looked for again.
 */
public class Converter
{
  public Converter(String baseCurr)
  {
    this.baseCurr = baseCurr;
    this.created = System.currentTimeMillis();
  }

  public String getBaseCurrency() { return baseCurr; }

  /** Converts an amount of the given currency to the base currency. */
  public double convert(double value, String fromCurr) { return Currency.convert(value, fromCurr, baseCurr); }

  /** The converter has what it needs to convert. */
  public boolean isUsable() { return true; }

  public boolean isExpired() { return false; }

  protected boolean isOlderThan(long millis) { return System.currentTimeMillis() - created > millis; }

  public void destroy() {}

  protected final String baseCurr;
  private final long created;
}
