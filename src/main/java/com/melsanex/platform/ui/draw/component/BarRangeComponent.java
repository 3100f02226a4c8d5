package com.melsanex.platform.ui.draw.component;

/** A component that reports the bar range it covers. */
public interface BarRangeComponent
{
  long getMaxIndex();
}
