package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Ehlers' Fisher Transform of the stochastic oscillator: the input's place in the high-low range of
 * the period, scaled to -1..1 and smoothed (0.33 new, 0.67 previous, kept within +-0.999), through
 * 0.5 * ln((1 + x) / (1 - x)) smoothed by half with its previous value; the trigger is its value
 * one bar back.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_FISHER_STOCH_OSC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_FISHER_STOCH_OSC",
    label="LBL_FTSO",
    desc="DESC_FISHER_STOCH_OSC",
    overlay=false,
    studyOverlay=true)
public class FishTranStochOsc extends StudyBase
{
  enum Values { FISHER, TRIGGER, VALUE }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 10);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.FISHER, "LBL_FTSO");
    line(Values.TRIGGER, "TRIGGER");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double k = stochastic(s, index, integer(Inputs.PERIOD), input(Inputs.INPUT), Enums.BarInput.HIGH, Enums.BarInput.LOW);
    if (k == null) return;
    double v = 0.33 * 2 * (k / 100 - 0.5) + 0.67 * s.getDouble(index - 1, Values.VALUE, 0);
    v = Math.max(-0.999, Math.min(0.999, v));
    s.setDouble(index, Values.VALUE, v);
    Double prev = s.getDouble(index - 1, Values.FISHER);
    s.setDouble(index, Values.FISHER, fisher(v) + 0.5 * (prev == null ? 0 : prev));
    if (prev == null) return;
    s.setDouble(index, Values.TRIGGER, prev);
    s.setComplete(index);
  }

  /** Half the Fisher transform, 0.5 * ln((1 + x) / (1 - x)). */
  static double fisher(double x) { return 0.5 * Math.log((1 + x) / (1 - x)); }
}
