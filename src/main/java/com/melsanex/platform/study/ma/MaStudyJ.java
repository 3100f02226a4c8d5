/*
 * Registers the Kaufman adaptive moving average as a chart study, with the header naming its ids,
 * resource keys and menu placement.
 */
package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Kaufman Adaptive Moving Average or KAMA: the weight follows the efficiency ratio of the input. */
@StudyHeader(
    namespace="com.melsanex",
    id="KAMA",
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_KAMA",
    label="LBL_KAMA",
    desc="DESC_KAMA",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    signals = true,
    studyOverlay=true,
    helpLink = "http://www.charting.example/studies/kaufman_adaptive_moving_average.htm")
public class MaStudyJ extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    // The KAMA method and the label fetched under LBL_KAMA are both assigned before handing off to
    // MABase's initialize.
    maMethod = Enums.MAMethod.KAMA;
    name = get("LBL_KAMA");
    super.initialize(defaults);
  }
}
