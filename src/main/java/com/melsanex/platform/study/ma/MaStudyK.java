package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Volume Weighted Moving Average or VWMA: the input averaged with each bar weighed by its volume. */
@StudyHeader(
    namespace="com.melsanex",
    id="VWMA",
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_VWMA",
    label="LBL_VWMA",
    desc="DESC_VWMA",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    requiresVolume=true,
    signals = true,
    studyOverlay=true,
    helpLink = "http://www.charting.example/studies/volume_weighted_moving_average.htm")
public class MaStudyK extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    maMethod = Enums.MAMethod.VWMA;
    name = get("LBL_VWMA");
    super.initialize(defaults);
  }
}
