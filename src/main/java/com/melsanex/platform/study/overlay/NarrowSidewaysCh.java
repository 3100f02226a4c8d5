package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Narrow Sideways Channel: where the highest high and the lowest low of the period bars ending at
 * a bar lie within the given percent of the lowest low, the channel they make is drawn at that
 * bar.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_NARROW_SIDEWAYS_CHANNEL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_NARROW_SIDEWAYS_CHANNEL",
    label="LBL_NARROW_SIDEWAYS_CHANNEL",
    desc="DESC_NARROW_SIDEWAYS_CHANNEL",
    helpLink="http://www.trading-platform.example/studies/narrow_sideways_channel.htm",
    overlay=true,
    studyOverlay=true)
public class NarrowSidewaysCh extends StudyBase
{
  enum Values { TOP, BOTTOM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 10);
    decimal("percent", "PERCENT", 2.0, 0.01, 99, 0.01);
    label(Inputs.PERIOD, "percent");
    line(Values.TOP, "TOP");
    line(Values.BOTTOM, "BOTTOM");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    if (index < period - 1) return;
    DataSeries series = ctx.getDataSeries();
    double top = series.highest(index, period, Enums.BarInput.HIGH), bottom = series.lowest(index, period, Enums.BarInput.LOW);
    boolean narrow = bottom > 0 && (top - bottom) / bottom * 100 <= decimal("percent");
    series.setDouble(index, Values.TOP, narrow ? (Double)top : null);
    series.setDouble(index, Values.BOTTOM, narrow ? (Double)bottom : null);
    series.setComplete(index);
  }
}
