/*
 * Plots the midpoint of the highest high and the lowest low over a window of period bars ending at
 * each bar, one line computed independently per bar.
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
 * TFS Tether Line: the midpoint of the highest high and the lowest low of the period bars ending
 * at the bar.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TFS_TETHER_LINE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TFS_TETHER_LINE",
    label="LBL_TFS_TETHER_LINE",
    desc="DESC_TFS_TETHER_LINE",
    helpLink="http://www.trading-platform.example/studies/tfs_tether_line.htm",
    overlay=true,
    studyOverlay=true)
public class TFSTetherLine extends StudyBase
{
  enum Values { TETHER }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 50);
    label(Inputs.PERIOD);
    line(Values.TETHER, "LBL_TFS_TETHER_LINE");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    // Bars before the first full window are skipped: with the default period of 50, index 49 is
    // the first bar set, its window covering bars 0 to 49.
    if (index < period - 1) return;
    DataSeries series = ctx.getDataSeries();
    // For a window whose highest high is 110 and lowest low is 100, the tether is (110 + 100) / 2
    // = 105.
    series.setDouble(index, Values.TETHER, (series.highest(index, period, Enums.BarInput.HIGH) + series.lowest(index, period, Enums.BarInput.LOW)) / 2);
    series.setComplete(index);
  }
}
