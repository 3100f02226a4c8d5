/*
 * Stores each bar's close less open in the CO slot, then averages that slot over the period with
 * the chosen moving average method to give QSTICK, plotted around 0.
 */
package com.melsanex.platform.study.chande;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * QStick (Tushar Chande): a moving average of the bars' close less open.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_QSTICK",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_QSTICK",
    label="LBL_QSTICK",
    desc="DESC_QSTICK",
    helpLink="http://www.trading-platform.example/studies/qstick.htm",
    studyOverlay=true)
public class QStick extends StudyBase
{
  enum Values { CO, QSTICK }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "PERIOD", 8);
    label(Inputs.METHOD, Inputs.PERIOD);
    line(Values.QSTICK, "LBL_QSTICK");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    // CO is written for this bar before the average is taken, because series.ma reads the CO slot
    // and this bar's entry would otherwise be empty.
    series.setDouble(index, Values.CO, (double)(series.getClose(index) - series.getOpen(index)));
    // With SMA and period 3, bodies of 2, -1 and 5 give QSTICK (2 - 1 + 5) / 3 = 2.
    Double q = series.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), Values.CO);
    // While the average yields null, no value is stored and the bar stays incomplete.
    if (q == null) return;
    series.setDouble(index, Values.QSTICK, q);
    series.setComplete(index);
  }
}
