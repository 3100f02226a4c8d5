package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Elder's Bears Power: the low of each bar less an EMA of the input (the close). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_BEARS_POWER",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_BEARS_POWER",
    label="LBL_BEARS_POWER",
    desc="DESC_BEARS_POWER",
    studyOverlay=true)
public class BearsPower extends StudyBase
{
  enum Values { BEARS }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 13);
    label(Inputs.INPUT, Inputs.PERIOD);
    bars(Values.BEARS, "LBL_BEARS_POWER");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double ema = ema(series, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (ema == null) return;
    double bears = series.getLow(index) - ema;
    series.setDouble(index, Values.BEARS, bears);
    color(series, index, Values.BEARS, bears);
    series.setComplete(index);
  }
}
