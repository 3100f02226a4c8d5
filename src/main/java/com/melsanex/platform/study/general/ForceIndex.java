/*
 * Stores each bar's raw force (the close change times volume) under RAW, and draws its EMA over
 * the period as FI. RAW has no line and serves only as the EMA's source.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Elder's Force Index: the change of the close times the volume, smoothed by an EMA. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_FORCE_INDEX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_FORCE_INDEX",
    label="LBL_FORCE_INDEX",
    desc="DESC_FORCE_INDEX",
    requiresVolume=true,
    studyOverlay=true)
public class ForceIndex extends StudyBase
{
  enum Values { FI, RAW }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 13);
    label(Inputs.PERIOD);
    line(Values.FI, "LBL_FORCE_INDEX");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    // The first bar has no earlier close to subtract.
    if (index < 1) return;
    DataSeries series = ctx.getDataSeries();
    // RAW must be stored before the EMA reads it. For example, a close of 101 after 100 on volume
    // 5000 gives 5000.
    series.setDouble(index, Values.RAW, ((double)series.getClose(index) - series.getClose(index - 1)) * series.getVolume(index));
    Double fi = ema(series, index, integer(Inputs.PERIOD), Values.RAW);
    if (fi == null) return;
    series.setDouble(index, Values.FI, fi);
    series.setComplete(index);
  }
}
