package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.TickOperation;

/**
 * Rebuilds the study's imprint bars from historical ticks, starting at a bar of the series: each
 * tick goes to the bar whose time span holds it (ticks past the last bar go to the last bar). The
 * first tick of each bar starts it afresh, so a replay replaces what an earlier one built.
 */
class BarTickHandler implements TickOperation
{
  private final VolumeImprintStudy study;
  private final DataSeries series;
  private final boolean rth;
  private final Instrument instrument;
  private final int tickInterval;
  private int index;
  private ImprintBar bar;

  BarTickHandler(VolumeImprintStudy study, int index, DataSeries series, boolean rth)
  {
    this.study = study;
    this.index = index;
    this.series = series;
    this.rth = rth;
    this.instrument = series.getInstrument();
    this.tickInterval = study.getSettings().getInteger(VolumeImprintStudy.keyTickInterval, 1);
  }

  @Override
  public void onTick(Tick tick)
  {
    // With RTH data only the ticks of the regular hours count; else each tick that a bar of the
    // chart holds (imported ticks may lie outside the instrument's hours)
    if (rth && !instrument.isInsideTradingHours(tick.getTime(), false)) return;
    int last = series.size() - 1;
    while (index < last && tick.getTime() >= series.getEndTime(index))
    {
      index++;
      bar = null;
    }
    if (index > last || tick.getTime() < series.getStartTime(index)) return;
    if (bar == null)
    {
      bar = new ImprintBar(series.getStartTime(index), series.getEndTime(index), instrument, tickInterval);
      study.bars.put(bar.getStartTime(), bar);
      study.currentBar = bar;
    }
    bar.addTick(tick);
  }
}
