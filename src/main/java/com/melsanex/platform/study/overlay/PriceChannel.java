package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Price Channel: the highest high and the lowest low of the period bars before the bar (the bar
 * itself left out, so a close can break out of the channel), and their midpoint.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PRICE_CHANNEL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PRICE_CHANNEL",
    label="LBL_PRICE_CHANNEL",
    desc="DESC_PRICE_CHANNEL",
    helpLink="http://www.trading-platform.example/studies/price_channel.htm",
    overlay=true,
    studyOverlay=true)
public class PriceChannel extends StudyBase
{
  enum Values { TOP, MID, BOTTOM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.PERIOD);
    line(Values.TOP, "TOP");
    line(Values.MID, "MIDDLE");
    line(Values.BOTTOM, "BOTTOM");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    if (index < period) return;
    DataSeries series = ctx.getDataSeries();
    double top = series.highest(index - 1, period, Enums.BarInput.HIGH), bottom = series.lowest(index - 1, period, Enums.BarInput.LOW);
    series.setDouble(index, Values.TOP, top);
    series.setDouble(index, Values.BOTTOM, bottom);
    series.setDouble(index, Values.MID, (top + bottom) / 2);
    series.setComplete(index);
  }
}
