/*
 * Computes the MACD of the chosen input and moving average method for each bar and stores it in a
 * hidden MACD column. It then smooths that column with an EMA over the signal period and draws the
 * MACD minus that EMA as bars around zero. The MACD value must be stored before the EMA is taken,
 * because the EMA reads the MACD column up to the current bar.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Oscillator of a Moving Average: the MACD less its signal line, drawn as bars. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_OSMA",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_OSMA",
    label="LBL_OSMA",
    desc="DESC_OSMA",
    overlay=false,
    studyOverlay=true)
public class OSMA extends StudyBase
{
  /**
   * Only OSMA is plotted, because initialize declares bars for it alone; MACD is a working column
   * that feeds the signal EMA.
   */
  enum Values { MACD, OSMA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.EMA);
    integer(Inputs.PERIOD, "FAST_PERIOD", 12);
    integer("period2", "SLOW_PERIOD", 26);
    integer("period3", "SIGNAL_PERIOD", 9);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    bars(Values.OSMA, "LBL_OSMA");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double macd = MACD.macd(series, index, input(Inputs.INPUT), method(Inputs.METHOD), integer(Inputs.PERIOD), integer("period2"));
    // When the MACD helper gives no value, the bar gets nothing stored, and the signal EMA has one
    // input fewer.
    if (macd == null) return;
    series.setDouble(index, Values.MACD, macd);
    Double signal = ema(series, index, integer("period3"), Values.MACD);
    // A bar past the MACD warm-up but short of the signal warm-up keeps only its MACD value and
    // stays incomplete.
    if (signal == null) return;
    series.setDouble(index, Values.OSMA, macd - signal);
    // For example, a MACD of 1.2 with a signal of 0.9 draws a bar of 0.3, and a MACD below its
    // signal draws a negative bar.
    color(series, index, Values.OSMA, macd - signal);
    series.setComplete(index);
  }
}
