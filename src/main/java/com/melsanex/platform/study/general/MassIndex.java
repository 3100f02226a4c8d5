/*
 * Chains stored series for each bar. The bar's range goes under RANGE, its EMA under EMA1, and
 * EMA1 over an EMA of itself under RATIO. RATIO is then summed over the sum period into MI. Each
 * step stores its result before the next step reads it, and any missing step stops the bar.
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
 * Mass Index: the sum over the period of the ratio of a 9 bar EMA of the bar ranges to a 9 bar
 * EMA of that EMA, with the 27 and 26.5 reversal bulge guides.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MASS_INDEX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MASS_INDEX",
    label="LBL_MASS_INDEX",
    desc="DESC_MASS_INDEX",
    studyOverlay=true)
public class MassIndex extends StudyBase
{
  enum Values { MI, RANGE, EMA1, RATIO }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "EMA_PERIOD", 9);
    integer("period2", "SUM_PERIOD", 25);
    label(Inputs.PERIOD, "period2");
    line(Values.MI, "LBL_MASS_INDEX");
    guide(Inputs.TOP_GUIDE, "TOP_GUIDE", 27).setLineColor(defaults.getRed());
    guide(Inputs.BOTTOM_GUIDE, "BOTTOM_GUIDE", 26.5).setLineColor(defaults.getGreen());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    // The same EMA period is used for both EMAs.
    int period = integer(Inputs.PERIOD), sum = integer("period2");
    DataSeries series = ctx.getDataSeries();
    series.setDouble(index, Values.RANGE, (double)series.getHigh(index) - series.getLow(index));
    Double ema1 = ema(series, index, period, Values.RANGE);
    if (ema1 == null) return;
    series.setDouble(index, Values.EMA1, ema1);
    Double ema2 = ema(series, index, period, Values.EMA1);
    // A zero second EMA, as after only zero-range bars, would otherwise divide by zero.
    if (ema2 == null || ema2 == 0) return;
    series.setDouble(index, Values.RATIO, ema1 / ema2);
    if (!full(series, index, sum, Values.RATIO)) return;
    // Ratios of 1.0 over 25 bars sum to 25. Widening ranges push the ratio above 1 and the sum
    // toward the 27 and 26.5 guides.
    series.setDouble(index, Values.MI, series.sum(index, sum, Values.RATIO));
    series.setComplete(index);
  }
}
