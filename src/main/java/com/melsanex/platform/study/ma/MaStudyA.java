/*
 * Registers the simple moving average as a chart study, whose header supplies the ids, resource
 * keys and menu placement.
 */
package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Simple Moving Average or SMA: the plain average of the input over the period. */
@StudyHeader(
    namespace="com.melsanex",
    id="SMA",
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_SMA",
    label="LBL_SMA",
    desc="DESC_SMA",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    signals = true,
    studyOverlay=true,
    helpLink = "http://www.charting.example/studies/simple_moving_average.htm")
public class MaStudyA extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    // The SMA method and the label fetched under LBL_SMA are both set before the shared setup in
    // MABase runs.
    maMethod = Enums.MAMethod.SMA;
    name = get("LBL_SMA");
    super.initialize(defaults);
  }
}
