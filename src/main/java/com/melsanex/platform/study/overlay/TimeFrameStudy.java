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
 * Time Frame: the open, high, low and close of the bar of another timeframe that each chart bar
 * starts in, drawn over the chart bars.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TIME_FRAME",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TIME_FRAME",
    label="LBL_TIME_FRAME",
    desc="DESC_TIME_FRAME",
    helpLink="http://www.trading-platform.example/studies/time_frame.htm",
    overlay=true,
    studyOverlay=true)
public class TimeFrameStudy extends StudyBase
{
  enum Values { OPEN, HIGH, LOW, CLOSE }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    inputs.addRow(new BarSizeDescriptor("barSize", get("TIMEFRAME"), BarSize.getBarSize(Enums.BarSizeType.LINEAR, 60*24)));
    label("barSize");
    line(Values.OPEN, "OPEN");
    line(Values.HIGH, "HIGH", defaults.getGreen());
    line(Values.LOW, "LOW", defaults.getRed());
    line(Values.CLOSE, "CLOSE", defaults.getBlue());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries(), period = ctx.getDataSeries(getSettings().getBarSize("barSize"));
    int j = period == null ? -1 : period.findIndex(series.getStartTime(index));
    if (j < 0) return;
    series.setDouble(index, Values.OPEN, (double)period.getOpen(j));
    series.setDouble(index, Values.HIGH, (double)period.getHigh(j));
    series.setDouble(index, Values.LOW, (double)period.getLow(j));
    series.setDouble(index, Values.CLOSE, (double)period.getClose(j));
    // The timeframe bar may still be forming, so only the closed ones are final.
    series.setComplete(index, period.isBarComplete(j) && series.isBarComplete(index));
  }
}
