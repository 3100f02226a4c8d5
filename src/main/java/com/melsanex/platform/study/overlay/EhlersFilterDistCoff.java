/*
 * Smooths the input with a four-bar weighted average and stores it as SMOOTH, then averages the
 * last period smoothed values, each weighted by its squared distances from the period - 1 smoothed
 * values before it. Each bar reads SMOOTH values stored by earlier bars. EhlersFilter reuses the
 * static smooth helper.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Ehlers Filter with distance coefficients (John Ehlers' nonlinear filter): the smoothed input
 * averaged over the period with each bar weighed by the sum of its squared distances from the
 * period values before it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_EHLERS_FILTER_DIST",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_EHLERS_FILTER_DIST",
    label="LBL_EHLERS_FILTER_DIST",
    desc="DESC_EHLERS_FILTER_DIST",
    helpLink="http://www.trading-platform.example/studies/ehlers_filter_distance_coefficient.htm",
    overlay=true,
    studyOverlay=true)
public class EhlersFilterDistCoff extends StudyBase
{
  /**
   * SMOOTH only holds values for later bars; FILTER is the only plotted line.
   */
  enum Values { SMOOTH, FILTER }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    integer(Inputs.PERIOD, "PERIOD", 15);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.FILTER, "LBL_EHLERS_FILTER_DIST");
  }

  /** (x + 2x[1] + 2x[2] + x[3]) / 6; null without four values. */
  static Double smooth(DataSeries series, int index, Object input)
  {
    Double a = series.getDouble(index, input), b = series.getDouble(index - 1, input), c = series.getDouble(index - 2, input), d = series.getDouble(index - 3, input);
    if (a == null || b == null || c == null || d == null) return null;
    return (a + 2 * b + 2 * c + d) / 6;
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double smooth = smooth(series, index, input(Inputs.INPUT));
    if (smooth == null) return;
    series.setDouble(index, Values.SMOOTH, smooth);
    int period = integer(Inputs.PERIOD);
    // Requires a smoothed value 2 * period - 1 bars back (index - 29 for period 15) before the
    // nested reads below reach back that far.
    if (series.getDouble(index - 2 * period + 1, Values.SMOOTH) == null) return;
    double num = 0, sum = 0;
    for(int i = index; i > index - period; i--)
    {
      double s = series.getDouble(i, Values.SMOOTH), coef = 0;
      // A bar equal to all of its period - 1 predecessors gets weight 0; a bar far from them gets
      // a large weight.
      for(int k = 1; k <= period - 1; k++) coef += Math.pow(s - series.getDouble(i - k, Values.SMOOTH), 2);
      num += coef * s;
      sum += coef;
    }
    // In a flat window every weight is 0, so the division is skipped and the current smoothed
    // value is used.
    series.setDouble(index, Values.FILTER, sum == 0 ? smooth : num / sum);
    series.setComplete(index);
  }
}
