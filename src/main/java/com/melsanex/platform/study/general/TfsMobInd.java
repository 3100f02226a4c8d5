/*
 * Plots the difference between a fast and a slow simple moving average of the input as bars around
 * a zero line. It reuses the MACD helper with the SMA method in place of exponential averages.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** TFS moving average breakout indicator: the 25 bar less the 200 bar simple average of the close. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TFS_MBO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TFS_MBO",
    label="LBL_TFS_MBO",
    desc="DESC_TFS_MBO",
    studyOverlay=true)
public class TfsMobInd extends StudyBase
{
  enum Values { MBO }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "FAST_PERIOD", 25);
    integer("period2", "SLOW_PERIOD", 200);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    bars(Values.MBO, "LBL_TFS_MBO");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double mbo = MACD.macd(series, index, input(Inputs.INPUT), Enums.MAMethod.SMA, integer(Inputs.PERIOD), integer("period2"));
    // A null result leaves the bar without a value and incomplete.
    if (mbo == null) return;
    series.setDouble(index, Values.MBO, mbo);
    // The sign of mbo tells whether the fast average lies above (positive) or below (negative) the
    // slow one; for example, 105 against 100 gives 5.
    color(series, index, Values.MBO, mbo);
    series.setComplete(index);
  }
}
