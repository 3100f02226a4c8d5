package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Ehlers Filter (John Ehlers' nonlinear filter): the smoothed input, (x + 2x[1] + 2x[2] + x[3]) /
 * 6, averaged over the period with each bar weighed by the absolute momentum of the smoothed
 * input over the lookback.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_EHLERS_FILTER",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_EHLERS_FILTER",
    label="LBL_EHLERS_FILTER",
    desc="DESC_EHLERS_FILTER",
    helpLink="http://www.trading-platform.example/studies/ehlers_filter.htm",
    overlay=true,
    studyOverlay=true)
public class EhlersFilter extends StudyBase
{
  enum Values { SMOOTH, FILTER }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    integer(Inputs.PERIOD, "PERIOD", 15);
    integer("lookback", "LOOKBACK", 5);
    label(Inputs.INPUT, Inputs.PERIOD, "lookback");
    line(Values.FILTER, "LBL_EHLERS_FILTER");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double smooth = EhlersFilterDistCoff.smooth(series, index, input(Inputs.INPUT));
    if (smooth == null) return;
    series.setDouble(index, Values.SMOOTH, smooth);
    int period = integer(Inputs.PERIOD), lookback = integer("lookback");
    if (series.getDouble(index - period - lookback + 1, Values.SMOOTH) == null) return;
    double num = 0, sum = 0;
    for(int i = index; i > index - period; i--)
    {
      double s = series.getDouble(i, Values.SMOOTH), coef = Math.abs(s - series.getDouble(i - lookback, Values.SMOOTH));
      num += coef * s;
      sum += coef;
    }
    // Without any momentum in the window the filter keeps the smoothed input.
    series.setDouble(index, Values.FILTER, sum == 0 ? smooth : num / sum);
    series.setComplete(index);
  }
}
