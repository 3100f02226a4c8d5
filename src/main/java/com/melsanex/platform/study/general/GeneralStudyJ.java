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

  /** The default %K period, the bars %K is slowed by and the inputs of the range's top and bottom. */
  private final int period, slowing;
  private final Enums.BarInput high, low;

  public GeneralStudyJ() { this(14, 1, Enums.BarInput.HIGH, Enums.BarInput.LOW); }

  /** The stochastic of the given defaults (GeneralStudyK, StochasticSC and the turbo stochastics). */
  GeneralStudyJ(int period, int slowing, Enums.BarInput high, Enums.BarInput low)
  {
    this.period = period;
    this.slowing = slowing;
    this.high = high;
    this.low = low;
  }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "K_PERIOD", period);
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
    if (StochasticFull.stochastic(series, index, integer(Inputs.PERIOD), slowing, integer("period3"), Enums.MAMethod.SMA,
        Values.FAST_K, Values.K, Values.D, high, low))
      series.setComplete(index);
  }
}
