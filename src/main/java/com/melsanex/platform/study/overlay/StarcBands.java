package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * STARC Bands (Stoller Average Range Channels, Manning Stoller): the simple moving average of the
 * input with bands the factor times the average true range above and below it (an ATR channel
 * on the simple average).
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
public class StarcBands extends ATRChannel
{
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

  /** The simple moving average of the input. */
  @Override
  Double average(DataSeries series, int index)
  {
    return series.sma(index, integer(Inputs.PERIOD), input(Inputs.INPUT));
  }
}
