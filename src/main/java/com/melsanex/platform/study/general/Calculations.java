package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataSeries;

/** Calculations several studies share. */
public class Calculations
{
  /**
   * Upside/downside volume: over the period bars ending at index, the volume of bars whose input
   * rose from the bar before, divided by the volume of bars whose input fell. NaN when no bar
   * fell (or a bar before the window is missing).
   */
  public static double upDownVolume(DataSeries series, int index, int period, Object input)
  {
    double up = 0, down = 0;
    for(int i = index - period + 1; i <= index; i++)
    {
      Double value = series.getDouble(i, input), prev = series.getDouble(i - 1, input);
      if (value == null || prev == null) return Double.NaN;
      if (value > prev) up += series.getVolume(i);
      else if (value < prev) down += series.getVolume(i);
    }
    return down == 0 ? Double.NaN : up / down;
  }
}
