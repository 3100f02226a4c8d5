/*
 * Estimates a fractal dimension for each bar from the length of the input's path across the
 * period. Time and price are each scaled to a width of one before the path is measured.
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
 * Fractal dimension (Sevcik's method): the input over the period scaled into a unit square, the
 * length L of its path, and 1 + (ln L + ln 2) / ln(2 * (period - 1)); near 1 for a trend and 1.5
 * for a random walk.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_JRC_FRACTAL_DIM",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_JRC_FRACTAL_DIM",
    label="LBL_JRC_FRACTAL_DIM",
    desc="DESC_JRC_FRACTAL_DIM",
    studyOverlay=true)
public class JRCFractalDim extends StudyBase
{
  enum Values { FD }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 30);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.FD, "LBL_JRC_FRACTAL_DIM");
    middle(1.5);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    // A period of 1 would make dx = 1 / 0 and the denominator ln 0.
    if (period < 2 || !full(series, index, period, input)) return;
    double hh = series.highest(index, period, input), ll = series.lowest(index, period, input);
    double dx = 1.0 / (period - 1), length = 0;
    // The loop takes period - 1 steps to join the period points, each step going from bar i - 1 to
    // bar i.
    for(int i = index - period + 2; i <= index; i++)
    {
      // In a flat window dy is 0, so length is (period - 1) * dx = 1.
      double dy = hh == ll ? 0 : (series.getDouble(i, input) - series.getDouble(i - 1, input)) / (hh - ll);
      length += Math.sqrt(dy * dy + dx * dx);
    }
    // With a period of 30, a flat window gives 1 + ln 2 / ln 58 ≈ 1.17. A steady climb of 1/29 of
    // the range per step gives length ≈ 1.414 and a result of about 1.26.
    series.setDouble(index, Values.FD, 1 + (Math.log(length) + Math.log(2)) / Math.log(2.0 * (period - 1)));
    series.setComplete(index);
  }
}
