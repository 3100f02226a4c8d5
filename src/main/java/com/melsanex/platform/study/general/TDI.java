package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Pee's Trend Detection Index: with the momentum over the period, the absolute sum of the
 * momentum over the period less the excess of its absolute values summed over twice the period
 * over those summed over the period; the direction line is the sum of the momentum.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TDI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TDI",
    label="LBL_TDI",
    desc="DESC_TDI",
    studyOverlay=true)
public class TDI extends StudyBase
{
  enum Values { TDI, DIRECTION, MOM, ABS }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.TDI, "LBL_TDI");
    line(Values.DIRECTION, "DIRECTION");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double v = series.getDouble(index, input), past = series.getDouble(index - period, input);
    if (v == null || past == null) return;
    series.setDouble(index, Values.MOM, v - past);
    series.setDouble(index, Values.ABS, Math.abs(v - past));
    if (!full(series, index, 2 * period, Values.MOM)) return;
    double sum = series.sum(index, period, Values.MOM);
    double abs = series.sum(index, period, Values.ABS), abs2 = series.sum(index, 2 * period, Values.ABS);
    series.setDouble(index, Values.TDI, Math.abs(sum) - (abs2 - abs));
    series.setDouble(index, Values.DIRECTION, sum);
    series.setComplete(index);
  }
}
