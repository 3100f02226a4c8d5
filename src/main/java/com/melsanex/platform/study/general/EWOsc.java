/*
 * Plots the fast less the slow simple average of the input, with midpoints as the default, through
 * the MACD helper. The value is drawn as bars and passed to color for each bar.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Elliott Wave Oscillator: the 5 bar less the 35 bar simple average of the bar midpoints. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_EWO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_EWO",
    label="LBL_EWO",
    desc="DESC_EWO",
    studyOverlay=true)
public class EWOsc extends StudyBase
{
  enum Values { EWO }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    // The fast and slow periods go to MACD.macd in that order, after the SMA method.
    integer(Inputs.PERIOD, "FAST_PERIOD", 5);
    integer("period2", "SLOW_PERIOD", 35);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    bars(Values.EWO, "LBL_EWO");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double ewo = MACD.macd(series, index, input(Inputs.INPUT), Enums.MAMethod.SMA, integer(Inputs.PERIOD), integer("period2"));
    // A null result leaves the bar empty and not marked complete.
    if (ewo == null) return;
    series.setDouble(index, Values.EWO, ewo);
    color(series, index, Values.EWO, ewo);
    series.setComplete(index);
  }
}
