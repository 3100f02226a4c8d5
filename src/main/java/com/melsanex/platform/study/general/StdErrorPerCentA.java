package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Standard error as a percent of the average: the standard error of the least squares line
 * through the period (root of the squared residuals over period - 2) as a percent of the simple
 * average of the input.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_STD_ERROR_PERCENT",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_STD_ERROR_PERCENT",
    label="LBL_STD_ERROR_PERCENT",
    desc="DESC_STD_ERROR_PERCENT",
    studyOverlay=true)
public class StdErrorPerCentA extends StudyBase
{
  enum Values { SE_PCT }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 21);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.SE_PCT, "LBL_STD_ERROR_PERCENT");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    if (period < 3 || !full(series, index, period, input)) return;
    double avg = series.sum(index, period, input) / period;
    if (avg == 0) return;
    series.setDouble(index, Values.SE_PCT, 100 * stdError(series, index, period, input) / avg);
    series.setComplete(index);
  }

  /** The standard error of the least squares line through the period bars ending at index. */
  static double stdError(DataSeries series, int index, int period, Object input)
  {
    double[] line = LinearRegression.calculate(series, index, period, input, 0);
    double sum = 0;
    for(int x = 0; x < period; x++)
    {
      double e = series.getDouble(index - period + 1 + x, input) - (line[2] + line[1] * x);
      sum += e * e;
    }
    return Math.sqrt(sum / (period - 2));
  }
}
