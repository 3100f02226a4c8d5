package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Percent Trend: in an up trend a line the given percent below the highest close since the trend
 * began, in a down trend the percent above the lowest close; the close crossing the line reverses
 * the trend, a buy or sell signal.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PERCENT_TREND",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PERCENT_TREND",
    label="LBL_PERCENT_TREND",
    desc="DESC_PERCENT_TREND",
    helpLink="http://www.trading-platform.example/studies/percent_trend.htm",
    overlay=true,
    studyOverlay=true,
    signals=true)
public class PercentTrend extends StudyBase
{
  enum Values { TREND, EXTREME, UP }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    decimal("percent", "PERCENT", 5.0, 0.01, 99, 0.01);
    label("percent");
    line(Values.TREND, "LBL_PERCENT_TREND");
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    double p = decimal("percent") / 100, close = series.getClose(index);
    Double extreme = series.getDouble(index - 1, Values.EXTREME);
    // The first bar starts an up trend at its close.
    boolean up = extreme == null || series.getDouble(index - 1, Values.UP, 1) > 0;
    if (extreme == null) extreme = close;
    boolean buy = false, sell = false;
    if (up)
    {
      if (close < extreme * (1 - p)) { up = false; extreme = close; sell = true; }
      else extreme = Math.max(extreme, close);
    }
    else
    {
      if (close > extreme * (1 + p)) { up = true; extreme = close; buy = true; }
      else extreme = Math.min(extreme, close);
    }
    series.setDouble(index, Values.EXTREME, extreme);
    series.setDouble(index, Values.UP, up ? 1.0 : 0.0);
    series.setDouble(index, Values.TREND, up ? extreme * (1 - p) : extreme * (1 + p));
    signal(ctx, index, buy, sell, close, get(buy ? "MSG_TREND_UP" : "MSG_TREND_DOWN", close));
    series.setComplete(index);
  }
}
