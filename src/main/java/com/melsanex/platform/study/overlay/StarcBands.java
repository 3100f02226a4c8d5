package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * STARC Bands (Stoller Average Range Channels, Manning Stoller): the simple moving average of the
 * input with bands the factor times the average true range above and below it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_STARC_BANDS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_STARC_BANDS",
    label="LBL_STARC_BANDS",
    desc="DESC_STARC_BANDS",
    helpLink="http://www.trading-platform.example/studies/starc_bands.htm",
    overlay=true,
    studyOverlay=true)
public class StarcBands extends StudyBase
{
  enum Values { TOP, MID, BOTTOM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 6);
    integer("atrPeriod", "ATR_PERIOD", 15);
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
    Double ma = series.sma(index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    Double atr = series.atr(index, integer("atrPeriod"));
    if (ma == null || atr == null) return;
    double f = decimal("factor");
    series.setDouble(index, Values.MID, ma);
    series.setDouble(index, Values.TOP, ma + f * atr);
    series.setDouble(index, Values.BOTTOM, ma - f * atr);
    series.setComplete(index);
  }
}
