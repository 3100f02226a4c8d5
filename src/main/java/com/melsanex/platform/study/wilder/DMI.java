package com.melsanex.platform.study.wilder;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Wilder's Directional Movement: +DI and -DI, the Wilder-smoothed positive and negative
 * directional movement as a percent of the smoothed true range.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DMI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DMI",
    label="LBL_DMI",
    desc="DESC_DMI",
    menu="MENU_WELLES_WILDER",
    overlay=false,
    studyOverlay=true)
public class DMI extends StudyBase
{
  enum Values { PDI, NDI, PDM, NDM, TR, DX }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.PDI, "PDI", defaults.getGreen());
    line(Values.NDI, "NDI", defaults.getRed());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    if (di(series, index, integer(Inputs.PERIOD), Values.PDM, Values.NDM, Values.TR, Values.PDI, Values.NDI) == null) return;
    series.setComplete(index);
  }

  /**
   * +DI and -DI at the bar, stored under pdi and ndi, with the directional movements and the true
   * range stored under their keys for the smoothing; null until the smoothing has values.
   */
  static double[] di(DataSeries series, int index, int period, Object pdm, Object ndm, Object tr, Object pdi, Object ndi)
  {
    Float p = series.getPositiveDM(index), n = series.getNegativeDM(index), t = series.getTrueRange(index);
    if (p == null || n == null || t == null) return null;
    series.setDouble(index, pdm, (double)p);
    series.setDouble(index, ndm, (double)n);
    series.setDouble(index, tr, (double)t);
    Double sp = series.smma(index, period, pdm), sn = series.smma(index, period, ndm), st = series.smma(index, period, tr);
    if (sp == null || sn == null || st == null) return null;
    double[] v = { st == 0 ? 0 : 100 * sp / st, st == 0 ? 0 : 100 * sn / st };
    series.setDouble(index, pdi, v[0]);
    series.setDouble(index, ndi, v[1]);
    return v;
  }

  /**
   * DX, 100 * |+DI - -DI| / (+DI + -DI) (0 without movement), stored under dx; null until DMI has
   * values.
   */
  static Double dx(DataSeries series, int index, int period, Object pdm, Object ndm, Object tr, Object pdi, Object ndi, Object dx)
  {
    double[] v = di(series, index, period, pdm, ndm, tr, pdi, ndi);
    if (v == null) return null;
    double d = v[0] + v[1] == 0 ? 0 : 100 * Math.abs(v[0] - v[1]) / (v[0] + v[1]);
    series.setDouble(index, dx, d);
    return d;
  }
}
