/*
 * Computes Chaikin Money Flow bar by bar. Each bar's money flow volume from ADLine.moneyFlowVolume
 * goes into the MFV slot, and once a full window exists, the window's MFV sum is divided by its
 * volume sum to give CMF. MFV is written before the window check, so the early bars already hold
 * the values that later sums read.
 */
package com.melsanex.platform.study.chaikin;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Chaikin Money Flow: the sum of the bars' money flow volume (volume times close location value)
 * over the period divided by the sum of their volume.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CHAIKIN_MONEY_FLOW",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CHAIKIN_MONEY_FLOW",
    label="LBL_CHAIKIN_MONEY_FLOW",
    desc="DESC_CHAIKIN_MONEY_FLOW",
    helpLink="http://www.trading-platform.example/studies/chaikin_money_flow.htm",
    requiresVolume=true,
    studyOverlay=true)
public class ChaikinMoneyFlow extends StudyBase
{
  enum Values { MFV, CMF }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.PERIOD);
    line(Values.CMF, "LBL_CHAIKIN_MONEY_FLOW");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    series.setDouble(index, Values.MFV, ADLine.moneyFlowVolume(series, index));
    // Bars before index period - 1 lack a full window; with period 20, index 19 is the first to
    // get a CMF.
    if (index < period - 1) return;
    double vol = series.sum(index, period, Enums.BarInput.VOLUME);
    // A window whose total volume is 0 would divide by zero, so that bar gets no CMF and is not
    // marked complete.
    if (vol == 0) return;
    series.setDouble(index, Values.CMF, series.sum(index, period, Values.MFV) / vol);
    series.setComplete(index);
  }
}
