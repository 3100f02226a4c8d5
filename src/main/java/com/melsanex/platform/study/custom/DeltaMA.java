/*
 * Averages the chosen input with the selected method into the MA slot and plots the change of that
 * average from the bar before as colored bars. Each bar's delta reads the previous bar's stored
 * MA, so bars depend on being calculated in index order.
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
 * Delta MA: the change of a moving average of the input from the bar before, as bars.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DELTA_MA",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DELTA_MA",
    label="LBL_DELTA_MA",
    desc="DESC_DELTA_MA",
    helpLink="http://www.trading-platform.example/studies/delta_ma.htm",
    studyOverlay=true)
public class DeltaMA extends StudyBase
{
  enum Values { MA, DELTA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "PERIOD", 10);
    label(Inputs.INPUT, Inputs.METHOD, Inputs.PERIOD);
    bars(Values.DELTA, "LBL_DELTA_MA");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double ma = series.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    // Without an average for this bar, neither MA nor DELTA is written and the bar stays
    // incomplete.
    if (ma == null) return;
    series.setDouble(index, Values.MA, ma);
    // The first bar whose average exists has no stored MA before it, so it keeps its MA but gets
    // no DELTA.
    Double prev = series.getDouble(index - 1, Values.MA);
    if (prev == null) return;
    // MA 101.5 after 100.0 gives DELTA 1.5.
    series.setDouble(index, Values.DELTA, ma - prev);
    // The same signed delta is handed to color, so the bar's coloring follows the value just
    // stored.
    color(series, index, Values.DELTA, ma - prev);
    series.setComplete(index);
  }
}
