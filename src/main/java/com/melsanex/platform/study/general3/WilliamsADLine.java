package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Larry Williams' Accumulation/Distribution line: the running sum of the close less the true low
 * (the lower of the low and the previous close) on a bar that closed up, the close less the true
 * high on a bar that closed down, and nothing on an unchanged close.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_WILLIAMS_AD",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_WILLIAMS_AD",
    label="LBL_WILLIAMS_AD",
    desc="DESC_WILLIAMS_AD",
    overlay=false,
    studyOverlay=true)
public class WilliamsADLine extends StudyBase
{
  enum Values { WAD }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    line(Values.WAD, "LBL_WILLIAMS_AD");
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(2); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    if (index < 1) return;
    DataSeries s = ctx.getDataSeries();
    double c = s.getClose(index), pc = s.getClose(index - 1);
    double ad = c > pc ? c - Math.min(s.getLow(index), pc) : c < pc ? c - Math.max(s.getHigh(index), pc) : 0;
    s.setDouble(index, Values.WAD, s.getDouble(index - 1, Values.WAD, 0) + ad);
    s.setComplete(index);
  }
}
