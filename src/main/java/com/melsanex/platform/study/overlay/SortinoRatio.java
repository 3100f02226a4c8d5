package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Sortino Ratio: the mean of the bar to bar returns of the input over the period less the target
 * return, divided by their downside deviation (the root mean square of the returns' shortfalls
 * below the target).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SORTINO_RATIO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SORTINO_RATIO",
    label="LBL_SORTINO_RATIO",
    desc="DESC_SORTINO_RATIO",
    helpLink="http://www.trading-platform.example/studies/sortino_ratio.htm",
    studyOverlay=true)
public class SortinoRatio extends StudyBase
{
  enum Values { SORTINO }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    decimal("target", "TARGET_RETURN", 0, -1, 1, 0.001);
    label(Inputs.INPUT, Inputs.PERIOD, "target");
    line(Values.SORTINO, "LBL_SORTINO_RATIO");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    int period = integer(Inputs.PERIOD);
    double target = decimal("target"), sum = 0, down = 0;
    for(int i = index - period + 1; i <= index; i++)
    {
      Double v = series.getDouble(i, input), prev = series.getDouble(i - 1, input);
      if (v == null || prev == null || prev == 0) return;
      double r = v / prev - 1;
      sum += r;
      if (r < target) down += (r - target) * (r - target);
    }
    double dd = Math.sqrt(down / period);
    // Without any shortfall the ratio is undefined and the bar is left empty.
    if (dd == 0) return;
    series.setDouble(index, Values.SORTINO, (sum / period - target) / dd);
    series.setComplete(index);
  }
}
