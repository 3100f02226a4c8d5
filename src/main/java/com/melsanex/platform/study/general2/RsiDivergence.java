package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * RSI with its divergences from the input. A bearish divergence is a bar where the input makes the
 * highest value of the lookback bars while the RSI stays below its highest of the bars before; a
 * bullish one the same with lows. Each is marked and raises its sell (buy) signal.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_RSI_DIVERGENCE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_RSI_DIVERGENCE",
    label="LBL_RSI_DIV",
    desc="DESC_RSI_DIVERGENCE",
    signals=true,
    overlay=false,
    studyOverlay=true)
public class RsiDivergence extends StudyBase
{
  enum Values { RSI, UP, DOWN }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "RSI_PERIOD", 14);
    integer("period2", "LOOKBACK", 20);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.RSI, "LBL_RSI");
    guides(70, 50, 30);
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double rsi = rsi(s, index, integer(Inputs.PERIOD), input, Values.UP, Values.DOWN);
    if (rsi == null) return;
    s.setDouble(index, Values.RSI, rsi);
    int n = integer("period2");
    if (!full(s, index - 1, n - 1, Values.RSI) || n < 2) return;
    double v = s.getDouble(index, input);
    boolean bear = v >= s.highest(index - 1, n - 1, input) && rsi < s.highest(index - 1, n - 1, Values.RSI);
    boolean bull = v <= s.lowest(index - 1, n - 1, input) && rsi > s.lowest(index - 1, n - 1, Values.RSI);
    signal(ctx, index, bull, bear, rsi, get(bull ? "BULLISH_DIVERGENCE" : "BEARISH_DIVERGENCE"), true);
    s.setComplete(index);
  }
}
