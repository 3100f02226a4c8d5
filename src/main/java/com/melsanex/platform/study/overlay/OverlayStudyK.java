package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.ma.MABase;

/**
 * The simple moving average of the input over the period, drawn on the price graph.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_OVERLAY_K",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_OVERLAY_K",
    label="LBL_OVERLAY_K",
    desc="DESC_OVERLAY_K",
    overlay=true,
    studyOverlay=true)
public class OverlayStudyK extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    name = get("LBL_OVERLAY_K");
    super.initialize(defaults);
  }
}
