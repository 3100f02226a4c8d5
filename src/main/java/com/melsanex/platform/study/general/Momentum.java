/*
 * Draws the input less its value period bars earlier.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Momentum: the input less the input period bars before. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MOMENTUM",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MOMENTUM",
    label="LBL_MOMENTUM",
    desc="DESC_MOMENTUM",
    studyOverlay=true)
public class Momentum extends StudyBase
{
  enum Values { MOMENTUM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 10);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.MOMENTUM, "LBL_MOMENTUM");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    // With a period of 10, a close of 105 against 100 ten bars back gives 5.
    Double v = series.getDouble(index, input), prev = series.getDouble(index - integer(Inputs.PERIOD), input);
    // If either value is missing, the bar is left unset and incomplete.
    if (v == null || prev == null) return;
    series.setDouble(index, Values.MOMENTUM, v - prev);
    series.setComplete(index);
  }
}
