/*
 * Plots an adaptive exponential average of the input whose weight follows the ratio of short-term
 * to long-term standard deviation. It reacts faster when recent volatility is high relative to the
 * longer window. Each value builds on the previous bar's, so bars are computed in order.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Variable Index Dynamic Average (Tushar Chande, 1992): an exponential average of the period
 * whose weight is scaled by the volatility index, the standard deviation of the input over the
 * short period divided by that over the long period.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_VIDYA2",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VIDYA2",
    label="LBL_VIDYA2",
    desc="DESC_VIDYA2",
    menu="MENU_MOVING_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/vidya.htm",
    overlay=true,
    studyOverlay=true)
public class VIDYA2 extends StudyBase
{
  enum Values { VIDYA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    integer("stdPeriod", "SHORT_PERIOD", 10);
    integer("stdPeriod2", "LONG_PERIOD", 50);
    label(Inputs.INPUT, Inputs.PERIOD, "stdPeriod", "stdPeriod2");
    line(Values.VIDYA, "LBL_VIDYA2");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double shortStd = series.std(index, integer("stdPeriod"), input), longStd = series.std(index, integer("stdPeriod2"), input);
    Double price = series.getDouble(index, input);
    // A zero long deviation, from a flat long window, would divide by zero, so that bar is skipped
    // like one lacking data.
    if (shortStd == null || longStd == null || price == null || longStd == 0) return;
    // Period 20 with deviations of 2 and 1 gives 2/21 × 2 ≈ 0.19. The cap at 1 keeps 1 − k from
    // going negative when the short deviation far exceeds the long.
    double k = Math.min(1, 2.0 / (integer(Inputs.PERIOD) + 1) * shortStd / longStd);
    // Without a previous average, the previous bar's input seeds the recursion.
    double prev = series.getDouble(index - 1, Values.VIDYA, series.getDouble(index - 1, input));
    series.setDouble(index, Values.VIDYA, k * price + (1 - k) * prev);
    series.setComplete(index);
  }
}
