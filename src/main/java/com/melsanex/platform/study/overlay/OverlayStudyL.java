package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.ma.MABase;

/**
 * The simple moving average of the input over the period, drawn on the price graph.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_OVERLAY_L",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_OVERLAY_L",
    label="LBL_OVERLAY_L",
    desc="DESC_OVERLAY_L",
    overlay=true,
    studyOverlay=true)
public class OverlayStudyL extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    name = get("LBL_OVERLAY_L");
    super.initialize(defaults);
  }
}
