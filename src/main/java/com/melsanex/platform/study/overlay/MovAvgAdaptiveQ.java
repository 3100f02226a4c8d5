/*
 * Computes the adaptive average with MovAvgAdaptive.ama, its smoothing constant squared, and
 * stores it along with its bar-to-bar change. Once full accepts the period of changes, it compares
 * each change with the configured fraction of their standard deviation to raise buy or sell
 * signals.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Adaptive Moving Average with Kaufman's filter: Kaufman's adaptive average, with a buy signal
 * when it rises and a sell signal when it falls by more than the filter, a fraction of the
 * standard deviation of its bar to bar changes over the period.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MA_ADAPTIVE_Q",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MA_ADAPTIVE_Q",
    label="LBL_MA_ADAPTIVE_Q",
    desc="DESC_MA_ADAPTIVE_Q",
    menu="MENU_MOVING_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/adaptive_moving_average_filter.htm",
    overlay=true,
    studyOverlay=true,
    signals=true)
public class MovAvgAdaptiveQ extends StudyBase
{
  enum Values { AMA, CHANGE }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 10);
    integer("fast", "FAST_PERIOD", 2);
    integer("slow", "SLOW_PERIOD", 30);
    decimal("filter", "FILTER", 0.15, 0, 9, 0.01);
    label(Inputs.INPUT, Inputs.PERIOD, "fast", "slow", "filter");
    line(Values.AMA, "LBL_MA_ADAPTIVE_Q");
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Double ama = MovAvgAdaptive.ama(series, index, input(Inputs.INPUT), period, integer("fast"), integer("slow"), Values.AMA, 2);
    if (ama == null) return;
    series.setDouble(index, Values.AMA, ama);
    Double prev = series.getDouble(index - 1, Values.AMA);
    // The first bar with an average has no change, so the change series starts one bar later than
    // the average.
    if (prev != null) series.setDouble(index, Values.CHANGE, ama - prev);
    Double std = full(series, index, period, Values.CHANGE) ? series.std(index, period, Values.CHANGE) : null;
    if (prev != null && std != null)
    {
      double filter = decimal("filter") * std, change = ama - prev;
      // A signal needs this change past the filter while the previous change was not, so a run of
      // large rises signals once. A missing previous change counts as 0. Example: fraction 0.15
      // and std 2 give 0.3, so a change of 0.4 after 0.2 buys.
      boolean buy = change > filter && series.getDouble(index - 1, Values.CHANGE, 0) <= filter;
      boolean sell = change < -filter && series.getDouble(index - 1, Values.CHANGE, 0) >= -filter;
      signal(ctx, index, buy, sell, ama, get(buy ? "MSG_AMA_UP" : "MSG_AMA_DOWN", Util.round(ama, 4)));
    }
    series.setComplete(index);
  }
}
