/*
 * Draws a simple moving average of the input over the period as the middle line. It sets top and
 * bottom lines a fixed percent above and below the average. Each bar is computed on its own from
 * the average, and bars for which the average is not yet available are left empty.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Percent channel: the simple average of the input with lines a percent of it above and below. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PERCENT_CHANNEL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PERCENT_CHANNEL",
    label="LBL_PERCENT_CHANNEL",
    desc="DESC_PERCENT_CHANNEL",
    overlay=true,
    studyOverlay=true)
public class PerCentCh extends StudyBase
{
  enum Values { TOP, MIDDLE, BOTTOM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    decimal("percent", "PERCENT", 2, 0.1, 99, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, "percent");
    line(Values.TOP, "TOP", defaults.getBlue());
    line(Values.MIDDLE, "MIDDLE", defaults.getLineColor());
    line(Values.BOTTOM, "BOTTOM", defaults.getBlue());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double ma = ma(series, Enums.MAMethod.SMA, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    // No line is stored until the SMA helper returns a value.
    if (ma == null) return;
    // The percent is entered as a whole number, so the default 2 becomes 0.02; with an average of
    // 50, the top is 51 and the bottom is 49.
    double p = decimal("percent") / 100;
    series.setDouble(index, Values.TOP, ma * (1 + p));
    series.setDouble(index, Values.MIDDLE, ma);
    series.setDouble(index, Values.BOTTOM, ma * (1 - p));
    series.setComplete(index);
  }
}
