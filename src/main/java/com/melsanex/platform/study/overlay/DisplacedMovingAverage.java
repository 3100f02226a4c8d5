/*
 * Computes a moving average of the chosen input at each bar and writes it to the bar shifted by
 * the shift input, so the line is drawn moved ahead (positive shift) or back (negative shift). The
 * average is always taken at the current bar; only the place it is stored moves.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Displaced Moving Average: a moving average of the input drawn the given number of bars ahead
 * (or, for a negative shift, back).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DISPLACED_MA",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DISPLACED_MA",
    label="LBL_DISPLACED_MA",
    desc="DESC_DISPLACED_MA",
    menu="MENU_MOVING_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/displaced_moving_average.htm",
    overlay=true,
    studyOverlay=true)
public class DisplacedMovingAverage extends StudyBase
{
  enum Values { DMA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "PERIOD", 10);
    // The shift row takes a default of 5 and bounds of -999 and 999, so a negative value moves the
    // line back.
    inputs.addRow(new IntegerDescriptor("shift", get("SHIFT"), 5, -999, 999, 1));
    label(Inputs.INPUT, Inputs.PERIOD, "shift");
    line(Values.DMA, "LBL_DISPLACED_MA");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    // Target bar for this bar's average: index 20 with shift 5 gives 25, and index 3 with shift -5
    // gives -2.
    int at = index + integer("shift");
    Double ma = series.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    // Skips bars without an average and targets before the first bar, such as the -2 above.
    if (ma == null || at < 0) return;
    series.setDouble(at, Values.DMA, ma);
    // The source bar is marked complete, not the shifted target bar.
    series.setComplete(index);
  }
}
