package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.desc.BarSizeDescriptor;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Pivot Points (floor trader's pivots): from the high, low and close of the previous bar of the
 * timeframe, the pivot P = (H + L + C) / 3, resistances R1 = 2P - L, R2 = P + (H - L), R3 = H +
 * 2(P - L) and supports S1 = 2P - H, S2 = P - (H - L), S3 = L - 2(H - P), drawn over the bars of
 * the current one.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PIVOT_POINTS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PIVOT_POINTS",
    label="LBL_PIVOT_POINTS",
    desc="DESC_PIVOT_POINTS",
    helpLink="http://www.trading-platform.example/studies/pivot_points.htm",
    overlay=true,
    studyOverlay=true)
public class PivotPoints extends StudyBase
{
  enum Values { R3, R2, R1, PP, S1, S2, S3 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    inputs.addRow(new BarSizeDescriptor("barSize", get("TIMEFRAME"), BarSize.getBarSize(Enums.BarSizeType.LINEAR, 60*24)));
    label("barSize");
    for(Values v : Values.values()) line(v, v.name(), v == Values.PP ? defaults.getLineColor() : v.name().startsWith("R") ? defaults.getRed() : defaults.getGreen());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    float[] hlc = PrevPeriodRange.previous(series, ctx.getDataSeries(getSettings().getBarSize("barSize")), index);
    if (hlc == null) return;
    double h = hlc[0], l = hlc[1], c = hlc[2], p = (h + l + c) / 3;
    series.setDouble(index, Values.PP, p);
    series.setDouble(index, Values.R1, 2 * p - l);
    series.setDouble(index, Values.S1, 2 * p - h);
    series.setDouble(index, Values.R2, p + (h - l));
    series.setDouble(index, Values.S2, p - (h - l));
    series.setDouble(index, Values.R3, h + 2 * (p - l));
    series.setDouble(index, Values.S3, l - 2 * (h - p));
    series.setComplete(index, series.isBarComplete(index));
  }
}
