package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.study.StudyHeader;

/** Chande's CMO absolute average: the absolute value of the mean of the Chande Momentum Oscillator over three periods (5, 10 and 20 bars). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CMO_ABS_AV",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CMO_ABS_AV",
    label="LBL_CMO_ABS_AV",
    desc="DESC_CMO_ABS_AV",
    studyOverlay=true)
public class CmoAbsAv extends CmoAv
{
  enum Values { CMO_ABS_AV }

  public CmoAbsAv() { super(Values.CMO_ABS_AV, true); }
}
