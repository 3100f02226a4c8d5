package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * SuperTrend: bands the factor times the average true range above and below the bar's midpoint,
 * the lower one only rising and the upper one only falling while the close stays beyond them; the
 * line is the lower band in an up trend and the upper band in a down trend, and the close
 * crossing it reverses the trend, a buy or sell signal.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SUPER_TREND",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SUPER_TREND",
    label="LBL_SUPER_TREND",
    desc="DESC_SUPER_TREND",
    helpLink="http://www.trading-platform.example/studies/super_trend.htm",
    overlay=true,
    studyOverlay=true,
    signals=true)
public class SuperTrend extends StudyBase
{
  enum Values { UPPER, LOWER, UP, TREND }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "ATR_PERIOD", 10);
    decimal("factor", "FACTOR", 3.0, 0.1, 99, 0.1);
    label(Inputs.PERIOD, "factor");
    line(Values.TREND, "LBL_SUPER_TREND");
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double atr = series.atr(index, integer(Inputs.PERIOD));
    if (atr == null) return;
    double mid = (series.getHigh(index) + series.getLow(index)) / 2.0, close = series.getClose(index), prevClose = series.getClose(index - 1);
    double upper = mid + decimal("factor") * atr, lower = mid - decimal("factor") * atr;
    Double pu = series.getDouble(index - 1, Values.UPPER), pl = series.getDouble(index - 1, Values.LOWER);
    if (pu != null && upper > pu && prevClose <= pu) upper = pu;
    if (pl != null && lower < pl && prevClose >= pl) lower = pl;
    boolean wasUp = series.getDouble(index - 1, Values.UP, 1) > 0, up = wasUp;
    if (pu != null && !wasUp && close > pu) up = true;
    else if (pl != null && wasUp && close < pl) up = false;
    series.setDouble(index, Values.UPPER, upper);
    series.setDouble(index, Values.LOWER, lower);
    series.setDouble(index, Values.UP, up ? 1.0 : 0.0);
    series.setDouble(index, Values.TREND, up ? lower : upper);
    boolean buy = up && !wasUp, sell = !up && wasUp;
    signal(ctx, index, buy, sell, close, get(buy ? "MSG_TREND_UP" : "MSG_TREND_DOWN", close));
    series.setComplete(index);
  }
}
