package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Percentage Price Oscillator: the fast moving average less the slow one as a percent of the
 * slow one, its signal line (an EMA) and their difference as a histogram.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PPO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PPO",
    label="LBL_PPO",
    desc="DESC_PPO",
    overlay=false,
    studyOverlay=true)
public class PPO extends StudyBase
{
  enum Values { PPO, SIGNAL, HIST }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.EMA);
    integer(Inputs.PERIOD, "FAST_PERIOD", 12);
    integer("period2", "SLOW_PERIOD", 26);
    integer("period3", "SIGNAL_PERIOD", 9);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    line(Values.PPO, "LBL_PPO");
    line(Values.SIGNAL, "SIGNAL");
    bars(Values.HIST, "HISTOGRAM");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Enums.MAMethod method = method(Inputs.METHOD);
    Double fast = ma(series, method, index, integer(Inputs.PERIOD), input), slow = ma(series, method, index, integer("period2"), input);
    if (fast == null || slow == null || slow == 0) return;
    double ppo = 100 * (fast - slow) / slow;
    series.setDouble(index, Values.PPO, ppo);
    Double signal = ema(series, index, integer("period3"), Values.PPO);
    if (signal == null) return;
    series.setDouble(index, Values.SIGNAL, signal);
    series.setDouble(index, Values.HIST, ppo - signal);
    color(series, index, Values.HIST, ppo - signal);
    series.setComplete(index);
  }
}
