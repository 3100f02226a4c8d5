package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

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
public class PositiveVolumeIndex extends StudyBase
{
  enum Values { PVI, SIGNAL }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "SIGNAL_PERIOD", 255);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.PVI, "LBL_PVI");
    line(Values.SIGNAL, "SIGNAL");
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(2); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double v = NegativeVolumeIndex.index(s, index, input(Inputs.INPUT), Values.PVI, false);
    if (v == null) return;
    Double signal = ema(s, index, integer(Inputs.PERIOD), Values.PVI);
    if (signal == null) return;
    s.setDouble(index, Values.SIGNAL, signal);
    s.setComplete(index);
  }
}
