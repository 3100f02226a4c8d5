package com.melsanex.platform.databean;

/**
 * Converts through the price of a currency pair: multiplied by it when the pair is quoted from the
 * amount's currency to the base currency (direct), divided by it when quoted the other way.
 */
public class DirectConverter extends Converter
{
  public DirectConverter(String baseCurr, LiveTicker pair, boolean direct)
  {
    super(baseCurr);
    this.pair = pair;
    this.direct = direct;
  }

  private float rate()
  {
    float p = pair.getLastPrice();
    if (!pair.getInstrument().isValueValid(p)) p = pair.getMidpoint();
    return p;
  }

  @Override
  public double convert(double value, String fromCurr)
  {
    float r = rate();
    if (r == 0) return value;
    return direct ? value * r : value / r;
  }

  @Override
  public boolean isUsable() { return pair.getInstrument().isValueValid(rate()); }

  @Override
  public boolean isExpired() { return isOlderThan(60000L); }

  private final LiveTicker pair;
  private final boolean direct;
}
