package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * Moving Average Envelope: a moving average of the input by the chosen method with bands the
 * given percent above and below it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MA_ENVELOPE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MA_ENVELOPE",
    label="LBL_MA_ENVELOPE",
    desc="DESC_MA_ENVELOPE",
    helpLink="http://www.trading-platform.example/studies/moving_average_envelope.htm",
    overlay=true,
    studyOverlay=true)
public class MAEnvelope extends Envelopes
{
  @Override
  public void initialize(Defaults defaults)
  {
    super.initialize(defaults);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.EMA);
    label(Inputs.INPUT, Inputs.METHOD, Inputs.PERIOD, "percent");
  }

  @Override
  protected Double average(DataSeries series, int index)
  {
    return series.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), input(Inputs.INPUT));
  }
}
