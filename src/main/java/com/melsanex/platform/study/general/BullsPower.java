package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.study.StudyHeader;

/** Elder's Bulls Power: the high of each bar less an EMA of the input (the close). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_BULLS_POWER",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_BULLS_POWER",
    label="LBL_BULLS_POWER",
    desc="DESC_BULLS_POWER",
    studyOverlay=true)
public class BullsPower extends BearsPower
{
  enum Values { BULLS }

  public BullsPower() { super(Values.BULLS, true); }
}
