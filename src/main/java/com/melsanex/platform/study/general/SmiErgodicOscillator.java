/*
 * Plots the SMI Ergodic Indicator less its signal line as bars. The true strength computation is
 * delegated to ErgodicTrueStrengthIndex.tsi, which is given this class's own keys for SMI, SIGNAL
 * and the intermediate pairs M0 to A2. This method then reads SMI back from the series and
 * subtracts the signal that tsi returns.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Blau's SMI Ergodic Oscillator: the SMI Ergodic Indicator less its signal line, drawn as bars. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SMI_ERGODIC_OSC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SMI_ERGODIC_OSC",
    label="LBL_SMI_ERGODIC_OSC",
    desc="DESC_SMI_ERGODIC_OSC",
    studyOverlay=true)
public class SmiErgodicOscillator extends StudyBase
{
  enum Values { OSC, SMI, SIGNAL, M0, A0, M1, A1, M2, A2 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "LONG_PERIOD", 20);
    integer("period2", "SHORT_PERIOD", 5);
    integer("period3", "SIGNAL_PERIOD", 5);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    bars(Values.OSC, "LBL_SMI_ERGODIC_OSC");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    // A null signal means the smoothing chain is not yet filled, so the bar is left empty.
    Double signal = ErgodicTrueStrengthIndex.tsi(this, series, index, Values.SMI, Values.SIGNAL, Values.M0, Values.A0, Values.M1, Values.A1, Values.M2, Values.A2);
    if (signal == null) return;
    // SMI is read from the key that tsi was handed. Example: an SMI of 12 and a signal of 9 give a
    // bar of 3.
    double osc = series.getDouble(index, Values.SMI) - signal;
    series.setDouble(index, Values.OSC, osc);
    // The oscillator value is passed along with its key so the bar's colour can follow it.
    color(series, index, Values.OSC, osc);
    series.setComplete(index);
  }
}
