package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Donchian Channel: the highest high and the lowest low of the period bars ending at the bar, and
 * their midpoint (PriceChannel: of the bars before it).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DONCHIAN_CHANNEL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DONCHIAN_CHANNEL",
    label="LBL_DONCHIAN_CHANNEL",
    desc="DESC_DONCHIAN_CHANNEL",
    helpLink="http://www.trading-platform.example/studies/donchian_channel.htm",
    overlay=true,
    studyOverlay=true)
public class DonchianChannel extends StudyBase
{
  enum Values { TOP, MID, BOTTOM }

  /** How many bars before the bar the channel's bars end. */
  private final int back;

  public DonchianChannel() { this(0); }

  DonchianChannel(int back) { this.back = back; }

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
    if (index < period - 1 + back) return;
    DataSeries series = ctx.getDataSeries();
    double top = series.highest(index - back, period, Enums.BarInput.HIGH), bottom = series.lowest(index - back, period, Enums.BarInput.LOW);
    series.setDouble(index, Values.TOP, top);
    series.setDouble(index, Values.BOTTOM, bottom);
    series.setDouble(index, Values.MID, (top + bottom) / 2);
    series.setComplete(index);
  }
}
