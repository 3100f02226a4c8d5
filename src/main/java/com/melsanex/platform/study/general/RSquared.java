/*
 * Takes the correlation from CorrelationCoeff.correlation for the input over the period and plots
 * its square. Squaring drops the sign and maps the result into 0 to 1. Bars for which no
 * correlation is returned are left empty.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** R-squared: the square of the input's correlation with time over the period, 0 to 1. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_R_SQUARED",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_R_SQUARED",
    label="LBL_R_SQUARED",
    desc="DESC_R_SQUARED",
    studyOverlay=true)
public class RSquared extends StudyBase
{
  enum Values { R2 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.R2, "LBL_R_SQUARED");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double r = CorrelationCoeff.correlation(series, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (r == null) return;
    // For example, r = -0.8 gives 0.64, the same as r = 0.8, so a steady fall scores the same as a
    // steady rise.
    series.setDouble(index, Values.R2, r * r);
    series.setComplete(index);
  }
}
