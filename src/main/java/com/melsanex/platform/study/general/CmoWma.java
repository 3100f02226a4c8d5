package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Chande's CMO with a weighted average: the Chande Momentum Oscillator and a weighted moving average of it. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CMO_WMA",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CMO_WMA",
    label="LBL_CMO_WMA",
    desc="DESC_CMO_WMA",
    studyOverlay=true)
public class CmoWma extends CmoFilt
{
  public CmoWma() { super(Enums.MAMethod.WMA); }
}
