package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * Elder Ray Bull Power: the bar's high less the EMA of the input over the period, drawn as bars.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ELDER_RAY_BULL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ELDER_RAY_BULL",
    label="LBL_ELDER_RAY_BULL",
    desc="DESC_ELDER_RAY_BULL",
    overlay=false,
    studyOverlay=true)
public class ElderRayBull extends ElderRayBear
{
  enum Values { BULL_POWER }

  public ElderRayBull() { super(Values.BULL_POWER, true); }
}
