package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Elder's SafeZone Stops: the long stop is the previous low less the factor times the average
 * downside penetration (how far lows fell below the lows before them, over the lookback), never
 * lowered over the last three bars; the short stop is the previous high plus the factor times the
 * average upside penetration, never raised over the last three bars.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ELDER_SAFEZONE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ELDER_SAFEZONE",
    label="LBL_ELDER_SAFEZONE",
    desc="DESC_ELDER_SAFEZONE",
    helpLink="http://www.trading-platform.example/studies/elder_safezone_stops.htm",
    overlay=true,
    studyOverlay=true)
public class ElderSafeZoneStops extends StudyBase
{
  enum Values { RAW_LONG, RAW_SHORT, LONG_STOP, SHORT_STOP }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "LOOKBACK", 10);
    decimal("factor", "FACTOR", 2.5, 0.1, 99, 0.1);
    label(Inputs.PERIOD, "factor");
    line(Values.LONG_STOP, "LONG_STOP", defaults.getRed());
    line(Values.SHORT_STOP, "SHORT_STOP", defaults.getGreen());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    if (index < period + 1) return;
    DataSeries series = ctx.getDataSeries();
    double down = 0, up = 0;
    int downs = 0, ups = 0;
    for(int i = index - period; i < index; i++)
    {
      double dl = series.getLow(i - 1) - series.getLow(i), dh = series.getHigh(i) - series.getHigh(i - 1);
      if (dl > 0) { down += dl; downs++; }
      if (dh > 0) { up += dh; ups++; }
    }
    double f = decimal("factor");
    series.setDouble(index, Values.RAW_LONG, series.getLow(index - 1) - f * (downs == 0 ? 0 : down / downs));
    series.setDouble(index, Values.RAW_SHORT, series.getHigh(index - 1) + f * (ups == 0 ? 0 : up / ups));
    series.setDouble(index, Values.LONG_STOP, series.highest(index, 3, Values.RAW_LONG));
    series.setDouble(index, Values.SHORT_STOP, series.lowest(index, 3, Values.RAW_SHORT));
    series.setComplete(index);
  }
}
