/*
 * Computes a slow stochastic %K and flags price/%K divergence on each bar. Fast %K of the close
 * within the high-low window is stored under FAST_K, and its simple average over period2 becomes
 * SLOW_K. The current bar is then compared with the lookback bars before it: a new high without a
 * new %K high is bearish, and a new low without a new %K low is bullish. Both flags are written as
 * booleans, and a signal is raised for each flag that is true.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Slow %K divergence: the slow stochastic %K, signalling where price and %K part ways. A bar whose
 * high tops the highs of the lookback bars before it while %K stays below their highest %K is a
 * bearish divergence; a low under their lows while %K stays above their lowest %K is bullish.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SLOW_K_DIVERGENCE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SLOW_K_DIVERGENCE",
    label="LBL_SLOW_K_DIVERGENCE",
    desc="DESC_SLOW_K_DIVERGENCE",
    signals=true,
    studyOverlay=true)
public class SlowKDivergence extends StudyBase
{
  enum Values { FAST_K, SLOW_K }
  enum Signals { BULLISH, BEARISH }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "K_PERIOD", 14);
    integer("period2", "SLOWING_PERIOD", 3);
    integer("period3", "LOOKBACK", 10);
    label(Inputs.PERIOD, "period2", "period3");
    line(Values.SLOW_K, "SLOW_K");
    guides(80, 50, 20);
    // The flags are exported as boolean values and declared as signals, so each can be read per
    // bar and alerted on.
    desc.exportValue(new ValueDescriptor(Signals.BULLISH, Enums.ValueType.BOOLEAN, get("BULLISH_DIVERGENCE"), null));
    desc.exportValue(new ValueDescriptor(Signals.BEARISH, Enums.ValueType.BOOLEAN, get("BEARISH_DIVERGENCE"), null));
    desc.declareSignal(Signals.BULLISH, get("BULLISH_DIVERGENCE"));
    desc.declareSignal(Signals.BEARISH, get("BEARISH_DIVERGENCE"));
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int lookback = integer("period3");
    DataSeries series = ctx.getDataSeries();
    // Fast %K is stored under FAST_K because the slowing average below reads it back by key.
    Double fastK = stochastic(series, index, integer(Inputs.PERIOD), Enums.BarInput.CLOSE, Enums.BarInput.HIGH, Enums.BarInput.LOW);
    if (fastK == null) return;
    series.setDouble(index, Values.FAST_K, fastK);
    Double k = ma(series, Enums.MAMethod.SMA, index, integer("period2"), Values.FAST_K);
    if (k == null) return;
    series.setDouble(index, Values.SLOW_K, k);
    // The window ends at index - 1, so the lookback covers only earlier bars and the current high,
    // low and %K are never compared with themselves. It also requires SLOW_K on all of those bars.
    if (!full(series, index - 1, lookback, Values.SLOW_K)) return;
    // Example: with a lookback of 10, prior highs peaking at 120 and prior %K peaking at 85, a
    // high of 121 with k = 80 is bearish.
    boolean bearish = series.getHigh(index) > series.highest(index - 1, lookback, Enums.BarInput.HIGH)
        && k < series.highest(index - 1, lookback, Values.SLOW_K);
    boolean bullish = series.getLow(index) < series.lowest(index - 1, lookback, Enums.BarInput.LOW)
        && k > series.lowest(index - 1, lookback, Values.SLOW_K);
    // Both flags are written on every bar that gets this far, false included, so a bar without
    // divergence reads false rather than unset.
    series.setBoolean(index, Signals.BEARISH, bearish);
    series.setBoolean(index, Signals.BULLISH, bullish);
    // The message carries k rounded to two places, and the signal is priced at the bar's close.
    if (bearish) ctx.signal(index, Signals.BEARISH, get("BEARISH_DIVERGENCE_K", Util.round(k, 2)), series.getClose(index));
    if (bullish) ctx.signal(index, Signals.BULLISH, get("BULLISH_DIVERGENCE_K", Util.round(k, 2)), series.getClose(index));
    series.setComplete(index);
  }
}
