package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataSeries;

/** Least squares line through a window of bars. */
public class LinearRegression
{
  /**
   * Fits value = intercept + slope * x over the period bars ending shift bars before index, with
   * x = 0 for the oldest bar. Returns { the line's value at the newest bar, the slope per bar,
   * the intercept }. Bars without a value count as 0.
   */
  public static double[] calculate(DataSeries series, int index, int period, Object input, int shift)
  {
    int end = index - shift;
    double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0;
    for(int x = 0; x < period; x++)
    {
      double y = series.getDouble(end - period + 1 + x, input, 0);
      sumX += x;
      sumY += y;
      sumXY += x * y;
      sumXX += (double)x * x;
    }
    double d = period * sumXX - sumX * sumX;
    double slope = d == 0 ? 0 : (period * sumXY - sumX * sumY) / d;
    double intercept = (sumY - slope * sumX) / period;
    return new double[] { intercept + slope * (period - 1), slope, intercept };
  }
}
