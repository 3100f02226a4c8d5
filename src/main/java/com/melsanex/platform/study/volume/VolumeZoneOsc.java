package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Volume Zone Oscillator (Khalil and Steckler): 100 times the EMA over the period of the volume
 * signed by the close's direction (plus when it rose from the previous close) divided by the EMA
 * of the volume.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_VZO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VZO",
    label="LBL_VZO",
    desc="DESC_VZO",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class VolumeZoneOsc extends StudyBase
{
  enum Values { VZO, SIGNED }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.VZO, "LBL_VZO");
    guides(40, 0, -40);
    guide("topGuide2", "TOP_GUIDE2", 60).setLineColor(defaults.getRed());
    guide("bottomGuide2", "BOTTOM_GUIDE2", -60).setLineColor(defaults.getGreen());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    if (index < 1) return;
    DataSeries s = ctx.getDataSeries();
    double v = s.getVolume(index);
    s.setDouble(index, Values.SIGNED, s.getClose(index) > s.getClose(index - 1) ? v : -v);
    int period = integer(Inputs.PERIOD);
    Double vp = ema(s, index, period, Values.SIGNED), tv = s.ma(Enums.MAMethod.EMA, index, period, Enums.BarInput.VOLUME);
    if (vp == null || tv == null || tv == 0) return;
    s.setDouble(index, Values.VZO, 100 * vp / tv);
    s.setComplete(index);
  }
}
