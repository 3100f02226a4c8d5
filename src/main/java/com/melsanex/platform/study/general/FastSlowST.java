/*
 * Computes two stochastic lines for each bar. The fast value compares the close with the high and
 * low inputs over the K period and is stored under FAST. A simple average of the stored FAST
 * values over period2 is stored under SLOW.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Fast and slow stochastic: the fast %K and the slow %K, its simple average over the second period. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_FAST_SLOW_ST",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_FAST_SLOW_ST",
    label="LBL_FAST_SLOW_ST",
    desc="DESC_FAST_SLOW_ST",
    studyOverlay=true)
public class FastSlowST extends StudyBase
{
  enum Values { FAST, SLOW }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "K_PERIOD", 14);
    integer("period2", "SLOWING_PERIOD", 3);
    label(Inputs.PERIOD, "period2");
    line(Values.FAST, "FAST");
    line(Values.SLOW, "SLOW");
    guides(80, 50, 20);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double fast = stochastic(series, index, integer(Inputs.PERIOD), Enums.BarInput.CLOSE, Enums.BarInput.HIGH, Enums.BarInput.LOW);
    if (fast == null) return;
    // FAST must be stored before the next line averages the FAST key. With the default of 3, SLOW
    // is the mean of the fast values at index - 2, index - 1 and index.
    series.setDouble(index, Values.FAST, fast);
    Double slow = ma(series, Enums.MAMethod.SMA, index, integer("period2"), Values.FAST);
    // A bar that has FAST but no SLOW yet stays incomplete, because setComplete is reached only
    // after both are stored.
    if (slow == null) return;
    series.setDouble(index, Values.SLOW, slow);
    series.setComplete(index);
  }
}
