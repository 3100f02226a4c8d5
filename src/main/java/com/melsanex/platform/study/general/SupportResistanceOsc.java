/*
 * Maps the close's stochastic position within the period's high-low range onto a scale centred on
 * zero, and stores it as one line with guides at 80, 0 and -80. Each bar is computed on its own,
 * and nothing carries over between bars.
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
 * Support/resistance oscillator: where the close stands between support (the lowest low of the
 * period) and resistance (the highest high), from -100 at support to +100 at resistance.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SR_OSC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SR_OSC",
    label="LBL_SR_OSC",
    desc="DESC_SR_OSC",
    studyOverlay=true)
public class SupportResistanceOsc extends StudyBase
{
  enum Values { SRO }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.PERIOD);
    line(Values.SRO, "LBL_SR_OSC");
    guides(80, 0, -80);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double k = stochastic(series, index, integer(Inputs.PERIOD), Enums.BarInput.CLOSE, Enums.BarInput.HIGH, Enums.BarInput.LOW);
    // A null k means there is no position yet, so nothing is stored and the bar stays incomplete.
    if (k == null) return;
    // Rescales k so that 0 becomes -100, 50 becomes 0 and 100 becomes +100. For example, k = 90
    // gives 80, the upper guide.
    series.setDouble(index, Values.SRO, 2 * k - 100);
    series.setComplete(index);
  }
}
