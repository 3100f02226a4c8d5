/*
 * Fits y = a + b x + c x² by least squares to the last n input values. It builds the 3×3 normal
 * equations from power sums and solves them by Cramer's rule using det. The fitted curve at the
 * newest bar is the middle line. The top and bottom lines sit the deviation multiplier times the
 * root mean square residual away from it. Each bar refits its own window, and nothing carries over
 * between bars.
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
 * Polynomial regression channel: a second degree least squares curve through the period, its value
 * at each bar, and lines a number of standard deviations of the residuals above and below it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_POLY_REG_CHANNEL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_POLY_REG_CHANNEL",
    label="LBL_POLY_REG_CHANNEL",
    desc="DESC_POLY_REG_CHANNEL",
    overlay=true,
    studyOverlay=true)
public class PolynomialRegCh extends StudyBase
{
  enum Values { TOP, MIDDLE, BOTTOM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 50);
    decimal("std", "STD_DEV", 2, 0.1, 99, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, "std");
    line(Values.TOP, "TOP", defaults.getBlue());
    line(Values.MIDDLE, "MIDDLE", defaults.getLineColor());
    line(Values.BOTTOM, "BOTTOM", defaults.getBlue());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int n = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    // Three coefficients need at least three points; with fewer, the normal equations cannot have
    // a unique solution.
    if (n < 3 || !full(series, index, n, input)) return;
    // normal equations of y = a + b x + c x^2 with x = 0 for the oldest bar
    double[] s = new double[5];
    double[] t = new double[3];
    for(int x = 0; x < n; x++)
    {
      double y = series.getDouble(index - n + 1 + x, input);
      // s[k] sums x to the power k for k from 0 to 4, and t[k] sums y times x to the power k; for
      // example, n = 3 with x = 0, 1, 2 gives s = {3, 3, 5, 9, 17}.
      for(int k = 0; k < 5; k++) s[k] += Math.pow(x, k);
      for(int k = 0; k < 3; k++) t[k] += y * Math.pow(x, k);
    }
    // Entry (r, c) of the matrix is the sum of x to the power (r + c), which gives the normal
    // equations m · coef = t.
    double[][] m = { { s[0], s[1], s[2] }, { s[1], s[2], s[3] }, { s[2], s[3], s[4] } };
    double d = det(m);
    // A zero determinant means the system has no unique solution, so the bar is left empty.
    if (d == 0) return;
    double[] coef = new double[3];
    for(int c = 0; c < 3; c++)
    {
      // Cramer's rule puts t in place of column c and divides that determinant by d. The rows are
      // cloned so that m stays unchanged for the next column.
      double[][] mc = { m[0].clone(), m[1].clone(), m[2].clone() };
      for(int r = 0; r < 3; r++) mc[r][c] = t[r];
      coef[c] = det(mc) / d;
    }
    double sum = 0;
    for(int x = 0; x < n; x++)
    {
      double e = series.getDouble(index - n + 1 + x, input) - (coef[0] + coef[1] * x + coef[2] * x * x);
      sum += e * e;
    }
    // x = n - 1 is the current bar. The band divides the squared residuals by n; for example, a
    // sum of 8 over 50 bars gives sqrt(0.16) = 0.4, and a multiplier of 2 makes the band 0.8.
    double fit = coef[0] + coef[1] * (n - 1) + coef[2] * (n - 1) * (n - 1), band = decimal("std") * Math.sqrt(sum / n);
    series.setDouble(index, Values.TOP, fit + band);
    series.setDouble(index, Values.MIDDLE, fit);
    series.setDouble(index, Values.BOTTOM, fit - band);
    series.setComplete(index);
  }

  /**
   * Cofactor expansion along the first row.
   */
  private static double det(double[][] m)
  {
    return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
        + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
  }
}
