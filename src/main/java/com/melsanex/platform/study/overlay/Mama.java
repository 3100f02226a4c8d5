/*
 * Runs a chain of per-bar stages, each stored under its own key so later bars can read back up to
 * six bars of it. The stages are a weighted smoothing of the input, a Hilbert detrender, in-phase
 * and quadrature parts, their smoothed phasors and a smoothed period. Last comes the phase, whose
 * bar-to-bar change sets the weight of MAMA and so of FAMA. Crossings of MAMA and FAMA raise
 * signals, and each stage reads the bar before.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * MESA Adaptive Moving Average (John Ehlers): MAMA, an exponential average whose weight is the
 * fast limit divided by the change of the input's cycle phase (measured with a Hilbert transform,
 * and kept above the slow limit), and FAMA, the following average that moves half as fast.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MAMA",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MAMA",
    label="LBL_MAMA",
    desc="DESC_MAMA",
    menu="MENU_MOVING_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/mesa_adaptive_moving_average.htm",
    overlay=true,
    studyOverlay=true,
    signals=true)
public class Mama extends StudyBase
{
  enum Values { SMOOTH, DETRENDER, I1, Q1, I2, Q2, RE, IM, PERIOD, PHASE, MAMA, FAMA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    decimal("fastLimit", "FAST_LIMIT", 0.5, 0.01, 1, 0.01);
    decimal("slowLimit", "SLOW_LIMIT", 0.05, 0.01, 1, 0.01);
    label(Inputs.INPUT, "fastLimit", "slowLimit");
    line(Values.MAMA, "LBL_MAMA");
    line(Values.FAMA, "LBL_FAMA");
    signals();
  }

  /** The value stored under the key, 0 without one. */
  private static double v(DataSeries series, int index, Object key) { return series.getDouble(index, key, 0); }

  /** Ehlers' Hilbert transform of the stored values, adjusted by the previous period. */
  private static double hilbert(DataSeries series, int index, Object key, double adjust)
  {
    // Earlier bars that are missing read as 0 through v, so the first bars after the start get
    // only part of the four taps.
    return (0.0962 * v(series, index, key) + 0.5769 * v(series, index - 2, key) - 0.5769 * v(series, index - 4, key) - 0.0962 * v(series, index - 6, key)) * adjust;
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    // The smoothing needs the input three bars back, so the first three bars store nothing.
    if (index < 3) return;
    double price = series.getDouble(index, input, 0);
    series.setDouble(index, Values.SMOOTH, (4 * price + 3 * series.getDouble(index - 1, input, 0) + 2 * series.getDouble(index - 2, input, 0) + series.getDouble(index - 3, input, 0)) / 10);
    // On the first computed bar no period is stored yet, so prevPeriod is 0 and adjust is 0.54.
    double prevPeriod = v(series, index - 1, Values.PERIOD), adjust = 0.075 * prevPeriod + 0.54;
    series.setDouble(index, Values.DETRENDER, hilbert(series, index, Values.SMOOTH, adjust));
    double q1 = hilbert(series, index, Values.DETRENDER, adjust), i1 = v(series, index - 3, Values.DETRENDER);
    series.setDouble(index, Values.Q1, q1);
    series.setDouble(index, Values.I1, i1);
    // Advance the phase of I1 and Q1 by 90 degrees, then smooth the phasors.
    double ji = hilbert(series, index, Values.I1, adjust), jq = hilbert(series, index, Values.Q1, adjust);
    double i2 = 0.2 * (i1 - jq) + 0.8 * v(series, index - 1, Values.I2), q2 = 0.2 * (q1 + ji) + 0.8 * v(series, index - 1, Values.Q2);
    series.setDouble(index, Values.I2, i2);
    series.setDouble(index, Values.Q2, q2);
    double pi2 = v(series, index - 1, Values.I2), pq2 = v(series, index - 1, Values.Q2);
    // Products with the previous bar's I2 and Q2 give the real and imaginary parts of the phase
    // turned over one bar, each smoothed 0.2 to 0.8.
    double re = 0.2 * (i2 * pi2 + q2 * pq2) + 0.8 * v(series, index - 1, Values.RE);
    double im = 0.2 * (i2 * pq2 - q2 * pi2) + 0.8 * v(series, index - 1, Values.IM);
    series.setDouble(index, Values.RE, re);
    series.setDouble(index, Values.IM, im);
    double period = prevPeriod;
    if (im != 0 && re != 0) period = 360 / Math.toDegrees(Math.atan(im / re));
    // The new period is held within 0.67 to 1.5 times the last one and then within 6 to 50. From a
    // stored 0 the first two bounds give 0 and the last lifts it to 6, so 0.2 * 6 = 1.2 is stored.
    period = Math.min(period, 1.5 * prevPeriod);
    period = Math.max(period, 0.67 * prevPeriod);
    period = Math.max(6, Math.min(50, period));
    series.setDouble(index, Values.PERIOD, 0.2 * period + 0.8 * prevPeriod);
    double phase = i1 != 0 ? Math.toDegrees(Math.atan(q1 / i1)) : v(series, index - 1, Values.PHASE);
    series.setDouble(index, Values.PHASE, phase);
    // A falling phase gives a positive delta, floored at 1 degree. With fast 0.5, a delta of 5
    // gives alpha 0.1, while a delta of 20 gives 0.025, which is raised to a slow limit of 0.05.
    double delta = Math.max(1, v(series, index - 1, Values.PHASE) - phase);
    double alpha = Math.max(decimal("slowLimit"), decimal("fastLimit") / delta);
    // With no MAMA before, the previous value is the price, so the first MAMA equals the input.
    // FAMA likewise starts from MAMA.
    double mama = alpha * price + (1 - alpha) * series.getDouble(index - 1, Values.MAMA, price);
    double fama = 0.5 * alpha * mama + (1 - 0.5 * alpha) * series.getDouble(index - 1, Values.FAMA, mama);
    series.setDouble(index, Values.MAMA, mama);
    series.setDouble(index, Values.FAMA, fama);
    boolean buy = crossedAbove(series, index, Values.MAMA, Values.FAMA), sell = crossedBelow(series, index, Values.MAMA, Values.FAMA);
    signal(ctx, index, buy, sell, mama, get(buy ? "MSG_MAMA_ABOVE_FAMA" : "MSG_MAMA_BELOW_FAMA", Util.round(mama, 4)));
    series.setComplete(index);
  }
}
