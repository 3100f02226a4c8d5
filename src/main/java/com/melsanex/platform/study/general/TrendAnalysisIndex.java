/*
 * Stores a simple moving average of the input at every bar, then measures how far that average has
 * swung within the last period2 bars, relative to the current close. The average must be saved
 * under its own key first, because highest and lowest read it back over the range.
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
 * Trend Analysis Index: the spread between the highest and lowest value of a simple moving
 * average over the second period, as a percent of the close.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TREND_ANALYSIS_INDEX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TREND_ANALYSIS_INDEX",
    label="LBL_TREND_ANALYSIS_INDEX",
    desc="DESC_TREND_ANALYSIS_INDEX",
    studyOverlay=true)
public class TrendAnalysisIndex extends StudyBase
{
  enum Values { TAI, MA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "MA_PERIOD", 28);
    integer("period2", "PERIOD2", 5);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.TAI, "LBL_TREND_ANALYSIS_INDEX");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int range = integer("period2");
    DataSeries series = ctx.getDataSeries();
    Double ma = ma(series, Enums.MAMethod.SMA, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (ma == null) return;
    series.setDouble(index, Values.MA, ma);
    // The zero-close check keeps the division on the next line from producing infinity or NaN.
    if (!full(series, index, range, Values.MA) || series.getClose(index) == 0) return;
    // Example: averages ranging from 98 to 102 over the window, with a close of 100, give 100 * 4
    // / 100 = 4.
    double tai = 100 * (series.highest(index, range, Values.MA) - series.lowest(index, range, Values.MA)) / series.getClose(index);
    series.setDouble(index, Values.TAI, tai);
    series.setComplete(index);
  }
}
