/*
 * Takes the upper and lower projection bands from ProjectionOscillator.bands for the period. It
 * plots their gap as a percent of their midpoint, 200 × (upper - lower) / (upper + lower). Bars
 * without bands, or whose bands sum to zero, are left empty.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Widner's Projection Bandwidth: 200 * (upper - lower) / (upper + lower) projection band. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PROJECTION_BANDWIDTH",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PROJECTION_BANDWIDTH",
    label="LBL_PROJECTION_BANDWIDTH",
    desc="DESC_PROJECTION_BANDWIDTH",
    studyOverlay=true)
public class ProgBandwidth extends StudyBase
{
  enum Values { PBW }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.PBW, "LBL_PROJECTION_BANDWIDTH");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    double[] pb = ProjectionOscillator.bands(series, index, integer(Inputs.PERIOD));
    // bands returns null for a period below 2 or before period - 1 bars, and a zero sum would make
    // the divisor zero.
    if (pb == null || pb[0] + pb[1] == 0) return;
    // For example, an upper band of 105 and a lower band of 95 give 200 × 10 / 200 = 10, a width
    // of 10 percent of their midpoint of 100.
    series.setDouble(index, Values.PBW, 200 * (pb[0] - pb[1]) / (pb[0] + pb[1]));
    series.setComplete(index);
  }
}
