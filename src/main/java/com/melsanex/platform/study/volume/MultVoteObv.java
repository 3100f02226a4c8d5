package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * Multiple Vote On Balance Volume: the running sum of the volume times the bar's votes, one each
 * for the high, the low and the input rising (+1) or falling (-1) from the previous bar.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MULTI_VOTE_OBV",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MULTI_VOTE_OBV",
    label="LBL_MVOBV",
    desc="DESC_MULTI_VOTE_OBV",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class MultVoteObv extends OnBalanceVolume
{
  enum Values { MVOBV }

  public MultVoteObv() { super(Values.MVOBV); }

  @Override
  double step(DataSeries s, int index, double v, double prev)
  {
    return s.getVolume(index) * (Math.signum(v - prev) + Math.signum(s.getHigh(index) - s.getHigh(index - 1)) + Math.signum(s.getLow(index) - s.getLow(index - 1)));
  }
}
