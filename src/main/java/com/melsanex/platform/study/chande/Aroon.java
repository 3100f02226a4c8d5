package com.melsanex.platform.study.chande;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Aroon (Tushar Chande): Aroon Up, 100 * (period - bars since the highest high) / period, and
 * Aroon Down, the same for the lowest low, over the period bars before the bar and the bar
 * itself.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_AROON",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_AROON",
    label="LBL_AROON",
    desc="DESC_AROON",
    helpLink="http://www.trading-platform.example/studies/aroon.htm",
    studyOverlay=true)
public class Aroon extends StudyBase
{
  enum Values { UP, DOWN }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 25);
    label(Inputs.PERIOD);
    line(Values.UP, "AROON_UP", defaults.getGreen());
    line(Values.DOWN, "AROON_DOWN", defaults.getRed());
    guides(70, 50, 30);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    if (index < period) return;
    double[] ud = aroon(ctx.getDataSeries(), index, period);
    ctx.getDataSeries().setDouble(index, Values.UP, ud[0]);
    ctx.getDataSeries().setDouble(index, Values.DOWN, ud[1]);
    ctx.getDataSeries().setComplete(index);
  }

  /** { Aroon Up, Aroon Down } at the bar; the latest of equal extremes counts. */
  static double[] aroon(DataSeries series, int index, int period)
  {
    int hi = index, lo = index;
    for(int i = index - period; i <= index; i++)
    {
      if (series.getHigh(i) >= series.getHigh(hi)) hi = i;
      if (series.getLow(i) <= series.getLow(lo)) lo = i;
    }
    return new double[] { 100.0 * (period - (index - hi)) / period, 100.0 * (period - (index - lo)) / period };
  }
}
