package com.melsanex.platform.study.bar_pattern;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * RSI Bar Pattern: paints the price bars by the RSI of the input, in the up color where it is at
 * or above the top level, in the down color at or below the bottom level and in the neutral color
 * between.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_RSI_BAR_PATTERN",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_RSI_BAR_PATTERN",
    label="LBL_RSI_BAR_PATTERN",
    desc="DESC_RSI_BAR_PATTERN",
    helpLink="http://www.trading-platform.example/studies/rsi_bar_pattern.htm",
    overlay=true)
public class RSIBarPattern extends StudyBase
{
  enum Values { UP, DOWN, RSI }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 14);
    decimal("top", "TOP_LEVEL", 70, 0, 100, 1);
    decimal("bottom", "BOTTOM_LEVEL", 30, 0, 100, 1);
    label(Inputs.INPUT, Inputs.PERIOD, "top", "bottom");
    export(Values.RSI, "RSI");
    colors(true);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double rsi = rsi(series, index, integer(Inputs.PERIOD), input(Inputs.INPUT), Values.UP, Values.DOWN);
    if (rsi == null) return;
    series.setDouble(index, Values.RSI, rsi);
    paint(this, series, index, rsi);
    series.setComplete(index);
  }

  /** Paints the price bar by where the value stands against the top and bottom levels. */
  static void paint(StudyBase study, DataSeries series, int index, double value)
  {
    Settings s = study.getSettings();
    String color = value >= s.getDouble("top") ? UP_COLOR : value <= s.getDouble("bottom") ? DOWN_COLOR : NEUTRAL_COLOR;
    series.setPriceBarColor(index, s.getColor(color));
  }
}
