package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Widner's Projection Oscillator: where the close stands between the lower and upper projection
 * bands, 0 to 100, with an EMA of it as the trigger line. The bands project each high and low of
 * the period forward to the bar along the regression slope of the highs (lows) and take the
 * highest (lowest).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PROJECTION_OSC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PROJECTION_OSC",
    label="LBL_PROJECTION_OSC",
    desc="DESC_PROJECTION_OSC",
    studyOverlay=true)
public class ProjectionOscillator extends StudyBase
{
  enum Values { PO, TRIGGER }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    integer("period2", "SIGNAL_PERIOD", 3);
    label(Inputs.PERIOD, "period2");
    line(Values.PO, "LBL_PROJECTION_OSC");
    line(Values.TRIGGER, "TRIGGER");
    guides(80, 50, 20);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    double[] pb = bands(series, index, integer(Inputs.PERIOD));
    if (pb == null) return;
    double po = pb[0] == pb[1] ? 50 : 100 * (series.getClose(index) - pb[1]) / (pb[0] - pb[1]);
    series.setDouble(index, Values.PO, po);
    Double trigger = ema(series, index, integer("period2"), Values.PO);
    if (trigger == null) return;
    series.setDouble(index, Values.TRIGGER, trigger);
    series.setComplete(index);
  }

  /** { upper, lower } projection band at index, or null before period bars. */
  static double[] bands(DataSeries series, int index, int period)
  {
    if (period < 2 || index < period - 1) return null;
    double slopeH = LinearRegression.calculate(series, index, period, Enums.BarInput.HIGH, 0)[1];
    double slopeL = LinearRegression.calculate(series, index, period, Enums.BarInput.LOW, 0)[1];
    double upper = -Double.MAX_VALUE, lower = Double.MAX_VALUE;
    for(int ago = 0; ago < period; ago++)
    {
      upper = Math.max(upper, series.getHigh(index - ago) + slopeH * ago);
      lower = Math.min(lower, series.getLow(index - ago) + slopeL * ago);
    }
    return new double[] { upper, lower };
  }
}
