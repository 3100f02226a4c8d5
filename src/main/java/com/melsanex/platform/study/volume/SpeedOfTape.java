package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * Speed of tape: the trades per second of each bar, its number of trades over the seconds it
 * spans (for the bar still forming, the seconds it has run so far).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SPEED_OF_TAPE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SPEED_OF_TAPE",
    label="LBL_SPEED_OF_TAPE",
    desc="DESC_SPEED_OF_TAPE",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    requiresBidAskHistory=true,
    overlay=false,
    studyOverlay=true)
public class SpeedOfTape extends TickStudy
{
  enum Values { SPEED, TRADES }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    bars(Values.SPEED, "LBL_SPEED_OF_TAPE");
  }

  @Override
  protected void reset(DataSeries s, int index) { s.setDouble(index, Values.TRADES, 0.0); }

  @Override
  protected void add(DataSeries s, int index, Tick tick) { sum(s, index, Values.TRADES, 1); }

  @Override
  protected void finish(DataSeries s, int index, DataContext ctx)
  {
    long end = Math.min(s.getEndTime(index), Math.max(ctx.getCurrentTime(), s.getStartTime(index) + 1000));
    double seconds = (end - s.getStartTime(index)) / 1000.0;
    if (seconds <= 0) return;
    double speed = s.getDouble(index, Values.TRADES, 0) / seconds;
    s.setDouble(index, Values.SPEED, speed);
    colorTrend(s, index, Values.SPEED);
  }
}
