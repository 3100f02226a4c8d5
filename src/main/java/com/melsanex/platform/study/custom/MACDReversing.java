package com.melsanex.platform.study.custom;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Reversing MACD (Johnny Dough): the close the next bar would need for the MACD (the fast
 * exponential average of the close less the slow one) to come to 0, and the close it would need
 * for the MACD to stay where it is; with a and b the weights 2/(period+1) of the fast and slow
 * averages, that close is (macd + (1 - b) * slow - (1 - a) * fast) / (a - b). Both are drawn at
 * the next bar.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MACD_REVERSING",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MACD_REVERSING",
    label="LBL_MACD_REVERSING",
    desc="DESC_MACD_REVERSING",
    helpLink="http://www.trading-platform.example/studies/reversing_macd.htm",
    overlay=true,
    studyOverlay=true)
public class MACDReversing extends StudyBase
{
  enum Values { ZERO, EQUAL }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "FAST_PERIOD", 12);
    integer("period2", "SLOW_PERIOD", 26);
    label(Inputs.PERIOD, "period2");
    line(Values.ZERO, "MACD_ZERO");
    line(Values.EQUAL, "MACD_EQUAL");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int fp = integer(Inputs.PERIOD), sp = integer("period2");
    Double fast = series.ma(Enums.MAMethod.EMA, index, fp, Enums.BarInput.CLOSE), slow = series.ma(Enums.MAMethod.EMA, index, sp, Enums.BarInput.CLOSE);
    double a = 2.0 / (fp + 1), b = 2.0 / (sp + 1);
    if (fast == null || slow == null || a == b) return;
    double rest = (1 - b) * slow - (1 - a) * fast;
    series.setDouble(index + 1, Values.ZERO, rest / (a - b));
    series.setDouble(index + 1, Values.EQUAL, (fast - slow + rest) / (a - b));
    series.setComplete(index);
  }
}
