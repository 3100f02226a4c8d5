package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Volume Price Confirmation Indicator (Dormeier): VPC (the long volume weighted average of the
 * input less its long simple average) times VPR (the short volume weighted average over the short
 * simple average) times VM (the short average volume over the long average volume).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_VPCI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VPCI",
    label="LBL_VPCI",
    desc="DESC_VPCI",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class Vpci extends StudyBase
{
  enum Values { VPCI }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "SHORT_PERIOD", 5);
    integer("period2", "LONG_PERIOD", 20);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.VPCI, "LBL_VPCI");
    middle(0);
  }

  /**
   * The simple average of the input, the volume weighted one and the average volume over the
   * period; null if one is missing.
   */
  static double[] averages(DataSeries s, int index, int period, Object input)
  {
    if (index - period + 1 < 0) return null;
    double sum = 0, weighted = 0, volume = 0;
    for(int i = index - period + 1; i <= index; i++)
    {
      Double v = s.getDouble(i, input);
      if (v == null) return null;
      sum += v;
      weighted += v * s.getVolume(i);
      volume += s.getVolume(i);
    }
    return volume == 0 ? null : new double[] { sum / period, weighted / volume, volume / period };
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    double[] sh = averages(s, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    double[] lg = averages(s, index, integer("period2"), input(Inputs.INPUT));
    if (sh == null || lg == null || sh[0] == 0 || lg[2] == 0) return;
    s.setDouble(index, Values.VPCI, (lg[1] - lg[0]) * (sh[1] / sh[0]) * (sh[2] / lg[2]));
    s.setComplete(index);
  }
}
