/*
 * Computes a fast and a slow RSI of the same input and plots both beneath the price graph. It
 * raises a buy signal when the fast line crosses above the slow one and a sell when it crosses
 * below. The inherited strategy support turns those signals into orders.
 */
package com.melsanex.platform.study.strategies;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * RSI with RSI strategy: a fast and a slow RSI of the input; the fast one crossing above the slow
 * one buys, crossing below it sells.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_RSI_WITH_RSI_STRATEGY",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_RSI_WITH_RSI_STRATEGY",
    label="LBL_RSI_WITH_RSI",
    desc="DESC_RSI_WITH_RSI_STRATEGY",
    overlay=false,
    signals=true,
    strategy=true,
    autoEntry=true,
    showTradeOptions=true,
    supportsTradeLots=true,
    supportsPositionType=true,
    supportsCloseOnDeactivate=true,
    supportsSessions=true,
    supportsCloseOnSessionEnd=true)
public class RsiWithRsiStrategy extends StrategySupport
{
  enum Values { FAST_RSI, SLOW_RSI, FAST_UP, FAST_DOWN, SLOW_UP, SLOW_DOWN }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "FAST_PERIOD", 5);
    integer("period2", "SLOW_PERIOD", 17);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.FAST_RSI, "FAST_RSI");
    line(Values.SLOW_RSI, "SLOW_RSI");
    guides(70, 50, 30);
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    // The two calls pass separate up and down keys, so the fast and slow periods keep their
    // intermediate values apart in the series.
    Double fast = rsi(s, index, integer(Inputs.PERIOD), input(Inputs.INPUT), Values.FAST_UP, Values.FAST_DOWN);
    Double slow = rsi(s, index, integer("period2"), input(Inputs.INPUT), Values.SLOW_UP, Values.SLOW_DOWN);
    // Until the slower RSI has enough bars, nothing is stored or signalled.
    if (fast == null || slow == null) return;
    // Both values are stored before the crossing tests, which compare this bar's stored lines with
    // the previous bar's.
    s.setDouble(index, Values.FAST_RSI, fast);
    s.setDouble(index, Values.SLOW_RSI, slow);
    boolean buy = crossedAbove(s, index, Values.FAST_RSI, Values.SLOW_RSI), sell = crossedBelow(s, index, Values.FAST_RSI, Values.SLOW_RSI);
    // The fast RSI value is reported with the signal.
    signal(ctx, index, buy, sell, fast, get(buy ? "MSG_RSI_CROSS_ABOVE" : "MSG_RSI_CROSS_BELOW"), true);
    if (s.isBarComplete(index)) s.setComplete(index);
  }
}
