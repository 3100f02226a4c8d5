/*
 * Each bar blends the input into the previous FRAMA value, with a weight set by how the high-low
 * range of the whole window compares with the ranges of its two halves. The first stored value is
 * the raw input, which seeds the line. Every later bar reads the value the previous bar stored.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Fractal Adaptive Moving Average or FRAMA (John Ehlers): an exponential average whose weight,
 * exp(-4.6 * (D - 1)) kept within 0.01 and 1, follows the fractal dimension D of the highs and
 * lows over the period and its two halves.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_FRAMA",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_FRAMA",
    label="LBL_FRAMA",
    desc="DESC_FRAMA",
    menu="MENU_MOVING_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/fractal_adaptive_moving_average.htm",
    overlay=true,
    studyOverlay=true)
public class FractalAdaptiveMovingAverage extends StudyBase
{
  enum Values { FRAMA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    // The period row has a default of 16, a minimum of 2 and a step of 2, keeping it even.
    inputs.addRow(new IntegerDescriptor(Inputs.PERIOD, get("PERIOD"), 16, 2, 9998, 2));
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.FRAMA, "LBL_FRAMA");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    // Odd periods are rounded down to even: 17 gives n = 16 and half = 8.
    int n = integer(Inputs.PERIOD) / 2 * 2, half = n / 2;
    Double price = series.getDouble(index, input);
    // A full window of n bars must exist, so index must be at least n - 1.
    if (price == null || n < 2 || index < n - 1) return;
    // n1 is the per-bar range of the newest half, n2 that of the half just before it, and n3 that
    // of the whole window.
    double n1 = (series.highest(index, half, Enums.BarInput.HIGH) - series.lowest(index, half, Enums.BarInput.LOW)) / half;
    double n2 = (series.highest(index - half, half, Enums.BarInput.HIGH) - series.lowest(index - half, half, Enums.BarInput.LOW)) / half;
    double n3 = (series.highest(index, n, Enums.BarInput.HIGH) - series.lowest(index, n, Enums.BarInput.LOW)) / n;
    double alpha = 1;
    // A zero range, as in a flat window, leaves alpha at 1 and keeps the logarithms away from
    // zero.
    if (n1 > 0 && n2 > 0 && n3 > 0)
    {
      // With n1 = n2 = n3 = 1, d = log2(2) = 1 and alpha = 1; with n3 = 0.5, d = 2 and alpha is
      // about 0.01005, just above the 0.01 floor.
      double d = (Math.log(n1 + n2) - Math.log(n3)) / Math.log(2);
      alpha = Math.max(0.01, Math.min(1, Math.exp(-4.6 * (d - 1))));
    }
    // With no previous value, the price itself becomes the first FRAMA value.
    Double prev = series.getDouble(index - 1, Values.FRAMA);
    series.setDouble(index, Values.FRAMA, prev == null ? price : alpha * price + (1 - alpha) * prev);
    series.setComplete(index);
  }
}
