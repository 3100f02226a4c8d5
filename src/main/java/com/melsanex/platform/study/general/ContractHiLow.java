/*
 * Draws the running highest high and lowest low from the first bar of the series up to each bar.
 * calculate carries the previous bar's two values forward, so bars must be computed in order from
 * index 0.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Contract high and low: the highest high and lowest low from the first bar of the series on. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CONTRACT_HI_LOW",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CONTRACT_HI_LOW",
    label="LBL_CONTRACT_HI_LOW",
    desc="DESC_CONTRACT_HI_LOW",
    overlay=true,
    studyOverlay=true)
public class ContractHiLow extends StudyBase
{
  enum Values { HIGH, LOW }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    line(Values.HIGH, "HIGH", defaults.getGreen());
    line(Values.LOW, "LOW", defaults.getRed());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    double high = series.getHigh(index), low = series.getLow(index);
    // Bar 0 starts both lines from its own high and low, and each later bar can only widen them.
    // For example, a previous high of 105 and low of 95 with a bar high of 107 and low of 96 gives
    // 107 and 95.
    if (index > 0)
    {
      Double h = series.getDouble(index - 1, Values.HIGH), l = series.getDouble(index - 1, Values.LOW);
      // If the previous bar holds no values, nothing is stored here, so every later bar also finds
      // nothing before it and the lines stop.
      if (h == null || l == null) return;
      high = Math.max(high, h);
      low = Math.min(low, l);
    }
    series.setDouble(index, Values.HIGH, high);
    series.setDouble(index, Values.LOW, low);
    series.setComplete(index);
  }
}
