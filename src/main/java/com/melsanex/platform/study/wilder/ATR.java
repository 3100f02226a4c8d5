/*
 * Computes Wilder's ATR. Each bar's true range is stored in the series and then smoothed by
 * Wilder's method over the period, and the result is the plotted line. The static atr lets other
 * studies, such as VolatilityIndex, reuse this step with their own key for the true range.
 */
package com.melsanex.platform.study.wilder;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Wilder's Average True Range: the true range smoothed by Wilder's method over the period. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ATR",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ATR",
    label="LBL_ATR",
    desc="DESC_ATR",
    menu="MENU_WELLES_WILDER",
    overlay=false,
    studyOverlay=true)
public class ATR extends StudyBase
{
  enum Values { ATR, TR }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.ATR, "LBL_ATR");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double atr = atr(series, index, integer(Inputs.PERIOD), Values.TR);
    if (atr == null) return;
    series.setDouble(index, Values.ATR, atr);
    series.setComplete(index);
  }

  /** Wilder's ATR at the bar, with the true range stored under trKey. */
  public static Double atr(DataSeries series, int index, int period, Object trKey)
  {
    Float tr = series.getTrueRange(index);
    if (tr == null) return null;
    // The true range is stored before smoothing because the smoothing reads it at this and earlier
    // bars under trKey. A missing true range gives no ATR and leaves the bar incomplete.
    series.setDouble(index, trKey, (double)tr);
    return series.smma(index, period, trKey);
  }
}
