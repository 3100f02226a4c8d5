/*
 * Plots three bands on the price chart. MIDDLE is a simple average of the input over the period.
 * TOP and BOTTOM sit the factor times the average true range above and below it, with both
 * measures taken over the same period.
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
 * ATR Bollinger Bands: bands around the simple average of the input set a number of average true
 * ranges (rather than standard deviations) above and below it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SEB_ATR_BB",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SEB_ATR_BB",
    label="LBL_SEB_ATR_BB",
    desc="DESC_SEB_ATR_BB",
    overlay=true,
    studyOverlay=true)
public class SebAtrBb extends StudyBase
{
  enum Values { TOP, MIDDLE, BOTTOM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    decimal("factor", "FACTOR", 2, 0.1, 99, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, "factor");
    line(Values.TOP, "TOP", defaults.getBlue());
    line(Values.MIDDLE, "MIDDLE", defaults.getLineColor());
    line(Values.BOTTOM, "BOTTOM", defaults.getBlue());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    // Both values must exist before any line is set, so the three bands always start on the same
    // bar.
    Double ma = ma(series, Enums.MAMethod.SMA, index, period, input(Inputs.INPUT)), atr = series.atr(index, period);
    if (ma == null || atr == null) return;
    double f = decimal("factor");
    // Example: an average of 100, an ATR of 2 and a factor of 2 give TOP = 104 and BOTTOM = 96;
    // the bands stay symmetric about MIDDLE.
    series.setDouble(index, Values.TOP, ma + f * atr);
    series.setDouble(index, Values.MIDDLE, ma);
    series.setDouble(index, Values.BOTTOM, ma - f * atr);
    series.setComplete(index);
  }
}
