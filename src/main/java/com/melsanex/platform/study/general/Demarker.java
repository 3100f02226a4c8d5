/*
 * Computes DeMarker from each bar's rise of the high and fall of the low, stores both so they can
 * be averaged with SMA over the period, and plots max / (max + min). The result ranges from 0 to
 * 1, with guides at 0.7, 0.5 and 0.3.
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
 * DeMark's DeMarker: the average of the rises of the high over the period divided by the sum of
 * that and the average of the falls of the low; 0 to 1.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DEMARKER",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DEMARKER",
    label="LBL_DEMARKER",
    desc="DESC_DEMARKER",
    studyOverlay=true)
public class Demarker extends StudyBase
{
  /**
   * DEMAX and DEMIN hold the per bar rises and falls; only DEM is drawn.
   */
  enum Values { DEM, DEMAX, DEMIN }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.DEM, "LBL_DEMARKER");
    guides(0.7, 0.5, 0.3);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    // The first bar has no previous high or low to compare with, so it is skipped.
    if (index < 1) return;
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    // The high is cast to double before the subtraction, and a lower high gives 0 instead of a
    // negative value.
    series.setDouble(index, Values.DEMAX, Math.max((double)series.getHigh(index) - series.getHigh(index - 1), 0));
    // Example: a previous low of 50 and a low of 48 give DEMIN 2; a higher low gives 0.
    series.setDouble(index, Values.DEMIN, Math.max((double)series.getLow(index - 1) - series.getLow(index), 0));
    Double max = ma(series, Enums.MAMethod.SMA, index, period, Values.DEMAX), min = ma(series, Enums.MAMethod.SMA, index, period, Values.DEMIN);
    if (max == null || min == null) return;
    // When both averages are 0, with no rise or fall over the period, 0.5 is used instead of
    // dividing by zero. Example: max 3 and min 1 give 0.75.
    series.setDouble(index, Values.DEM, max + min == 0 ? 0.5 : max / (max + min));
    series.setComplete(index);
  }
}
