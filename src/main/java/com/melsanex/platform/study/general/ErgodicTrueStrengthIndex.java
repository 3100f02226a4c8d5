package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Blau's ergodic True Strength Index: 100 * the one bar momentum of the input double smoothed by
 * EMAs / its absolute value smoothed the same way, with an EMA of it as the signal line (also the
 * SMI Ergodic Indicator).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ERGODIC_TSI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ERGODIC_TSI",
    label="LBL_ERGODIC_TSI",
    desc="DESC_ERGODIC_TSI",
    studyOverlay=true)
public class ErgodicTrueStrengthIndex extends StudyBase
{
  enum Values { TSI, SIGNAL, M0, A0, M1, A1, M2, A2 }

  /** The key of the index and the default long period. */
  private final Object key;
  private final int longPeriod;

  public ErgodicTrueStrengthIndex() { this(Values.TSI, 32); }

  ErgodicTrueStrengthIndex(Object key, int longPeriod)
  {
    this.key = key;
    this.longPeriod = longPeriod;
  }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "LONG_PERIOD", longPeriod);
    integer("period2", "SHORT_PERIOD", 5);
    integer("period3", "SIGNAL_PERIOD", 5);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    line(key, getHeader().label());
    line(Values.SIGNAL, "SIGNAL");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    if (tsi(this, series, index, key, Values.SIGNAL, Values.M0, Values.A0, Values.M1, Values.A1, Values.M2, Values.A2) != null)
      series.setComplete(index);
  }

  /**
   * Stores the TSI of the study's input over its period and period2 under tsiKey and its EMA over
   * period3 under signalKey (the stages under the other keys); the signal, or null before it.
   */
  static Double tsi(StudyBase study, DataSeries series, int index, Object tsiKey, Object signalKey, Object... keys)
  {
    Object input = study.input(Inputs.INPUT);
    Double v = series.getDouble(index, input), prev = series.getDouble(index - 1, input);
    if (v == null || prev == null) return null;
    Double tsi = blau(series, index, v - prev, keys, study.integer(Inputs.PERIOD), study.integer("period2"));
    if (tsi == null) return null;
    series.setDouble(index, tsiKey, tsi);
    Double signal = ema(series, index, study.integer("period3"), tsiKey);
    if (signal != null) series.setDouble(index, signalKey, signal);
    return signal;
  }
}
