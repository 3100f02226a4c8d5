package com.melsanex.platform.study.chaikin;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Accumulation/Distribution Line (Marc Chaikin): the running total of each bar's volume times its
 * close location value, ((close - low) - (high - close)) / (high - low), 0 for a bar without
 * range.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_AD_LINE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_AD_LINE",
    label="LBL_AD_LINE",
    desc="DESC_AD_LINE",
    helpLink="http://www.trading-platform.example/studies/accumulation_distribution_line.htm",
    requiresVolume=true,
    studyOverlay=true)
public class ADLine extends StudyBase
{
  enum Values { ADL }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    line(Values.ADL, "LBL_AD_LINE");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    series.setDouble(index, Values.ADL, series.getDouble(index - 1, Values.ADL, 0) + moneyFlowVolume(series, index));
    series.setComplete(index);
  }

  /** The bar's volume times its close location value. */
  static double moneyFlowVolume(DataSeries series, int index)
  {
    double h = series.getHigh(index), l = series.getLow(index), c = series.getClose(index);
    return h == l ? 0 : ((c - l) - (h - c)) / (h - l) * series.getVolume(index);
  }
}
