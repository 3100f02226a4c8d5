/*
 * Computes the ADX. At each bar, DMI.dx stores the directional movements, true range, DI lines and
 * DX under this study's keys, and the DX series is then smoothed by Wilder's method over the same
 * period. The static adx is shared, so another study can get the ADX on its own series.
 */
package com.melsanex.platform.study.wilder;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Wilder's Average Directional Index: DX (see DMI) smoothed by Wilder's method over the period. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ADX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ADX",
    label="LBL_ADX",
    desc="DESC_ADX",
    menu="MENU_WELLES_WILDER",
    overlay=false,
    studyOverlay=true)
public class ADX extends StudyBase
{
  enum Values { ADX, PDI, NDI, PDM, NDM, TR, DX }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.ADX, "LBL_ADX");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double adx = adx(series, index, integer(Inputs.PERIOD));
    if (adx == null) return;
    series.setDouble(index, Values.ADX, adx);
    series.setComplete(index);
  }

  static Double adx(DataSeries series, int index, int period)
  {
    // DX must be stored at every bar before smoothing, because the smoothing reads the DX values
    // kept at earlier bars. Until DMI has values, no ADX is given.
    if (DMI.dx(series, index, period, Values.PDM, Values.NDM, Values.TR, Values.PDI, Values.NDI, Values.DX) == null) return null;
    return series.smma(index, period, Values.DX);
  }
}
