package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Fast stochastic: %K, where the close stands in the period's high-low range, and %D, its 3 bar simple average. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_STOCHASTIC_FAST",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_STOCHASTIC_FAST",
    label="LBL_STOCHASTIC_FAST",
    desc="DESC_STOCHASTIC_FAST",
    studyOverlay=true)
public class GeneralStudyJ extends StudyBase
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
        Values.FAST_K, Values.K, Values.D, Enums.BarInput.HIGH, Enums.BarInput.LOW))
      series.setComplete(index);
  }
}
