package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Klinger Volume Oscillator: the volume force (volume times |2 (dm / cm - 1)| times the trend,
 * times 100, where the trend is +1 when high + low + close rose and -1 otherwise, dm the bar's
 * range and cm its running sum while the trend holds), its fast EMA less its slow EMA, with an EMA
 * signal line.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_KLINGER_VOLUME",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_KLINGER_VOLUME",
    label="LBL_KVO",
    desc="DESC_KLINGER_VOLUME",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class KlingerVolume extends StudyBase
{
  enum Values { KVO, SIGNAL, VF, TREND, DM, CM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "FAST_PERIOD", 34);
    integer("period2", "SLOW_PERIOD", 55);
    integer("period3", "SIGNAL_PERIOD", 13);
    label(Inputs.PERIOD, "period2", "period3");
    line(Values.KVO, "LBL_KVO");
    line(Values.SIGNAL, "SIGNAL");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    if (index < 1) return;
    DataSeries s = ctx.getDataSeries();
    double hlc = s.getHigh(index) + s.getLow(index) + s.getClose(index);
    double prevHlc = s.getHigh(index - 1) + s.getLow(index - 1) + s.getClose(index - 1);
    double trend = hlc > prevHlc ? 1 : -1, dm = s.getHigh(index) - s.getLow(index);
    Double prevTrend = s.getDouble(index - 1, Values.TREND), prevCm = s.getDouble(index - 1, Values.CM);
    double prevDm = s.getHigh(index - 1) - s.getLow(index - 1);
    double cm = prevTrend != null && prevTrend == trend ? prevCm + dm : prevDm + dm;
    s.setDouble(index, Values.TREND, trend);
    s.setDouble(index, Values.DM, dm);
    s.setDouble(index, Values.CM, cm);
    s.setDouble(index, Values.VF, cm == 0 ? 0 : s.getVolume(index) * Math.abs(2 * (dm / cm - 1)) * trend * 100);
    Double fast = ema(s, index, integer(Inputs.PERIOD), Values.VF), slow = ema(s, index, integer("period2"), Values.VF);
    if (fast == null || slow == null) return;
    s.setDouble(index, Values.KVO, fast - slow);
    Double signal = ema(s, index, integer("period3"), Values.KVO);
    if (signal == null) return;
    s.setDouble(index, Values.SIGNAL, signal);
    s.setComplete(index);
  }
}
