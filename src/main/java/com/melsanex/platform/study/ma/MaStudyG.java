/*
 * Registers the triangular moving average as a chart study, with the header naming its ids,
 * resource keys and menu placement.
 */
package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Triangular Moving Average or TMA: the simple average of the simple average. */
@StudyHeader(
    namespace="com.melsanex",
    id="TMA",
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_TMA",
    label="LBL_TMA",
    desc="DESC_TMA",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    signals = true,
    studyOverlay=true,
    helpLink = "http://www.charting.example/studies/triangular_moving_average.htm")
public class MaStudyG extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    // The TMA method and the label fetched under LBL_TMA are both assigned ahead of the call into
    // MABase's initialize.
    maMethod = Enums.MAMethod.TMA;
    name = get("LBL_TMA");
    super.initialize(defaults);
  }
}
