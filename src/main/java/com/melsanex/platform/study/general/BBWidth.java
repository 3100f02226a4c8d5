/*
 * Measures how wide the Bollinger Bands are relative to their middle. At each bar it asks
 * BBPercentB.bands for the middle, upper and lower band of the input, then divides the distance
 * between the outer bands by the middle band.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Bollinger BandWidth: the upper less the lower Bollinger Band, divided by the middle band. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_BB_WIDTH",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_BB_WIDTH",
    label="LBL_BB_WIDTH",
    desc="DESC_BB_WIDTH",
    studyOverlay=true)
public class BBWidth extends StudyBase
{
  enum Values { WIDTH }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    decimal("std", "STD_DEV", 2, 0.1, 99, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, "std");
    line(Values.WIDTH, "LBL_BB_WIDTH");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    double[] bb = BBPercentB.bands(series, index, integer(Inputs.PERIOD), input(Inputs.INPUT), decimal("std"));
    // bb is null when bands gets no average or deviation, and a zero middle band would divide by
    // zero, so such bars are skipped. For example, a middle of 100 with bands at 104 and 96 gives
    // a width of 0.08.
    if (bb == null || bb[0] == 0) return;
    series.setDouble(index, Values.WIDTH, (bb[1] - bb[2]) / bb[0]);
    series.setComplete(index);
  }
}
