/*
 * Plots the difference between two moving averages of the chosen input, in price units, around a
 * zero line. initialize declares the input, the averaging method and both periods. calculate
 * passes them to MACD.macd, which does the averaging and the subtraction, and stores the result
 * under APO.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Absolute Price Oscillator: the fast moving average of the input less the slow one. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_APO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_APO",
    label="LBL_APO",
    desc="DESC_APO",
    studyOverlay=true)
public class AbsolutePriceOscillator extends StudyBase
{
  enum Values { APO }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.EMA);
    integer(Inputs.PERIOD, "FAST_PERIOD", 12);
    integer("period2", "SLOW_PERIOD", 26);
    label(Inputs.INPUT, Inputs.METHOD, Inputs.PERIOD, "period2");
    line(Values.APO, "LBL_APO");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double apo = MACD.macd(series, index, input(Inputs.INPUT), method(Inputs.METHOD), integer(Inputs.PERIOD), integer("period2"));
    // A null from MACD.macd means there is no value yet; the bar is then skipped and not marked
    // complete.
    if (apo == null) return;
    series.setDouble(index, Values.APO, apo);
    series.setComplete(index);
  }
}
