package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Regression Channel: the least squares line through the input over the period bars ending at the
 * last bar, with parallel lines the given number of standard deviations of the input about the
 * line above and below it, drawn across those bars.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_REGRESSION_CHANNEL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_REGRESSION_CHANNEL",
    label="LBL_REGRESSION_CHANNEL",
    desc="DESC_REGRESSION_CHANNEL",
    helpLink="http://www.trading-platform.example/studies/regression_channel.htm",
    overlay=true,
    studyOverlay=true)
public class RegressionChannel extends StudyBase
{
  enum Values { TOP, MID, BOTTOM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 50);
    decimal("stdDev", "STD_DEV", 2.0, 0.1, 99, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, "stdDev");
    line(Values.TOP, "TOP");
    line(Values.MID, "MIDDLE");
    line(Values.BOTTOM, "BOTTOM");
  }

  @Override
  protected void calculateValues(DataContext ctx)
  {
    draw(this, ctx, input(Inputs.INPUT), integer(Inputs.PERIOD), Values.MID, Values.TOP, Values.BOTTOM, decimal("stdDev"));
  }

  /**
   * Sets the regression line (and, with top and bottom keys, the lines k deviations about it) on
   * the period bars ending at the last bar (the last closed one without bar updates) and clears
   * them on the bars before.
   */
  static void draw(StudyBase study, DataContext ctx, Object input, int period, Object mid, Object top, Object bottom, double k)
  {
    DataSeries series = ctx.getDataSeries();
    int last = series.size() - 1;
    if (last >= 0 && !study.getSettings().isBarUpdates() && !series.isBarComplete(last)) last--;
    double[] lr = regression(series, last, period, input);
    if (lr == null) return;
    int start = last - period + 1;
    double dev = k * Math.sqrt(lr[2] / period);
    for(int i = 0; i < series.size(); i++)
    {
      Double v = i < start || i > last ? null : lr[0] - lr[1] * (last - i);
      series.setDouble(i, mid, v);
      if (top == null) continue;
      series.setDouble(i, top, v == null ? null : v + dev);
      series.setDouble(i, bottom, v == null ? null : v - dev);
    }
  }
}
