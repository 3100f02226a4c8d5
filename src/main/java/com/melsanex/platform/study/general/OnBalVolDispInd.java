/*
 * Keeps a running on balance volume in a hidden OBV column. From that column and from the input it
 * takes a %B in bands built by BBPercentB.bands over the same period and deviation multiplier. It
 * plots (1 + OBV %B) / (1 + input %B) around a middle line of 1. OBV must be stored before
 * percentB reads that column for the current bar.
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
 * On Balance Volume Disparity Indicator: (1 + %B of the on balance volume) / (1 + %B of the
 * input), each %B taken in Bollinger Bands over the period; above 1 when volume runs ahead of
 * price.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_OBV_DISPARITY",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_OBV_DISPARITY",
    label="LBL_OBV_DISPARITY",
    desc="DESC_OBV_DISPARITY",
    requiresVolume=true,
    studyOverlay=true)
public class OnBalVolDispInd extends StudyBase
{
  enum Values { OBVDI, OBV }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 33);
    decimal("std", "STD_DEV", 2, 0.1, 99, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, "std");
    line(Values.OBVDI, "LBL_OBV_DISPARITY");
    middle(1);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    double std = decimal("std");
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    double obv = 0;
    // The running total starts at 0 on bar 0. A later bar whose previous OBV is missing returns
    // without storing one, so every bar after it is left empty too.
    if (index > 0)
    {
      Double prev = series.getDouble(index - 1, Values.OBV);
      if (prev == null) return;
      double change = series.getDouble(index, input) - series.getDouble(index - 1, input);
      // The sign of the input's change adds the bar's volume on a rise, subtracts it on a fall and
      // adds nothing when unchanged; for example, a previous OBV of 5000, a falling input and a
      // volume of 1200 give 3800.
      obv = prev + Math.signum(change) * series.getVolume(index);
    }
    series.setDouble(index, Values.OBV, obv);
    Double obvB = percentB(series, index, period, Values.OBV, std), priceB = percentB(series, index, period, input, std);
    // An input %B of exactly -1 would make the divisor zero, so such bars are skipped.
    if (obvB == null || priceB == null || priceB == -1) return;
    series.setDouble(index, Values.OBVDI, (1 + obvB) / (1 + priceB));
    series.setComplete(index);
  }

  private static Double percentB(DataSeries series, int index, int period, Object key, double std)
  {
    double[] bb = BBPercentB.bands(series, index, period, key, std);
    if (bb == null) return null;
    // The value's place between the lower band bb[2] and the upper band bb[1]; for example, bands
    // of 90 and 110 with a value of 105 give 0.75, and equal bands give 0.5 instead of dividing by
    // zero.
    return bb[1] == bb[2] ? 0.5 : (series.getDouble(index, key) - bb[2]) / (bb[1] - bb[2]);
  }
}
