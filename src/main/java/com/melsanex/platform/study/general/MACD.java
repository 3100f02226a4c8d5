package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Moving Average Convergence/Divergence: the fast moving average of the input less the slow one,
 * its signal line (an EMA of the MACD) and the histogram of MACD less signal. PPO draws its
 * oscillator the same way.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MACD",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MACD",
    label="LBL_MACD",
    desc="DESC_MACD",
    overlay=false,
    studyOverlay=true)
public class MACD extends StudyBase
{
  enum Values { MACD, SIGNAL, HIST }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.EMA);
    integer(Inputs.PERIOD, "FAST_PERIOD", 12);
    integer("period2", "SLOW_PERIOD", 26);
    integer("period3", "SIGNAL_PERIOD", 9);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    line(key(), getHeader().label());
    line(Values.SIGNAL, "SIGNAL");
    bars(Values.HIST, "HISTOGRAM");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double macd = oscillator(series, index, input(Inputs.INPUT), method(Inputs.METHOD), integer(Inputs.PERIOD), integer("period2"));
    if (macd == null) return;
    series.setDouble(index, key(), macd);
    Double signal = ema(series, index, integer("period3"), key());
    if (signal == null) return;
    series.setDouble(index, Values.SIGNAL, signal);
    series.setDouble(index, Values.HIST, macd - signal);
    color(series, index, Values.HIST, macd - signal);
    series.setComplete(index);
  }

  /** The key of the oscillator. */
  Object key() { return Values.MACD; }

  /** The oscillator at the bar, from the fast and slow averages; null until it has a value. */
  Double oscillator(DataSeries series, int index, Object input, Enums.MAMethod method, int fast, int slow)
  {
    return macd(series, index, input, method, fast, slow);
  }

  /** The fast average less the slow one; null until both have values. */
  static Double macd(DataSeries series, int index, Object input, Enums.MAMethod method, int fast, int slow)
  {
    Double f = ma(series, method, index, fast, input), s = ma(series, method, index, slow, input);
    return f == null || s == null ? null : f - s;
  }
}
