package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Percentage Trailing Stops: a stop the given percent of the close from it, trailing below rising
 * closes and above falling ones; the close crossing the stop turns it to the other side and is a
 * buy or sell signal.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PERCENTAGE_TRAILING_STOPS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PERCENTAGE_TRAILING_STOPS",
    label="LBL_PERCENTAGE_TRAILING_STOPS",
    desc="DESC_PERCENTAGE_TRAILING_STOPS",
    helpLink="http://www.trading-platform.example/studies/percentage_trailing_stops.htm",
    overlay=true,
    studyOverlay=true,
    signals=true)
public class PercentageTrailingStops extends StudyBase
{
  enum Values { STOP }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    decimal("percent", "PERCENT", 5.0, 0.01, 99, 0.01);
    label("percent");
    line(Values.STOP, "LBL_PERCENTAGE_TRAILING_STOPS");
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    AtrTrailingStop.trail(this, ctx, index, ctx.getDataSeries().getClose(index) * decimal("percent") / 100, Values.STOP);
  }
}
