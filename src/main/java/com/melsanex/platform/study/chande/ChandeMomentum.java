/*
 * Computes the Chande Momentum Oscillator of the chosen bar input through the inherited cmo helper
 * and stores it as CMO. It is plotted against guides at 50, 0 and -50 on a scale from -100 to 100.
 */
package com.melsanex.platform.study.chande;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Chande Momentum Oscillator: 100 * (the sum of the input's rises - the sum of its falls) / (the
 * sum of both) over the period.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CMO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CMO",
    label="LBL_CMO",
    desc="DESC_CMO",
    helpLink="http://www.trading-platform.example/studies/chande_momentum_oscillator.htm",
    studyOverlay=true)
public class ChandeMomentum extends StudyBase
{
  enum Values { CMO }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.CMO, "LBL_CMO");
    guides(50, 0, -50);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    // With rises summing 6 and falls summing 2 over the period, 100 * (6 - 2) / 8 gives 50.
    Double cmo = cmo(series, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    // When cmo yields null for this bar, nothing is stored and the bar is not marked complete, so
    // no value shows there.
    if (cmo == null) return;
    series.setDouble(index, Values.CMO, cmo);
    series.setComplete(index);
  }
}
