/*
 * Declares a fast and a slow period over the bar midpoints, draws their difference as bars around
 * a zero line and, on each bar, compares that value with the one stored on the bar before to raise
 * crossing signals.
 */
package com.melsanex.platform.premium_study.ta;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Wave Trader: the Elliott wave oscillator, the fast simple average of the bars' midpoints less
 * the slow one, as bars; the oscillator crossing above 0 is a buy signal and crossing below it a
 * sell signal.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_WAVE_TRADER",
    rb="com.melsanex.platform.study.nls.strings",
    name="NAME_WAVE_TRADER",
    label="LBL_WAVE_TRADER",
    desc="DESC_WAVE_TRADER",
    helpLink="http://www.trading-platform.example/studies/wave_trader.htm",
    studyOverlay=true,
    signals=true)
public class WaveTrader extends StudyBase
{
  enum Values { EWO }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "FAST_PERIOD", 5);
    integer("period2", "SLOW_PERIOD", 35);
    label(Inputs.PERIOD, "period2");
    bars(Values.EWO, "LBL_WAVE_TRADER");
    middle(0);
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double fast = series.sma(index, integer(Inputs.PERIOD), Enums.BarInput.MIDPOINT), slow = series.sma(index, integer("period2"), Enums.BarInput.MIDPOINT);
    // Until enough bars exist for either average, the bar keeps no value and is not marked
    // complete, so it is computed again later.
    if (fast == null || slow == null) return;
    double ewo = fast - slow;
    series.setDouble(index, Values.EWO, ewo);
    color(series, index, Values.EWO, ewo);
    Double prev = series.getDouble(index - 1, Values.EWO);
    // The previous side includes 0: from -0.2 to 0.1 is a buy, from 0 to -0.1 a sell, and a bar
    // landing exactly on 0 signals nothing.
    boolean buy = prev != null && prev <= 0 && ewo > 0, sell = prev != null && prev >= 0 && ewo < 0;
    signal(ctx, index, buy, sell, ewo, get(buy ? "MSG_EWO_ABOVE_ZERO" : "MSG_EWO_BELOW_ZERO", Util.round(ewo, 4)));
    series.setComplete(index);
  }
}
