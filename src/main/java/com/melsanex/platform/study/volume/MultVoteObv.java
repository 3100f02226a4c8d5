package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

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
public class MultVoteObv extends StudyBase
{
  enum Values { MVOBV }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    label(Inputs.INPUT);
    line(Values.MVOBV, "LBL_MVOBV");
    desc.getDefaultPlot().setFormatMK(true);
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(2); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double v = s.getDouble(index, input(Inputs.INPUT)), prev = s.getDouble(index - 1, input(Inputs.INPUT));
    if (v == null) return;
    double step = prev == null ? 0 : s.getVolume(index) * (Math.signum(v - prev) + Math.signum(s.getHigh(index) - s.getHigh(index - 1)) + Math.signum(s.getLow(index) - s.getLow(index - 1)));
    s.setDouble(index, Values.MVOBV, s.getDouble(index - 1, Values.MVOBV, 0) + step);
    s.setComplete(index);
  }
}
