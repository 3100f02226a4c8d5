package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Widner's Rainbow Oscillator: ten moving averages, each the simple average of the one before
 * (the first of the input), all over the same short period. The oscillator is the input less
 * their mean, and the bands the spread of the averages, both as a percent of the input's range
 * over the lookback.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_RAINBOW_OSC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_RAINBOW_OSC",
    label="LBL_RAINBOW_OSC",
    desc="DESC_RAINBOW_OSC",
    studyOverlay=true)
public class RainbowOscillator extends StudyBase
{
  enum Values { OSC, UPPER, LOWER, MA1, MA2, MA3, MA4, MA5, MA6, MA7, MA8, MA9, MA10 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 2);
    integer("period2", "LOOKBACK", 10);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.OSC, "LBL_RAINBOW_OSC");
    line(Values.UPPER, "UPPER_BAND");
    line(Values.LOWER, "LOWER_BAND");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD), lookback = integer("period2");
    DataSeries series = ctx.getDataSeries();
    Object in = input(Inputs.INPUT);
    Object input = in;
    double sum = 0, max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
    for(int i = 0; i < 10; i++)
    {
      Values key = Values.values()[Values.MA1.ordinal() + i];
      Double ma = ma(series, Enums.MAMethod.SMA, index, period, in);
      if (ma == null) return;
      series.setDouble(index, key, ma);
      sum += ma;
      max = Math.max(max, ma);
      min = Math.min(min, ma);
      in = key;
    }
    if (!full(series, index, lookback, input)) return;
    double range = series.highest(index, lookback, input) - series.lowest(index, lookback, input);
    if (range == 0) return;
    series.setDouble(index, Values.OSC, 100 * (series.getDouble(index, input) - sum / 10) / range);
    series.setDouble(index, Values.UPPER, 100 * (max - min) / range);
    series.setDouble(index, Values.LOWER, -100 * (max - min) / range);
    series.setComplete(index);
  }
}
