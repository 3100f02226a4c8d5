package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Turbo stochastics, slow: the slow stochastic (%K slowed by 3 bars and its 3 bar average %D) over a short period. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TURBO_STOCH_SLOW",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TURBO_STOCH_SLOW",
    label="LBL_TURBO_STOCH_SLOW",
    desc="DESC_TURBO_STOCH_SLOW",
    studyOverlay=true)
public class TurboStochasticsSlow extends StudyBase
{
  enum Values { FAST_K, K, D }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "K_PERIOD", 5);
    integer("period3", "D_PERIOD", 3);
    label(Inputs.PERIOD, "period3");
    line(Values.K, "K");
    line(Values.D, "D");
    guides(80, 50, 20);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    if (StochasticFull.stochastic(series, index, integer(Inputs.PERIOD), 3, integer("period3"), Enums.MAMethod.SMA,
        Values.FAST_K, Values.K, Values.D, Enums.BarInput.HIGH, Enums.BarInput.LOW))
      series.setComplete(index);
  }
}
