package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.Tick;

/** Told of each tick a ticker records. */
@FunctionalInterface
public interface TickListener
{
  void tick(Tick tick);
}
