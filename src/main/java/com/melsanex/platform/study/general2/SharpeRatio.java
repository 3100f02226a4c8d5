package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Sharpe Ratio over the period bars ending at each bar: the mean of the bar returns less the risk
 * free rate (an annual percent, taken for the average time between the bars) divided by the
 * standard deviation of the returns.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SHARPE_RATIO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SHARPE_RATIO",
    label="LBL_SHARPE",
    desc="DESC_SHARPE_RATIO",
    overlay=false,
    studyOverlay=true)
public class SharpeRatio extends StudyBase
{
  enum Values { SHARPE }

  final static String RISK_FREE = "riskFree";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 36);
    decimal(RISK_FREE, "RISK_FREE_RATE", 0, -100, 100, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, RISK_FREE);
    line(Values.SHARPE, "LBL_SHARPE");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    double[] r = returns(s, index, period, input(Inputs.INPUT));
    if (r == null) return;
    double sd = stdDev(r);
    if (sd == 0) return;
    s.setDouble(index, Values.SHARPE, (mean(r) - riskFree(s, index, period, decimal(RISK_FREE))) / sd);
    s.setComplete(index);
  }

  /**
   * The annual rate in percent as a rate per bar, for the average time between the period bars
   * ending at index.
   */
  static double riskFree(DataSeries s, int index, int period, double annualPercent)
  {
    double barMillis = (s.getStartTime(index) - s.getStartTime(index - period)) / (double)period;
    return annualPercent / 100 * barMillis / YEAR;
  }
}
