/*
 * Per bar, takes two moving averages of the volume with the chosen method (SMA by default, periods
 * 5 and 10) and stores their difference as bars, colored by that value about the zero middle line
 * and formatted with K/M suffixes.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Volume Oscillator: the fast moving average of the volume less the slow one, drawn as bars. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_VOLUME_OSC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VOLUME_OSC",
    label="LBL_VO",
    desc="DESC_VOLUME_OSC",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class VolumeOsc extends StudyBase
{
  enum Values { VO }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "FAST_PERIOD", 5);
    integer("period2", "SLOW_PERIOD", 10);
    label(Inputs.PERIOD, "period2");
    bars(Values.VO, "LBL_VO");
    middle(0);
    desc.getDefaultPlot().setFormatMK(true);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double fast = s.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), Enums.BarInput.VOLUME);
    Double slow = s.ma(method(Inputs.METHOD), index, integer("period2"), Enums.BarInput.VOLUME);
    // When either average is null the bar gets no value and is not marked complete.
    if (fast == null || slow == null) return;
    // A fast average of 3000 and a slow one of 2500 give 500, a bar above the zero line.
    s.setDouble(index, Values.VO, fast - slow);
    color(s, index, Values.VO, fast - slow);
    s.setComplete(index);
  }
}
