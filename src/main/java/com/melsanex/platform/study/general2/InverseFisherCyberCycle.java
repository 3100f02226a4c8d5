/*
 * Computes the inverse-Fisher Cyber Cycle for each bar. The input is smoothed as (p0 + 2p1 + 2p2 +
 * p3) / 6 into SMOOTH, and a two-pole recursion on SMOOTH and the two previous CYCLE values gives
 * CYCLE. CYCLE is scaled within its high-low range over the period to -5..5 as VALUE, and a 9-bar
 * weighted average of VALUE goes through InverseFisherTrans.ifish. Each stored key is read back on
 * later bars, so the keys must be written in this order.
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
 * Ehlers' Cyber Cycle through the inverse Fisher transform. The cycle of the input (smoothed over
 * 4 bars) with alpha 0.07 is scaled to -5..5 within its range over the period, smoothed by a 9 bar
 * weighted average, and put through (e^2x - 1) / (e^2x + 1).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_IFISHER_CYBER_CYCLE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_IFISHER_CYBER_CYCLE",
    label="LBL_IFCC",
    desc="DESC_IFISHER_CYBER_CYCLE",
    overlay=false,
    studyOverlay=true)
public class InverseFisherCyberCycle extends StudyBase
{
  enum Values { IFISH, SMOOTH, CYCLE, VALUE }

  final static String ALPHA = "alpha";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    decimal(ALPHA, "ALPHA", 0.07, 0.01, 1, 0.01);
    integer(Inputs.PERIOD, "PERIOD", 10);
    label(Inputs.INPUT, ALPHA, Inputs.PERIOD);
    line(Values.IFISH, "LBL_IFCC");
    guides(0.5, 0, -0.5);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double p0 = s.getDouble(index, input), p1 = s.getDouble(index - 1, input), p2 = s.getDouble(index - 2, input), p3 = s.getDouble(index - 3, input);
    if (p0 == null || p1 == null || p2 == null || p3 == null) return;
    double smooth = (p0 + 2 * p1 + 2 * p2 + p3) / 6;
    s.setDouble(index, Values.SMOOTH, smooth);
    double a = decimal(ALPHA), cycle;
    Double s1 = s.getDouble(index - 1, Values.SMOOTH), s2 = s.getDouble(index - 2, Values.SMOOTH);
    // Before index 7, or while the smoothed value two bars back is missing, the cycle is seeded
    // from the raw input's second difference over 4; e.g. p0 = 11, p1 = 12 and p2 = 10 give (11 -
    // 24 + 10) / 4 = -0.75.
    if (index < 7 || s2 == null) cycle = (p0 - 2 * p1 + p2) / 4;
    else cycle = (1 - a / 2) * (1 - a / 2) * (smooth - 2 * s1 + s2) + 2 * (1 - a) * s.getDouble(index - 1, Values.CYCLE, 0)
        - (1 - a) * (1 - a) * s.getDouble(index - 2, Values.CYCLE, 0);
    s.setDouble(index, Values.CYCLE, cycle);
    int period = integer(Inputs.PERIOD);
    // Without period stored cycle values there is no range to scale against, and the bar stays
    // incomplete.
    if (!full(s, index, period, Values.CYCLE)) return;
    double hi = s.highest(index, period, Values.CYCLE), lo = s.lowest(index, period, Values.CYCLE);
    // A flat range gives 0 instead of a division by zero; e.g. cycle 0.6 with lo -0.2 and hi 0.8
    // gives 10 * (0.8 - 0.5) = 3.
    s.setDouble(index, Values.VALUE, hi == lo ? 0 : 10 * ((cycle - lo) / (hi - lo) - 0.5));
    // The 9-bar length is fixed and does not follow the period input.
    Double v = ma(s, Enums.MAMethod.WMA, index, 9, Values.VALUE);
    if (v == null) return;
    s.setDouble(index, Values.IFISH, InverseFisherTrans.ifish(v));
    s.setComplete(index);
  }
}
