/*
 * Runs the input through three chained EMAs of the same period, takes the one bar percent change
 * of the last one, and smooths that with a second EMA into the signal line. Each stage writes its
 * result under its own key at the current bar before the next stage reads it, so the steps must
 * run in this order.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * TRIX: the one bar rate of change, in percent, of a triple EMA of the input, with an EMA of it
 * as the signal line.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TRIX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TRIX",
    label="LBL_TRIX",
    desc="DESC_TRIX",
    studyOverlay=true)
public class TRIX extends StudyBase
{
  enum Values { TRIX, SIGNAL, EMA1, EMA2, EMA3 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 15);
    integer("period2", "SIGNAL_PERIOD", 9);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.TRIX, "LBL_TRIX");
    line(Values.SIGNAL, "SIGNAL");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object in = input(Inputs.INPUT);
    // Each pass feeds the previous key into the next EMA: EMA1 of the input, EMA2 of EMA1, then
    // EMA3 of EMA2. A null at any stage returns before the later keys are written, which leaves
    // the bar incomplete.
    for(Values key : new Values[] { Values.EMA1, Values.EMA2, Values.EMA3 })
    {
      Double ema = ema(series, index, period, in);
      if (ema == null) return;
      series.setDouble(index, key, ema);
      in = key;
    }
    Double trix = RateOfChange.roc(series, index, 1, Values.EMA3);
    if (trix == null) return;
    series.setDouble(index, Values.TRIX, trix);
    Double signal = ema(series, index, integer("period2"), Values.TRIX);
    if (signal == null) return;
    series.setDouble(index, Values.SIGNAL, signal);
    series.setComplete(index);
  }
}
