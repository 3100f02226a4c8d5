/*
 * Reuses the static tsi routine of ErgodicTrueStrengthIndex, passing this study for its settings
 * along with its own keys. It then plots the TSI, its signal and their difference as a histogram.
 * tsi stores TSI and SIGNAL and returns the signal, or null if no signal exists yet.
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
 * Ergodic TSI, second form: Blau's ergodic True Strength Index and its signal line, with their
 * difference (the ergodic oscillator) drawn as bars.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ERGODIC_TSI_TWO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ERGODIC_TSI_TWO",
    label="LBL_ERGODIC_TSI_TWO",
    desc="DESC_ERGODIC_TSI_TWO",
    studyOverlay=true)
public class ErgodicTsiTwo extends StudyBase
{
  /**
   * M0 through A2 are the working keys tsi hands to blau; OSC holds the histogram value.
   */
  enum Values { TSI, SIGNAL, OSC, M0, A0, M1, A1, M2, A2 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    // These settings keys match those tsi reads through the study: INPUT, PERIOD, period2 and
    // period3.
    integer(Inputs.PERIOD, "LONG_PERIOD", 32);
    integer("period2", "SHORT_PERIOD", 5);
    integer("period3", "SIGNAL_PERIOD", 5);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    line(Values.TSI, "LBL_ERGODIC_TSI");
    line(Values.SIGNAL, "SIGNAL");
    bars(Values.OSC, "HISTOGRAM");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double signal = ErgodicTrueStrengthIndex.tsi(this, series, index, Values.TSI, Values.SIGNAL, Values.M0, Values.A0, Values.M1, Values.A1, Values.M2, Values.A2);
    if (signal == null) return;
    // TSI is read back from the series because tsi returns only the signal, and a signal is
    // returned only after TSI has been stored. Example: TSI 12 and a signal of 9 give 3.
    double osc = series.getDouble(index, Values.TSI) - signal;
    series.setDouble(index, Values.OSC, osc);
    color(series, index, Values.OSC, osc);
    series.setComplete(index);
  }
}
