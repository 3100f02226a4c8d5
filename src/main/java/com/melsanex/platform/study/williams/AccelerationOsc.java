package com.melsanex.platform.study.williams;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Bill Williams' Acceleration/Deceleration Oscillator (AC): the Awesome Oscillator less its 5 bar
 * simple average, drawn as bars in the up color when it rose and the down color when it fell.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ACCELERATION_OSC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ACCELERATION_OSCILLATOR",
    label="LBL_AC",
    desc="DESC_ACCELERATION_OSCILLATOR",
    menu="MENU_BILL_WILLIAMS",
    overlay=false,
    studyOverlay=true)
public class AccelerationOsc extends StudyBase
{
  enum Values { AC, AO }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    AwesomeOsc.aoSettings(this);
    integer("period3", "SIGNAL_PERIOD", 5);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    bars(Values.AC, "LBL_AC");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double ao = AwesomeOsc.ao(this, series, index);
    if (ao == null) return;
    series.setDouble(index, Values.AO, ao);
    Double avg = sma(series, index, integer("period3"), Values.AO);
    if (avg == null) return;
    series.setDouble(index, Values.AC, ao - avg);
    colorTrend(series, index, Values.AC);
    series.setComplete(index);
  }
}
