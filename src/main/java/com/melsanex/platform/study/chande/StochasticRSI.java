/*
 * Computes the RSI of the chosen input into the RSI slot, with UP and DOWN passed to rsi as slots.
 * The stochastic is then run over the RSI slot alone, used as close, high and low, and its 0 to
 * 100 result is scaled to 0 to 1. A null from either step leaves the bar without a value and
 * incomplete.
 */
package com.melsanex.platform.study.chande;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Stochastic RSI (Tushar Chande and Stanley Kroll): where the RSI stands between its lowest and
 * highest values of the period, (RSI - lowest) / (highest - lowest), 0 to 1.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_STOCH_RSI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_STOCH_RSI",
    label="LBL_STOCH_RSI",
    desc="DESC_STOCH_RSI",
    helpLink="http://www.trading-platform.example/studies/stochastic_rsi.htm",
    studyOverlay=true)
public class StochasticRSI extends StudyBase
{
  enum Values { UP, DOWN, RSI, STOCH_RSI }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "RSI_PERIOD", 14);
    integer("period2", "STOCH_PERIOD", 14);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.STOCH_RSI, "LBL_STOCH_RSI");
    guides(0.8, 0.5, 0.2);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double rsi = rsi(series, index, integer(Inputs.PERIOD), input(Inputs.INPUT), Values.UP, Values.DOWN);
    if (rsi == null) return;
    // The RSI is stored before the stochastic call because that call reads the RSI slot across the
    // stochastic period.
    series.setDouble(index, Values.RSI, rsi);
    // Passing RSI as close, high and low makes the range the lowest and highest RSI of the period:
    // RSI 60 with lowest 40 and highest 80 gives k 50.
    Double k = stochastic(series, index, integer("period2"), Values.RSI, Values.RSI, Values.RSI);
    if (k == null) return;
    // Dividing by 100 puts the value on the 0 to 1 scale of the 0.8, 0.5 and 0.2 guides, so k 50
    // becomes 0.5.
    series.setDouble(index, Values.STOCH_RSI, k / 100);
    series.setComplete(index);
  }
}
