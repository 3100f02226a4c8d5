/*
 * Draws one least-squares line by handing the chosen input, the period and the LR key to
 * RegressionChannel.draw. The study keeps no per-bar state of its own.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Linear Regression: the least squares line through the input over the period bars ending at the
 * last bar, drawn across those bars.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_LINEAR_REGRESSION",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_LINEAR_REGRESSION",
    label="LBL_LINEAR_REGRESSION",
    desc="DESC_LINEAR_REGRESSION",
    helpLink="http://www.trading-platform.example/studies/linear_regression.htm",
    overlay=true,
    studyOverlay=true)
public class LinearRegression extends StudyBase
{
  enum Values { LR }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 50);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.LR, "LBL_LINEAR_REGRESSION");
  }

  /**
   * Overrides calculateValues, which gets no bar index, instead of calculate, so the line is
   * worked out from the series as a whole rather than bar by bar. The trailing null, null and 0
   * are passed on to RegressionChannel unchanged.
   */
  @Override
  protected void calculateValues(DataContext ctx)
  {
    RegressionChannel.draw(this, ctx, input(Inputs.INPUT), integer(Inputs.PERIOD), Values.LR, null, null, 0);
  }
}
