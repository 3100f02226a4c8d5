package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Vervoort's Heikin-Ashi Candlestick Oscillator Long Term (HACOLT). The short-term candle
 * oscillator (HACO) compares zero-lag triple EMAs (period) of the Heikin-Ashi close and of the bar
 * midpoint and, with the candles' colors, turns up or down; HACOLT is 100 while HACO is up and the
 * close is at or above its long-term EMA (period2), 0 while HACO is down and the close is below it,
 * and 50 otherwise.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_HACOLT",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_HACOLT",
    label="LBL_HACOLT",
    desc="DESC_HACOLT",
    overlay=false,
    studyOverlay=true)
public class HeikinAshiCOLT extends StudyBase
{
  enum Values { HACOLT, HA_OPEN, HA_CLOSE, T1, T2, T3, U1, U2, U3, M1, M2, M3, N1, N2, N3, ZLHA_TEMA, ZLCL_TEMA, KEEPING_UP, KEEPALL_UP, UTR, KEEPING_DOWN, KEEPALL_DOWN, DTR, HACO }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 34);
    integer("period2", "LONG_PERIOD", 60);
    label(Inputs.PERIOD, "period2");
    line(Values.HACOLT, "LBL_HACOLT");
    middle(50);
  }

  /**
   * Triple EMA, 3 e1 - 3 e2 + e3, of the input, with e1, e2 and e3 stored under the keys; null
   * until e3 has a value.
   */
  static Double tema(DataSeries s, int index, int period, Object input, Object k1, Object k2, Object k3)
  {
    Double e1 = ema(s, index, period, input);
    if (e1 == null) return null;
    s.setDouble(index, k1, e1);
    Double e2 = ema(s, index, period, k1);
    if (e2 == null) return null;
    s.setDouble(index, k2, e2);
    Double e3 = ema(s, index, period, k2);
    if (e3 == null) return null;
    s.setDouble(index, k3, e3);
    return 3 * e1 - 3 * e2 + e3;
  }

  /**
   * The zero-lag TEMA, 2 TEMA(input) - TEMA(TEMA(input)), with the inner TEMA stored under inner.
   */
  static Double zeroLag(DataSeries s, int index, int period, Object input, Object inner, Object... keys)
  {
    Double t1 = tema(s, index, period, input, keys[0], keys[1], keys[2]);
    if (t1 == null) return null;
    s.setDouble(index, inner, t1);
    Double t2 = tema(s, index, period, inner, keys[3], keys[4], keys[5]);
    return t2 == null ? null : 2 * t1 - t2;
  }

  private boolean flag(DataSeries s, int index, Object key) { return s.getDouble(index, key, 0) > 0; }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    double o = s.getOpen(index), h = s.getHigh(index), l = s.getLow(index), c = s.getClose(index);
    double ohlc4 = (o + h + l + c) / 4;
    Double po = s.getDouble(index - 1, Values.HA_OPEN);
    double haOpen = po == null ? (o + c) / 2 : (po + (s.getOpen(index - 1) + s.getHigh(index - 1) + s.getLow(index - 1) + s.getClose(index - 1)) / 4) / 2;
    double haC = (ohlc4 + haOpen + Math.max(h, haOpen) + Math.min(l, haOpen)) / 4;
    s.setDouble(index, Values.HA_OPEN, haOpen);
    s.setDouble(index, Values.HA_CLOSE, haC);
    Double zlHa = zeroLag(s, index, period, Values.HA_CLOSE, Values.ZLHA_TEMA, Values.T1, Values.T2, Values.T3, Values.U1, Values.U2, Values.U3);
    Double zlCl = zeroLag(s, index, period, Enums.BarInput.MIDPOINT, Values.ZLCL_TEMA, Values.M1, Values.M2, Values.M3, Values.N1, Values.N2, Values.N3);
    Double ema = s.ma(Enums.MAMethod.EMA, index, integer("period2"), Enums.BarInput.CLOSE);
    if (zlHa == null || zlCl == null || index < 1 || s.getDouble(index - 1, Values.HA_CLOSE) == null) return;
    double zlDif = zlCl - zlHa, pHaC = s.getDouble(index - 1, Values.HA_CLOSE), pHaO = s.getDouble(index - 1, Values.HA_OPEN);
    double range = h - l;
    boolean keep3 = Math.abs(c - o) < range * 0.35 && h >= s.getLow(index - 1);
    // up: a rising candle at this bar or the one before, or a positive zero-lag difference
    boolean keeping = haC >= haOpen || pHaC >= pHaO || zlDif >= 0;
    boolean keepAll = keeping || flag(s, index - 1, Values.KEEPING_UP) && (c >= o || c >= s.getClose(index - 1));
    boolean utr = keepAll || flag(s, index - 1, Values.KEEPALL_UP) && keep3;
    // down: the same for falling candles and a negative difference
    boolean keeping2 = haC < haOpen || pHaC < pHaO || zlDif < 0;
    boolean keepAll2 = keeping2 || flag(s, index - 1, Values.KEEPING_DOWN) && (c < o || c < s.getClose(index - 1));
    boolean keep3d = Math.abs(c - o) < range * 0.35 && l <= s.getHigh(index - 1);
    boolean dtr = keepAll2 || flag(s, index - 1, Values.KEEPALL_DOWN) && keep3d;
    s.setDouble(index, Values.KEEPING_UP, keeping ? 1.0 : 0.0);
    s.setDouble(index, Values.KEEPALL_UP, keepAll ? 1.0 : 0.0);
    s.setDouble(index, Values.UTR, utr ? 1.0 : 0.0);
    s.setDouble(index, Values.KEEPING_DOWN, keeping2 ? 1.0 : 0.0);
    s.setDouble(index, Values.KEEPALL_DOWN, keepAll2 ? 1.0 : 0.0);
    s.setDouble(index, Values.DTR, dtr ? 1.0 : 0.0);
    boolean upw = !dtr && flag(s, index - 1, Values.DTR) && utr;
    boolean dnw = !utr && flag(s, index - 1, Values.UTR) && dtr;
    double haco = upw ? 1 : dnw ? 0 : s.getDouble(index - 1, Values.HACO, 0);
    s.setDouble(index, Values.HACO, haco);
    if (ema == null) return;
    s.setDouble(index, Values.HACOLT, haco == 1 && c >= ema ? 100.0 : haco == 0 && c < ema ? 0.0 : 50.0);
    s.setComplete(index);
  }
}
