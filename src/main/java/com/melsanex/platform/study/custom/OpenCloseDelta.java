package com.melsanex.platform.study.custom;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Open/Close Delta: each bar's close less its open, as bars.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_OPEN_CLOSE_DELTA",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_OPEN_CLOSE_DELTA",
    label="LBL_OPEN_CLOSE_DELTA",
    desc="DESC_OPEN_CLOSE_DELTA",
    helpLink="http://www.trading-platform.example/studies/open_close_delta.htm",
    studyOverlay=true)
public class OpenCloseDelta extends StudyBase
{
  enum Values { DELTA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    bars(Values.DELTA, "LBL_OPEN_CLOSE_DELTA");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    double d = series.getClose(index) - series.getOpen(index);
    series.setDouble(index, Values.DELTA, d);
    color(series, index, Values.DELTA, d);
    series.setComplete(index);
  }
}
