package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.study.StudyBase;

/**
 * A study of the trades of each bar. Bars not yet computed are rebuilt from the instrument's
 * historical ticks (each tick to the bar whose time holds it, ticks past the last bar to the last
 * bar, as BarTickHandler does); after that the live ticks are added to the last bar. The bars'
 * totals are kept as values of the series, and the study's values computed from them.
 */
abstract class TickStudy extends StudyBase
{
  /** The last bar rebuilt from history; the live ticks go to it. */
  private int loaded = -1;

  /** Clears the bar's totals before its ticks are added. */
  protected abstract void reset(DataSeries s, int index);

  /** Adds the trade to the bar's totals. */
  protected abstract void add(DataSeries s, int index, Tick tick);

  /** Computes the bar's values from its totals. */
  protected abstract void finish(DataSeries s, int index, DataContext ctx);

  /** Adds the value to the total stored under the key. */
  static void sum(DataSeries s, int index, Object key, double value)
  {
    s.setDouble(index, key, s.getDouble(index, key, 0) + value);
  }

  @Override
  public void clearState()
  {
    super.clearState();
    loaded = -1;
  }

  @Override
  protected void calculateValues(DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int first = 0;
    while (first < s.size() && s.isComplete(first)) first++;
    if (first >= s.size()) return;
    int from = Math.max(first, loaded + 1);
    Instrument instrument = s.getInstrument();
    if (from < s.size() && instrument != null)
    {
      for(int i = from; i < s.size(); i++) reset(s, i);
      int[] bar = { from };
      instrument.forEachTick(s.getStartTime(from), ctx.getCurrentTime() + 5 * 60 * 1000L, ctx.isRTH(), tick -> {
        while (bar[0] < s.size() - 1 && tick.getTime() >= s.getEndTime(bar[0])) bar[0]++;
        add(s, bar[0], tick);
      });
      loaded = s.size() - 1;
    }
    for(int i = first; i < s.size(); i++)
    {
      finish(s, i, ctx);
      if (i < s.size() - 1 && s.isBarComplete(i)) s.setComplete(i);
    }
  }

  @Override
  public void onTick(DataContext ctx, Tick tick)
  {
    DataSeries s = ctx.getDataSeries();
    int last = s.size() - 1;
    // A bar not rebuilt yet gets this tick from history when it is
    if (last < 0 || last != loaded || tick.getTime() < s.getStartTime(last)) return;
    if (s.getBarSize() != null && s.getBarSize().isFixedSize() && tick.getTime() >= s.getEndTime(last)) return;
    add(s, last, tick);
    finish(s, last, ctx);
  }
}
