package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Weighted Moving Average or WMA */
@StudyHeader(
    namespace="com.melsanex",
    id="WMA",
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_WMA",
    label="LBL_WMA",
    desc="DESC_WMA",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    signals = true,
    studyOverlay=true,
    helpLink = "http://www.charting.example/studies/weighted_moving_average.htm")
public class WeightedMovingAverage extends MABase
{
  /**
   * Only the method and the default name differ from MABase. All other behaviour is inherited.
   */
  @Override
  public void initialize(Defaults defaults)
  {
    maMethod = Enums.MAMethod.WMA; // Override and set the method type
    name = get("LBL_WMA"); // Set the default name here
    super.initialize(defaults); // Call MABase after the name is assigned
  }
}
