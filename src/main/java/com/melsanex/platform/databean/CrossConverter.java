/*
 * Chains two converters through an intermediate currency; the pair is usable only when both parts
 * are, expires as soon as either expires, and destroys both together.
 */
package com.melsanex.platform.databean;

/** Converts through a third currency: first to it, then from it to the base currency. */
public class CrossConverter extends Converter
{
  public CrossConverter(String baseCurr, Converter toCross, Converter fromCross)
  {
    super(baseCurr);
    this.toCross = toCross;
    this.fromCross = fromCross;
  }

  @Override
  public double convert(double value, String fromCurr)
  {
    // The first converter's base currency is the cross currency, so it becomes the source currency
    // of the second conversion.
    return fromCross.convert(toCross.convert(value, fromCurr), toCross.getBaseCurrency());
  }

  @Override
  public boolean isUsable() { return toCross.isUsable() && fromCross.isUsable(); }

  @Override
  public boolean isExpired() { return toCross.isExpired() || fromCross.isExpired(); }

  @Override
  public void destroy() { toCross.destroy(); fromCross.destroy(); }

  private final Converter toCross, fromCross;
}
