package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * On Balance Volume: the running sum of the volume, added on a bar whose input rose and taken away
 * on one whose input fell. VolumePriceTrend and MultVoteObv sum their own steps the same way.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_OBV",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_OBV",
    label="LBL_OBV",
    desc="DESC_OBV",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class OnBalanceVolume extends StudyBase
{
  enum Values { OBV }

  /** The key of the running sum. */
  private final Object key;

  public OnBalanceVolume() { this(Values.OBV); }

  OnBalanceVolume(Object key) { this.key = key; }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    label(Inputs.INPUT);
    line(key, getHeader().label());
    desc.getDefaultPlot().setFormatMK(true);
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(2); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double v = s.getDouble(index, input(Inputs.INPUT)), prev = s.getDouble(index - 1, input(Inputs.INPUT));
    if (v == null) return;
    double step = prev == null ? 0 : step(s, index, v, prev);
    s.setDouble(index, key, s.getDouble(index - 1, key, 0) + step);
    s.setComplete(index);
  }

  /** What the bar adds to the sum, from its input and the one of the bar before. */
  double step(DataSeries s, int index, double v, double prev)
  {
    return Math.signum(v - prev) * s.getVolume(index);
  }
}
