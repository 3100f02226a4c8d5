/*
 * Computes a stochastic of a regression line. The least squares value over the regression period
 * is stored under REG, and %K is REG's position within its own high-low range over period2. %D is
 * a simple average of %K over period3. Each stage reads the previous one back by key.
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
 * Stochastic of the regression: the end value of the least squares line through the input's
 * period, its stochastic %K over the second period and %D, a simple average of %K.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_STOCH_REG",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_STOCH_REG",
    label="LBL_STOCH_REG",
    desc="DESC_STOCH_REG",
    studyOverlay=true)
public class StochReg extends StudyBase
{
  enum Values { REG, K, D }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "REGRESSION_PERIOD", 14);
    integer("period2", "K_PERIOD", 14);
    integer("period3", "D_PERIOD", 3);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    line(Values.K, "K");
    line(Values.D, "D");
    guides(80, 50, 20);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    // The regression needs every input value in its window, so bars without a full window are
    // skipped.
    if (!full(series, index, period, input)) return;
    // Element 0 of the regression result is stored as REG, the regression value for this bar.
    series.setDouble(index, Values.REG, LinearRegression.calculate(series, index, period, input, 0)[0]);
    // REG is passed as close, high and low alike, so %K places the regression within its own
    // range. For example, REG = 50 in a range of 40 to 60 gives 50.
    Double k = stochastic(series, index, integer("period2"), Values.REG, Values.REG, Values.REG);
    if (k == null) return;
    series.setDouble(index, Values.K, k);
    // %D needs period3 consecutive %K values, so it starts period3 - 1 bars after %K.
    Double d = ma(series, Enums.MAMethod.SMA, index, integer("period3"), Values.K);
    if (d == null) return;
    series.setDouble(index, Values.D, d);
    series.setComplete(index);
  }
}
