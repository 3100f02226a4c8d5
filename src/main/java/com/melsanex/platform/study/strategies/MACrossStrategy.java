package com.melsanex.platform.study.strategies;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;

/**
 * The plain strategy of this package: a fast and a slow moving average of the input drawn on the
 * price graph; the fast one crossing above the slow one buys, crossing below it sells (see
 * StrategySupport for the orders).
 */
abstract class MACrossStrategy extends StrategySupport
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
    DataSeries s = ctx.getDataSeries();
    Double fast = s.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    Double slow = s.ma(method("method2"), index, integer("period2"), input(Inputs.INPUT));
    if (fast == null || slow == null) return;
    s.setDouble(index, Values.FAST_MA, fast);
    s.setDouble(index, Values.SLOW_MA, slow);
    boolean buy = crossedAbove(s, index, Values.FAST_MA, Values.SLOW_MA), sell = crossedBelow(s, index, Values.FAST_MA, Values.SLOW_MA);
    signal(ctx, index, buy, sell, s.getClose(index), get(buy ? "MSG_MA_CROSS_ABOVE" : "MSG_MA_CROSS_BELOW"), true);
    if (s.isBarComplete(index)) s.setComplete(index);
  }
}
