/*
 * Correlates the last period input values with one full cosine and one full sine cycle spanning
 * the window, which is a single discrete Fourier bin. It turns the two sums into an angle with
 * atan2 and stores it in degrees. Bars are left empty until the window has period values.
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
 * Phase calculation: the phase, in degrees from -180 to 180, of the cycle of the given period in
 * the input over the last period bars (the angle of its discrete Fourier component).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PHASE_CALCULATION",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PHASE_CALCULATION",
    label="LBL_PHASE_CALCULATION",
    desc="DESC_PHASE_CALCULATION",
    studyOverlay=true)
public class PhaseCalculation extends StudyBase
{
  enum Values { PHASE }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    integer(Inputs.PERIOD, "CYCLE_PERIOD", 20);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.PHASE, "LBL_PHASE_CALCULATION");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    if (!full(series, index, period, input)) return;
    double re = 0, im = 0;
    // k counts bars back from the current one, so the newest value has angle 0 and each older bar
    // steps 360 / period degrees further; with a period of 20 that is 18 degrees per bar.
    for(int k = 0; k < period; k++)
    {
      double v = series.getDouble(index - k, input), a = 2 * Math.PI * k / period;
      re += v * Math.cos(a);
      im += v * Math.sin(a);
    }
    // atan2 uses the signs of both sums to choose the quadrant, and it copes with a real part of
    // zero, so the result covers -180 to 180 degrees rather than the -90 to 90 that atan(im / re)
    // would give.
    series.setDouble(index, Values.PHASE, Math.toDegrees(Math.atan2(im, re)));
    series.setComplete(index);
  }
}
