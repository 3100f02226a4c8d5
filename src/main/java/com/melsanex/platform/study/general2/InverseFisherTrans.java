/*
 * Computes Ehlers' Inverse Fisher Transform of the RSI for each bar. The RSI over the period, with
 * its UP and DOWN working values kept in the series, is stored as RSI and rescaled to 0.1 * (RSI -
 * 50) as VALUE. A weighted average of VALUE over period2 is then passed through tanh into IFT.
 * InverseFisherCyberCycle reuses ifish on its own smoothed values.
 */
package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Ehlers' Inverse Fisher Transform of the RSI: 0.1 * (RSI - 50), smoothed by a weighted average
 * over period2, put through (e^2x - 1) / (e^2x + 1), which keeps it within -1..1.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_IFISHER_TRANSFORM",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_IFISHER_TRANSFORM",
    label="LBL_IFT",
    desc="DESC_IFISHER_TRANSFORM",
    overlay=false,
    studyOverlay=true)
public class InverseFisherTrans extends StudyBase
{
  enum Values { IFT, RSI, VALUE, UP, DOWN }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "RSI_PERIOD", 5);
    integer("period2", "SMOOTHING_PERIOD", 9);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.IFT, "LBL_IFT");
    guides(0.5, 0, -0.5);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double rsi = rsi(s, index, integer(Inputs.PERIOD), input(Inputs.INPUT), Values.UP, Values.DOWN);
    if (rsi == null) return;
    s.setDouble(index, Values.RSI, rsi);
    // The rescale maps RSI 0..100 to -5..5; e.g. an RSI of 70 gives 2, and tanh(2) is about 0.96.
    s.setDouble(index, Values.VALUE, 0.1 * (rsi - 50));
    // VALUE must be stored before the weighted average reads it back; while that average has no
    // value the bar stays incomplete.
    Double v = ma(s, Enums.MAMethod.WMA, index, integer("period2"), Values.VALUE);
    if (v == null) return;
    // tanh equals (e^2x - 1) / (e^2x + 1), so IFT stays strictly between -1 and 1 and reaches the
    // 0.5 and -0.5 guides at x of about 0.55 and -0.55.
    s.setDouble(index, Values.IFT, ifish(v));
    s.setComplete(index);
  }

  /** The inverse Fisher transform, (e^2x - 1) / (e^2x + 1). */
  static double ifish(double x) { return Math.tanh(x); }
}
