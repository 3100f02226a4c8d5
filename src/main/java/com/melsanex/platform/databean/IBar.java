package com.melsanex.platform.databean;

/** The prices and volume of a bar. */
public interface IBar
{
  float getOpen();
  float getHigh();
  float getLow();
  float getClose();
  long getVolume();
}
