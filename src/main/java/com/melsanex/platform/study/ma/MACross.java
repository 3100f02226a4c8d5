package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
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
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    method(Inputs.METHOD, "FAST_METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "FAST_PERIOD", 10);
    method("method2", "SLOW_METHOD", Enums.MAMethod.SMA);
    integer("period2", "SLOW_PERIOD", 20);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.FAST_MA, "FAST_MA");
    line(Values.SLOW_MA, "SLOW_MA");
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double fast = series.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), input);
    Double slow = series.ma(method("method2"), index, integer("period2"), input);
    if (fast == null || slow == null) return;
    series.setDouble(index, Values.FAST_MA, fast);
    series.setDouble(index, Values.SLOW_MA, slow);
    boolean buy = crossedAbove(series, index, Values.FAST_MA, Values.SLOW_MA);
    boolean sell = crossedBelow(series, index, Values.FAST_MA, Values.SLOW_MA);
    double price = series.getClose(index);
    signal(ctx, index, buy, sell, price, get(buy ? "MSG_MA_CROSS_ABOVE" : "MSG_MA_CROSS_BELOW", price));
    series.setComplete(index);
  }
}
