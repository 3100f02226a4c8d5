/*
 * Plots a moving average of each bar's TP input on the price graph: initialize declares the method
 * and period inputs and the single PPA line, and calculate fills that line bar by bar from the
 * series' own moving average helper.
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
 * Pivot Point Average: a moving average of the bars' pivot points, (high + low + close) / 3.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PIVOT_POINT_AVERAGE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PIVOT_POINT_AVERAGE",
    label="LBL_PIVOT_POINT_AVERAGE",
    desc="DESC_PIVOT_POINT_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/pivot_point_average.htm",
    overlay=true,
    studyOverlay=true)
public class PivotPointAverage extends StudyBase
{
  enum Values { PPA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "PERIOD", 3);
    label(Inputs.METHOD, Inputs.PERIOD);
    line(Values.PPA, "LBL_PIVOT_POINT_AVERAGE");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    // The method and period are read again on every bar, so a changed setting applies to the next
    // calculation.
    Double ma = series.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), Enums.BarInput.TP);
    // A null average leaves the bar with no value and not marked complete, so it can be calculated
    // again later.
    if (ma == null) return;
    series.setDouble(index, Values.PPA, ma);
    series.setComplete(index);
  }
}
