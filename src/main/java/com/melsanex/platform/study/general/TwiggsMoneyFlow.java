package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Twiggs Money Flow: volume times where the close stands in the true range (-1 at its low, +1 at
 * its high; the true range spans the previous close), smoothed by Wilder's average and divided by
 * the volume smoothed alike.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TWIGGS_MONEY_FLOW",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TWIGGS_MONEY_FLOW",
    label="LBL_TWIGGS_MONEY_FLOW",
    desc="DESC_TWIGGS_MONEY_FLOW",
    requiresVolume=true,
    studyOverlay=true)
public class TwiggsMoneyFlow extends StudyBase
{
  enum Values { TMF, AD }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 21);
    label(Inputs.PERIOD);
    line(Values.TMF, "LBL_TWIGGS_MONEY_FLOW");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    if (index < 1) return;
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    double prev = series.getClose(index - 1), close = series.getClose(index);
    double high = Math.max(series.getHigh(index), prev), low = Math.min(series.getLow(index), prev);
    series.setDouble(index, Values.AD, high == low ? 0 : series.getVolume(index) * ((close - low) - (high - close)) / (high - low));
    Double ad = ma(series, Enums.MAMethod.SMMA, index, period, Values.AD), vol = ma(series, Enums.MAMethod.SMMA, index, period, Enums.BarInput.VOLUME);
    if (ad == null || vol == null) return;
    series.setDouble(index, Values.TMF, vol == 0 ? 0 : ad / vol);
    series.setComplete(index);
  }
}
