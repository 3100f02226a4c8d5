package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.Instrument;

import java.util.List;

/** One imprint for a whole span (the visible bars, a day, week or month), drawn at the chart's right edge. */
public class SummaryProfile extends ImprintBar
{
  public SummaryProfile(long startTime, long endTime, Instrument instrument, int tickInterval)
  {
    super(startTime, endTime, instrument, tickInterval);
  }

  /** Adds the bars that start inside the span. */
  public void addBars(List<ImprintBar> bars)
  {
    for(ImprintBar bar : bars)
      if (bar.getStartTime() >= getStartTime() && bar.getStartTime() < getEndTime()) addBar(bar);
  }

  @Override
  public boolean isSummary() { return true; }
}
