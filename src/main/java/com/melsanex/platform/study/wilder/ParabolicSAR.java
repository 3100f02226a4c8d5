package com.melsanex.platform.study.wilder;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Wilder's Parabolic Stop and Reverse. In a rise the stop starts at the lowest low and moves up
 * each bar by the acceleration factor times the distance to the extreme point (the highest high of
 * the rise), never above the two previous lows; the factor starts at its start value and grows by
 * its step, up to its maximum, at each new extreme. A low below the stop reverses to a fall with
 * the stop at the extreme point, and the other way round. The first trend follows the first
 * bar's close against the one before.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PSAR",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PARABOLIC_SAR",
    label="LBL_PSAR",
    desc="DESC_PSAR",
    menu="MENU_WELLES_WILDER",
    overlay=true,
    signals=true,
    studyOverlay=true)
public class ParabolicSAR extends StudyBase
{
  enum Values { SAR, EP, AF, LONG }

  final static String START = "start", STEP = "step", MAX = "max";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    decimal(START, "ACCELERATION_START", 0.02, 0.001, 1, 0.001);
    decimal(STEP, "ACCELERATION_STEP", 0.02, 0.001, 1, 0.001);
    decimal(MAX, "ACCELERATION_MAX", 0.2, 0.001, 1, 0.001);
    label(START, STEP, MAX);
    points(Values.SAR, "LBL_PSAR", defaults.getLineColor());
    signals();
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(2); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    if (index < 1) return;
    DataSeries s = ctx.getDataSeries();
    double start = decimal(START), h = s.getHigh(index), l = s.getLow(index);
    Double prevSar = s.getDouble(index - 1, Values.SAR);
    boolean up;
    double sar, ep, af;
    if (prevSar == null)
    {
      up = s.getClose(index) >= s.getClose(index - 1);
      sar = up ? Math.min(l, s.getLow(index - 1)) : Math.max(h, s.getHigh(index - 1));
      ep = up ? Math.max(h, s.getHigh(index - 1)) : Math.min(l, s.getLow(index - 1));
      af = start;
    }
    else
    {
      up = s.getDouble(index - 1, Values.LONG) > 0;
      ep = s.getDouble(index - 1, Values.EP);
      af = s.getDouble(index - 1, Values.AF);
      sar = prevSar + af * (ep - prevSar);
      int before = Math.max(0, index - 2);
      if (up) sar = Math.min(sar, Math.min(s.getLow(index - 1), s.getLow(before)));
      else sar = Math.max(sar, Math.max(s.getHigh(index - 1), s.getHigh(before)));
      if (up ? l < sar : h > sar)
      {
        // reversal: the stop jumps to the extreme point of the trend that ended
        up = !up;
        sar = ep;
        ep = up ? h : l;
        af = start;
        signal(ctx, index, up, !up, up ? l : h, get(up ? "PSAR_BUY" : "PSAR_SELL"), true);
      }
      else if (up ? h > ep : l < ep)
      {
        ep = up ? h : l;
        af = Math.min(af + decimal(STEP), decimal(MAX));
      }
    }
    s.setDouble(index, Values.SAR, sar);
    s.setDouble(index, Values.EP, ep);
    s.setDouble(index, Values.AF, af);
    s.setDouble(index, Values.LONG, up ? 1.0 : -1.0);
    s.setComplete(index);
  }
}
