/*
 * Plots two exit lines over price, built from the period's extremes and the average true range.
 * The long exit sits below the highest high and the short exit above the lowest low, each offset
 * by factor times the ATR. A bar is filled only once the ATR is available.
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
 * Chandelier Exits (Chuck LeBeau): the long exit hangs the factor times the average true range
 * below the highest high of the period, the short exit the same distance above the lowest low.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CHANDELIER_EXITS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CHANDELIER_EXITS",
    label="LBL_CHANDELIER_EXITS",
    desc="DESC_CHANDELIER_EXITS",
    helpLink="http://www.trading-platform.example/studies/chandelier_exits.htm",
    overlay=true,
    studyOverlay=true)
public class ChandelierExits extends StudyBase
{
  enum Values { LONG_EXIT, SHORT_EXIT }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    // One period sets the ATR window as well as the highest-high and lowest-low window.
    integer(Inputs.PERIOD, "PERIOD", 22);
    decimal("factor", "FACTOR", 3.0, 0.1, 99, 0.1);
    label(Inputs.PERIOD, "factor");
    // The long exit is drawn in the default red and the short exit in the default green.
    line(Values.LONG_EXIT, "LONG_EXIT", defaults.getRed());
    line(Values.SHORT_EXIT, "SHORT_EXIT", defaults.getGreen());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Double atr = series.atr(index, period);
    if (atr == null) return;
    double f = decimal("factor");
    // Example: a highest high of 120, ATR 2.5 and factor 3 put the long exit at 112.5, and a
    // lowest low of 100 puts the short exit at 107.5.
    series.setDouble(index, Values.LONG_EXIT, series.highest(index, period, Enums.BarInput.HIGH) - f * atr);
    series.setDouble(index, Values.SHORT_EXIT, series.lowest(index, period, Enums.BarInput.LOW) + f * atr);
    series.setComplete(index);
  }
}
