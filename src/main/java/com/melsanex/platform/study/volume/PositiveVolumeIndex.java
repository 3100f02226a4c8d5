package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * PositiveVolume Index: starting at 1000, the index moves by the input's percent change on a bar
 * whose volume rose from the previous bar and stays unchanged otherwise; the signal is its EMA.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PVI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PVI",
    label="LBL_PVI",
    desc="DESC_PVI",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class PositiveVolumeIndex extends NegativeVolumeIndex
{
  enum Values { PVI }

  public PositiveVolumeIndex() { super(Values.PVI, false); }
}
