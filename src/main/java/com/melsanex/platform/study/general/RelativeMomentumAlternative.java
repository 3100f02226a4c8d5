package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Relative Momentum Index, the alternative form: Altman's RMI with the rises and falls of the momentum averaged simply rather than by Wilder's average. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_RMI_ALT",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_RMI_ALT",
    label="LBL_RMI_ALT",
    desc="DESC_RMI_ALT",
    studyOverlay=true)
public class RelativeMomentumAlternative extends RelativeMonentumIndex
{
  public RelativeMomentumAlternative() { super(Enums.MAMethod.SMA); }
}
