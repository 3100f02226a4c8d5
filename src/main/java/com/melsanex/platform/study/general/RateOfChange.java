package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Rate of Change: the change of the input over the period as a percent of its value then. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ROC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ROC",
    label="LBL_ROC",
    desc="DESC_ROC",
    studyOverlay=true)
public class RateOfChange extends StudyBase
{
  enum Values { ROC }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 10);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.ROC, "LBL_ROC");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double roc = roc(series, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (roc == null) return;
    series.setDouble(index, Values.ROC, roc);
    series.setComplete(index);
  }

  /** 100 * (value - value period bars before) / that value; null without both or when it is 0. */
  static Double roc(DataSeries series, int index, int period, Object input)
  {
    Double v = series.getDouble(index, input), prev = series.getDouble(index - period, input);
    if (v == null || prev == null || prev == 0) return null;
    return 100 * (v - prev) / prev;
  }
}
