package com.melsanex.platform.study.williams;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Bill Williams' Gator Oscillator: above 0 the distance between the Alligator's jaw and teeth,
 * below 0 the distance between its teeth and lips (negated); each bar is in the up color when its
 * distance grew and the down color when it shrank.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_GATOR_OSC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_GATOR_OSCILLATOR",
    label="LBL_GATOR",
    desc="DESC_GATOR_OSCILLATOR",
    menu="MENU_BILL_WILLIAMS",
    overlay=false,
    studyOverlay=true)
public class GatorOsc extends StudyBase
{
  enum Values { UPPER, LOWER }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    Alligator.lines(this);
    label(Inputs.INPUT, Alligator.JAW_PERIOD, Alligator.TEETH_PERIOD, Alligator.LIPS_PERIOD);
    bars(Values.UPPER, "UPPER");
    bars(Values.LOWER, "LOWER");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    double[] v = Alligator.lines(this, series, index);
    if (v == null) return;
    double upper = Math.abs(v[0] - v[1]), lower = -Math.abs(v[1] - v[2]);
    series.setDouble(index, Values.UPPER, upper);
    series.setDouble(index, Values.LOWER, lower);
    Double pu = series.getDouble(index - 1, Values.UPPER), pl = series.getDouble(index - 1, Values.LOWER);
    if (pu != null) color(series, index, Values.UPPER, upper == pu ? 0 : upper - pu);
    if (pl != null) color(series, index, Values.LOWER, lower == pl ? 0 : pl - lower);
    series.setComplete(index);
  }
}
