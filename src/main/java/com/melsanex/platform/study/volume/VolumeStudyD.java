/*
 * Counts the trades of each bar through TickStudy: reset zeroes TRADES, add raises it by one per
 * tick, and finish colors the bar by the count's trend.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.study.StudyHeader;

/** The number of trades of each bar, drawn as bars. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TRADE_COUNT",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TRADE_COUNT",
    label="LBL_TRADE_COUNT",
    desc="DESC_TRADE_COUNT",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    requiresBidAskHistory=true,
    overlay=false,
    studyOverlay=true)
public class VolumeStudyD extends TickStudy
{
  enum Values { TRADES }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    bars(Values.TRADES, "LBL_TRADE_COUNT");
    desc.getDefaultPlot().setMaxBottomValue(0);
  }

  @Override
  protected void reset(DataSeries s, int index) { s.setDouble(index, Values.TRADES, 0.0); }

  /**
   * Each tick counts once whatever its size, so ticks of 100, 5 and 1 contracts give 3.
   */
  @Override
  protected void add(DataSeries s, int index, Tick tick) { sum(s, index, Values.TRADES, 1); }

  @Override
  protected void finish(DataSeries s, int index, DataContext ctx) { colorTrend(s, index, Values.TRADES); }
}
