package com.melsanex.platform.study.wilder;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Wilder's Volatility Index and its stop and reverse points. The volatility index is the true
 * range smoothed by Wilder's method; the average range constant (ARC) is the index times the
 * constant. While long the stop stands the ARC below the significant close (the highest close of
 * the trend), while short the ARC above the lowest close; a close through the stop reverses. The
 * first trend is long when the close is at or above the close one period before.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_VOLATILITY_INDEX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VOLATILITY_INDEX",
    label="LBL_VI",
    desc="DESC_VOLATILITY_INDEX",
    menu="MENU_WELLES_WILDER",
    overlay=true,
    signals=true,
    studyOverlay=true)
public class VolatilityIndex extends StudyBase
{
  enum Values { SAR, VI, SIC, LONG, TR }

  final static String CONSTANT = "constant";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 7);
    decimal(CONSTANT, "CONSTANT", 3.0, 0.1, 99, 0.1);
    label(Inputs.PERIOD, CONSTANT);
    points(Values.SAR, "LBL_VI", defaults.getLineColor());
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Double vi = ATR.atr(s, index, period, Values.TR);
    if (vi == null || index < period) return;
    double arc = vi * decimal(CONSTANT), close = s.getClose(index);
    Double prevSar = s.getDouble(index - 1, Values.SAR);
    boolean up;
    double sic;
    if (prevSar == null)
    {
      up = close >= s.getClose(index - period);
      sic = close;
    }
    else
    {
      up = s.getDouble(index - 1, Values.LONG) > 0;
      sic = s.getDouble(index - 1, Values.SIC);
      if (up ? close < prevSar : close > prevSar)
      {
        up = !up;
        sic = close;
        signal(ctx, index, up, !up, close, get(up ? "VI_BUY" : "VI_SELL"), true);
      }
      else sic = up ? Math.max(sic, close) : Math.min(sic, close);
    }
    s.setDouble(index, Values.VI, vi);
    s.setDouble(index, Values.SIC, sic);
    s.setDouble(index, Values.LONG, up ? 1.0 : -1.0);
    s.setDouble(index, Values.SAR, up ? sic - arc : sic + arc);
    s.setComplete(index);
  }
}
