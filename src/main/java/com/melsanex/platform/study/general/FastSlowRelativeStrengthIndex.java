/*
 * Plots an RSI of the input as the fast line and a simple average of it over the second period as
 * the slow line. The rsi helper is given the UP and DOWN keys as working series, which are not
 * drawn.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Fast and slow RSI: Wilder's RSI of the input and the slow line, its simple average over the second period. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_FAST_SLOW_RSI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_FAST_SLOW_RSI",
    label="LBL_FAST_SLOW_RSI",
    desc="DESC_FAST_SLOW_RSI",
    studyOverlay=true)
public class FastSlowRelativeStrengthIndex extends StudyBase
{
  /**
   * UP and DOWN are not declared for display; they are only handed to rsi in calculate.
   */
  enum Values { FAST, SLOW, UP, DOWN }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "RSI_PERIOD", 14);
    integer("period2", "SLOW_PERIOD", 3);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.FAST, "FAST");
    line(Values.SLOW, "SLOW");
    guides(70, 50, 30);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double fast = rsi(series, index, integer(Inputs.PERIOD), input(Inputs.INPUT), Values.UP, Values.DOWN);
    if (fast == null) return;
    series.setDouble(index, Values.FAST, fast);
    // The slow line averages the stored FAST values, so FAST must be written first. With period2 3
    // and FAST values of 60, 66 and 72, the slow value is 66.
    Double slow = ma(series, Enums.MAMethod.SMA, index, integer("period2"), Values.FAST);
    // A fast value without a slow one stays stored, but the bar is not marked complete.
    if (slow == null) return;
    series.setDouble(index, Values.SLOW, slow);
    series.setComplete(index);
  }
}
