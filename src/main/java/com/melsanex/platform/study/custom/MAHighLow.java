/*
 * Plots two moving averages over the price chart, one of each bar's high and one of its low, both
 * with the same method and period. initialize declares the method and period inputs and the two
 * lines. calculate reads those inputs at each bar, averages the highs and the lows through the
 * series, and stores both values under the line keys.
 */
package com.melsanex.platform.study.custom;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * MA High/Low: moving averages of the highs and of the lows.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MA_HIGH_LOW",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MA_HIGH_LOW",
    label="LBL_MA_HIGH_LOW",
    desc="DESC_MA_HIGH_LOW",
    menu="MENU_MOVING_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/ma_high_low.htm",
    overlay=true,
    studyOverlay=true)
public class MAHighLow extends StudyBase
{
  enum Values { HIGH_MA, LOW_MA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "PERIOD", 10);
    label(Inputs.METHOD, Inputs.PERIOD);
    line(Values.HIGH_MA, "HIGH_MA", defaults.getGreen());
    line(Values.LOW_MA, "LOW_MA", defaults.getRed());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double h = series.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), Enums.BarInput.HIGH);
    Double l = series.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), Enums.BarInput.LOW);
    // When either average is null, nothing is stored and the bar is not marked complete, so a bar
    // never carries one line without the other.
    if (h == null || l == null) return;
    series.setDouble(index, Values.HIGH_MA, h);
    series.setDouble(index, Values.LOW_MA, l);
    series.setComplete(index);
  }
}
