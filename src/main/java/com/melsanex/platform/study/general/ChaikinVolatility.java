/*
 * Tracks how fast the bar ranges grow or shrink. calculate stores each bar's high less low under
 * RANGE, smooths it with an EMA stored under EMA, and then takes RateOfChange.roc of that EMA over
 * the second period into CV. RANGE and EMA are working values, not declared as lines. The steps
 * must run in this order, because each one reads values that the step before it stored on earlier
 * bars.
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
 * Chaikin Volatility: the rate of change, in percent over the second period, of an EMA of the
 * bar ranges (high less low).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CHAIKIN_VOLATILITY",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CHAIKIN_VOLATILITY",
    label="LBL_CHAIKIN_VOLATILITY",
    desc="DESC_CHAIKIN_VOLATILITY",
    menu="MENU_MARC_CHAIKIN",
    studyOverlay=true)
public class ChaikinVolatility extends StudyBase
{
  enum Values { CV, RANGE, EMA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "MA_PERIOD", 10);
    integer("period2", "ROC_PERIOD", 10);
    label(Inputs.PERIOD, "period2");
    line(Values.CV, "LBL_CHAIKIN_VOLATILITY");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    // The range is stored before the EMA check, so it is kept even on bars whose EMA is not yet
    // available.
    series.setDouble(index, Values.RANGE, (double)series.getHigh(index) - series.getLow(index));
    Double ema = ema(series, index, integer(Inputs.PERIOD), Values.RANGE);
    if (ema == null) return;
    series.setDouble(index, Values.EMA, ema);
    Double cv = RateOfChange.roc(series, index, integer("period2"), Values.EMA);
    if (cv == null) return;
    series.setDouble(index, Values.CV, cv);
    series.setComplete(index);
  }
}
