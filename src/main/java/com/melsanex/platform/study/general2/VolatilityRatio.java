/*
 * Compares each bar's true range with its exponential average. The true range is stored in the TR
 * series, which has no line, so that ema can average it. VR is then the bar's true range over that
 * average, so values above 1 mean the bar ranged more than its recent average.
 */
package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Schwager's Volatility Ratio: the bar's true range divided by the EMA of the true range over the
 * period.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_VOLATILITY_RATIO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VOLATILITY_RATIO",
    label="LBL_VOLATILITY_RATIO",
    desc="DESC_VOLATILITY_RATIO",
    overlay=false,
    studyOverlay=true)
public class VolatilityRatio extends StudyBase
{
  enum Values { VR, TR }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.VR, "LBL_VOLATILITY_RATIO");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Float tr = s.getTrueRange(index);
    if (tr == null) return;
    // TR has to be written before the ema call, because ema reads the TR series up to this index.
    s.setDouble(index, Values.TR, (double)tr);
    Double avg = ema(s, index, integer(Inputs.PERIOD), Values.TR);
    // The average is null until enough bars exist. A zero average, from bars with no range, would
    // divide by zero. Example: true range 3 against an average of 2 gives VR 1.5.
    if (avg == null || avg == 0) return;
    s.setDouble(index, Values.VR, tr / avg);
    s.setComplete(index);
  }
}
