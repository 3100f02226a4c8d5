package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Vertical Horizontal Filter: the range of the input (highest less lowest) over the period bars
 * ending at each bar, divided by the sum of the absolute bar to bar changes of the input over them.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_VHF",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VHF",
    label="LBL_VHF",
    desc="DESC_VHF",
    overlay=false,
    studyOverlay=true)
public class VerticalHorizontalFilter extends StudyBase
{
  enum Values { VHF }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 28);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.VHF, "LBL_VHF");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Object input = input(Inputs.INPUT);
    if (index - period < 0) return;
    double moves = 0;
    for(int i = index - period + 1; i <= index; i++)
    {
      Double v = s.getDouble(i, input), prev = s.getDouble(i - 1, input);
      if (v == null || prev == null) return;
      moves += Math.abs(v - prev);
    }
    if (moves == 0) return;
    s.setDouble(index, Values.VHF, (s.highest(index, period, input) - s.lowest(index, period, input)) / moves);
    s.setComplete(index);
  }
}
