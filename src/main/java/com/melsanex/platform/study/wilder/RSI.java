/*
 * Computes the RSI of the chosen input (the close by default) over a period of 14 by default. rsi
 * gives the value at each bar, using the UP and DOWN keys passed in for the rises and falls it
 * works with. calculate stores the result as the plotted line, with guides at 70, 50 and 30.
 */
package com.melsanex.platform.study.wilder;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Wilder's Relative Strength Index: 100 - 100 / (1 + RS), RS being the Wilder-smoothed rises of
 * the input over its smoothed falls.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_RSI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_RSI",
    label="LBL_RSI",
    desc="DESC_RSI",
    menu="MENU_WELLES_WILDER",
    overlay=false,
    studyOverlay=true)
public class RSI extends StudyBase
{
  enum Values { RSI, UP, DOWN }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.RSI, "LBL_RSI");
    guides(70, 50, 30);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double rsi = rsi(series, index, integer(Inputs.PERIOD), input(Inputs.INPUT), Values.UP, Values.DOWN);
    // No value means the index cannot be given yet, so the bar stays without a value and is not
    // marked complete.
    if (rsi == null) return;
    series.setDouble(index, Values.RSI, rsi);
    series.setComplete(index);
  }
}
