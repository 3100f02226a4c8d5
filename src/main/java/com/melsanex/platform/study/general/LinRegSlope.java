/*
 * Fits a least-squares line to the last period input values through LinearRegression and draws its
 * slope per bar.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Linear regression slope: the slope per bar of the least squares line through the period. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_LINREG_SLOPE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_LINREG_SLOPE",
    label="LBL_LINREG_SLOPE",
    desc="DESC_LINREG_SLOPE",
    studyOverlay=true)
public class LinRegSlope extends StudyBase
{
  enum Values { SLOPE }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.SLOPE, "LBL_LINREG_SLOPE");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    if (!full(series, index, period, input)) return;
    // Shift 0 ends the window at this bar, and [1] picks the slope. Values 1, 3, 5 over a period
    // of 3 give a slope of 2, and a period of 1 gives 0.
    series.setDouble(index, Values.SLOPE, LinearRegression.calculate(series, index, period, input, 0)[1]);
    series.setComplete(index);
  }
}
