/*
 * Records, for each bar, the buying pressure and the true range measured against the previous
 * close. It then sums both over three lookbacks and blends the three ratios into one line. BP and
 * TR are written before any check, so later bars find them when they sum.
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
 * Williams' Ultimate Oscillator: buying pressure (close less the lower of low and prior close)
 * over true range, summed over three periods and weighted 4, 2 and 1.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ULTIMATE_OSC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ULTIMATE_OSC",
    label="LBL_ULTIMATE_OSC",
    desc="DESC_ULTIMATE_OSC",
    studyOverlay=true)
public class UltimateOsc extends StudyBase
{
  enum Values { UO, BP, TR }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 7);
    integer("period2", "PERIOD2", 14);
    integer("period3", "PERIOD3", 28);
    label(Inputs.PERIOD, "period2", "period3");
    line(Values.UO, "LBL_ULTIMATE_OSC");
    guides(70, 50, 30);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    // The first bar has no previous close, so it is skipped.
    if (index < 1) return;
    DataSeries series = ctx.getDataSeries();
    double close = series.getClose(index), prev = series.getClose(index - 1);
    double low = Math.min(series.getLow(index), prev), high = Math.max(series.getHigh(index), prev);
    series.setDouble(index, Values.BP, close - low);
    series.setDouble(index, Values.TR, high - low);
    double uo = 0;
    int[] periods = { integer(Inputs.PERIOD), integer("period2"), integer("period3") };
    int[] weights = { 4, 2, 1 };
    for(int i = 0; i < 3; i++)
    {
      // If any lookback lacks a full window, the method returns before a value is set, so the line
      // starts only once every period is covered.
      if (!full(series, index, periods[i], Values.TR)) return;
      double tr = series.sum(index, periods[i], Values.TR);
      // A zero true range sum adds nothing for that lookback instead of dividing by zero.
      uo += weights[i] * (tr == 0 ? 0 : series.sum(index, periods[i], Values.BP) / tr);
    }
    // The weights sum to 7, so dividing by 7 averages them. Ratios of 0.6, 0.5 and 0.4 give 100 *
    // 3.8 / 7 ≈ 54.3.
    series.setDouble(index, Values.UO, 100 * uo / 7);
    series.setComplete(index);
  }
}
