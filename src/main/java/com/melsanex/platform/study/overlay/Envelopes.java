/*
 * Draws a middle line from average() and two bands a fixed percentage above and below it at each
 * bar. Because average is protected, a subclass can override it to supply a different middle line
 * while keeping the band math in calculate.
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
 * Envelopes: the simple moving average of the input with bands the given percent above and below
 * it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ENVELOPES",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ENVELOPES",
    label="LBL_ENVELOPES",
    desc="DESC_ENVELOPES",
    helpLink="http://www.trading-platform.example/studies/envelopes.htm",
    overlay=true,
    studyOverlay=true)
public class Envelopes extends StudyBase
{
  enum Values { TOP, MID, BOTTOM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    // Percent defaults to 2.5, bounded by 0.01 and 99.
    decimal("percent", "PERCENT", 2.5, 0.01, 99, 0.01);
    label(Inputs.INPUT, Inputs.PERIOD, "percent");
    line(Values.TOP, "TOP");
    line(Values.MID, "MIDDLE");
    line(Values.BOTTOM, "BOTTOM");
  }

  /** The average the bands are drawn around. */
  protected Double average(DataSeries series, int index)
  {
    return series.sma(index, integer(Inputs.PERIOD), input(Inputs.INPUT));
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double ma = average(series, index);
    // Bars without an average, such as early bars, are left empty.
    if (ma == null) return;
    // A percent of 2.5 gives p = 0.025; with an average of 200 the bands are 205 and 195.
    double p = decimal("percent") / 100;
    series.setDouble(index, Values.MID, ma);
    series.setDouble(index, Values.TOP, ma * (1 + p));
    series.setDouble(index, Values.BOTTOM, ma * (1 - p));
    series.setComplete(index);
  }
}
