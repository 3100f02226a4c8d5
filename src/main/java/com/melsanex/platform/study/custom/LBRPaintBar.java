package com.melsanex.platform.study.custom;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * LBR Paint Bars (Linda Bradford Raschke): the upper band is the lowest low of the lookback plus
 * the factor times the average true range, the lower band the highest high less that; bars
 * closing above the upper band are painted in the up color and bars closing below the lower band
 * in the down color.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_LBR_PAINT_BARS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_LBR_PAINT_BARS",
    label="LBL_LBR_PAINT_BARS",
    desc="DESC_LBR_PAINT_BARS",
    helpLink="http://www.trading-platform.example/studies/lbr_paint_bars.htm",
    overlay=true,
    studyOverlay=true)
public class LBRPaintBar extends StudyBase
{
  enum Values { UPPER, LOWER }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "LOOKBACK", 9);
    integer("atrPeriod", "ATR_PERIOD", 10);
    decimal("factor", "FACTOR", 1.0, 0.1, 99, 0.1);
    label(Inputs.PERIOD, "atrPeriod", "factor");
    line(Values.UPPER, "UPPER_BAND", defaults.getGreen());
    line(Values.LOWER, "LOWER_BAND", defaults.getRed());
    colors(false);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Double atr = series.atr(index, integer("atrPeriod"));
    if (atr == null || index < period - 1) return;
    double d = decimal("factor") * atr;
    double upper = series.lowest(index, period, Enums.BarInput.LOW) + d, lower = series.highest(index, period, Enums.BarInput.HIGH) - d;
    series.setDouble(index, Values.UPPER, upper);
    series.setDouble(index, Values.LOWER, lower);
    double close = series.getClose(index);
    if (close > upper) series.setPriceBarColor(index, getSettings().getColor(UP_COLOR));
    else if (close < lower) series.setPriceBarColor(index, getSettings().getColor(DOWN_COLOR));
    series.setComplete(index);
  }
}
