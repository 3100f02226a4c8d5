package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Ehlers' Center of Gravity oscillator: minus the sum of the input weighted by its position back
 * from the bar (1 for the bar itself) over the sum of the input, for the period bars ending at the
 * bar, plus (period + 1) / 2 to center it; the trigger is its value one bar back.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CENTER_OF_GRAVITY",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CENTER_OF_GRAVITY",
    label="LBL_COG",
    desc="DESC_CENTER_OF_GRAVITY",
    overlay=false,
    studyOverlay=true)
public class CenterOfGravity extends StudyBase
{
  enum Values { CG, TRIGGER }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    integer(Inputs.PERIOD, "PERIOD", 10);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.CG, "LBL_COG");
    line(Values.TRIGGER, "TRIGGER");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    if (index - period + 1 < 0) return;
    double num = 0, den = 0;
    for(int k = 0; k < period; k++)
    {
      Double p = s.getDouble(index - k, input(Inputs.INPUT));
      if (p == null) return;
      num += (k + 1) * p;
      den += p;
    }
    if (den == 0) return;
    s.setDouble(index, Values.CG, -num / den + (period + 1) / 2.0);
    Double prev = s.getDouble(index - 1, Values.CG);
    if (prev == null) return;
    s.setDouble(index, Values.TRIGGER, prev);
    s.setComplete(index);
  }
}
