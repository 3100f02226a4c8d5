/*
 * Sums the true range over the period, divides it by the period's high-low span, and scales the
 * log of that ratio by 100 over the log of the period.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Choppiness Index: 100 log10(sum of the true range over the period / (highest high - lowest low
 * over the period)) / log10(period); high in a choppy market, low in a trend.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CHOPPINESS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CHOPPINESS",
    label="LBL_CHOP",
    desc="DESC_CHOPPINESS",
    overlay=false,
    studyOverlay=true)
public class ChoppinessIndex extends StudyBase
{
  enum Values { CHOP }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.CHOP, "LBL_CHOP");
    guides(61.8, 50, 38.2);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    // Waits until index reaches the period; a period below 2 is skipped because log10(period)
    // would not be positive.
    if (index < period || period < 2) return;
    double tr = 0;
    for(int i = index - period + 1; i <= index; i++) tr += s.getTrueRange(i);
    double range = s.highest(index, period, Enums.BarInput.HIGH) - s.lowest(index, period, Enums.BarInput.LOW);
    // A flat window, highest high equal to lowest low, has no span to divide by, so the bar stays
    // empty and incomplete.
    if (range <= 0) return;
    // Example: period 14 with true ranges summing to 28 over a 14-point span gives 100 log10(2) /
    // log10(14), about 26.3.
    s.setDouble(index, Values.CHOP, 100 * Math.log10(tr / range) / Math.log10(period));
    s.setComplete(index);
  }
}
