/*
 * Computes the Ulcer Index of the input for each bar. The static ulcer helper does the work and is
 * also called by MartinRatio, so its rule of returning null for any bar it cannot compute affects
 * both studies. calculate stores the helper's result and marks the bar complete, or leaves the bar
 * empty on null.
 */
package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Ulcer Index: the root mean square, over the period bars ending at each bar, of the percent the
 * input stands below its highest value of the period bars ending there.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ULCER_INDEX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ULCER_INDEX",
    label="LBL_ULCER",
    desc="DESC_ULCER_INDEX",
    overlay=false,
    studyOverlay=true)
public class UlcerIndex extends StudyBase
{
  enum Values { UI }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.UI, "LBL_ULCER");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double ui = ulcer(s, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (ui == null) return;
    s.setDouble(index, Values.UI, ui);
    s.setComplete(index);
  }

  static Double ulcer(DataSeries s, int index, int period, Object input)
  {
    // The oldest bar in the window, index - period + 1, needs its own highest over period bars,
    // reaching back to index - 2 * period + 2. Example: with period 14 the first value appears at
    // index 26.
    if (index - 2 * period + 2 < 0) return null;
    double sum = 0;
    for(int i = index - period + 1; i <= index; i++)
    {
      // Each bar's drawdown is measured against the high of its own trailing window, not against
      // one high for the whole period.
      Double v = s.getDouble(i, input), max = s.highest(i, period, input);
      // One missing value or a zero high makes the whole result null, which also avoids dividing
      // by zero.
      if (v == null || max == null || max == 0) return null;
      // Example: v 90 with max 100 gives r = -10, which adds 100 to the sum.
      double r = 100 * (v - max) / max;
      sum += r * r;
    }
    // Example: a sum of 100 over period 14 gives sqrt(7.14) ≈ 2.67.
    return Math.sqrt(sum / period);
  }
}
