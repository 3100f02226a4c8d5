package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Bollinger %B: where the input stands between the lower and upper Bollinger Band (the simple
 * average plus and minus a number of standard deviations), 0 at the lower band and 1 at the upper.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_BB_PERCENT_B",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_BB_PERCENT_B",
    label="LBL_BB_PERCENT_B",
    desc="DESC_BB_PERCENT_B",
    studyOverlay=true)
public class BBPercentB extends StudyBase
{
  enum Values { PERCENT_B }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    decimal("std", "STD_DEV", 2, 0.1, 99, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, "std");
    line(Values.PERCENT_B, "LBL_BB_PERCENT_B");
    guides(1, 0.5, 0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    double[] bb = bands(series, index, integer(Inputs.PERIOD), input, decimal("std"));
    if (bb == null || bb[1] == bb[2]) return;
    series.setDouble(index, Values.PERCENT_B, (series.getDouble(index, input) - bb[2]) / (bb[1] - bb[2]));
    series.setComplete(index);
  }

  /** { middle, upper, lower } Bollinger Band of the input, or null before the period is full. */
  static double[] bands(DataSeries series, int index, int period, Object input, double factor)
  {
    Double ma = ma(series, Enums.MAMethod.SMA, index, period, input), std = series.std(index, period, input);
    if (ma == null || std == null) return null;
    return new double[] { ma, ma + factor * std, ma - factor * std };
  }
}
