/*
 * Registers the double exponential moving average as a chart study, whose header supplies the ids,
 * resource keys and menu placement.
 */
package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Double Exponential Moving Average or DEMA: 2 * EMA - EMA of the EMA. */
@StudyHeader(
    namespace="com.melsanex",
    id="DEMA",
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_DEMA",
    label="LBL_DEMA",
    desc="DESC_DEMA",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    signals = true,
    studyOverlay=true,
    helpLink = "http://www.charting.example/studies/double_exponential_moving_average.htm")
public class MaStudyC extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    // The DEMA method and the label fetched under LBL_DEMA are both assigned before handing off to
    // MABase's initialize.
    maMethod = Enums.MAMethod.DEMA;
    name = get("LBL_DEMA");
    super.initialize(defaults);
  }
}
