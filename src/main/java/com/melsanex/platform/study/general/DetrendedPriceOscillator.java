/*
 * Subtracts the simple average of the input over the period from the input value some bars back.
 * Both values are read for each bar, and nothing intermediate is stored.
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
 * Detrended Price Oscillator: the input period / 2 + 1 bars before, less the simple average of the
 * input over the period.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DPO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DPO",
    label="LBL_DPO",
    desc="DESC_DPO",
    studyOverlay=true)
public class DetrendedPriceOscillator extends StudyBase
{
  enum Values { DPO }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.DPO, "LBL_DPO");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    // The look back is period / 2 + 1 with integer division: period 20 reads 11 bars back, and
    // period 5 reads 3.
    Double ma = ma(series, Enums.MAMethod.SMA, index, period, input), past = series.getDouble(index - (period / 2 + 1), input);
    // If either value is null, the bar gets no DPO and is not marked complete.
    if (ma == null || past == null) return;
    series.setDouble(index, Values.DPO, past - ma);
    series.setComplete(index);
  }
}
