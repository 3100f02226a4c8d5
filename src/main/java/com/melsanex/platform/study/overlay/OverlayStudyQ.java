package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.ma.MABase;

/**
 * The simple moving average of the input over the period, drawn on the price graph.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_OVERLAY_Q",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_OVERLAY_Q",
    label="LBL_OVERLAY_Q",
    desc="DESC_OVERLAY_Q",
    overlay=true,
    studyOverlay=true)
public class OverlayStudyQ extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    name = get("LBL_OVERLAY_Q");
    super.initialize(defaults);
  }
}
