/*
 * Builds a chain of stored EMAs per bar: the input's EMA over the long period, the input less that
 * EMA under DEV, an EMA of DEV plotted as MDI, and an EMA of MDI as the signal. Each stage is
 * stored before the next EMA reads its key, and a null stage ends the bar without marking it
 * complete.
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
 * Blau's ergodic mean deviation indicator: the input's deviation from its EMA over the long period,
 * smoothed by an EMA over the short period, with an EMA of it as the signal line.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ERGODIC_MDI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ERGODIC_MDI",
    label="LBL_ERGODIC_MDI",
    desc="DESC_ERGODIC_MDI",
    studyOverlay=true)
public class ErgodicMeanDevInd extends StudyBase
{
  /**
   * DEV is not drawn; it exists so the short EMA can run over it.
   */
  enum Values { MDI, SIGNAL, DEV }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "LONG_PERIOD", 32);
    integer("period2", "SHORT_PERIOD", 5);
    integer("period3", "SIGNAL_PERIOD", 5);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    line(Values.MDI, "LBL_ERGODIC_MDI");
    line(Values.SIGNAL, "SIGNAL");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double mean = ema(series, index, integer(Inputs.PERIOD), input);
    if (mean == null) return;
    // Example: an input of 105 with a long EMA of 100 stores a DEV of 5.
    series.setDouble(index, Values.DEV, series.getDouble(index, input) - mean);
    Double mdi = ema(series, index, integer("period2"), Values.DEV);
    // Even when the short EMA returns null, DEV stays stored for this bar, so later bars can use
    // it.
    if (mdi == null) return;
    series.setDouble(index, Values.MDI, mdi);
    Double signal = ema(series, index, integer("period3"), Values.MDI);
    // MDI is kept even when the signal is null; only a bar with every stage is marked complete.
    if (signal == null) return;
    series.setDouble(index, Values.SIGNAL, signal);
    series.setComplete(index);
  }
}
