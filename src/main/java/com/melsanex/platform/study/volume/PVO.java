/*
 * Computes the percentage volume oscillator per bar: fast and slow EMAs of the volume give the PVO
 * line, an EMA of that line gives the signal, and their difference is the histogram, colored by
 * its value about the zero middle line. The PVO value must be stored before the signal EMA is
 * taken, since that EMA reads the PVO key of the bars.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Percentage Volume Oscillator: the fast EMA of the volume less the slow one, in percent of the
 * slow one, with an EMA signal line and the histogram of their difference.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PVO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PVO",
    label="LBL_PVO",
    desc="DESC_PVO",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class PVO extends StudyBase
{
  enum Values { PVO, SIGNAL, HIST }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "FAST_PERIOD", 12);
    integer("period2", "SLOW_PERIOD", 26);
    integer("period3", "SIGNAL_PERIOD", 9);
    label(Inputs.PERIOD, "period2", "period3");
    line(Values.PVO, "LBL_PVO");
    line(Values.SIGNAL, "SIGNAL");
    bars(Values.HIST, "HISTOGRAM");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double fast = s.ma(Enums.MAMethod.EMA, index, integer(Inputs.PERIOD), Enums.BarInput.VOLUME);
    Double slow = s.ma(Enums.MAMethod.EMA, index, integer("period2"), Enums.BarInput.VOLUME);
    // A zero slow EMA would divide by zero, so the bar is skipped; fast 1200 and slow 1000 give
    // 100 * 200 / 1000 = 20.
    if (fast == null || slow == null || slow == 0) return;
    double pvo = 100 * (fast - slow) / slow;
    s.setDouble(index, Values.PVO, pvo);
    Double signal = ema(s, index, integer("period3"), Values.PVO);
    if (signal == null) return;
    s.setDouble(index, Values.SIGNAL, signal);
    s.setDouble(index, Values.HIST, pvo - signal);
    color(s, index, Values.HIST, pvo - signal);
    // Bars before the signal exists keep a PVO value but no signal, histogram or completion.
    s.setComplete(index);
  }
}
