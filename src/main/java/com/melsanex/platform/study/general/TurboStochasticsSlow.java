package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Turbo stochastics, slow: the slow stochastic (%K slowed by 3 bars and its 3 bar average %D) over a short period. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TURBO_STOCH_SLOW",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TURBO_STOCH_SLOW",
    label="LBL_TURBO_STOCH_SLOW",
    desc="DESC_TURBO_STOCH_SLOW",
    studyOverlay=true)
public class TurboStochasticsSlow extends GeneralStudyJ
{
  public TurboStochasticsSlow() { super(5, 3, Enums.BarInput.HIGH, Enums.BarInput.LOW); }
}
