/*
 * Plots the standard deviation of the chosen input over the period, taken directly from the
 * series' std helper, and marks each bar complete once a value exists.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Standard deviation of the input over the period (population, as Bollinger Bands take it). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_STD_DEV",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_STD_DEV",
    label="LBL_STD_DEV",
    desc="DESC_STD_DEV",
    studyOverlay=true)
public class StandDev extends StudyBase
{
  enum Values { STD }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.STD, "LBL_STD_DEV");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    // A null result, for example on bars without enough data for the helper, skips the bar and
    // leaves it incomplete.
    Double std = series.std(index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (std == null) return;
    series.setDouble(index, Values.STD, std);
    series.setComplete(index);
  }
}
