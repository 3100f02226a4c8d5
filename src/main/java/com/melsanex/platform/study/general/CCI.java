/*
 * Plots the Commodity Channel Index with guides at 100, 0 and -100. calculate waits until a full
 * period of bars ends at index, then hands the series, index and period to CCIUtil.calcCCI, which
 * works over the typical price, and stores the result.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Lambert's Commodity Channel Index over the typical price, with guides at +100 and -100. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CCI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CCI",
    label="LBL_CCI",
    desc="DESC_CCI",
    studyOverlay=true)
public class CCI extends StudyBase
{
  enum Values { CCI }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.PERIOD);
    line(Values.CCI, "LBL_CCI");
    guides(100, 0, -100);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    // calcCCI reads back to index - period + 1, so an earlier bar would reach before the first
    // bar; with a period of 20 the first value appears at index 19.
    if (index < period - 1) return;
    DataSeries series = ctx.getDataSeries();
    series.setDouble(index, Values.CCI, CCIUtil.calcCCI(series, index, period));
    series.setComplete(index);
  }
}
