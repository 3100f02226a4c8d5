package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.study.StudyHeader;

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
public class VolumePriceTrend extends OnBalanceVolume
{
  enum Values { VPT }

  public VolumePriceTrend() { super(Values.VPT); }

  @Override
  double step(DataSeries s, int index, double v, double prev)
  {
    return prev == 0 ? 0 : s.getVolume(index) * (v - prev) / prev;
  }
}
