package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Hannula's Polarized Fractal Efficiency: the straight distance the input went over the period
 * (its change against the period as the run) as a percent of the path it took bar by bar (each
 * change against a run of 1), signed by the direction and smoothed by an EMA.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PFE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PFE",
    label="LBL_PFE",
    desc="DESC_PFE",
    studyOverlay=true)
public class PolarizedFractalEfficiency extends StudyBase
{
  enum Values { PFE, RAW }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 10);
    integer("period2", "SMOOTHING_PERIOD", 5);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.PFE, "LBL_PFE");
    guides(50, 0, -50);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    if (index < period || series.getDouble(index - period, input) == null) return;
    double change = series.getDouble(index, input) - series.getDouble(index - period, input), path = 0;
    for(int i = index - period + 1; i <= index; i++)
      path += Math.sqrt(Math.pow(series.getDouble(i, input) - series.getDouble(i - 1, input), 2) + 1);
    double pfe = 100 * Math.sqrt(change * change + (double)period * period) / path;
    series.setDouble(index, Values.RAW, change < 0 ? -pfe : pfe);
    Double ema = ema(series, index, integer("period2"), Values.RAW);
    if (ema == null) return;
    series.setDouble(index, Values.PFE, ema);
    series.setComplete(index);
  }
}
