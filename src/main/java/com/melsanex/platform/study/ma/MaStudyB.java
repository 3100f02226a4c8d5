package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Exponential Moving Average or EMA: each bar moves the average 2/(period+1) of the way to the input. */
@StudyHeader(
    namespace="com.melsanex",
    id="EMA",
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_EMA",
    label="LBL_EMA",
    desc="DESC_EMA",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    signals = true,
    studyOverlay=true,
    helpLink = "http://www.charting.example/studies/exponential_moving_average.htm")
public class MaStudyB extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    maMethod = Enums.MAMethod.EMA;
    name = get("LBL_EMA");
    super.initialize(defaults);
  }
}
