package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Adaptive Smoothing Indicator: an exponential average whose weight slides between that of the
 * slow period and that of the fast period with the efficiency ratio of the input over the period
 * (the net change divided by the sum of the bar to bar changes).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ADAPTIVE_SMOOTHING",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ADAPTIVE_SMOOTHING",
    label="LBL_ADAPTIVE_SMOOTHING",
    desc="DESC_ADAPTIVE_SMOOTHING",
    menu="MENU_MOVING_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/adaptive_smoothing_indicator.htm",
    overlay=true,
    studyOverlay=true)
public class AdaptiveSmoothingIndicator extends StudyBase
{
  enum Values { ASI }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 10);
    integer("fast", "FAST_PERIOD", 2);
    integer("slow", "SLOW_PERIOD", 30);
    label(Inputs.INPUT, Inputs.PERIOD, "fast", "slow");
    line(Values.ASI, "LBL_ADAPTIVE_SMOOTHING");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    int period = integer(Inputs.PERIOD);
    Double price = series.getDouble(index, input), first = series.getDouble(index - period, input);
    if (price == null || first == null) return;
    double noise = 0;
    for(int i = index - period + 1; i <= index; i++) noise += Math.abs(series.getDouble(i, input) - series.getDouble(i - 1, input));
    double er = noise == 0 ? 0 : Math.abs(price - first) / noise;
    double fastSC = 2.0 / (integer("fast") + 1), slowSC = 2.0 / (integer("slow") + 1);
    double alpha = er * (fastSC - slowSC) + slowSC;
    double prev = series.getDouble(index - 1, Values.ASI, series.getDouble(index - 1, input));
    series.setDouble(index, Values.ASI, prev + alpha * (price - prev));
    series.setComplete(index);
  }
}
