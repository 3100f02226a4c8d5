/*
 * Draws a moving average of the chosen input, using the selected method and period. Top and bottom
 * lines sit a constant price distance above and below it, and each bar is computed on its own.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Universal Channel: a moving average of the input with bands a fixed distance in price above and
 * below it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_UNI_CHANNEL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_UNI_CHANNEL",
    label="LBL_UNI_CHANNEL",
    desc="DESC_UNI_CHANNEL",
    helpLink="http://www.trading-platform.example/studies/uni_channel.htm",
    overlay=true,
    studyOverlay=true)
public class UniChannel extends StudyBase
{
  enum Values { TOP, MID, BOTTOM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "PERIOD", 10);
    // The distance is an absolute price amount from 0 to 99999 in steps of 0.01, not a percentage.
    decimal("shift", "DISTANCE", 1.0, 0, 99999, 0.01);
    label(Inputs.INPUT, Inputs.PERIOD, "shift");
    line(Values.TOP, "TOP");
    line(Values.MID, "MIDDLE");
    line(Values.BOTTOM, "BOTTOM");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double ma = series.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    // Until the average has enough bars it is null, and none of the three lines is written for
    // that bar.
    if (ma == null) return;
    double d = decimal("shift");
    series.setDouble(index, Values.MID, ma);
    // With an average of 100 and a distance of 1.0, the top is 101 and the bottom 99.
    series.setDouble(index, Values.TOP, ma + d);
    series.setDouble(index, Values.BOTTOM, ma - d);
    series.setComplete(index);
  }
}
