/*
 * Plots DX, the directional index before its smoothing, with DMI.dx doing all the work: it stores
 * the movements, true range, DI lines and DX under this study's keys.
 */
package com.melsanex.platform.study.wilder;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Wilder's Directional Movement Index (DX) before its smoothing into the ADX. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DX",
    label="LBL_DX",
    desc="DESC_DX",
    menu="MENU_WELLES_WILDER",
    overlay=false,
    studyOverlay=true)
public class WilderStudyD extends StudyBase
{
  enum Values { DX, PDI, NDI, PDM, NDM, TR }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.DX, "LBL_DX");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    // Values.DX is the plotted line, so dx storing it is all the plotting needs. When dx gives
    // null, the bar is left incomplete.
    if (DMI.dx(ctx.getDataSeries(), index, integer(Inputs.PERIOD), Values.PDM, Values.NDM, Values.TR, Values.PDI, Values.NDI, Values.DX) == null) return;
    ctx.getDataSeries().setComplete(index);
  }
}
