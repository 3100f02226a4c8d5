package com.melsanex.platform.sdk.common;

/** One trade. */
public interface Tick
{
  long getTime();
  float getPrice();
  int getVolume();
  /** Whether the trade was at the ask (a buy), as opposed to the bid. */
  boolean isAskTick();
}
