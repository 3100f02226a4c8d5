package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Kaufman's adaptive moving average with its filter. The average follows the input at a speed set
 * by the efficiency ratio (net change over the period / sum of the bar changes), between the fast
 * and slow EMA speeds squared. The filter is the factor times the standard deviation of the
 * average's one bar changes; the average rising more than the filter above its low of those bars
 * signals a buy, falling as far below its high a sell.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MA_ADAPTIVE_FILTER",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MA_ADAPTIVE_FILTER",
    label="LBL_MA_ADAPTIVE_FILTER",
    desc="DESC_MA_ADAPTIVE_FILTER",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    signals=true,
    studyOverlay=true)
public class MovAvgAdpFilter extends StudyBase
{
  enum Values { AMA, DIFF, BUY_STATE, SELL_STATE }
  enum Signals { BUY, SELL }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 10);
    integer("fast", "FAST_PERIOD", 2);
    integer("slow", "SLOW_PERIOD", 30);
    integer("period2", "FILTER_PERIOD", 20);
    decimal("factor", "FILTER_FACTOR", 0.1, 0.01, 10, 0.01);
    label(Inputs.INPUT, Inputs.PERIOD, "fast", "slow", "period2", "factor");
    line(Values.AMA, "LBL_MA_ADAPTIVE_FILTER");
    desc.exportValue(new ValueDescriptor(Signals.BUY, Enums.ValueType.BOOLEAN, get("BUY"), null));
    desc.exportValue(new ValueDescriptor(Signals.SELL, Enums.ValueType.BOOLEAN, get("SELL"), null));
    desc.declareSignal(Signals.BUY, get("BUY"));
    desc.declareSignal(Signals.SELL, get("SELL"));
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD), filterPeriod = integer("period2");
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    if (index < period || series.getDouble(index - period, input) == null) return;
    double value = series.getDouble(index, input), path = 0;
    for(int i = index - period + 1; i <= index; i++) path += Math.abs(series.getDouble(i, input) - series.getDouble(i - 1, input));
    double er = path == 0 ? 0 : Math.abs(value - series.getDouble(index - period, input)) / path;
    double fast = 2.0 / (integer("fast") + 1), slow = 2.0 / (integer("slow") + 1), sc = Math.pow(er * (fast - slow) + slow, 2);
    Double prev = series.getDouble(index - 1, Values.AMA);
    double ama = prev == null ? value : prev + sc * (value - prev);
    series.setDouble(index, Values.AMA, ama);
    if (prev == null) return;
    series.setDouble(index, Values.DIFF, ama - prev);
    Double std = full(series, index, filterPeriod, Values.DIFF) ? series.std(index, filterPeriod, Values.DIFF) : null;
    if (std == null) return;
    double filter = decimal("factor") * std;
    boolean buy = ama - series.lowest(index, filterPeriod, Values.AMA) > filter;
    boolean sell = series.highest(index, filterPeriod, Values.AMA) - ama > filter;
    // a signal fires on the first bar of each buy (sell) run
    boolean wasBuy = series.getDouble(index - 1, Values.BUY_STATE, 0) == 1, wasSell = series.getDouble(index - 1, Values.SELL_STATE, 0) == 1;
    series.setDouble(index, Values.BUY_STATE, buy ? 1.0 : 0.0);
    series.setDouble(index, Values.SELL_STATE, sell ? 1.0 : 0.0);
    series.setBoolean(index, Signals.BUY, buy);
    series.setBoolean(index, Signals.SELL, sell);
    if (buy && !wasBuy) ctx.signal(index, Signals.BUY, get("AMA_BUY", Util.round(ama, 4)), value);
    if (sell && !wasSell) ctx.signal(index, Signals.SELL, get("AMA_SELL", Util.round(ama, 4)), value);
    series.setComplete(index);
  }
}
