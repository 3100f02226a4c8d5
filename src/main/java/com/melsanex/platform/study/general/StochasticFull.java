package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Full stochastic: the fast %K (where the close stands in the period's high-low range) slowed by a
 * moving average, and %D, a moving average of the slowed %K.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_STOCHASTIC_FULL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_STOCHASTIC_FULL",
    label="LBL_STOCHASTIC_FULL",
    desc="DESC_STOCHASTIC_FULL",
    studyOverlay=true)
public class StochasticFull extends StudyBase
{
  enum Values { FAST_K, K, D }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "K_PERIOD", 14);
    integer("period2", "SLOWING_PERIOD", 3);
    integer("period3", "D_PERIOD", 3);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    label(Inputs.PERIOD, "period2", "period3");
    line(Values.K, "K");
    line(Values.D, "D");
    guides(80, 50, 20);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    if (stochastic(series, index, integer(Inputs.PERIOD), integer("period2"), integer("period3"), method(Inputs.METHOD),
        Values.FAST_K, Values.K, Values.D, Enums.BarInput.HIGH, Enums.BarInput.LOW))
      series.setComplete(index);
  }

  /**
   * Stores the fast %K of the close in the range of high to low, %K (the fast %K slowed by a
   * moving average over slowing bars, or itself when slowing is 1) and %D (a moving average of %K).
   * Whether all three have a value.
   */
  static boolean stochastic(DataSeries series, int index, int period, int slowing, int dPeriod, Enums.MAMethod method,
      Object fastKey, Object kKey, Object dKey, Object high, Object low)
  {
    Double fastK = stochastic(series, index, period, Enums.BarInput.CLOSE, high, low);
    if (fastK == null) return false;
    series.setDouble(index, fastKey, fastK);
    Double k = slowing <= 1 ? fastK : ma(series, method, index, slowing, fastKey);
    if (k == null) return false;
    series.setDouble(index, kKey, k);
    Double d = ma(series, method, index, dPeriod, kKey);
    if (d == null) return false;
    series.setDouble(index, dKey, d);
    return true;
  }
}
