package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Stochastic of closes: the fast stochastic taken over the highest and lowest close rather than the highs and lows. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_STOCHASTIC_SC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_STOCHASTIC_SC",
    label="LBL_STOCHASTIC_SC",
    desc="DESC_STOCHASTIC_SC",
    studyOverlay=true)
public class StochasticSC extends GeneralStudyJ
{
  public StochasticSC() { super(14, 1, Enums.BarInput.CLOSE, Enums.BarInput.CLOSE); }
}
