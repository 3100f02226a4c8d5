package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * Cumulative delta: the running sum, from the first bar computed, of each bar's volume traded at
 * the ask less its volume traded at the bid.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CUMULATIVE_DELTA",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CUMULATIVE_DELTA",
    label="LBL_CUMULATIVE_DELTA",
    desc="DESC_CUMULATIVE_DELTA",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    requiresBidAskHistory=true,
    overlay=false,
    studyOverlay=true)
public class CumulativeDelta extends BidAskVolume
{
  enum Values { CUMULATIVE_DELTA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    line(Values.CUMULATIVE_DELTA, "LBL_CUMULATIVE_DELTA");
    middle(0);
    desc.getDefaultPlot().setFormatMK(true);
  }

  @Override
  protected void finish(DataSeries s, int index, DataContext ctx)
  {
    double delta = delta(s, index);
    s.setDouble(index, Values.CUMULATIVE_DELTA, s.getDouble(index - 1, Values.CUMULATIVE_DELTA, 0) + delta);
  }
}
