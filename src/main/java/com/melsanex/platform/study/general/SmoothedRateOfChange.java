/*
 * Computes a rate of change of an EMA instead of the raw input. The EMA over the first period is
 * stored under the hidden EMA key, and RateOfChange.roc then compares it with its own value
 * period2 bars back.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Smoothed Rate of Change: the rate of change, in percent over the second period, of an EMA of the input. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SROC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SROC",
    label="LBL_SROC",
    desc="DESC_SROC",
    studyOverlay=true)
public class SmoothedRateOfChange extends StudyBase
{
  enum Values { SROC, EMA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "EMA_PERIOD", 13);
    integer("period2", "ROC_PERIOD", 21);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.SROC, "LBL_SROC");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double ema = ema(series, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (ema == null) return;
    // The EMA must be stored before roc runs, because roc reads both the current and the earlier
    // EMA by key.
    series.setDouble(index, Values.EMA, ema);
    // Example: an EMA of 105 now and 100 twenty-one bars back gives 5. The result is null until
    // that earlier EMA exists, or when it is 0.
    Double sroc = RateOfChange.roc(series, index, integer("period2"), Values.EMA);
    if (sroc == null) return;
    series.setDouble(index, Values.SROC, sroc);
    series.setComplete(index);
  }
}
