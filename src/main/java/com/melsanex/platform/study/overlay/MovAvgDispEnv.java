/*
 * Works out the moving average at each bar but writes it, with bands from it, shift bars ahead.
 * Each index therefore holds the envelope of the bar shift places before it. A bar whose average
 * is null writes nothing.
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
 * Moving Average Displaced Envelope: a moving average of the input, moved the given number of
 * bars ahead, with bands the given percent above and below it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MA_DISPLACED_ENVELOPE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MA_DISPLACED_ENVELOPE",
    label="LBL_MA_DISPLACED_ENVELOPE",
    desc="DESC_MA_DISPLACED_ENVELOPE",
    helpLink="http://www.trading-platform.example/studies/moving_average_displaced_envelope.htm",
    overlay=true,
    studyOverlay=true)
public class MovAvgDispEnv extends StudyBase
{
  enum Values { TOP, MID, BOTTOM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "PERIOD", 10);
    integer("shift", "SHIFT", 5);
    decimal("percent", "PERCENT", 3.0, 0.01, 99, 0.01);
    label(Inputs.INPUT, Inputs.PERIOD, "shift", "percent");
    line(Values.TOP, "TOP");
    line(Values.MID, "MIDDLE");
    line(Values.BOTTOM, "BOTTOM");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double ma = series.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (ma == null) return;
    // Example: percent 3 gives p = 0.03, so an average of 100 gives a top of 103 and a bottom of
    // 97.
    double p = decimal("percent") / 100;
    // The values of this bar are drawn shift bars ahead.
    int at = index + integer("shift");
    series.setDouble(at, Values.MID, ma);
    series.setDouble(at, Values.TOP, ma * (1 + p));
    series.setDouble(at, Values.BOTTOM, ma * (1 - p));
    // Completion is marked at this bar, not at the shifted index its values went to.
    series.setComplete(index);
  }
}
