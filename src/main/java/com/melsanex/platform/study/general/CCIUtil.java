package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Enums;

/** The Commodity Channel Index. */
public class CCIUtil
{
  /**
   * (typical price - its average over the period) / (0.015 * mean absolute deviation from that
   * average), over the period bars ending at index. 0 when the bars do not move.
   */
  public static double calcCCI(DataSeries series, int index, int period)
  {
    double sum = 0;
    for(int i = index - period + 1; i <= index; i++)
      sum += series.getDouble(i, Enums.BarInput.TP, 0);
    double avg = sum / period;
    double dev = 0;
    for(int i = index - period + 1; i <= index; i++)
      dev += Math.abs(series.getDouble(i, Enums.BarInput.TP, 0) - avg);
    dev /= period;
    if (dev == 0) return 0;
    return (series.getDouble(index, Enums.BarInput.TP, 0) - avg) / (0.015 * dev);
  }
}
