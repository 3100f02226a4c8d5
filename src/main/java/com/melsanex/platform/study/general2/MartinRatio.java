package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Martin Ratio (ulcer performance index) over the period bars ending at each bar: the compound
 * annual growth rate of the input over the time they span, less the risk free rate, in percent,
 * divided by the Ulcer Index over the same bars (see UlcerIndex).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MARTIN_RATIO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MARTIN_RATIO",
    label="LBL_MARTIN",
    desc="DESC_MARTIN_RATIO",
    overlay=false,
    studyOverlay=true)
public class MartinRatio extends StudyBase
{
  enum Values { MARTIN }

  final static String RISK_FREE = "riskFree";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 36);
    decimal(RISK_FREE, "RISK_FREE_RATE", 0, -100, 100, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, RISK_FREE);
    line(Values.MARTIN, "LBL_MARTIN");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Double cagr = CalmarRatio.cagr(s, index, period, input(Inputs.INPUT));
    Double ui = UlcerIndex.ulcer(s, index, period, input(Inputs.INPUT));
    if (cagr == null || ui == null || ui == 0) return;
    s.setDouble(index, Values.MARTIN, (100 * cagr - decimal(RISK_FREE)) / ui);
    s.setComplete(index);
  }
}
