package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Support/Resistance: the resistance is the latest swing high, a high above the highs of the
 * strength bars on each side of it, and the support the latest swing low, a low below the lows of
 * the strength bars on each side; a swing is known strength bars after it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SUPPORT_RESISTANCE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SUPPORT_RESISTANCE",
    label="LBL_SUPPORT_RESISTANCE",
    desc="DESC_SUPPORT_RESISTANCE",
    helpLink="http://www.trading-platform.example/studies/support_resistance.htm",
    overlay=true,
    studyOverlay=true)
public class SupportResistance extends StudyBase
{
  enum Values { RESISTANCE, SUPPORT }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer("strength", "STRENGTH", 5);
    label("strength");
    line(Values.RESISTANCE, "RESISTANCE", defaults.getRed());
    line(Values.SUPPORT, "SUPPORT", defaults.getGreen());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int n = integer("strength"), k = index - n;
    if (k - n < 0) return;
    boolean high = true, low = true;
    for(int i = k - n; i <= k + n; i++)
    {
      if (i == k) continue;
      if (series.getHigh(i) >= series.getHigh(k)) high = false;
      if (series.getLow(i) <= series.getLow(k)) low = false;
    }
    Double r = high ? (Double)(double)series.getHigh(k) : series.getDouble(index - 1, Values.RESISTANCE);
    Double s = low ? (Double)(double)series.getLow(k) : series.getDouble(index - 1, Values.SUPPORT);
    series.setDouble(index, Values.RESISTANCE, r);
    series.setDouble(index, Values.SUPPORT, s);
    series.setComplete(index);
  }
}
