/*
 * Plots the difference between a fast and a slow simple average of the input, obtained from the
 * MACD helper with the SMA method, together with a simple average of that difference as the
 * signal. The oscillator is stored under OSC first, because the signal average is taken over the
 * OSC key.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Raschke's 3/10 oscillator: the 3 bar less the 10 bar simple average, with a 16 bar simple average of it. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_THREE_TEN_OSC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_THREE_TEN_OSC",
    label="LBL_THREE_TEN_OSC",
    desc="DESC_THREE_TEN_OSC",
    studyOverlay=true)
public class DThreeTenOsc extends StudyBase
{
  enum Values { OSC, SIGNAL }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    // The fast and slow periods are passed to MACD.macd in that order; 3, 10 and 16 are only the
    // defaults.
    integer(Inputs.PERIOD, "FAST_PERIOD", 3);
    integer("period2", "SLOW_PERIOD", 10);
    integer("period3", "SIGNAL_PERIOD", 16);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    line(Values.OSC, "LBL_THREE_TEN_OSC");
    line(Values.SIGNAL, "SIGNAL");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double osc = MACD.macd(series, index, input(Inputs.INPUT), Enums.MAMethod.SMA, integer(Inputs.PERIOD), integer("period2"));
    // Until macd returns a value nothing is stored, so the signal's average has OSC values only
    // from that bar on.
    if (osc == null) return;
    series.setDouble(index, Values.OSC, osc);
    Double signal = ma(series, Enums.MAMethod.SMA, index, integer("period3"), Values.OSC);
    // A bar with an oscillator but no signal keeps its OSC value but is not marked complete.
    if (signal == null) return;
    series.setDouble(index, Values.SIGNAL, signal);
    series.setComplete(index);
  }
}
