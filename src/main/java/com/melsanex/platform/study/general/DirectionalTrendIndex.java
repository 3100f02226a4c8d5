/*
 * Takes each bar's directional move, the positive rise of the high less the positive fall of the
 * low, and hands it to the blau helper with eight keys and three periods. The M and A keys name
 * the series blau works in; only DTI is plotted.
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
 * Blau's Directional Trend Index: the rise of the high less the fall of the low (each counted when
 * positive), triple smoothed by EMAs, as a percent of its absolute value smoothed alike.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DIRECTIONAL_TREND_INDEX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DIRECTIONAL_TREND_INDEX",
    label="LBL_DIRECTIONAL_TREND_INDEX",
    desc="DESC_DIRECTIONAL_TREND_INDEX",
    studyOverlay=true)
public class DirectionalTrendIndex extends StudyBase
{
  /**
   * M0 through A3 are working series passed to blau; they are not drawn.
   */
  enum Values { DTI, M0, A0, M1, A1, M2, A2, M3, A3 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    integer("period2", "PERIOD2", 10);
    integer("period3", "PERIOD3", 5);
    label(Inputs.PERIOD, "period2", "period3");
    line(Values.DTI, "LBL_DIRECTIONAL_TREND_INDEX");
    guides(25, 0, -25);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    // Bar 0 has no previous high or low, so no move is computed for it.
    if (index < 1) return;
    DataSeries series = ctx.getDataSeries();
    // Example: a high of 105 after 103 and a low of 99 after 100 give hmu 2, lmd 1 and a move of
    // 1.
    double hmu = Math.max((double)series.getHigh(index) - series.getHigh(index - 1), 0);
    double lmd = Math.max((double)series.getLow(index - 1) - series.getLow(index), 0);
    // The periods go to blau in the order PERIOD, period2, period3, which default to 14, 10 and 5.
    Double dti = blau(series, index, hmu - lmd, new Object[] { Values.M0, Values.A0, Values.M1, Values.A1, Values.M2, Values.A2, Values.M3, Values.A3 },
        integer(Inputs.PERIOD), integer("period2"), integer("period3"));
    if (dti == null) return;
    series.setDouble(index, Values.DTI, dti);
    series.setComplete(index);
  }
}
