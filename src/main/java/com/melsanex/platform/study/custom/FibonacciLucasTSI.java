/*
 * Computes the True Strength Index in stages, each stored in its own slot so that the next
 * exponential average can read it as a series. The stages are the one-bar momentum and its
 * absolute value (MOM, ABS), their long-period averages (MOM1, ABS1), and short-period averages of
 * those, whose ratio times 100 is TSI. An average of TSI is then stored as SIGNAL. Each stage
 * returns early when its input is missing, which leaves the later slots empty and the bar
 * incomplete.
 */
package com.melsanex.platform.study.custom;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Fibonacci/Lucas True Strength Index: William Blau's TSI, 100 * the double smoothed momentum of
 * the input over its double smoothed absolute momentum (exponential averages of the two periods),
 * with its signal line, an exponential average of it; the periods default to the Fibonacci number
 * 21 and the Lucas numbers 11 and 7.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_FIB_LUCAS_TSI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_FIB_LUCAS_TSI",
    label="LBL_FIB_LUCAS_TSI",
    desc="DESC_FIB_LUCAS_TSI",
    helpLink="http://www.trading-platform.example/studies/fibonacci_lucas_tsi.htm",
    studyOverlay=true)
public class FibonacciLucasTSI extends StudyBase
{
  enum Values { MOM, ABS, MOM1, ABS1, MOM2, ABS2, TSI, SIGNAL }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "LONG_PERIOD", 21);
    integer("period2", "SHORT_PERIOD", 11);
    integer("period3", "SIGNAL_PERIOD", 7);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    line(Values.TSI, "LBL_FIB_LUCAS_TSI");
    line(Values.SIGNAL, "SIGNAL");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    // Momentum needs the input at the bar before, so the first bar, or any bar where either value
    // is absent, gets nothing.
    Double v = series.getDouble(index, input), prev = series.getDouble(index - 1, input);
    if (v == null || prev == null) return;
    // Input 105 after 108 stores MOM -3 and ABS 3.
    series.setDouble(index, Values.MOM, v - prev);
    series.setDouble(index, Values.ABS, Math.abs(v - prev));
    int r = integer(Inputs.PERIOD), s = integer("period2");
    // The long period r (default 21) smooths the raw momentum first; the short period s (default
    // 11) then smooths those results.
    Double m1 = ema(series, index, r, Values.MOM), a1 = ema(series, index, r, Values.ABS);
    if (m1 == null || a1 == null) return;
    series.setDouble(index, Values.MOM1, m1);
    series.setDouble(index, Values.ABS1, a1);
    Double m2 = ema(series, index, s, Values.MOM1), a2 = ema(series, index, s, Values.ABS1);
    // A zero a2 would divide by zero, so that bar gets no TSI and stays incomplete.
    if (m2 == null || a2 == null || a2 == 0) return;
    // m2 of -1.2 and a2 of 2.4 give a TSI of -50.
    series.setDouble(index, Values.TSI, 100 * m2 / a2);
    // TSI is stored before this call because the signal average reads the TSI slot over period3,
    // which defaults to 7.
    Double signal = ema(series, index, integer("period3"), Values.TSI);
    if (signal == null) return;
    series.setDouble(index, Values.SIGNAL, signal);
    series.setComplete(index);
  }
}
