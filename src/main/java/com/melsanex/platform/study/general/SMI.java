/*
 * Computes the Stochastic Momentum Index as a chain of stored series. DIST and RANGE come from
 * each bar's high-low window. Each is smoothed by an EMA over period2 into DIST1 and RANGE1, and
 * then again over period3. Their ratio gives SMI, and an EMA of SMI over period4 gives SIGNAL.
 * Every stage writes its result before the next EMA reads it back by key, so the order of the set
 * calls matters.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Blau's Stochastic Momentum Index: the distance of the close from the midpoint of the period's
 * high-low range, double smoothed by EMAs, as a percent of half the range smoothed the same way;
 * with an EMA of it as the signal line.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SMI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SMI",
    label="LBL_SMI",
    desc="DESC_SMI",
    studyOverlay=true)
public class SMI extends StudyBase
{
  enum Values { SMI, SIGNAL, DIST, RANGE, DIST1, RANGE1 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "K_PERIOD", 10);
    integer("period2", "SMOOTHING_PERIOD", 3);
    integer("period3", "DOUBLE_SMOOTHING_PERIOD", 3);
    integer("period4", "SIGNAL_PERIOD", 3);
    label(Inputs.PERIOD, "period2", "period3", "period4");
    line(Values.SMI, "LBL_SMI");
    line(Values.SIGNAL, "SIGNAL");
    guides(40, 0, -40);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD), r = integer("period2"), s = integer("period3");
    DataSeries series = ctx.getDataSeries();
    // Bars before period - 1 cannot hold a full high-low window.
    if (index < period - 1) return;
    double hh = series.highest(index, period, Enums.BarInput.HIGH), ll = series.lowest(index, period, Enums.BarInput.LOW);
    // Example: highest high 110 and lowest low 90 put the midpoint at 100, so a close of 105 gives
    // DIST = 5 and RANGE = 20.
    series.setDouble(index, Values.DIST, series.getClose(index) - (hh + ll) / 2);
    series.setDouble(index, Values.RANGE, hh - ll);
    Double d1 = ema(series, index, r, Values.DIST), r1 = ema(series, index, r, Values.RANGE);
    if (d1 == null || r1 == null) return;
    series.setDouble(index, Values.DIST1, d1);
    series.setDouble(index, Values.RANGE1, r1);
    Double d2 = ema(series, index, s, Values.DIST1), r2 = ema(series, index, s, Values.RANGE1);
    if (d2 == null || r2 == null) return;
    // Dividing by half the range scales a close at the top of the range to +100 and one at the
    // bottom to -100. For example, d2 = 10 and r2 = 20 give 100 * 10 / 10 = 100. A zero range
    // gives 0.
    series.setDouble(index, Values.SMI, r2 == 0 ? 0 : 100 * d2 / (r2 / 2));
    Double signal = ema(series, index, integer("period4"), Values.SMI);
    if (signal == null) return;
    series.setDouble(index, Values.SIGNAL, signal);
    series.setComplete(index);
  }
}
