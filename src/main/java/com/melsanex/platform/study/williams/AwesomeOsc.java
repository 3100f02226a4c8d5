package com.melsanex.platform.study.williams;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Bill Williams' Awesome Oscillator: the 5 bar simple average of the bar midpoint less the 34 bar
 * one, drawn as bars in the up color when it rose and the down color when it fell.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_AWESOME_OSC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_AWESOME_OSCILLATOR",
    label="LBL_AO",
    desc="DESC_AWESOME_OSCILLATOR",
    menu="MENU_BILL_WILLIAMS",
    overlay=false,
    studyOverlay=true)
public class AwesomeOsc extends StudyBase
{
  enum Values { AO }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    aoSettings(this);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    bars(Values.AO, "LBL_AO");
    middle(0);
  }

  static void aoSettings(StudyBase study)
  {
    study.input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    study.integer(Inputs.PERIOD, "FAST_PERIOD", 5);
    study.integer("period2", "SLOW_PERIOD", 34);
  }

  /** The awesome oscillator at the bar from the study's settings; null before the slow average. */
  static Double ao(StudyBase study, DataSeries series, int index)
  {
    Object input = study.getSettings().getInput(Inputs.INPUT, Enums.BarInput.MIDPOINT);
    Double fast = series.sma(index, study.getSettings().getInteger(Inputs.PERIOD), input);
    Double slow = series.sma(index, study.getSettings().getInteger("period2"), input);
    return fast == null || slow == null ? null : fast - slow;
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double ao = ao(this, series, index);
    if (ao == null) return;
    series.setDouble(index, Values.AO, ao);
    colorTrend(series, index, Values.AO);
    series.setComplete(index);
  }
}
