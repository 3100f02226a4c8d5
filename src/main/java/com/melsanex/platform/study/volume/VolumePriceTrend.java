package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Volume Price Trend: the running sum of the volume times the input's fractional change from the
 * previous bar.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_VPT",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VPT",
    label="LBL_VPT",
    desc="DESC_VPT",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class VolumePriceTrend extends StudyBase
{
  enum Values { VPT }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    label(Inputs.INPUT);
    line(Values.VPT, "LBL_VPT");
    desc.getDefaultPlot().setFormatMK(true);
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(2); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double v = s.getDouble(index, input(Inputs.INPUT)), prev = s.getDouble(index - 1, input(Inputs.INPUT));
    if (v == null) return;
    double step = prev == null ? 0 : prev == 0 ? 0 : s.getVolume(index) * (v - prev) / prev;
    s.setDouble(index, Values.VPT, s.getDouble(index - 1, Values.VPT, 0) + step);
    s.setComplete(index);
  }
}
