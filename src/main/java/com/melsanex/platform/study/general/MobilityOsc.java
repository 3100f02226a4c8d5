package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Mobility oscillator: where the close stands against the most frequent close of the period. The
 * period's high-low range is cut into ten equal bins and the closes counted into them; the
 * oscillator is the close less the middle of the fullest bin, as a percent of the range.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MOBILITY_OSC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MOBILITY_OSC",
    label="LBL_MOBILITY_OSC",
    desc="DESC_MOBILITY_OSC",
    studyOverlay=true)
public class MobilityOsc extends StudyBase
{
  enum Values { MO }

  final static int BINS = 10;

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.PERIOD);
    line(Values.MO, "LBL_MOBILITY_OSC");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    if (index < period - 1) return;
    DataSeries series = ctx.getDataSeries();
    double hh = series.highest(index, period, Enums.BarInput.HIGH), ll = series.lowest(index, period, Enums.BarInput.LOW);
    double range = hh - ll;
    if (range == 0)
    {
      series.setDouble(index, Values.MO, 0.0);
      series.setComplete(index);
      return;
    }
    int[] counts = new int[BINS];
    for(int i = index - period + 1; i <= index; i++)
      counts[Math.min(BINS - 1, (int)((series.getClose(i) - ll) / range * BINS))]++;
    int peak = 0;
    for(int b = 1; b < BINS; b++) if (counts[b] > counts[peak]) peak = b;
    double mode = ll + (peak + 0.5) * range / BINS;
    series.setDouble(index, Values.MO, 100 * (series.getClose(index) - mode) / range);
    series.setComplete(index);
  }
}
