package com.melsanex.platform.databean.ofa;

import com.melsanex.platform.sdk.common.BarSize;

/** An order flow bar of a fixed time span: it ends at its start plus the bar size. */
public class OfaLinearBar extends OfaBar
{
  public OfaLinearBar(BarSize barSize, long time) { super(barSize, time); }

  @Override
  public boolean isTimer() { return true; }
}
