/*
 * Computes an RSI-like index of volatility rather than of price change. Each bar's standard
 * deviation over period2 is stored under UP when the input rose from the bar before and under DOWN
 * when it fell. Both are smoothed with SMMA over the period, and RVI is the smoothed UP as a
 * percent of the two smoothed values' sum.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Dorsey's Relative Volatility Index: an RSI of the standard deviation of the input, counted as up
 * on bars that close higher and down on bars that close lower, smoothed by Wilder's average.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_RELATIVE_VOLATILITY_INDEX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_RELATIVE_VOLATILITY_INDEX",
    label="LBL_RELATIVE_VOLATILITY_INDEX",
    desc="DESC_RELATIVE_VOLATILITY_INDEX",
    studyOverlay=true)
public class RelativeVolatilityIndex extends StudyBase
{
  enum Values { RVI, UP, DOWN }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 14);
    integer("period2", "STD_PERIOD", 10);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.RVI, "LBL_RELATIVE_VOLATILITY_INDEX");
    guides(60, 50, 40);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    // The deviation window is period2, separate from the smoothing period; a null result skips the
    // bar.
    Double std = series.std(index, integer("period2"), input);
    if (std == null) return;
    double change = series.getDouble(index, input) - series.getDouble(index - 1, input);
    // A rising bar puts the whole deviation in UP and a falling one puts it in DOWN. An unchanged
    // bar puts 0 in both, so it only pulls both averages down.
    series.setDouble(index, Values.UP, change > 0 ? std : 0);
    series.setDouble(index, Values.DOWN, change < 0 ? std : 0);
    Double up = ma(series, Enums.MAMethod.SMMA, index, period, Values.UP), down = ma(series, Enums.MAMethod.SMMA, index, period, Values.DOWN);
    if (up == null || down == null) return;
    // If no bar in the smoothing window moved, both averages are 0 and the index is set to 50
    // instead of dividing by zero. For example, up 6 and down 2 give 75.
    series.setDouble(index, Values.RVI, up + down == 0 ? 50 : 100 * up / (up + down));
    series.setComplete(index);
  }
}
