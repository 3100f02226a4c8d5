/*
 * Computes the Fisher line and its trigger for each bar from where the input sits in its period
 * range. Each bar reads the smoothed VALUE and the FISHER of the bar before, so both carry state
 * from bar to bar through the series. VALUE is stored but gets no line of its own.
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
 * Ehlers' Fisher Transform: the input's place in the period's range, scaled to -1..1 and smoothed,
 * put through 0.5 * ln((1 + x) / (1 - x)) and smoothed again; the trigger is its value a bar
 * before.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_FISHER_TRANSFORM",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_FISHER_TRANSFORM",
    label="LBL_FISHER_TRANSFORM",
    desc="DESC_FISHER_TRANSFORM",
    studyOverlay=true)
public class FisherTransform extends StudyBase
{
  enum Values { FISHER, TRIGGER, VALUE }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    integer(Inputs.PERIOD, "PERIOD", 10);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.FISHER, "LBL_FISHER_TRANSFORM");
    line(Values.TRIGGER, "TRIGGER");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    if (!full(series, index, period, input)) return;
    double hh = series.highest(index, period, input), ll = series.lowest(index, period, input);
    // A flat window (hh == ll) gives 0 instead of dividing by zero. Otherwise x runs from -0.5 at
    // the low to 0.5 at the high.
    double x = hh == ll ? 0 : (series.getDouble(index, input) - ll) / (hh - ll) - 0.5;
    // Blends this bar's x with the previous VALUE, taken as 0 when it is absent. From a 0 start,
    // an input at the high gives 0.66 * 0.5 = 0.33.
    double value = 0.66 * x + 0.67 * series.getDouble(index - 1, Values.VALUE, 0);
    // Clamping to ±0.999 keeps 1 - value above zero so the log stays finite. At 0.33 the log term
    // is 0.5 * ln(1.33 / 0.67) ≈ 0.34.
    value = Math.max(-0.999, Math.min(0.999, value));
    series.setDouble(index, Values.VALUE, value);
    double prev = series.getDouble(index - 1, Values.FISHER, 0);
    series.setDouble(index, Values.FISHER, 0.5 * Math.log((1 + value) / (1 - value)) + 0.5 * prev);
    // The trigger is the previous bar's Fisher, read before this bar's value is stored, so it lags
    // by one bar.
    series.setDouble(index, Values.TRIGGER, prev);
    series.setComplete(index);
  }
}
