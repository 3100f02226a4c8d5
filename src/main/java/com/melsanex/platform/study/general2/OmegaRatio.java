/*
 * Rates how the period's bar returns fall around a threshold: the sum of the gains above it
 * divided by the sum of the shortfalls below it. A value above 1 means more gain than shortfall.
 * No value is stored when returns gives null or when there is no shortfall to divide by.
 */
package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Omega Ratio over the period bars ending at each bar: the sum of the bar returns' gains above the
 * threshold return divided by the sum of their shortfalls below it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_OMEGA_RATIO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_OMEGA_RATIO",
    label="LBL_OMEGA",
    desc="DESC_OMEGA_RATIO",
    overlay=false,
    studyOverlay=true)
public class OmegaRatio extends StudyBase
{
  enum Values { OMEGA }

  final static String THRESHOLD = "threshold";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 36);
    decimal(THRESHOLD, "THRESHOLD_RETURN", 0, -100, 100, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, THRESHOLD);
    line(Values.OMEGA, "LBL_OMEGA");
    middle(1);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    double[] r = returns(s, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (r == null) return;
    // The threshold setting is a percent, so dividing by 100 puts it on the scale of the returns
    // it is compared with.
    double t = decimal(THRESHOLD) / 100, gains = 0, losses = 0;
    for(double x : r)
    {
      // A return equal to the threshold falls into the else branch and adds 0. Example: t = 0.01
      // with returns 0.03, -0.01 and 0.01 gives gains 0.02 and losses 0.02, so omega = 1.
      if (x > t) gains += x - t;
      else losses += t - x;
    }
    // If no return is below the threshold, the ratio has no finite value, so the bar is left empty
    // and not complete.
    if (losses == 0) return;
    s.setDouble(index, Values.OMEGA, gains / losses);
    s.setComplete(index);
  }
}
