package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Slow stochastic: the fast %K slowed by a 3 bar simple average, and %D, a 3 bar simple average of that. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_STOCHASTIC_SLOW",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_STOCHASTIC_SLOW",
    label="LBL_STOCHASTIC_SLOW",
    desc="DESC_STOCHASTIC_SLOW",
    studyOverlay=true)
public class GeneralStudyK extends GeneralStudyJ
{
  public GeneralStudyK() { super(14, 3, Enums.BarInput.HIGH, Enums.BarInput.LOW); }
}
