package com.melsanex.platform.study.strategies;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;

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
    crossover(Values.FAST_MA, Values.SLOW_MA);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    boolean[] cross = crossed(s, index, Values.FAST_MA, Values.SLOW_MA);
    if (cross == null) return;
    boolean buy = cross[0], sell = cross[1];
    signal(ctx, index, buy, sell, s.getClose(index), get(buy ? "MSG_MA_CROSS_ABOVE" : "MSG_MA_CROSS_BELOW"), true);
    if (s.isBarComplete(index)) s.setComplete(index);
  }
}
