package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * ATR Trailing Stop: a stop the factor times the average true range from the close, trailing
 * below rising closes and above falling ones; the close crossing the stop turns it to the other
 * side and is a buy or sell signal.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ATR_TRAILING_STOP",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ATR_TRAILING_STOP",
    label="LBL_ATR_TRAILING_STOP",
    desc="DESC_ATR_TRAILING_STOP",
    helpLink="http://www.trading-platform.example/studies/atr_trailing_stop.htm",
    overlay=true,
    studyOverlay=true,
    signals=true)
public class AtrTrailingStop extends StudyBase
{
  enum Values { STOP }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "ATR_PERIOD", 5);
    decimal("factor", "FACTOR", 3.5, 0.1, 99, 0.1);
    label(Inputs.PERIOD, "factor");
    line(Values.STOP, "LBL_ATR_TRAILING_STOP");
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double atr = series.atr(index, integer(Inputs.PERIOD));
    if (atr == null) return;
    trail(this, ctx, index, decimal("factor") * atr, Values.STOP);
  }

  /**
   * Moves the trailing stop under key at the bar by the loss from the close (the stop of the bar
   * before bounding it while the close stays on its side), signals the close crossing it and
   * marks the bar complete.
   */
  static void trail(StudyBase study, DataContext ctx, int index, double loss, Object key)
  {
    DataSeries series = ctx.getDataSeries();
    double close = series.getClose(index), prevClose = series.getClose(index - 1);
    Double prev = series.getDouble(index - 1, key);
    double stop;
    if (prev == null) stop = close - loss;
    else if (close > prev && prevClose > prev) stop = Math.max(prev, close - loss);
    else if (close < prev && prevClose < prev) stop = Math.min(prev, close + loss);
    else stop = close > prev ? close - loss : close + loss;
    series.setDouble(index, key, stop);
    boolean buy = prev != null && prevClose <= prev && close > prev;
    boolean sell = prev != null && prevClose >= prev && close < prev;
    study.signal(ctx, index, buy, sell, close, study.get(buy ? "MSG_ABOVE_STOP" : "MSG_BELOW_STOP", close));
    series.setComplete(index);
  }
}
