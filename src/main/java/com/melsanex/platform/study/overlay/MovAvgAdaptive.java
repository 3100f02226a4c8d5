package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Adaptive Moving Average (Perry Kaufman): each bar moves the average toward the input by the
 * squared smoothing constant (ER * (2/(fast+1) - 2/(slow+1)) + 2/(slow+1))^2, where the
 * efficiency ratio ER is the net change of the input over the period divided by the sum of its
 * bar to bar changes.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MA_ADAPTIVE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MA_ADAPTIVE",
    label="LBL_MA_ADAPTIVE",
    desc="DESC_MA_ADAPTIVE",
    menu="MENU_MOVING_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/adaptive_moving_average.htm",
    overlay=true,
    studyOverlay=true)
public class MovAvgAdaptive extends StudyBase
{
  enum Values { AMA }

  /**
   * The key of the average and the power its smoothing constant is raised to (1 in the Adaptive
   * Smoothing Indicator).
   */
  private final Object key;
  private final double power;

  public MovAvgAdaptive() { this(Values.AMA, 2); }

  MovAvgAdaptive(Object key, double power)
  {
    this.key = key;
    this.power = power;
  }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 10);
    integer("fast", "FAST_PERIOD", 2);
    integer("slow", "SLOW_PERIOD", 30);
    label(Inputs.INPUT, Inputs.PERIOD, "fast", "slow");
    line(key, getHeader().label());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double ama = ama(series, index, input(Inputs.INPUT), integer(Inputs.PERIOD), integer("fast"), integer("slow"), key, power);
    if (ama == null) return;
    series.setDouble(index, key, ama);
    series.setComplete(index);
  }

  /**
   * Kaufman's average at the bar from the one stored under key at the bar before (the input of
   * the bar before when there is none), its smoothing constant raised to power; null without
   * period + 1 values.
   */
  static Double ama(DataSeries series, int index, Object input, int period, int fast, int slow, Object key, double power)
  {
    Double price = series.getDouble(index, input), first = series.getDouble(index - period, input);
    if (price == null || first == null) return null;
    double noise = 0;
    for(int i = index - period + 1; i <= index; i++) noise += Math.abs(series.getDouble(i, input) - series.getDouble(i - 1, input));
    double er = noise == 0 ? 0 : Math.abs(price - first) / noise;
    double fastSC = 2.0 / (fast + 1), slowSC = 2.0 / (slow + 1);
    double sc = Math.pow(er * (fastSC - slowSC) + slowSC, power);
    double prev = series.getDouble(index - 1, key, series.getDouble(index - 1, input));
    return prev + sc * (price - prev);
  }
}
