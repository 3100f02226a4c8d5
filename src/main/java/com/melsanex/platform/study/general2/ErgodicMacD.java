/*
 * Computes an Ergodic MACD for each bar. The short EMA of the input less its long EMA is stored as
 * ERGODIC, an EMA of the stored ERGODIC values over the signal period gives SIGNAL, and HIST is
 * the gap between them. ERGODIC has to be stored before the signal EMA reads it back, and a bar is
 * marked complete only once all three values exist.
 */
package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Blau's Ergodic MACD oscillator: the EMA of the input over the short period less its EMA over the
 * long period, with an EMA of it over the signal period and the histogram of their difference.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ERGODIC_MACD",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ERGODIC_MACD",
    label="LBL_ERGODIC_MACD",
    desc="DESC_ERGODIC_MACD",
    overlay=false,
    studyOverlay=true)
public class ErgodicMacD extends StudyBase
{
  enum Values { ERGODIC, SIGNAL, HIST }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "SHORT_PERIOD", 5);
    // The long and signal periods are kept under the string keys "period2" and "period3", and
    // calculate must read them back under the same names.
    integer("period2", "LONG_PERIOD", 32);
    integer("period3", "SIGNAL_PERIOD", 5);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    line(Values.ERGODIC, "LBL_ERGODIC_MACD");
    line(Values.SIGNAL, "SIGNAL");
    bars(Values.HIST, "HISTOGRAM");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double fast = s.ma(Enums.MAMethod.EMA, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    Double slow = s.ma(Enums.MAMethod.EMA, index, integer("period2"), input(Inputs.INPUT));
    // If either EMA has no value yet, for example before the long period has enough bars, the bar
    // stays empty; e.g. a fast EMA of 10.4 and a slow EMA of 10.1 give ERGODIC 0.3, and with
    // SIGNAL 0.2 the HIST value is 0.1.
    if (fast == null || slow == null) return;
    s.setDouble(index, Values.ERGODIC, fast - slow);
    Double signal = ema(s, index, integer("period3"), Values.ERGODIC);
    if (signal == null) return;
    s.setDouble(index, Values.SIGNAL, signal);
    s.setDouble(index, Values.HIST, fast - slow - signal);
    // The histogram's own value is passed for coloring, so its sign separates rising from falling
    // bars.
    color(s, index, Values.HIST, fast - slow - signal);
    s.setComplete(index);
  }
}
