/*
 * Rebuilds the accumulation/distribution line bar by bar in the ADL slot, takes its fast and slow
 * exponential averages, and stores their difference as OSC. Each bar's ADL adds to the previous
 * bar's total, so bars have to be calculated in index order.
 */
package com.melsanex.platform.study.chaikin;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Chaikin Oscillator: the fast exponential moving average of the accumulation/distribution line
 * less its slow one.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CHAIKIN_OSCILLATOR",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CHAIKIN_OSCILLATOR",
    label="LBL_CHAIKIN_OSCILLATOR",
    desc="DESC_CHAIKIN_OSCILLATOR",
    helpLink="http://www.trading-platform.example/studies/chaikin_oscillator.htm",
    requiresVolume=true,
    studyOverlay=true)
public class ChaikinOscillator extends StudyBase
{
  enum Values { ADL, OSC }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "FAST_PERIOD", 3);
    integer("period2", "SLOW_PERIOD", 10);
    label(Inputs.PERIOD, "period2");
    line(Values.OSC, "LBL_CHAIKIN_OSCILLATOR");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    // Adds this bar's money flow volume to the previous running total; 0 is passed as the value to
    // use where the bar before holds none, as at the first bar.
    series.setDouble(index, Values.ADL, series.getDouble(index - 1, Values.ADL, 0) + ADLine.moneyFlowVolume(series, index));
    Double fast = ema(series, index, integer(Inputs.PERIOD), Values.ADL), slow = ema(series, index, integer("period2"), Values.ADL);
    // If either average yields null, the bar gets no OSC and stays incomplete.
    if (fast == null || slow == null) return;
    // Positive when the fast average is above the slow one: fast 1200 and slow 1000 give 200.
    series.setDouble(index, Values.OSC, fast - slow);
    series.setComplete(index);
  }
}
