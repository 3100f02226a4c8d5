/*
 * Subtracts a second moving average of the input from a first, each with its own method and
 * period, and draws the difference through bars().
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Moving average difference: one moving average of the input less another. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MA_DIFFERENCE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MA_DIFFERENCE",
    label="LBL_MA_DIFFERENCE",
    desc="DESC_MA_DIFFERENCE",
    studyOverlay=true)
public class MADifference extends StudyBase
{
  enum Values { DIFF }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "PERIOD", 10);
    method("method2", "METHOD2", Enums.MAMethod.SMA);
    integer("period2", "PERIOD2", 20);
    label(Inputs.INPUT, Inputs.METHOD, Inputs.PERIOD, "method2", "period2");
    bars(Values.DIFF, "LBL_MA_DIFFERENCE");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double ma1 = ma(series, method(Inputs.METHOD), index, integer(Inputs.PERIOD), input);
    // The two averages are independent, so either one can use any method or be the longer one.
    // With the defaults, a 10 bar SMA of 105 less a 20 bar SMA of 102 gives 3.
    Double ma2 = ma(series, method("method2"), index, integer("period2"), input);
    // If either average is null, the bar is left unset and incomplete.
    if (ma1 == null || ma2 == null) return;
    series.setDouble(index, Values.DIFF, ma1 - ma2);
    color(series, index, Values.DIFF, ma1 - ma2);
    series.setComplete(index);
  }
}
