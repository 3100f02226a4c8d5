package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.ma.MABase;

/**
 * The simple moving average of the input over the period, drawn on the price graph.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_OVERLAY_C",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_OVERLAY_C",
    label="LBL_OVERLAY_C",
    desc="DESC_OVERLAY_C",
    overlay=true,
    studyOverlay=true)
public class OverlayStudyC extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    name = get("LBL_OVERLAY_C");
    super.initialize(defaults);
  }
}
