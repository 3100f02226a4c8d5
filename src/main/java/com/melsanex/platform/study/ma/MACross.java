package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Moving Average Crossover: a fast and a slow moving average of the input; the fast one crossing
 * above the slow one is a buy signal, crossing below it a sell signal.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="MA_CROSS",
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_MA_CROSS",
    label="LBL_MA_CROSS",
    desc="DESC_MA_CROSS",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    signals=true,
    studyOverlay=true,
    helpLink = "http://www.charting.example/studies/moving_average_crossover.htm")
public class MACross extends StudyBase
{
  enum Values { FAST_MA, SLOW_MA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    crossover(Values.FAST_MA, Values.SLOW_MA);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    boolean[] cross = crossed(series, index, Values.FAST_MA, Values.SLOW_MA);
    if (cross == null) return;
    boolean buy = cross[0], sell = cross[1];
    double price = series.getClose(index);
    signal(ctx, index, buy, sell, price, get(buy ? "MSG_MA_CROSS_ABOVE" : "MSG_MA_CROSS_BELOW", price));
    series.setComplete(index);
  }
}
