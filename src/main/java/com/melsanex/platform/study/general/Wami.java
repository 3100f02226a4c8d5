/*
 * Takes the one bar change of the input, keeps it under its own key, and averages it with a
 * weighted moving average drawn as bars around zero. The change must be stored before ma runs,
 * because ma reads the MOM key over the period.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Weighted average momentum: a weighted moving average over the period of the one bar change of the input. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_WAMI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_WAMI",
    label="LBL_WAMI",
    desc="DESC_WAMI",
    studyOverlay=true)
public class Wami extends StudyBase
{
  enum Values { WAMI, MOM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 13);
    label(Inputs.INPUT, Inputs.PERIOD);
    bars(Values.WAMI, "LBL_WAMI");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double v = series.getDouble(index, input), prev = series.getDouble(index - 1, input);
    // If the current or previous value is missing there is no change to take, so nothing is stored
    // for this bar.
    if (v == null || prev == null) return;
    // Example: an input of 12 after 10 stores 2.
    series.setDouble(index, Values.MOM, v - prev);
    Double wami = ma(series, Enums.MAMethod.WMA, index, integer(Inputs.PERIOD), Values.MOM);
    if (wami == null) return;
    series.setDouble(index, Values.WAMI, wami);
    color(series, index, Values.WAMI, wami);
    series.setComplete(index);
  }
}
