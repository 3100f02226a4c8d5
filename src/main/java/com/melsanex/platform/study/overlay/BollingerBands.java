/*
 * Draws Bollinger Bands and signals re-entries into them. For each bar it takes the simple average
 * and the standard deviation of the chosen input over the period, and places the bands the stdDev
 * multiple either side. It then tests whether the input crossed up through the bottom band or down
 * through the top band, and passes the result to signal before completing the bar.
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
 * Bollinger Bands: the simple moving average of the input with bands the given number of standard
 * deviations of the input above and below it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_BOLLINGER_BANDS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_BOLLINGER_BANDS",
    label="LBL_BOLLINGER_BANDS",
    desc="DESC_BOLLINGER_BANDS",
    helpLink="http://www.trading-platform.example/studies/bollinger_bands.htm",
    overlay=true,
    studyOverlay=true,
    signals=true)
public class BollingerBands extends StudyBase
{
  enum Values { TOP, MID, BOTTOM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    decimal("stdDev", "STD_DEV", 2.0, 0.1, 99, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, "stdDev");
    line(Values.TOP, "TOP");
    line(Values.MID, "MIDDLE");
    line(Values.BOTTOM, "BOTTOM");
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Object input = input(Inputs.INPUT);
    Double ma = series.sma(index, period, input);
    Double std = series.std(index, period, input);
    // Both statistics need a full period; before that the bar gets no lines, no signal and no
    // completion.
    if (ma == null || std == null) return;
    double k = decimal("stdDev");
    // The bands are written before the cross tests, which read BOTTOM and TOP at this bar.
    // Example: average 100, deviation 2.5 and k 2 give a top of 105 and a bottom of 95.
    series.setDouble(index, Values.MID, ma);
    series.setDouble(index, Values.TOP, ma + k * std);
    series.setDouble(index, Values.BOTTOM, ma - k * std);
    // The input closing back inside a band: up through the bottom band buys, down through the top sells.
    boolean buy = crossedAbove(series, index, input, Values.BOTTOM);
    boolean sell = crossedBelow(series, index, input, Values.TOP);
    // The signal price is the input's value at this bar, or 0 if it is missing.
    double v = series.getDouble(index, input, 0);
    // signal runs on every bar, with both flags false when nothing crossed; because the key
    // follows buy alone, a bar with no cross still picks MSG_BB_SELL.
    signal(ctx, index, buy, sell, v, get(buy ? "MSG_BB_BUY" : "MSG_BB_SELL", v));
    series.setComplete(index);
  }
}
