package com.melsanex.platform.study.custom;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Drunkard's Walk (the random walk index of E. Michael Poulos): how far price went beyond what a
 * random walk would go, the largest over the lookbacks n from 2 to the period of (high - low n
 * bars back) / (average true range of n bars * sqrt(n)) for the up walk and (high n bars back -
 * low) / (the same) for the down walk.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DRUNKARD_WALK",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DRUNKARD_WALK",
    label="LBL_DRUNKARD_WALK",
    desc="DESC_DRUNKARD_WALK",
    helpLink="http://www.trading-platform.example/studies/drunkard_walk.htm",
    studyOverlay=true)
public class DrunkardWalk extends StudyBase
{
  enum Values { UP, DOWN }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 8);
    label(Inputs.PERIOD);
    line(Values.UP, "UP_WALK", defaults.getGreen());
    line(Values.DOWN, "DOWN_WALK", defaults.getRed());
    middle(1);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    if (index < period || period < 2) return;
    double up = 0, down = 0;
    for(int n = 2; n <= period; n++)
    {
      Double atr = series.atr(index, n);
      if (atr == null || atr == 0) continue;
      double unit = atr * Math.sqrt(n);
      up = Math.max(up, (series.getHigh(index) - series.getLow(index - n)) / unit);
      down = Math.max(down, (series.getHigh(index - n) - series.getLow(index)) / unit);
    }
    series.setDouble(index, Values.UP, up);
    series.setDouble(index, Values.DOWN, down);
    series.setComplete(index);
  }
}
