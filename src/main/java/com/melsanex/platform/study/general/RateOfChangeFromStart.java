/*
 * Plots the percent change of the chosen input from the first bar of the series. It reuses
 * RateOfChange.roc, passing the bar's own index as the period so that the reference bar is always
 * bar 0.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Rate of Change from the start: the change of the input since the first bar, as a percent. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ROC_FROM_START",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ROC_FROM_START",
    label="LBL_ROC_FROM_START",
    desc="DESC_ROC_FROM_START",
    studyOverlay=true)
public class RateOfChangeFromStart extends StudyBase
{
  enum Values { ROC }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    label(Inputs.INPUT);
    line(Values.ROC, "LBL_ROC_FROM_START");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    // With period = index, the reference bar is index - index = 0. At bar 0 the value is compared
    // with itself and gives 0. A first value of 0 makes roc return null, so no bar is set.
    // Example: a first close of 50 and a current close of 60 give 100 * 10 / 50 = 20.
    Double roc = RateOfChange.roc(series, index, index, input(Inputs.INPUT));
    if (roc == null) return;
    series.setDouble(index, Values.ROC, roc);
    series.setComplete(index);
  }
}
