/*
 * Stores the smoothed input under SMOOTH each bar. Once period smoothed values exist, it tries
 * lengths from the period down in steps of two, until the exponential average at that length comes
 * within the threshold of the median of that many smoothed values. The length found, floored at 3,
 * sets the weight of the FILTER average, which, like VALUE2, carries on from the bar before.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Median-Average Adaptive Filter (John Ehlers): an exponential average of the smoothed input
 * whose length starts at the period and shrinks by two while the median and the exponential
 * average of that length differ by more than the threshold (as a part of the median), down to 3.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MEDIAN_AVERAGE_ADAPTIVE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MEDIAN_AVERAGE_ADAPTIVE",
    label="LBL_MEDIAN_AVERAGE_ADAPTIVE",
    desc="DESC_MEDIAN_AVERAGE_ADAPTIVE",
    helpLink="http://www.trading-platform.example/studies/median_average_adaptive_filter.htm",
    overlay=true,
    studyOverlay=true)
public class MedianAverageAdaptiveFilter extends StudyBase
{
  enum Values { SMOOTH, VALUE2, FILTER }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    integer(Inputs.PERIOD, "PERIOD", 39);
    decimal("threshold", "THRESHOLD", 0.002, 0.0001, 1, 0.0001);
    label(Inputs.INPUT, Inputs.PERIOD, "threshold");
    line(Values.FILTER, "LBL_MEDIAN_AVERAGE_ADAPTIVE");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double smooth = EhlersFilterDistCoff.smooth(series, index, input(Inputs.INPUT));
    if (smooth == null) return;
    series.setDouble(index, Values.SMOOTH, smooth);
    int length = integer(Inputs.PERIOD);
    // The median needs length smoothed values ending at this bar.
    if (series.getDouble(index - length + 1, Values.SMOOTH) == null) return;
    double threshold = decimal("threshold"), value3 = 0.2, value2 = smooth;
    double prev2 = series.getDouble(index - 1, Values.VALUE2, smooth);
    // value3 starts at 0.2, so a threshold of 0.2 or more skips the loop and keeps the period. A
    // median of 0 leaves value3 as it was and the loop goes on.
    while (value3 > threshold && length > 0)
    {
      double alpha = 2.0 / (length + 1);
      double median = median(series, index, length);
      value2 = alpha * smooth + (1 - alpha) * prev2;
      if (median != 0) value3 = Math.abs(median - value2) / median;
      // The step comes before the test, so the length used below is two less than the last one
      // tried. With period 39, if the first try is within the threshold, the filter uses 37 and
      // alpha 2/38.
      length -= 2;
    }
    series.setDouble(index, Values.VALUE2, value2);
    // When no length passes, an odd period runs down to -1 and an even one to 0. Either becomes 3,
    // giving alpha 0.5.
    if (length < 3) length = 3;
    double alpha = 2.0 / (length + 1);
    series.setDouble(index, Values.FILTER, alpha * smooth + (1 - alpha) * series.getDouble(index - 1, Values.FILTER, smooth));
    series.setComplete(index);
  }

  private static double median(DataSeries series, int index, int length)
  {
    List<Double> values = new ArrayList<>();
    for(int i = index - length + 1; i <= index; i++) values.add(series.getDouble(i, Values.SMOOTH));
    values.sort(null);
    int n = values.size();
    return n % 2 == 1 ? values.get(n / 2) : (values.get(n / 2 - 1) + values.get(n / 2)) / 2;
  }
}
