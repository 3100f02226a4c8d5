package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataSeries;

/**
 * Ehlers' Hilbert transform with the homodyne discriminator: the input is smoothed over 4 bars and
 * detrended; the in-phase (I1) and quadrature (Q1) components give, through the homodyne, the
 * dominant cycle period (limited to 6..50 bars and to a change of x1.5 / x0.67 per bar) and its
 * smoothed value. Each step is stored under the study's own keys (the key prefix and the name).
 */
class EhlersHilbert
{
  final String prefix;

  EhlersHilbert(String prefix) { this.prefix = prefix; }

  String key(String name) { return prefix + ":" + name; }

  private double v(DataSeries s, int index, String name) { return s.getDouble(index, key(name), 0); }

  private double hilbert(DataSeries s, int index, String name, double period)
  {
    return (0.0962 * v(s, index, name) + 0.5769 * v(s, index - 2, name) - 0.5769 * v(s, index - 4, name) - 0.0962 * v(s, index - 6, name)) * (0.075 * period + 0.54);
  }

  /** Computes the bar's components; false before the input has 4 values. */
  boolean compute(DataSeries s, int index, Object input)
  {
    Double p0 = s.getDouble(index, input), p1 = s.getDouble(index - 1, input), p2 = s.getDouble(index - 2, input), p3 = s.getDouble(index - 3, input);
    if (p0 == null || p1 == null || p2 == null || p3 == null) return false;
    s.setDouble(index, key("SMOOTH"), (4 * p0 + 3 * p1 + 2 * p2 + p3) / 10);
    double prevPeriod = s.getDouble(index - 1, key("PERIOD"), 0);
    s.setDouble(index, key("DETRENDER"), hilbert(s, index, "SMOOTH", prevPeriod));
    double q1 = hilbert(s, index, "DETRENDER", prevPeriod), i1 = v(s, index - 3, "DETRENDER");
    s.setDouble(index, key("Q1"), q1);
    s.setDouble(index, key("I1"), i1);
    double jI = hilbert(s, index, "I1", prevPeriod), jQ = hilbert(s, index, "Q1", prevPeriod);
    double i2 = 0.2 * (i1 - jQ) + 0.8 * v(s, index - 1, "I2"), q2 = 0.2 * (q1 + jI) + 0.8 * v(s, index - 1, "Q2");
    s.setDouble(index, key("I2"), i2);
    s.setDouble(index, key("Q2"), q2);
    double pi2 = v(s, index - 1, "I2"), pq2 = v(s, index - 1, "Q2");
    double re = 0.2 * (i2 * pi2 + q2 * pq2) + 0.8 * v(s, index - 1, "RE");
    double im = 0.2 * (i2 * pq2 - q2 * pi2) + 0.8 * v(s, index - 1, "IM");
    s.setDouble(index, key("RE"), re);
    s.setDouble(index, key("IM"), im);
    double period = prevPeriod;
    if (im != 0 && re != 0) period = 2 * Math.PI / Math.atan(im / re);
    if (period > 1.5 * prevPeriod) period = 1.5 * prevPeriod;
    if (period < 0.67 * prevPeriod) period = 0.67 * prevPeriod;
    period = Math.max(6, Math.min(50, period));
    period = 0.2 * period + 0.8 * prevPeriod;
    s.setDouble(index, key("PERIOD"), period);
    s.setDouble(index, key("SMOOTH_PERIOD"), 0.33 * period + 0.67 * v(s, index - 1, "SMOOTH_PERIOD"));
    return true;
  }

  double get(DataSeries s, int index, String name) { return v(s, index, name); }
}
