/*
 * For each bar, takes a moving average of the close with the chosen method and period and plots
 * the high minus it and the low minus it as two bar series. Bars before the average exists get no
 * values.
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
 * Elder-Ray Index (Alexander Elder): bull power, the high less an exponential moving average of
 * the close, and bear power, the low less that average, as bars.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ELDER_RAY",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ELDER_RAY",
    label="LBL_ELDER_RAY",
    desc="DESC_ELDER_RAY",
    helpLink="http://www.trading-platform.example/studies/elder_ray_index.htm",
    studyOverlay=true)
public class ElderRayIndex extends StudyBase
{
  enum Values { BULL, BEAR }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.EMA);
    integer(Inputs.PERIOD, "PERIOD", 13);
    label(Inputs.PERIOD);
    bars(Values.BULL, "BULL_POWER");
    bars(Values.BEAR, "BEAR_POWER");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double ma = series.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), Enums.BarInput.CLOSE);
    // Nothing is stored until the average exists.
    if (ma == null) return;
    // With high 105, low 98 and average 100, bull is 5 and bear is -2.
    double bull = series.getHigh(index) - ma, bear = series.getLow(index) - ma;
    series.setDouble(index, Values.BULL, bull);
    series.setDouble(index, Values.BEAR, bear);
    // Each value goes to color so that its bar can be colored by the value.
    color(series, index, Values.BULL, bull);
    color(series, index, Values.BEAR, bear);
    series.setComplete(index);
  }
}
