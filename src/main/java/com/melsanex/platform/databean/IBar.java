package com.melsanex.platform.databean;

/** The prices and volume of a bar, which order by its start time. */
public interface IBar extends Comparable<IBar>
{
  long getTime();
  float getOpen();
  float getHigh();
  float getLow();
  float getClose();
  long getVolume();
}
