/*
 * Plots a fast and a slow double exponential moving average of one input and signals when they
 * cross. Each bar computes both averages from their own periods and stores them. It then compares
 * the stored FAST and SLOW lines with the bar before to flag a cross above as a buy or a cross
 * below as a sell.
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
 * DEMA 2 Lines: a fast and a slow double exponential moving average of the input; the fast line
 * crossing above the slow one is a buy signal, crossing below it a sell signal.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DEMA_2_LINES",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DEMA_2_LINES",
    label="LBL_DEMA_2_LINES",
    desc="DESC_DEMA_2_LINES",
    menu="MENU_MOVING_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/dema_2_lines.htm",
    overlay=true,
    studyOverlay=true,
    signals=true)
public class DEMA2Lines extends StudyBase
{
  enum Values { FAST, SLOW }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "FAST_PERIOD", 10);
    // The fast period sits under the standard PERIOD key and the slow one under period2, and the
    // label shows the input and both periods.
    integer("period2", "SLOW_PERIOD", 20);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.FAST, "FAST");
    line(Values.SLOW, "SLOW");
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double fast = series.ma(Enums.MAMethod.DEMA, index, integer(Inputs.PERIOD), input);
    Double slow = series.ma(Enums.MAMethod.DEMA, index, integer("period2"), input);
    // If either average is missing, the bar stays empty, gets no signal and is not completed.
    if (fast == null || slow == null) return;
    series.setDouble(index, Values.FAST, fast);
    series.setDouble(index, Values.SLOW, slow);
    // The lines are stored first because the cross checks read FAST and SLOW back from the series.
    boolean buy = crossedAbove(series, index, Values.FAST, Values.SLOW), sell = crossedBelow(series, index, Values.FAST, Values.SLOW);
    // The message carries the fast value rounded to four places, so 101.234567 shows as 101.2346;
    // the key depends only on buy, so a bar with no cross still picks the below message.
    signal(ctx, index, buy, sell, fast, get(buy ? "MSG_FAST_ABOVE_SLOW" : "MSG_FAST_BELOW_SLOW", Util.round(fast, 4)));
    series.setComplete(index);
  }
}
