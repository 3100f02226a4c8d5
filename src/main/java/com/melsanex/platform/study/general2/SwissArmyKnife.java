package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Ehlers' Swiss Army Knife indicator: one filter, c0 (b0 P + b1 P1 + b2 P2) + a1 F1 + a2 F2 - c1
 * P[N], whose coefficients the chosen type sets from the period (and, for the band filters, the
 * half-bandwidth delta): EMA, SMA, Gauss, Butterworth, smooth, high pass, two pole high pass, band
 * pass and band stop.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SWISS_ARMY_KNIFE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SWISS_ARMY_KNIFE",
    label="LBL_SAK",
    desc="DESC_SWISS_ARMY_KNIFE",
    overlay=false,
    studyOverlay=true)
public class SwissArmyKnife extends StudyBase
{
  enum Values { FILTER }

  final static String TYPE = "type", DELTA = "delta";
  final static String EMA = "EMA", SMA = "SMA", GAUSS = "GAUSS", BUTTER = "BUTTER", SMOOTH = "SMOOTH", HP = "HP", HP2 = "2PHP", BP = "BP", BS = "BS";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    choice(TYPE, "FILTER_TYPE", BP, EMA, SMA, GAUSS, BUTTER, SMOOTH, HP, HP2, BP, BS);
    integer(Inputs.PERIOD, "PERIOD", 20);
    decimal(DELTA, "DELTA", 0.1, 0.01, 1, 0.01);
    label(Inputs.INPUT, TYPE, Inputs.PERIOD);
    line(Values.FILTER, "LBL_SAK");
    middle(0);
  }

  /** c0, c1, b0, b1, b2, a1, a2 of the filter type for the period and delta. */
  static double[] coefficients(String type, int period, double delta)
  {
    double c0 = 1, c1 = 0, b0 = 1, b1 = 0, b2 = 0, a1 = 0, a2 = 0;
    double w = 2 * Math.PI / period;
    double alpha = (Math.cos(w) + Math.sin(w) - 1) / Math.cos(w);
    double beta = 2.415 * (1 - Math.cos(w)), galpha = -beta + Math.sqrt(beta * beta + 2 * beta);
    switch(type)
    {
      case EMA: b0 = alpha; a1 = 1 - alpha; break;
      case SMA: c1 = 1.0 / period; b0 = 1.0 / period; a1 = 1; break;
      case GAUSS: c0 = galpha * galpha; a1 = 2 * (1 - galpha); a2 = -(1 - galpha) * (1 - galpha); break;
      case BUTTER: c0 = galpha * galpha / 4; b1 = 2; b2 = 1; a1 = 2 * (1 - galpha); a2 = -(1 - galpha) * (1 - galpha); break;
      case SMOOTH: c0 = 0.25; b1 = 2; b2 = 1; break;
      case HP: c0 = 1 - alpha / 2; b1 = -1; a1 = 1 - alpha; break;
      case HP2: c0 = (1 - galpha / 2) * (1 - galpha / 2); b1 = -2; b2 = 1; a1 = 2 * (1 - galpha); a2 = -(1 - galpha) * (1 - galpha); break;
      default:
        double b = Math.cos(w), g = 1 / Math.cos(4 * Math.PI * delta / period), a = g - Math.sqrt(g * g - 1);
        if (BP.equals(type)) { c0 = (1 - a) / 2; b2 = -1; }
        else { c0 = (1 + a) / 2; b1 = -2 * b; b2 = 1; }
        a1 = b * (1 + a);
        a2 = -a;
    }
    return new double[] { c0, c1, b0, b1, b2, a1, a2 };
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Object input = input(Inputs.INPUT);
    Double p = s.getDouble(index, input), pn = s.getDouble(index - period, input);
    if (p == null || pn == null) return;
    String type = getSettings().getString(TYPE);
    double[] k = coefficients(type, period, decimal(DELTA));
    double p1 = s.getDouble(index - 1, input, p), p2 = s.getDouble(index - 2, input, p1);
    // The low pass filters start from the input (the SMA at its simple average), the others from 0
    boolean lowPass = !(HP.equals(type) || HP2.equals(type) || BP.equals(type) || BS.equals(type));
    Double f1 = s.getDouble(index - 1, Values.FILTER), f2 = s.getDouble(index - 2, Values.FILTER);
    if (f1 == null) f1 = lowPass ? p1 : 0;
    if (f2 == null) f2 = lowPass ? p2 : 0;
    Double f = k[0] * (k[2] * p + k[3] * p1 + k[4] * p2) + k[5] * f1 + k[6] * f2 - k[1] * pn;
    if (SMA.equals(type) && s.getDouble(index - 1, Values.FILTER) == null) f = s.sma(index, period, input);
    if (f == null) return;
    s.setDouble(index, Values.FILTER, f);
    s.setComplete(index);
  }
}
