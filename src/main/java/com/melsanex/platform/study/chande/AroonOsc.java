/*
 * Plots Aroon Up less Aroon Down, both taken from Aroon.aroon; each lies in 0 to 100, so the
 * result runs from -100 to 100.
 */
package com.melsanex.platform.study.chande;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Aroon Oscillator (Tushar Chande): Aroon Up less Aroon Down.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_AROON_OSC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_AROON_OSC",
    label="LBL_AROON_OSC",
    desc="DESC_AROON_OSC",
    helpLink="http://www.trading-platform.example/studies/aroon_oscillator.htm",
    studyOverlay=true)
public class AroonOsc extends StudyBase
{
  enum Values { OSC }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 25);
    label(Inputs.PERIOD);
    line(Values.OSC, "LBL_AROON_OSC");
    guides(50, 0, -50);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    // Aroon.aroon reads bars index - period through index, so earlier bars are skipped; with
    // period 25, the first value lands at index 25.
    if (index < period) return;
    double[] ud = Aroon.aroon(ctx.getDataSeries(), index, period);
    // With period 25, a high 5 bars back and a low 20 bars back give Up 80 and Down 20, so OSC is
    // 60.
    ctx.getDataSeries().setDouble(index, Values.OSC, ud[0] - ud[1]);
    ctx.getDataSeries().setComplete(index);
  }
}
