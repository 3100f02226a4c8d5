package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * Delta volume: each bar's volume traded at the ask less its volume traded at the bid, drawn as
 * bars in the up color above 0 and the down color below.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DELTA_VOLUME",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DELTA_VOLUME",
    label="LBL_DELTA_VOLUME",
    desc="DESC_DELTA_VOLUME",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    requiresBidAskHistory=true,
    overlay=false,
    studyOverlay=true)
public class DeltaVolume extends BidAskVolume
{
  enum Values { DELTA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    bars(Values.DELTA, "LBL_DELTA_VOLUME");
    middle(0);
    desc.getDefaultPlot().setFormatMK(true);
  }

  @Override
  protected void finish(DataSeries s, int index, DataContext ctx)
  {
    double delta = delta(s, index);
    s.setDouble(index, Values.DELTA, delta);
    color(s, index, Values.DELTA, delta);
  }
}
