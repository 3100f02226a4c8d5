package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Turbo stochastics, fast: the fast stochastic (%K and its 3 bar simple average %D) over a short period. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TURBO_STOCH_FAST",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TURBO_STOCH_FAST",
    label="LBL_TURBO_STOCH_FAST",
    desc="DESC_TURBO_STOCH_FAST",
    studyOverlay=true)
public class TurboStochasticsFast extends GeneralStudyJ
{
  public TurboStochasticsFast() { super(5, 1, Enums.BarInput.HIGH, Enums.BarInput.LOW); }
}
