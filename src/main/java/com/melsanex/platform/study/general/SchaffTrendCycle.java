package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Schaff Trend Cycle: a stochastic of the MACD (23 and 50 bar EMAs) over the cycle, smoothed by
 * the factor, then a stochastic of that over the cycle, smoothed again; 0 to 100.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SCHAFF_TREND_CYCLE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SCHAFF_TREND_CYCLE",
    label="LBL_SCHAFF_TREND_CYCLE",
    desc="DESC_SCHAFF_TREND_CYCLE",
    studyOverlay=true)
public class SchaffTrendCycle extends StudyBase
{
  enum Values { STC, MACD, F1, PF, F2 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "FAST_PERIOD", 23);
    integer("period2", "SLOW_PERIOD", 50);
    integer("period3", "CYCLE", 10);
    decimal("factor", "FACTOR", 0.5, 0.01, 1, 0.01);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    line(Values.STC, "LBL_SCHAFF_TREND_CYCLE");
    guides(75, 50, 25);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int cycle = integer("period3");
    double factor = decimal("factor");
    DataSeries series = ctx.getDataSeries();
    Double macd = MACD.macd(series, index, input(Inputs.INPUT), Enums.MAMethod.EMA, integer(Inputs.PERIOD), integer("period2"));
    if (macd == null) return;
    series.setDouble(index, Values.MACD, macd);
    Double f1 = cycle(series, index, cycle, Values.MACD, Values.F1);
    if (f1 == null) return;
    series.setDouble(index, Values.F1, f1);
    series.setDouble(index, Values.PF, smooth(series, index, factor, Values.PF, f1));
    Double f2 = cycle(series, index, cycle, Values.PF, Values.F2);
    if (f2 == null) return;
    series.setDouble(index, Values.F2, f2);
    series.setDouble(index, Values.STC, smooth(series, index, factor, Values.STC, f2));
    series.setComplete(index);
  }

  /** The stochastic of the value over the cycle; the last one (of key) when the range is empty. */
  private static Double cycle(DataSeries series, int index, int cycle, Object value, Object key)
  {
    if (!full(series, index, cycle, value)) return null;
    double low = series.lowest(index, cycle, value), range = series.highest(index, cycle, value) - low;
    if (range > 0) return 100 * (series.getDouble(index, value) - low) / range;
    return series.getDouble(index - 1, key, 0);
  }

  /** The previous value of key moved by factor toward v, or v itself at the first. */
  private static double smooth(DataSeries series, int index, double factor, Object key, double v)
  {
    Double prev = series.getDouble(index - 1, key);
    return prev == null ? v : prev + factor * (v - prev);
  }
}
