package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Hull Moving Average: the weighted average, over the square root of the period, of twice the
 * weighted average over half the period less the weighted average over the whole period.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="HMA",
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_HMA",
    label="LBL_HMA",
    desc="DESC_HMA",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    studyOverlay=true,
    helpLink = "http://www.charting.example/studies/hull_moving_average.htm")
public class HullMA extends StudyBase
{
  enum Values { RAW, HMA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.HMA, "LBL_HMA");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double half = series.ma(Enums.MAMethod.WMA, index, Math.max(1, period / 2), input);
    Double full = series.ma(Enums.MAMethod.WMA, index, period, input);
    if (half == null || full == null) return;
    series.setDouble(index, Values.RAW, 2 * half - full);
    // Over the whole part of the period's square root: a period of 20 takes the last 4 raw values.
    Double hma = ma(series, Enums.MAMethod.WMA, index, (int)Math.sqrt(period), Values.RAW);
    if (hma == null) return;
    series.setDouble(index, Values.HMA, hma);
    series.setComplete(index);
  }
}
