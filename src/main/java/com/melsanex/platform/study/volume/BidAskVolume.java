package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * Bid and ask volume: each bar's volume traded at the ask and its volume traded at the bid (also
 * the totals of DeltaVolume and CumulativeDelta).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_BID_ASK_VOLUME",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_BID_ASK_VOLUME",
    label="LBL_BID_ASK_VOLUME",
    desc="DESC_BID_ASK_VOLUME",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    requiresBidAskHistory=true,
    overlay=false,
    studyOverlay=true)
public class BidAskVolume extends TickStudy
{
  enum Values { ASK, BID }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    line(Values.ASK, "ASK_VOLUME", defaults.getGreen());
    line(Values.BID, "BID_VOLUME", defaults.getRed());
    desc.getDefaultPlot().setFormatMK(true);
  }

  @Override
  protected void reset(DataSeries s, int index)
  {
    s.setDouble(index, Values.ASK, 0.0);
    s.setDouble(index, Values.BID, 0.0);
  }

  @Override
  protected void add(DataSeries s, int index, Tick tick) { sum(s, index, tick.isAskTick() ? Values.ASK : Values.BID, tick.getVolume()); }

  @Override
  protected void finish(DataSeries s, int index, DataContext ctx) {}

  /** The bar's volume traded at the ask less its volume traded at the bid. */
  static double delta(DataSeries s, int index)
  {
    return s.getDouble(index, Values.ASK, 0) - s.getDouble(index, Values.BID, 0);
  }
}
