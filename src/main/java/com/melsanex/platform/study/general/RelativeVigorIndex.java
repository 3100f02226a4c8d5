/*
 * Computes the RVI in three chained stages. First, a 1-2-2-1 weighted average of close - open and
 * of high - low over the current and three prior bars is stored under hidden NUM and DEN. Next,
 * their sums over the period give RVI. Last, a 1-2-2-1 weighted average of the last four RVI
 * values gives SIGNAL. Each stage returns early until the one before has filled its window.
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
 * Ehlers' Relative Vigor Index: the close less the open, weighted 1-2-2-1 over four bars, summed
 * over the period and divided by the high less the low treated alike; its 1-2-2-1 weighted
 * average is the signal line.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_RVI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_RVI",
    label="LBL_RVI",
    desc="DESC_RVI",
    studyOverlay=true)
public class RelativeVigorIndex extends StudyBase
{
  enum Values { RVI, SIGNAL, NUM, DEN }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 10);
    label(Inputs.PERIOD);
    line(Values.RVI, "LBL_RVI");
    line(Values.SIGNAL, "SIGNAL");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    // The weights reach back three bars, so bars 0 to 2 have no full four-bar window.
    if (index < 3) return;
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    double num = 0, den = 0;
    int[] w = { 1, 2, 2, 1 };
    for(int k = 0; k < 4; k++)
    {
      num += w[k] * (series.getClose(index - k) - series.getOpen(index - k));
      den += w[k] * (series.getHigh(index - k) - series.getLow(index - k));
    }
    // Dividing by 6, the sum of the weights, makes each a weighted average. The factor cancels in
    // the RVI ratio, but it keeps NUM and DEN on the scale of a single bar.
    series.setDouble(index, Values.NUM, num / 6);
    series.setDouble(index, Values.DEN, den / 6);
    if (!full(series, index, period, Values.NUM)) return;
    double sumDen = series.sum(index, period, Values.DEN);
    // A period whose ranges sum to 0 (every bar flat) yields 0 rather than a division by zero.
    series.setDouble(index, Values.RVI, sumDen == 0 ? 0 : series.sum(index, period, Values.NUM) / sumDen);
    if (!full(series, index, 4, Values.RVI)) return;
    double signal = 0;
    // k = 0 is the current bar, weighted like NUM and DEN. The full check above ensures all four
    // RVI values exist before they are unboxed.
    for(int k = 0; k < 4; k++) signal += w[k] * series.getDouble(index - k, Values.RVI);
    series.setDouble(index, Values.SIGNAL, signal / 6);
    series.setComplete(index);
  }
}
