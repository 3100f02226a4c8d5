package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * ATR Channel: a moving average of the input with bands the factor times the average true range
 * above and below it (also the Keltner Channel and STARC Bands).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ATR_CHANNEL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ATR_CHANNEL",
    label="LBL_ATR_CHANNEL",
    desc="DESC_ATR_CHANNEL",
    helpLink="http://www.trading-platform.example/studies/atr_channel.htm",
    overlay=true,
    studyOverlay=true)
public class ATRChannel extends StudyBase
{
  enum Values { MID, TOP, BOTTOM }

  /** The default moving average method and ATR period. */
  private final Enums.MAMethod defaultMethod;
  private final int defaultAtrPeriod;

  public ATRChannel() { this(Enums.MAMethod.SMA, 14); }

  ATRChannel(Enums.MAMethod method, int atrPeriod)
  {
    defaultMethod = method;
    defaultAtrPeriod = atrPeriod;
  }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    method(Inputs.METHOD, "METHOD", defaultMethod);
    integer(Inputs.PERIOD, "PERIOD", 20);
    integer("atrPeriod", "ATR_PERIOD", defaultAtrPeriod);
    decimal("factor", "FACTOR", 2.0, 0.1, 99, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, "atrPeriod", "factor");
    line(Values.TOP, "TOP");
    line(Values.MID, "MIDDLE");
    line(Values.BOTTOM, "BOTTOM");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double ma = average(series, index);
    Double atr = series.atr(index, integer("atrPeriod"));
    if (ma == null || atr == null) return;
    double f = decimal("factor");
    series.setDouble(index, Values.MID, ma);
    series.setDouble(index, Values.TOP, ma + f * atr);
    series.setDouble(index, Values.BOTTOM, ma - f * atr);
    series.setComplete(index);
  }

  /** The middle line at the bar: the moving average of the input. */
  Double average(DataSeries series, int index)
  {
    return series.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), input(Inputs.INPUT));
  }
}
