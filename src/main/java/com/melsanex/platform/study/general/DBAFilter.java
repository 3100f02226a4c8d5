/*
 * Draws a moving average of the chosen input on the price chart, with both the averaging method
 * and the period taken from the settings. Each bar's value comes straight from the ma helper, and
 * nothing else is stored.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** A moving average filter of the input, drawn on the prices. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DBA_FILTER",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DBA_FILTER",
    label="LBL_DBA_FILTER",
    desc="DESC_DBA_FILTER",
    overlay=true,
    studyOverlay=true)
public class DBAFilter extends StudyBase
{
  enum Values { FILTER }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    // SMA is only the default; whatever MAMethod the setting holds is passed unchanged to ma in
    // calculate.
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.INPUT, Inputs.METHOD, Inputs.PERIOD);
    line(Values.FILTER, "LBL_DBA_FILTER");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double filter = ma(series, method(Inputs.METHOD), index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    // When ma returns null, the bar keeps no FILTER value and is not marked complete.
    if (filter == null) return;
    series.setDouble(index, Values.FILTER, filter);
    series.setComplete(index);
  }
}
