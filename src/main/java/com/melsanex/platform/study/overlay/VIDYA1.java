/*
 * Plots an adaptive exponential average of the input. Its smoothing weight grows with the size of
 * the input's momentum oscillator and falls toward zero when momentum is flat. Each bar builds on
 * the previous bar's average, so bars are computed in order.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Variable Index Dynamic Average (Tushar Chande, 1994): an exponential average of the period
 * whose weight is scaled by the absolute Chande momentum oscillator of the input over the CMO
 * period, divided by 100.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_VIDYA1",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VIDYA1",
    label="LBL_VIDYA1",
    desc="DESC_VIDYA1",
    menu="MENU_MOVING_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/vidya.htm",
    overlay=true,
    studyOverlay=true)
public class VIDYA1 extends StudyBase
{
  enum Values { VIDYA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    integer("cmoPeriod", "CMO_PERIOD", 9);
    label(Inputs.INPUT, Inputs.PERIOD, "cmoPeriod");
    line(Values.VIDYA, "LBL_VIDYA1");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double cmo = cmo(series, index, integer("cmoPeriod"), input);
    Double price = series.getDouble(index, input);
    // A bar lacking either the oscillator or the price gets no value. The next bar then restarts
    // from its previous input.
    if (cmo == null || price == null) return;
    // Period 20 with an oscillator of −50 gives 2/21 × 0.5 ≈ 0.048. An oscillator of 0 gives k =
    // 0, so the average holds its previous value.
    double k = 2.0 / (integer(Inputs.PERIOD) + 1) * Math.abs(cmo) / 100;
    double prev = series.getDouble(index - 1, Values.VIDYA, series.getDouble(index - 1, input));
    series.setDouble(index, Values.VIDYA, k * price + (1 - k) * prev);
    series.setComplete(index);
  }
}
