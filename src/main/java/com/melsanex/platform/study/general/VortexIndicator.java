/*
 * Stores, for each bar, the two vortex movements against the previous bar and its true range. It
 * then divides each movement's sum over the period by the summed true range. Both lines share that
 * denominator and are drawn around a guide at 1.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Vortex Indicator: the sums over the period of |high - previous low| (VI+) and |low - previous
 * high| (VI-), each divided by the sum of the true ranges.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_VORTEX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VORTEX",
    label="LBL_VORTEX",
    desc="DESC_VORTEX",
    studyOverlay=true)
public class VortexIndicator extends StudyBase
{
  enum Values { VI_PLUS, VI_MINUS, VM_PLUS, VM_MINUS, TR }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.VI_PLUS, "VI_PLUS", defaults.getGreen());
    line(Values.VI_MINUS, "VI_MINUS", defaults.getRed());
    middle(1);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    // Both movements read the previous bar's high or low, so the first bar is skipped.
    if (index < 1) return;
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    series.setDouble(index, Values.VM_PLUS, (double)Math.abs(series.getHigh(index) - series.getLow(index - 1)));
    series.setDouble(index, Values.VM_MINUS, (double)Math.abs(series.getLow(index) - series.getHigh(index - 1)));
    series.setDouble(index, Values.TR, (double)series.getTrueRange(index));
    if (!full(series, index, period, Values.TR)) return;
    double tr = series.sum(index, period, Values.TR);
    // A zero true range sum would divide by zero, so the bar is left incomplete instead.
    if (tr == 0) return;
    // Example: movement sums of 30 and 20 against a true range sum of 25 give VI+ = 1.2 and VI- =
    // 0.8.
    series.setDouble(index, Values.VI_PLUS, series.sum(index, period, Values.VM_PLUS) / tr);
    series.setDouble(index, Values.VI_MINUS, series.sum(index, period, Values.VM_MINUS) / tr);
    series.setComplete(index);
  }
}
