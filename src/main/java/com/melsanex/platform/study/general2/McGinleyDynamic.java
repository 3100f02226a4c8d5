/*
 * Computes a moving average of the chosen input that adjusts its own speed, one bar at a time.
 * Each bar reads the MD value stored on the bar before, so bars must be calculated in increasing
 * index order. Until a nonzero previous value exists, the value is the simple average of the input
 * over the period.
 */
package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * McGinley Dynamic: MD = MD1 + (input - MD1) / (period * (input / MD1)^4), starting from the simple
 * average of the input over the period.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MCGINLEY_DYNAMIC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MCGINLEY_DYNAMIC",
    label="LBL_MCGINLEY",
    desc="DESC_MCGINLEY_DYNAMIC",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    studyOverlay=true)
public class McGinleyDynamic extends StudyBase
{
  enum Values { MD }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 10);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.MD, "LBL_MCGINLEY");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Double v = s.getDouble(index, input(Inputs.INPUT)), prev = s.getDouble(index - 1, Values.MD);
    if (v == null) return;
    // The simple average is only the seed, used when there is no nonzero previous MD. It can be
    // null early on; then nothing is stored, and the next bar tries to seed again.
    Double md = s.sma(index, period, input(Inputs.INPUT));
    // Example: prev 100, input 110, period 10 gives 1.1^4 = 1.4641, a divisor of 14.641 and a step
    // of 10 / 14.641 ≈ 0.683, so MD ≈ 100.683. The zero check keeps v / prev from dividing by
    // zero.
    if (prev != null && prev != 0) md = prev + (v - prev) / (period * Math.pow(v / prev, 4));
    if (md == null) return;
    s.setDouble(index, Values.MD, md);
    s.setComplete(index);
  }
}
