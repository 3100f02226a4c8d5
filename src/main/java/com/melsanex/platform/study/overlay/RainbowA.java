/*
 * Draws ten chained moving averages: initialize declares the input, method and period settings and
 * one line per enum key, and calculate fills the lines in order on each bar, feeding each line's
 * stored value into the average for the next.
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
 * Rainbow Moving Averages (Mel Widner): ten moving averages, each the average over the period of
 * the one before it, the first that of the input.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_RAINBOW",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_RAINBOW",
    label="LBL_RAINBOW",
    desc="DESC_RAINBOW",
    menu="MENU_MOVING_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/rainbow.htm",
    overlay=true,
    studyOverlay=true)
public class RainbowA extends StudyBase
{
  enum Values { MA1, MA2, MA3, MA4, MA5, MA6, MA7, MA8, MA9, MA10 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "PERIOD", 2);
    label(Inputs.INPUT, Inputs.METHOD, Inputs.PERIOD);
    for(Values v : Values.values()) line(v, v.name());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Object in = input(Inputs.INPUT);
    // Lines are filled in declaration order, and in is switched to the key just written, so each
    // average is stored at this index before the next line reads it.
    for(Values v : Values.values())
    {
      // MA1 reads the chosen bar input through the series helper; later lines pass the previous
      // line's key to the inherited ma helper so they average that line's stored values.
      Double ma = v == Values.MA1 ? series.ma(method(Inputs.METHOD), index, period, in) : ma(series, method(Inputs.METHOD), index, period, in);
      // A null at any step returns before the later lines are set and before the bar is marked
      // complete.
      if (ma == null) return;
      series.setDouble(index, v, ma);
      in = v;
    }
    series.setComplete(index);
  }
}
