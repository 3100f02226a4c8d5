/*
 * Builds the double smoothed stochastic in four stored stages: a raw stochastic from close, high
 * and low, its EMA, a stochastic of that EMA against itself, and a final EMA that is plotted. Each
 * stage is written to the series before the next one reads its key. A null at any stage ends the
 * bar early, so a value appears only once every stage has enough history.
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
 * Bressert's Double Smoothed Stochastic: a stochastic of the close smoothed by an EMA, then a
 * stochastic of that smoothed value over the same period, smoothed by the EMA again.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DSS_STOCH",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DSS_STOCH",
    label="LBL_DSS_STOCH",
    desc="DESC_DSS_STOCH",
    studyOverlay=true)
public class DSSStoch extends StudyBase
{
  /**
   * STOCH1, EMA1 and STOCH2 are intermediate series that the later stages average or range over;
   * only DSS is drawn.
   */
  enum Values { DSS, STOCH1, EMA1, STOCH2 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 13);
    integer("period2", "SMOOTHING_PERIOD", 8);
    label(Inputs.PERIOD, "period2");
    line(Values.DSS, "LBL_DSS_STOCH");
    guides(80, 50, 20);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    // The same period serves both stochastics, and the same smoothing period serves both EMAs.
    int period = integer(Inputs.PERIOD), smooth = integer("period2");
    DataSeries series = ctx.getDataSeries();
    Double s1 = stochastic(series, index, period, Enums.BarInput.CLOSE, Enums.BarInput.HIGH, Enums.BarInput.LOW);
    if (s1 == null) return;
    series.setDouble(index, Values.STOCH1, s1);
    Double e1 = ema(series, index, smooth, Values.STOCH1);
    if (e1 == null) return;
    series.setDouble(index, Values.EMA1, e1);
    // EMA1 is passed in the three places where the first call passes close, high and low, so the
    // smoothed value is ranged against itself.
    Double s2 = stochastic(series, index, period, Values.EMA1, Values.EMA1, Values.EMA1);
    if (s2 == null) return;
    series.setDouble(index, Values.STOCH2, s2);
    Double dss = ema(series, index, smooth, Values.STOCH2);
    if (dss == null) return;
    series.setDouble(index, Values.DSS, dss);
    series.setComplete(index);
  }
}
