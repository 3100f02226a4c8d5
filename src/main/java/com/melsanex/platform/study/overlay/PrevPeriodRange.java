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
 * Previous Period Range: the high and the low of the previous bar of the timeframe (by default
 * the previous day), drawn over the bars of the current one.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PREV_PERIOD_RANGE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PREV_PERIOD_RANGE",
    label="LBL_PREV_PERIOD_RANGE",
    desc="DESC_PREV_PERIOD_RANGE",
    helpLink="http://www.trading-platform.example/studies/previous_period_range.htm",
    overlay=true,
    studyOverlay=true)
public class PrevPeriodRange extends StudyBase
{
  enum Values { HIGH, LOW }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    inputs.addRow(new BarSizeDescriptor("barSize", get("TIMEFRAME"), BarSize.getBarSize(Enums.BarSizeType.LINEAR, 60*24)));
    label("barSize");
    line(Values.HIGH, "PREV_HIGH", defaults.getGreen());
    line(Values.LOW, "PREV_LOW", defaults.getRed());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    float[] hlc = previous(series, ctx.getDataSeries(getSettings().getBarSize("barSize")), index);
    if (hlc == null) return;
    series.setDouble(index, Values.HIGH, (double)hlc[0]);
    series.setDouble(index, Values.LOW, (double)hlc[1]);
    series.setComplete(index, series.isBarComplete(index));
  }

  /**
   * The high, low and close of the timeframe bar before the one the chart bar at index starts
   * in; null when there is none.
   */
  static float[] previous(DataSeries series, DataSeries period, int index)
  {
    if (period == null) return null;
    int j = period.findIndex(series.getStartTime(index));
    if (j < 1) return null;
    return new float[] { period.getHigh(j - 1), period.getLow(j - 1), period.getClose(j - 1) };
  }
}
