package com.melsanex.platform.databean;

/** Makes ticks. Sizes given as ints or floats are kept as floats. */
public class TickFactory
{
  private TickFactory() {}

  /** A trade at a price and size. */
  public static Tick2 create(float price, int volume, long time) { return new Tick2(time, price, volume, 0, 0, 0, 0); }

  /** A quote tick of a bid and an ask; its price is the midpoint of the sides that are set. */
  public static Tick2 create(float bid, float ask, long time)
  {
    float price = bid > 0 && ask > 0 ? (bid + ask) / 2 : Math.max(bid, ask);
    return new Tick2(time, price, 0, bid, 0, ask, 0);
  }

  /** A trade with the bid and ask at its time. */
  public static Tick2 create(float price, float volume, float bid, float ask, long time)
  {
    return new Tick2(time, price, volume, bid, 0, ask, 0);
  }

  /** A trade with the bid and ask and their sizes. */
  public static Tick2 create(float price, float volume, float bid, float bidSize, float ask, float askSize, long time)
  {
    return new Tick2(time, price, volume, bid, bidSize, ask, askSize);
  }

  public static Tick2 createTick(float price, float volume, float bid, float bidSize, float ask, float askSize, long time)
  {
    return create(price, volume, bid, bidSize, ask, askSize, time);
  }
}
