package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Kase Dev-Stops (Cynthia Kase): the two-bar true range is averaged over the period, and its
 * standard deviation gives three stops, the average plus 1, 2.2 and 3.6 deviations, with the
 * warning line at the average alone; they trail below the close while the fast average of the
 * close is above the slow one, and above it otherwise.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_KASE_DEV_STOPS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_KASE_DEV_STOPS",
    label="LBL_KASE_DEV_STOPS",
    desc="DESC_KASE_DEV_STOPS",
    helpLink="http://www.trading-platform.example/studies/kase_dev_stops.htm",
    overlay=true,
    studyOverlay=true)
public class KaseIndicator extends StudyBase
{
  enum Values { DTR, UP, WARNING, STOP1, STOP2, STOP3 }

  static final double[] DEVIATIONS = { 0, 1, 2.2, 3.6 };

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 30);
    integer("fast", "FAST_PERIOD", 10);
    integer("slow", "SLOW_PERIOD", 21);
    label(Inputs.PERIOD, "fast", "slow");
    line(Values.WARNING, "WARNING_LINE");
    line(Values.STOP1, "DEV_STOP1");
    line(Values.STOP2, "DEV_STOP2");
    line(Values.STOP3, "DEV_STOP3");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    if (index < 2) return;
    DataSeries series = ctx.getDataSeries();
    double c2 = series.getClose(index - 2);
    double hi = Math.max(Math.max(series.getHigh(index), series.getHigh(index - 1)), c2);
    double lo = Math.min(Math.min(series.getLow(index), series.getLow(index - 1)), c2);
    series.setDouble(index, Values.DTR, hi - lo);
    int period = integer(Inputs.PERIOD);
    Double avg = ma(series, Enums.MAMethod.SMA, index, period, Values.DTR);
    Double fast = series.sma(index, integer("fast"), Enums.BarInput.CLOSE), slow = series.sma(index, integer("slow"), Enums.BarInput.CLOSE);
    if (avg == null || fast == null || slow == null) return;
    double sd = series.std(index, period, Values.DTR), close = series.getClose(index);
    boolean up = fast > slow, wasUp = series.getDouble(index - 1, Values.UP, up ? 1 : 0) > 0;
    series.setDouble(index, Values.UP, up ? 1.0 : 0.0);
    Values[] keys = { Values.WARNING, Values.STOP1, Values.STOP2, Values.STOP3 };
    for(int k = 0; k < keys.length; k++)
    {
      double dist = avg + DEVIATIONS[k] * sd;
      Double prev = up == wasUp ? series.getDouble(index - 1, keys[k]) : null;
      // A stop only moves with the trend: up under a rising market, down over a falling one.
      double stop = up ? close - dist : close + dist;
      if (prev != null) stop = up ? Math.max(prev, stop) : Math.min(prev, stop);
      series.setDouble(index, keys[k], stop);
    }
    series.setComplete(index);
  }
}
