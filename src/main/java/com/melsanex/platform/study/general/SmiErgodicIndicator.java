package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * Blau's SMI Ergodic Indicator: the True Strength Index of the close (one bar momentum smoothed by
 * a 20 then a 5 bar EMA, over its absolute value smoothed alike) and a 5 bar EMA signal line.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SMI_ERGODIC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SMI_ERGODIC",
    label="LBL_SMI_ERGODIC",
    desc="DESC_SMI_ERGODIC",
    studyOverlay=true)
public class SmiErgodicIndicator extends ErgodicTrueStrengthIndex
{
  enum Values { SMI }

  public SmiErgodicIndicator() { super(Values.SMI, 20); }
}
