/*
 * Computes net volume per bar as the sign of the input's change from the previous bar times the
 * bar's volume. The result is stored as bars colored by that value about a zero middle line and
 * formatted with K/M suffixes. At least two bars are needed because each value reads the previous
 * bar's input.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Net volume: the bar's volume, positive when the input rose from the previous bar, negative when
 * it fell and 0 when unchanged, drawn as bars.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_NET_VOLUME",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_NET_VOLUME",
    label="LBL_NET_VOLUME",
    desc="DESC_NET_VOLUME",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class VolumeStudyAc extends StudyBase
{
  enum Values { NET_VOLUME }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    label(Inputs.INPUT);
    bars(Values.NET_VOLUME, "LBL_NET_VOLUME");
    middle(0);
    desc.getDefaultPlot().setFormatMK(true);
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(2); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double v = s.getDouble(index, input(Inputs.INPUT)), prev = s.getDouble(index - 1, input(Inputs.INPUT));
    // Without an input on this or the previous bar, the bar is skipped and left incomplete.
    if (v == null || prev == null) return;
    // signum gives -1, 0 or 1, so an input moving from 10.5 to 10.2 on a volume of 800 gives -800.
    double net = Math.signum(v - prev) * s.getVolume(index);
    s.setDouble(index, Values.NET_VOLUME, net);
    color(s, index, Values.NET_VOLUME, net);
    if (s.isBarComplete(index)) s.setComplete(index);
  }
}
