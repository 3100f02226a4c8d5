package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Ehlers' signal to noise ratio in decibels: the power of the input's cycle (I1 squared plus Q1
 * squared of its Hilbert transform, see EhlersHilbert) against the square of the smoothed bar range
 * (0.2 new, 0.8 previous), as 10 log10 of their ratio plus 6, smoothed by a quarter.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SIGNAL_TO_NOISE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SIGNAL_TO_NOISE",
    label="LBL_SNR",
    desc="DESC_SIGNAL_TO_NOISE",
    overlay=false,
    studyOverlay=true)
public class SignalToNoiseRatio extends StudyBase
{
  enum Values { SNR, RANGE }

  private final EhlersHilbert hilbert = new EhlersHilbert("SignalToNoiseRatio");

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    label(Inputs.INPUT);
    line(Values.SNR, "LBL_SNR");
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(50); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    if (!hilbert.compute(s, index, input(Inputs.INPUT))) return;
    double range = smooth(s, index, Values.RANGE, s.getHigh(index) - s.getLow(index), 0.2);
    double i1 = hilbert.get(s, index, "I1"), q1 = hilbert.get(s, index, "Q1"), prev = s.getDouble(index - 1, Values.SNR, 0);
    double snr = range > 0 && i1 * i1 + q1 * q1 > 0 ? 0.25 * (10 * Math.log10((i1 * i1 + q1 * q1) / (range * range)) + 6) + 0.75 * prev : prev;
    s.setDouble(index, Values.SNR, snr);
    s.setComplete(index);
  }
}
