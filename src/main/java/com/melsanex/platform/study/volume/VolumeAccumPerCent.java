package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Volume Accumulation Percent: over the period, the sum of each bar's volume times where its close
 * stands in its range (((close - low) - (high - close)) / (high - low), -1 to 1) divided by the sum
 * of the volume, in percent.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_VOLUME_ACCUM_PERCENT",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VOLUME_ACCUM_PERCENT",
    label="LBL_VAP",
    desc="DESC_VOLUME_ACCUM_PERCENT",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class VolumeAccumPerCent extends StudyBase
{
  enum Values { VAP }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 21);
    label(Inputs.PERIOD);
    line(Values.VAP, "LBL_VAP");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    if (index - period + 1 < 0) return;
    double sum = 0, volume = 0;
    for(int i = index - period + 1; i <= index; i++)
    {
      double h = s.getHigh(i), l = s.getLow(i), c = s.getClose(i), v = s.getVolume(i);
      if (h > l) sum += v * ((c - l) - (h - c)) / (h - l);
      volume += v;
    }
    if (volume == 0) return;
    s.setDouble(index, Values.VAP, 100 * sum / volume);
    s.setComplete(index);
  }
}
