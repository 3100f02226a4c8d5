/*
 * Computes a moving average of the input by the chosen method, then six levels at fixed percentage
 * multiples of it. Level k above is ma × (1 + k × step) and level k below is ma × (1 − k × step).
 * With an average of 100 and a step of 1 percent, the levels are 101, 102 and 103 above and 99, 98
 * and 97 below.
 */
package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Multi-level indicator: a moving average of the input with three levels above and three below it,
 * each the percent step further from the average.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MULTI_LEVEL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MULTI_LEVEL",
    label="LBL_MULTI_LEVEL",
    desc="DESC_MULTI_LEVEL",
    overlay=true,
    studyOverlay=true)
public class MultiLevelInd extends StudyBase
{
  enum Values { MA, UP1, UP2, UP3, DOWN1, DOWN2, DOWN3 }

  final static String STEP = "step";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "PERIOD", 20);
    // The step is entered in percent, from 0.01 to 100. At 100 the first lower level is 0, and the
    // lower ones go negative.
    decimal(STEP, "PERCENT_STEP", 1, 0.01, 100, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, STEP);
    line(Values.MA, "MA");
    line(Values.UP1, "LEVEL_UP1", defaults.getGreen());
    line(Values.UP2, "LEVEL_UP2", defaults.getGreen());
    line(Values.UP3, "LEVEL_UP3", defaults.getGreen());
    line(Values.DOWN1, "LEVEL_DOWN1", defaults.getRed());
    line(Values.DOWN2, "LEVEL_DOWN2", defaults.getRed());
    line(Values.DOWN3, "LEVEL_DOWN3", defaults.getRed());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double ma = s.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    // Until the average exists, no level is written and the bar is not marked complete.
    if (ma == null) return;
    // Converts the percent to a fraction, so 1 becomes 0.01.
    double step = decimal(STEP) / 100;
    s.setDouble(index, Values.MA, ma);
    // Paired arrays: index k holds level k + 1 on each side, which gives the multiplier (k + 1) ×
    // step below.
    Values[] up = { Values.UP1, Values.UP2, Values.UP3 }, down = { Values.DOWN1, Values.DOWN2, Values.DOWN3 };
    for(int k = 0; k < 3; k++)
    {
      s.setDouble(index, up[k], ma * (1 + (k + 1) * step));
      s.setDouble(index, down[k], ma * (1 - (k + 1) * step));
    }
    s.setComplete(index);
  }
}
