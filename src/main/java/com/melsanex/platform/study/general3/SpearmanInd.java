package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Spearman indicator: 100 times Spearman's rank correlation between the input's values over the
 * period bars ending at each bar and their order in time (1 - 6 sum d^2 / (n (n^2 - 1)), equal
 * values sharing their average rank), with a simple average of it as the signal.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SPEARMAN",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SPEARMAN",
    label="LBL_SPEARMAN",
    desc="DESC_SPEARMAN",
    overlay=false,
    studyOverlay=true)
public class SpearmanInd extends StudyBase
{
  enum Values { SPEARMAN, SIGNAL }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 10);
    integer("period2", "SIGNAL_PERIOD", 3);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.SPEARMAN, "LBL_SPEARMAN");
    line(Values.SIGNAL, "SIGNAL");
    guides(80, 0, -80);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int n = integer(Inputs.PERIOD);
    if (index - n + 1 < 0 || n < 2) return;
    double[] v = new double[n];
    for(int k = 0; k < n; k++)
    {
      Double x = s.getDouble(index - n + 1 + k, input(Inputs.INPUT));
      if (x == null) return;
      v[k] = x;
    }
    double d2 = 0;
    for(int k = 0; k < n; k++)
    {
      // the average rank among equal values: 1 + the number below + half the others equal
      double below = 0, equal = 0;
      for(int j = 0; j < n; j++)
      {
        if (v[j] < v[k]) below++;
        else if (v[j] == v[k] && j != k) equal++;
      }
      double d = 1 + below + equal / 2 - (k + 1);
      d2 += d * d;
    }
    s.setDouble(index, Values.SPEARMAN, 100 * (1 - 6 * d2 / (n * ((double)n * n - 1))));
    Double signal = sma(s, index, integer("period2"), Values.SPEARMAN);
    if (signal == null) return;
    s.setDouble(index, Values.SIGNAL, signal);
    s.setComplete(index);
  }
}
