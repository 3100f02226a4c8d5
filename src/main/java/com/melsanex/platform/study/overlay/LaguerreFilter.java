package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Laguerre Filter (John Ehlers): four Laguerre stages with damping factor gamma, L0 = (1 - g) * x
 * + g * L0[1] and Lk = -g * L(k-1) + L(k-1)[1] + g * Lk[1], weighted (L0 + 2 L1 + 2 L2 + L3) / 6.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_LAGUERRE_FILTER",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_LAGUERRE_FILTER",
    label="LBL_LAGUERRE_FILTER",
    desc="DESC_LAGUERRE_FILTER",
    helpLink="http://www.trading-platform.example/studies/laguerre_filter.htm",
    overlay=true,
    studyOverlay=true)
public class LaguerreFilter extends StudyBase
{
  enum Values { L0, L1, L2, L3, FILTER }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    decimal("gamma", "GAMMA", 0.8, 0, 0.99, 0.01);
    label(Inputs.INPUT, "gamma");
    line(Values.FILTER, "LBL_LAGUERRE_FILTER");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double price = series.getDouble(index, input(Inputs.INPUT));
    if (price == null) return;
    double g = decimal("gamma");
    series.setDouble(index, Values.FILTER, laguerre(series, index, price, 1 - g, Values.L0, Values.L1, Values.L2, Values.L3));
    series.setComplete(index);
  }

  /**
   * One step of the four Laguerre stages with weight alpha on the new value (1 - gamma), the
   * stages stored under the keys (a first bar starts them all at the value); returns
   * (L0 + 2 L1 + 2 L2 + L3) / 6.
   */
  static double laguerre(DataSeries series, int index, double price, double alpha, Object... keys)
  {
    double g = 1 - alpha;
    double[] prev = new double[4], cur = new double[4];
    for(int k = 0; k < 4; k++) prev[k] = series.getDouble(index - 1, keys[k], price);
    cur[0] = alpha * price + g * prev[0];
    for(int k = 1; k < 4; k++) cur[k] = -g * cur[k - 1] + prev[k - 1] + g * prev[k];
    for(int k = 0; k < 4; k++) series.setDouble(index, keys[k], cur[k]);
    return (cur[0] + 2 * cur[1] + 2 * cur[2] + cur[3]) / 6;
  }
}
