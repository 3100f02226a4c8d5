/*
 * Registers the smoothed moving average as a chart study, whose header gives its ids, resource
 * keys and menu placement.
 */
package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Smoothed Moving Average or SMMA (Wilder's smoothing). */
@StudyHeader(
    namespace="com.melsanex",
    id="SMMA",
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_SMMA",
    label="LBL_SMMA",
    desc="DESC_SMMA",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    signals = true,
    studyOverlay=true,
    helpLink = "http://www.charting.example/studies/smoothed_moving_average.htm")
public class MaStudyI extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    // The SMMA method and the label fetched under LBL_SMMA are set before MABase's initialize is
    // called.
    maMethod = Enums.MAMethod.SMMA;
    name = get("LBL_SMMA");
    super.initialize(defaults);
  }
}
