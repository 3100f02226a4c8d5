package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Net lines: after a run of closes lower than the one before (as many as the period), the
 * highest high of the run is a net line to break upward; after a run of higher closes, the lowest
 * low of the run is one to break downward. Each line holds until the next run replaces it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_NET_LINES",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_NET_LINES",
    label="LBL_NET_LINES",
    desc="DESC_NET_LINES",
    overlay=true,
    studyOverlay=true)
public class NetLines extends StudyBase
{
  enum Values { NET_HIGH, NET_LOW }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 3);
    label(Inputs.PERIOD);
    line(Values.NET_HIGH, "NET_HIGH", defaults.getGreen());
    line(Values.NET_LOW, "NET_LOW", defaults.getRed());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Double high = series.getDouble(index - 1, Values.NET_HIGH), low = series.getDouble(index - 1, Values.NET_LOW);
    if (index >= period)
    {
      boolean down = true, up = true;
      for(int i = index - period + 1; i <= index; i++)
      {
        down &= series.getClose(i) < series.getClose(i - 1);
        up &= series.getClose(i) > series.getClose(i - 1);
      }
      if (down) high = series.highest(index, period, Enums.BarInput.HIGH);
      if (up) low = series.lowest(index, period, Enums.BarInput.LOW);
    }
    if (high != null) series.setDouble(index, Values.NET_HIGH, high);
    if (low != null) series.setDouble(index, Values.NET_LOW, low);
    if (high != null && low != null) series.setComplete(index);
  }
}
