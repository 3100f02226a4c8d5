/*
 * Draws Acceleration Bands over price. For each bar it first stores a widened high and a narrowed
 * low as hidden values. It then averages each of these over the period to get the top and bottom
 * bands, and averages the close for the middle line.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Acceleration Bands (Price Headley): the simple averages of high * (1 + factor * (high - low) /
 * (high + low)) and of low * (1 - factor * (high - low) / (high + low)), around the simple
 * average of the close.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ACCELERATION_BANDS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ACCELERATION_BANDS",
    label="LBL_ACCELERATION_BANDS",
    desc="DESC_ACCELERATION_BANDS",
    helpLink="http://www.trading-platform.example/studies/acceleration_bands.htm",
    overlay=true,
    studyOverlay=true)
public class AccelerationBands extends StudyBase
{
  /**
   * UP_RAW and DOWN_RAW hold the raw per-bar inputs to the averages; only TOP, MID and BOTTOM get
   * lines.
   */
  enum Values { UP_RAW, DOWN_RAW, TOP, MID, BOTTOM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 20);
    decimal("factor", "FACTOR", 4.0, 0.1, 99, 0.1);
    label(Inputs.PERIOD, "factor");
    line(Values.TOP, "TOP");
    line(Values.MID, "MIDDLE");
    line(Values.BOTTOM, "BOTTOM");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    double h = series.getHigh(index), l = series.getLow(index);
    // This is the bar's relative range scaled by factor, and it is 0 when high + low is zero to
    // avoid dividing by zero. Example: high 110, low 90 and factor 4 give 4 * 20 / 200 = 0.4, so
    // UP_RAW is 154 and DOWN_RAW is 54.
    double width = h + l == 0 ? 0 : decimal("factor") * (h - l) / (h + l);
    series.setDouble(index, Values.UP_RAW, h * (1 + width));
    series.setDouble(index, Values.DOWN_RAW, l * (1 - width));
    // The raw values are stored just above so that the averages include this bar's own entry.
    Double top = ma(series, Enums.MAMethod.SMA, index, period, Values.UP_RAW);
    Double bottom = ma(series, Enums.MAMethod.SMA, index, period, Values.DOWN_RAW);
    Double mid = series.sma(index, period, Enums.BarInput.CLOSE);
    // Until all three averages exist, the bar gets no lines and is not marked complete.
    if (top == null || bottom == null || mid == null) return;
    series.setDouble(index, Values.TOP, top);
    series.setDouble(index, Values.MID, mid);
    series.setDouble(index, Values.BOTTOM, bottom);
    series.setComplete(index);
  }
}
