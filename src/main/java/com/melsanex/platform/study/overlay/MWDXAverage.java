/*
 * Keeps one running value per bar under MWDX. Each bar reads the value stored at the bar before
 * and writes the new one, so every bar depends on the one before it.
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
 * MWDX Average: an exponential average with the given smoothing factor, each bar moving it that
 * part of the way to the input (the first bar starts it at the input).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MWDX_AVERAGE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MWDX_AVERAGE",
    label="LBL_MWDX_AVERAGE",
    desc="DESC_MWDX_AVERAGE",
    menu="MENU_MOVING_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/mwdx_average.htm",
    overlay=true,
    studyOverlay=true)
public class MWDXAverage extends StudyBase
{
  enum Values { MWDX }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    decimal("factor", "FACTOR", 0.2, 0.001, 1, 0.001);
    label(Inputs.INPUT, "factor");
    line(Values.MWDX, "LBL_MWDX_AVERAGE");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double price = series.getDouble(index, input(Inputs.INPUT));
    // A bar without an input stores nothing, so the next bar finds no previous MWDX and starts
    // again from its own input.
    if (price == null) return;
    double prev = series.getDouble(index - 1, Values.MWDX, price);
    // Example: factor 0.2, previous 100 and input 110 give 100 + 0.2 * 10 = 102. A factor of 1
    // makes the line equal the input.
    series.setDouble(index, Values.MWDX, prev + decimal("factor") * (price - prev));
    series.setComplete(index);
  }
}
