/*
 * Registers the modified exponential moving average as a chart study, with the header giving its
 * ids, resource keys and menu placement.
 */
package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Modified Exponential Moving Average or MEMA: an EMA whose weight is 1/period. */
@StudyHeader(
    namespace="com.melsanex",
    id="MEMA",
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_MEMA",
    label="LBL_MEMA",
    desc="DESC_MEMA",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    signals = true,
    studyOverlay=true,
    helpLink = "http://www.charting.example/studies/modified_exponential_moving_average.htm")
public class MaStudyH extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    // The MEMA method and the label fetched under LBL_MEMA are both set before the shared setup in
    // MABase runs.
    maMethod = Enums.MAMethod.MEMA;
    name = get("LBL_MEMA");
    super.initialize(defaults);
  }
}
