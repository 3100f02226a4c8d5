/*
 * Reads the close's stochastic position within the period's high-low range and shifts it down by
 * 100. The line then runs from -100 at the lowest low to 0 at the highest high.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Williams %R: -100 * (highest high - close) / (highest high - lowest low) over the period. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_WILLIAMS_R",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_WILLIAMS_R",
    label="LBL_WILLIAMS_R",
    desc="DESC_WILLIAMS_R",
    studyOverlay=true)
public class WilliamsR extends StudyBase
{
  enum Values { WR }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.WR, "LBL_WILLIAMS_R");
    guides(-20, -50, -80);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double k = stochastic(series, index, integer(Inputs.PERIOD), Enums.BarInput.CLOSE, Enums.BarInput.HIGH, Enums.BarInput.LOW);
    if (k == null) return;
    // Example: k = 80 gives -20, the upper guide, and k = 20 gives -80, the lower guide.
    series.setDouble(index, Values.WR, k - 100);
    series.setComplete(index);
  }
}
