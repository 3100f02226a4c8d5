/*
 * Smooths the chosen input bar by bar with a two-pole recursive low-pass filter and draws it over
 * price. Each output uses the current input and the two before it, plus the filter's own two
 * previous outputs read back from the series. Bars must therefore be calculated in ascending
 * order.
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
 * Two-Pole Butterworth Filter (John Ehlers): f = c1 * (x + 2x[1] + x[2]) + c2 * f[1] + c3 * f[2],
 * with a = exp(-1.414 pi / period), c2 = 2a cos(1.414 pi / period), c3 = -a^2 and c1 = (1 - c2 -
 * c3) / 4.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TWO_POLE_BUTTERWORTH",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TWO_POLE_BUTTERWORTH",
    label="LBL_TWO_POLE_BUTTERWORTH",
    desc="DESC_TWO_POLE_BUTTERWORTH",
    helpLink="http://www.trading-platform.example/studies/two_pole_butterworth_filter.htm",
    overlay=true,
    studyOverlay=true)
public class TwoPoleButterFilter extends StudyBase
{
  enum Values { FILTER }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    integer(Inputs.PERIOD, "PERIOD", 15);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.FILTER, "LBL_TWO_POLE_BUTTERWORTH");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double x = series.getDouble(index, input);
    if (x == null) return;
    // Both earlier outputs must be present. A gap in either one restarts the recursion from the
    // raw input.
    Double f1 = series.getDouble(index - 1, Values.FILTER), f2 = series.getDouble(index - 2, Values.FILTER);
    // The first two bars start the filter at the input.
    if (f1 == null || f2 == null) { series.setDouble(index, Values.FILTER, x); series.setComplete(index); return; }
    // A period of 15 gives an angle of 1.414·π/15 ≈ 0.296, so a ≈ 0.744.
    double a = Math.exp(-1.414 * Math.PI / integer(Inputs.PERIOD));
    // Continuing with period 15: c2 ≈ 1.423, c3 ≈ −0.553 and c1 ≈ 0.033. Dividing by 4 makes all
    // weights sum to one, so a constant input x with f1 = f2 = x yields exactly x.
    double c2 = 2 * a * Math.cos(1.414 * Math.PI / integer(Inputs.PERIOD)), c3 = -a * a, c1 = (1 - c2 - c3) / 4;
    series.setDouble(index, Values.FILTER, c1 * (x + 2 * series.getDouble(index - 1, input) + series.getDouble(index - 2, input)) + c2 * f1 + c3 * f2);
    series.setComplete(index);
  }
}
