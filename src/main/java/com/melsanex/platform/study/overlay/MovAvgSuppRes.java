/*
 * For each bar, takes the chosen moving average of the highs and of the lows over the period and
 * stores them as resistance and support. It then asks crossedAbove and crossedBelow about the
 * close against them to get the buy and sell signals.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Moving Average Support/Resistance: the moving average of the highs is the resistance and that
 * of the lows the support; a close above the resistance is a buy signal, a close below the
 * support a sell signal.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MA_SUPPORT_RESISTANCE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MA_SUPPORT_RESISTANCE",
    label="LBL_MA_SUPPORT_RESISTANCE",
    desc="DESC_MA_SUPPORT_RESISTANCE",
    helpLink="http://www.trading-platform.example/studies/moving_average_support_resistance.htm",
    overlay=true,
    studyOverlay=true,
    signals=true)
public class MovAvgSuppRes extends StudyBase
{
  enum Values { RESISTANCE, SUPPORT }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "PERIOD", 10);
    label(Inputs.METHOD, Inputs.PERIOD);
    line(Values.RESISTANCE, "RESISTANCE", defaults.getRed());
    line(Values.SUPPORT, "SUPPORT", defaults.getGreen());
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Double r = series.ma(method(Inputs.METHOD), index, period, Enums.BarInput.HIGH);
    Double s = series.ma(method(Inputs.METHOD), index, period, Enums.BarInput.LOW);
    // Both averages must exist. A bar where either is null stores neither and raises no signal.
    if (r == null || s == null) return;
    series.setDouble(index, Values.RESISTANCE, r);
    series.setDouble(index, Values.SUPPORT, s);
    // The stores above must come first, since both checks read this bar's RESISTANCE and SUPPORT.
    // Buy compares the close with the resistance only, and sell with the support only.
    boolean buy = crossedAbove(series, index, Enums.BarInput.CLOSE, Values.RESISTANCE);
    boolean sell = crossedBelow(series, index, Enums.BarInput.CLOSE, Values.SUPPORT);
    double close = series.getClose(index);
    // The message key is picked by buy alone, and the close is passed as the value shown in it.
    signal(ctx, index, buy, sell, close, get(buy ? "MSG_ABOVE_RESISTANCE" : "MSG_BELOW_SUPPORT", close));
    series.setComplete(index);
  }
}
