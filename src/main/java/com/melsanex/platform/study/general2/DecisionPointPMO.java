/*
 * Computes the one bar percent change of the input, runs it through two successive smoothing
 * passes to get the PMO, and takes an EMA of that as the signal. The ema call reads the PMO key,
 * which this method writes only by passing it to smooth, so the smoothing must come first.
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
 * DecisionPoint Price Momentum Oscillator: the one bar rate of change of the input in percent,
 * smoothed with a factor of 2 / period, times 10, smoothed again with 2 / period2; the signal is an
 * EMA of the PMO over period3.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PMO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PMO",
    label="LBL_PMO",
    desc="DESC_PMO",
    overlay=false,
    studyOverlay=true)
public class DecisionPointPMO extends StudyBase
{
  enum Values { PMO, SIGNAL, ROC1 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "SMOOTHING_PERIOD", 35);
    integer("period2", "SMOOTHING_PERIOD2", 20);
    integer("period3", "SIGNAL_PERIOD", 10);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    line(Values.PMO, "LBL_PMO");
    line(Values.SIGNAL, "SIGNAL");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double v = s.getDouble(index, input(Inputs.INPUT)), prev = s.getDouble(index - 1, input(Inputs.INPUT));
    // A zero previous value would make the division below undefined, so the bar is skipped.
    if (v == null || prev == null || prev == 0) return;
    // Using 2.0 keeps the factor fractional; the default period of 35 gives about 0.057. An input
    // rising from 100 to 101 feeds 1 percent into this pass.
    double roc = smooth(s, index, Values.ROC1, (v / prev - 1) * 100, 2.0 / integer(Inputs.PERIOD));
    // The default period2 of 20 gives a factor of 0.1.
    double pmo = smooth(s, index, Values.PMO, 10 * roc, 2.0 / integer("period2"));
    Double signal = ema(s, index, integer("period3"), Values.PMO);
    if (signal == null) return;
    s.setDouble(index, Values.SIGNAL, signal);
    s.setComplete(index);
  }
}
