package com.melsanex.platform.ui.draw.component;

/** A component that spans a range of values, so the price scale can make room for it. */
public interface ValueProvider
{
  double getMinValue();
  double getMaxValue();
}
