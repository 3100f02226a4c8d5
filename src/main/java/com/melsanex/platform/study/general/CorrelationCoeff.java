/*
 * Plots, for each bar, the Pearson correlation between the input and its position within the last
 * period bars, so +1 is a straight rising run and -1 a straight falling one. calculate only hands
 * the settings to the static correlation helper, which can be used from the same package.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Correlation coefficient: Pearson's r of the input against time (the bar number) over the period. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CORRELATION_COEFF",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CORRELATION_COEFF",
    label="LBL_CORRELATION_COEFF",
    desc="DESC_CORRELATION_COEFF",
    studyOverlay=true)
public class CorrelationCoeff extends StudyBase
{
  enum Values { R }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.R, "LBL_CORRELATION_COEFF");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double r = correlation(series, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (r == null) return;
    series.setDouble(index, Values.R, r);
    series.setComplete(index);
  }

  /** r of the input against 0, 1, 2... over the period bars ending at index; 0 when the input is flat. */
  static Double correlation(DataSeries series, int index, int period, Object input)
  {
    // A period below 2 gives no spread in x, so it returns null, as does any window the full check
    // rejects.
    if (period < 2 || !full(series, index, period, input)) return null;
    double sx = 0, sy = 0, sxy = 0, sxx = 0, syy = 0;
    for(int x = 0; x < period; x++)
    {
      // x counts from the oldest bar, so with period 3 at index 10 the values x = 0, 1, 2 read
      // bars 8, 9 and 10.
      double y = series.getDouble(index - period + 1 + x, input);
      sx += x; sy += y; sxy += x * y; sxx += x * x; syy += y * y;
    }
    // With period at least 2 the x factor is positive, so d is zero when all the y values are
    // equal.
    double d = Math.sqrt((period * sxx - sx * sx) * (period * syy - sy * sy));
    // Example: y = 1, 2, 3 over period 3 gives sx 3, sy 6, sxy 8, sxx 5, syy 14; the numerator is
    // 24 - 18 = 6, d = sqrt(6 * 6) = 6, so r = 1.
    return d == 0 ? 0 : (period * sxy - sx * sy) / d;
  }
}
