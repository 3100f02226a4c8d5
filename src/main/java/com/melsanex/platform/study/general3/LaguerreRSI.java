package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Ehlers' Laguerre RSI: the input through the four stage Laguerre filter with the damping factor
 * gamma (L0 = (1 - g) P + g L0', each next stage Ln = -g L(n-1) + L(n-1)' + g Ln'), and the ups of
 * each stage over the next against the sum of ups and downs, 0 to 1.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_LAGUERRE_RSI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_LAGUERRE_RSI",
    label="LBL_LAGUERRE_RSI",
    desc="DESC_LAGUERRE_RSI",
    overlay=false,
    studyOverlay=true)
public class LaguerreRSI extends StudyBase
{
  enum Values { LRSI, L0, L1, L2, L3 }

  final static String GAMMA = "gamma";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    decimal(GAMMA, "GAMMA", 0.5, 0, 0.99, 0.05);
    label(Inputs.INPUT, GAMMA);
    line(Values.LRSI, "LBL_LAGUERRE_RSI");
    guides(0.8, 0.5, 0.2);
  }

  /**
   * The four Laguerre stages of the input at the bar, stored under the keys; null without input.
   */
  static double[] laguerre(DataSeries s, int index, Object input, double g, Object... keys)
  {
    Double p = s.getDouble(index, input);
    if (p == null) return null;
    double[] l = new double[4];
    for(int k = 0; k < 4; k++)
    {
      double prev = s.getDouble(index - 1, keys[k], p);
      l[k] = k == 0 ? (1 - g) * p + g * prev : -g * l[k - 1] + s.getDouble(index - 1, keys[k - 1], p) + g * prev;
      s.setDouble(index, keys[k], l[k]);
    }
    return l;
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    double[] l = laguerre(s, index, input(Inputs.INPUT), decimal(GAMMA), Values.L0, Values.L1, Values.L2, Values.L3);
    if (l == null) return;
    double up = 0, down = 0;
    for(int k = 0; k < 3; k++)
    {
      if (l[k] >= l[k + 1]) up += l[k] - l[k + 1];
      else down += l[k + 1] - l[k];
    }
    s.setDouble(index, Values.LRSI, up + down == 0 ? 0 : up / (up + down));
    s.setComplete(index);
  }
}
