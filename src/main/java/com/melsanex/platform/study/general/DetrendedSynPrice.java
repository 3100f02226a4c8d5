/*
 * Takes the difference of two EMAs of the input through the MACD helper, with lengths of a quarter
 * and a half of the cycle period. Only that result is stored.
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
 * Ehlers' Detrended Synthetic Price: an EMA of the input over a quarter of the cycle period less an
 * EMA over half of it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DETRENDED_SYN_PRICE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DETRENDED_SYN_PRICE",
    label="LBL_DETRENDED_SYN_PRICE",
    desc="DESC_DETRENDED_SYN_PRICE",
    studyOverlay=true)
public class DetrendedSynPrice extends StudyBase
{
  enum Values { DSP }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    integer(Inputs.PERIOD, "CYCLE_PERIOD", 14);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.DSP, "LBL_DETRENDED_SYN_PRICE");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    // Integer division with a floor of 1 sets the lengths: cycle 14 gives 3 and 7, while cycle 3
    // gives 1 and 1, which makes both EMAs the same length.
    Double dsp = MACD.macd(series, index, input(Inputs.INPUT), Enums.MAMethod.EMA, Math.max(1, period / 4), Math.max(1, period / 2));
    // A null from macd leaves the bar without a value and not marked complete.
    if (dsp == null) return;
    series.setDouble(index, Values.DSP, dsp);
    series.setComplete(index);
  }
}
