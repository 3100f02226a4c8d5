package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Treynor Ratio over the period bars ending at each bar: the mean of the bar returns of the input
 * less the risk free rate (an annual percent, taken for the average time between the bars) divided
 * by the beta of those returns to the returns of the benchmark instrument (their covariance over
 * the variance of the benchmark returns).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TREYNOR_RATIO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TREYNOR_RATIO",
    label="LBL_TREYNOR",
    desc="DESC_TREYNOR_RATIO",
    multipleInstrument=true,
    overlay=false,
    studyOverlay=true)
public class TreynorRatio extends StudyBase
{
  enum Values { TREYNOR }

  final static String BENCHMARK = "benchmark";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    instrument(BENCHMARK, "BENCHMARK");
    integer(Inputs.PERIOD, "PERIOD", 36);
    decimal(SharpeRatio.RISK_FREE, "RISK_FREE_RATE", 0, -100, 100, 0.1);
    label(Inputs.INPUT, BENCHMARK, Inputs.PERIOD);
    line(Values.TREYNOR, "LBL_TREYNOR");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    double[] r = returns(s, index, period, input(Inputs.INPUT));
    double[] b = InformationRatio.benchmarkReturns(s, index, period, InformationRatio.barInput(input(Inputs.INPUT)), getSettings().getInstrument(BENCHMARK));
    if (r == null || b == null) return;
    double mr = mean(r), mb = mean(b), cov = 0, var = 0;
    for(int k = 0; k < r.length; k++)
    {
      cov += (r[k] - mr) * (b[k] - mb);
      var += (b[k] - mb) * (b[k] - mb);
    }
    if (var == 0 || cov == 0) return;
    double rf = SharpeRatio.riskFree(s, index, period, decimal(SharpeRatio.RISK_FREE));
    s.setDouble(index, Values.TREYNOR, (mr - rf) / (cov / var));
    s.setComplete(index);
  }
}
