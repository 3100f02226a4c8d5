package com.melsanex.platform.databean.ofa;

import com.melsanex.platform.databean.ofa.OFAEnums.StopVariable;

/**
 * A stop step: once the trade's profit reaches the trigger (in multiples of the initial risk), the
 * stop moves to the level given by the variable, offset and basis (ticks).
 */
public class StopTarget
{
  public StopTarget(double triggerPercent, StopVariable stopVariable, int offset, int basis)
  {
    this.triggerPercent = triggerPercent;
    this.stopVariable = stopVariable;
    this.offset = offset;
    this.basis = basis;
  }

  public double getTriggerPercent() { return triggerPercent; }
  public StopVariable getStopVariable() { return stopVariable; }
  public int getOffset() { return offset; }
  public int getBasis() { return basis; }

  private final double triggerPercent;
  private final StopVariable stopVariable;
  private final int offset, basis;
}
