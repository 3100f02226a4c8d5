/*
 * Plots a moving average of bar volume. The user picks the averaging method (simple by default)
 * and the period (20 by default). At each bar, calculate asks the series for that average of the
 * volume and stores it as the plotted line.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** The moving average of the volume over the period. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_VOLUME_MA",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VOLUME_MA",
    label="LBL_VOLUME_MA",
    desc="DESC_VOLUME_MA",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class VolumeStudyH extends StudyBase
{
  enum Values { VOLUME_MA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.METHOD, Inputs.PERIOD);
    line(Values.VOLUME_MA, "LBL_VOLUME_MA");
    desc.getDefaultPlot().setFormatMK(true);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double ma = s.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), Enums.BarInput.VOLUME);
    // When the average has no value, the bar keeps no value and is not marked complete.
    if (ma == null) return;
    s.setDouble(index, Values.VOLUME_MA, ma);
    s.setComplete(index);
  }
}
