package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Aggregate Z-score: the mean of the negated short term z-score of the input (its distance from
 * the simple average in standard deviations) and the long term z-score.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_AGGZ",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_AGGZ",
    label="LBL_AGGZ",
    desc="DESC_AGGZ",
    studyOverlay=true)
public class AGGZ extends StudyBase
{
  enum Values { AGGZ }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "SHORT_PERIOD", 10);
    integer("period2", "LONG_PERIOD", 200);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.AGGZ, "LBL_AGGZ");
    guides(1.5, 0, -1.5);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double shortZ = zScore(series, index, integer(Inputs.PERIOD), input), longZ = zScore(series, index, integer("period2"), input);
    if (shortZ == null || longZ == null) return;
    series.setDouble(index, Values.AGGZ, (-shortZ + longZ) / 2);
    series.setComplete(index);
  }

  /** (input - simple average) / standard deviation over the period; 0 when flat. */
  static Double zScore(DataSeries series, int index, int period, Object input)
  {
    Double ma = ma(series, Enums.MAMethod.SMA, index, period, input), std = series.std(index, period, input);
    if (ma == null || std == null) return null;
    return std == 0 ? 0 : (series.getDouble(index, input) - ma) / std;
  }
}
