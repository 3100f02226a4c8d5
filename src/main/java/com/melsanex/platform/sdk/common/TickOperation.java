package com.melsanex.platform.sdk.common;

/** Receives the ticks of an instrument one by one, oldest first. */
public interface TickOperation
{
  void onTick(Tick tick);
}
