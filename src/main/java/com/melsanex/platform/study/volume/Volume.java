package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * The volume of each bar, drawn as bars in the up color when the close rose from the previous
 * close and the down color when it fell (as the previous bar when unchanged).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="VOLUME",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VOLUME",
    label="LBL_VOLUME",
    desc="DESC_VOLUME",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class Volume extends StudyBase
{
  enum Values { VOLUME, DIRECTION }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    bars(Values.VOLUME, "LBL_VOLUME");
    desc.getDefaultPlot().setFormatMK(true);
    desc.getDefaultPlot().setMaxBottomValue(0);
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(1); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    s.setDouble(index, Values.VOLUME, (double)s.getVolume(index));
    double change = index == 0 ? 0 : s.getClose(index) - s.getClose(index - 1);
    if (change == 0 && index > 0) change = s.getDouble(index - 1, Values.DIRECTION, 0);
    s.setDouble(index, Values.DIRECTION, Math.signum(change));
    color(s, index, Values.VOLUME, change);
    if (s.isBarComplete(index)) s.setComplete(index);
  }
}
