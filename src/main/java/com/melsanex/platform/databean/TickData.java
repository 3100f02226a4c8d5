package com.melsanex.platform.databean;

/** A tick as a chart's data hands it on: the tick and the bar it went into. */
public class TickData
{
  public TickData(Tick2 tick, Bar bar)
  {
    this.tick = tick;
    this.bar = bar;
  }

  public Tick2 getTick() { return tick; }
  public Bar getBar() { return bar; }

  private final Tick2 tick;
  private final Bar bar;
}
