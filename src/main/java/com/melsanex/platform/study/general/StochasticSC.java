package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Stochastic of closes: the fast stochastic taken over the highest and lowest close rather than the highs and lows. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_STOCHASTIC_SC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_STOCHASTIC_SC",
    label="LBL_STOCHASTIC_SC",
    desc="DESC_STOCHASTIC_SC",
    studyOverlay=true)
public class StochasticSC extends StudyBase
{
  enum Values { FAST_K, K, D }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "K_PERIOD", 14);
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
    if (StochasticFull.stochastic(series, index, integer(Inputs.PERIOD), 1, integer("period3"), Enums.MAMethod.SMA,
        Values.FAST_K, Values.K, Values.D, Enums.BarInput.CLOSE, Enums.BarInput.CLOSE))
      series.setComplete(index);
  }
}
