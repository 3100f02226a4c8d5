/*
 * Registers the triple exponential moving average as a chart study, with the header giving its
 * ids, resource keys and menu placement.
 */
package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Triple Exponential Moving Average or TEMA: 3 * EMA - 3 * EMA of the EMA + EMA of that. */
@StudyHeader(
    namespace="com.melsanex",
    id="TEMA",
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_TEMA",
    label="LBL_TEMA",
    desc="DESC_TEMA",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    signals = true,
    studyOverlay=true,
    helpLink = "http://www.charting.example/studies/triple_exponential_moving_average.htm")
public class MaStudyF extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    // The TEMA method and the label fetched under LBL_TEMA are both set before the shared MABase
    // setup is called.
    maMethod = Enums.MAMethod.TEMA;
    name = get("LBL_TEMA");
    super.initialize(defaults);
  }
}
