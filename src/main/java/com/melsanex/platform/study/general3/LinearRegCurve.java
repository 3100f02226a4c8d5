/*
 * Draws over price, at each bar, the first value that the base class's regression returns for the
 * last PERIOD input values. Bars where regression returns null stay empty and are not marked
 * complete.
 */
package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Linear regression curve: at each bar, the value at that bar of the least squares line through the
 * input over the period bars ending there.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_LINEAR_REG_CURVE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_LINEAR_REG_CURVE",
    label="LBL_LRC",
    desc="DESC_LINEAR_REG_CURVE",
    overlay=true,
    studyOverlay=true)
public class LinearRegCurve extends StudyBase
{
  enum Values { LRC }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.LRC, "LBL_LRC");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    // The period (default 14) and the bar input (default close) are read on every call, so a
    // settings change applies to the next calculation.
    double[] lr = regression(s, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (lr == null) return;
    // Only lr[0] is used; any further entries of the result are ignored here.
    s.setDouble(index, Values.LRC, lr[0]);
    s.setComplete(index);
  }
}
