package com.melsanex.platform.sdk.common;

/** A point on a chart: a time and a value. */
public class Coordinate
{
  private long time;
  private double value;

  public Coordinate(long time, double value)
  {
    this.time = time;
    this.value = value;
  }

  public long getTime() { return time; }
  public double getValue() { return value; }
}
