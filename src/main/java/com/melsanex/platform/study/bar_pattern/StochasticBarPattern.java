package com.melsanex.platform.study.bar_pattern;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Stochastic Bar Pattern: paints the price bars by the stochastic %K (where the close stands in
 * the range of the period's highs and lows, 0 to 100), in the up color where it is at or above
 * the top level, in the down color at or below the bottom level and in the neutral color between.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_STOCH_BAR_PATTERN",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_STOCH_BAR_PATTERN",
    label="LBL_STOCH_BAR_PATTERN",
    desc="DESC_STOCH_BAR_PATTERN",
    helpLink="http://www.trading-platform.example/studies/stochastic_bar_pattern.htm",
    overlay=true)
public class StochasticBarPattern extends StudyBase
{
  enum Values { K }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    decimal("top", "TOP_LEVEL", 80, 0, 100, 1);
    decimal("bottom", "BOTTOM_LEVEL", 20, 0, 100, 1);
    label(Inputs.PERIOD, "top", "bottom");
    export(Values.K, "STOCHASTIC");
    colors(true);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double k = stochastic(series, index, integer(Inputs.PERIOD), Enums.BarInput.CLOSE, Enums.BarInput.HIGH, Enums.BarInput.LOW);
    if (k == null) return;
    series.setDouble(index, Values.K, k);
    RSIBarPattern.paint(this, series, index, k);
    series.setComplete(index);
  }
}
