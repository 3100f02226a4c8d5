package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.desc.ShadeDescriptor;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Ichimoku Kinko Hyo (Goichi Hosoda): the conversion line (tenkan-sen) and base line (kijun-sen),
 * midpoints of the highest high and lowest low over their periods; leading span A, their mean,
 * and leading span B, the midpoint over the longest period, both drawn the base period ahead with
 * the cloud between them; and the lagging span, the close drawn the base period back.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ICHIMOKU",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ICHIMOKU",
    label="LBL_ICHIMOKU",
    desc="DESC_ICHIMOKU",
    helpLink="http://www.trading-platform.example/studies/ichimoku_kinko_hyo.htm",
    overlay=true,
    studyOverlay=true)
public class IchimokuKinkoHyo extends StudyBase
{
  enum Values { TENKAN, KIJUN, SPAN_A, SPAN_B, CHIKOU }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "TENKAN_PERIOD", 9);
    integer("period2", "KIJUN_PERIOD", 26);
    integer("period3", "SENKOU_PERIOD", 52);
    label(Inputs.PERIOD, "period2", "period3");
    line(Values.TENKAN, "TENKAN_SEN");
    line(Values.KIJUN, "KIJUN_SEN");
    line(Values.SPAN_A, "SENKOU_SPAN_A", defaults.getGreen());
    line(Values.SPAN_B, "SENKOU_SPAN_B", defaults.getRed());
    line(Values.CHIKOU, "CHIKOU_SPAN");
    // The cloud fills between the two leading spans (the third and fourth paths).
    tab.addGroup(get("SHADING")).addRow(new ShadeDescriptor("cloud", get("CLOUD"), Inputs.LINE + 3, Inputs.LINE + 4, Enums.ShadeType.BOTH, defaults.getTopFillColor(), true, true));
  }

  /** The midpoint of the highest high and the lowest low of the period bars ending at index. */
  private static double mid(DataSeries series, int index, int period)
  {
    return (series.highest(index, period, Enums.BarInput.HIGH) + series.lowest(index, period, Enums.BarInput.LOW)) / 2;
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int t = integer(Inputs.PERIOD), k = integer("period2"), s = integer("period3");
    if (index >= k) series.setDouble(index - k, Values.CHIKOU, (double)series.getClose(index));
    if (index < t - 1) return;
    double tenkan = mid(series, index, t);
    series.setDouble(index, Values.TENKAN, tenkan);
    if (index < k - 1) return;
    double kijun = mid(series, index, k);
    series.setDouble(index, Values.KIJUN, kijun);
    series.setDouble(index + k, Values.SPAN_A, (tenkan + kijun) / 2);
    if (index < s - 1) return;
    series.setDouble(index + k, Values.SPAN_B, mid(series, index, s));
    series.setComplete(index);
  }
}
