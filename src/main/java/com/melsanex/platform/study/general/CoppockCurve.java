/*
 * Computes the Coppock curve one bar at a time: the two rates of change of the chosen input are
 * added and stored under SUM, and a weighted moving average over the SUM key gives the plotted
 * value. SUM has to be written for the current bar before that average is asked for, so the order
 * of the steps in calculate matters.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Coppock Curve: a weighted moving average of the sum of two rates of change (14 and 11 bars) of the input. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_COPPOCK_CURVE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_COPPOCK_CURVE",
    label="LBL_COPPOCK_CURVE",
    desc="DESC_COPPOCK_CURVE",
    studyOverlay=true)
public class CoppockCurve extends StudyBase
{
  /**
   * SUM is not declared for display in initialize; it only holds roc1 + roc2 for the average to
   * run over.
   */
  enum Values { COPPOCK, SUM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "ROC_PERIOD", 14);
    integer("period2", "ROC_PERIOD2", 11);
    integer("period3", "WMA_PERIOD", 10);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    bars(Values.COPPOCK, "LBL_COPPOCK_CURVE");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double roc1 = RateOfChange.roc(series, index, integer(Inputs.PERIOD), input), roc2 = RateOfChange.roc(series, index, integer("period2"), input);
    // When either rate of change is null, no SUM is written for this bar.
    if (roc1 == null || roc2 == null) return;
    series.setDouble(index, Values.SUM, roc1 + roc2);
    Double coppock = ma(series, Enums.MAMethod.WMA, index, integer("period3"), Values.SUM);
    // A null average still leaves SUM stored, but the bar is not marked complete.
    if (coppock == null) return;
    series.setDouble(index, Values.COPPOCK, coppock);
    color(series, index, Values.COPPOCK, coppock);
    series.setComplete(index);
  }
}
