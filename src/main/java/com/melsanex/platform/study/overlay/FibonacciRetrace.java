package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Fibonacci Retracements: the highest high and the lowest low of the period bars ending at the
 * last bar, and the levels 23.6, 38.2, 50 and 61.8 percent of the move between them back from its
 * end (from the high when the high came last, from the low otherwise), drawn across those bars.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_FIBONACCI_RETRACE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_FIBONACCI_RETRACE",
    label="LBL_FIBONACCI_RETRACE",
    desc="DESC_FIBONACCI_RETRACE",
    helpLink="http://www.trading-platform.example/studies/fibonacci_retracements.htm",
    overlay=true,
    studyOverlay=true)
public class FibonacciRetrace extends StudyBase
{
  enum Values { LEVEL_0, LEVEL_236, LEVEL_382, LEVEL_500, LEVEL_618, LEVEL_100 }

  static final double[] RATIOS = { 0, 0.236, 0.382, 0.5, 0.618, 1 };

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 100);
    label(Inputs.PERIOD);
    for(Values v : Values.values()) line(v, v.name());
  }

  @Override
  protected void calculateValues(DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD), last = series.size() - 1;
    if (last >= 0 && !getSettings().isBarUpdates() && !series.isBarComplete(last)) last--;
    int start = last - period + 1;
    if (start < 0) return;
    int hi = start, lo = start;
    for(int i = start; i <= last; i++)
    {
      if (series.getHigh(i) >= series.getHigh(hi)) hi = i;
      if (series.getLow(i) <= series.getLow(lo)) lo = i;
    }
    double high = series.getHigh(hi), low = series.getLow(lo);
    // An up move (low first) retraces down from the high; a down move retraces up from the low.
    double end = hi >= lo ? high : low, move = hi >= lo ? low - high : high - low;
    Values[] keys = Values.values();
    for(int i = 0; i < series.size(); i++)
      for(int k = 0; k < keys.length; k++)
        series.setDouble(i, keys[k], i < start || i > last ? null : (Double)(end + RATIOS[k] * move));
  }
}
