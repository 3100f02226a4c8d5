/*
 * Shows how long every bar lasted, in seconds, as a histogram. There are no inputs: calculate
 * takes the bar's end time less its start time, stores it under SECONDS and lets color pick the
 * bar's color from that value.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Bar time histogram: how long each bar lasted, in seconds, drawn as bars. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_BAR_TIME_HISTOGRAM",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_BAR_TIME_HISTOGRAM",
    label="LBL_BAR_TIME_HISTOGRAM",
    desc="DESC_BAR_TIME_HISTOGRAM",
    studyOverlay=true)
public class BarTimeHistogram extends StudyBase
{
  enum Values { SECONDS }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    bars(Values.SECONDS, "LBL_BAR_TIME_HISTOGRAM");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    // The times are in milliseconds, hence the division by 1000.0; a bar ending 60000 after its
    // start gives 60.0.
    double seconds = (series.getEndTime(index) - series.getStartTime(index)) / 1000.0;
    series.setDouble(index, Values.SECONDS, seconds);
    color(series, index, Values.SECONDS, seconds);
    series.setComplete(index);
  }
}
