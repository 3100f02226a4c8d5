package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Calmar Ratio over the period bars ending at each bar: the compound annual growth rate of the
 * input over the time they span, divided by the largest drawdown from a peak within them.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CALMAR_RATIO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CALMAR_RATIO",
    label="LBL_CALMAR",
    desc="DESC_CALMAR_RATIO",
    overlay=false,
    studyOverlay=true)
public class CalmarRatio extends StudyBase
{
  enum Values { CALMAR }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 36);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.CALMAR, "LBL_CALMAR");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Double cagr = cagr(s, index, period, input(Inputs.INPUT));
    Double dd = maxDrawdown(s, index, period, input(Inputs.INPUT));
    if (cagr == null || dd == null || dd == 0) return;
    s.setDouble(index, Values.CALMAR, cagr / dd);
    s.setComplete(index);
  }

  /** The compound annual growth rate (0.1 for 10%) from the input period bars back to the bar. */
  static Double cagr(DataSeries s, int index, int period, Object input)
  {
    Double v = s.getDouble(index, input), v0 = s.getDouble(index - period, input);
    long span = s.getStartTime(index) - s.getStartTime(index - period);
    if (v == null || v0 == null || v0 <= 0 || v < 0 || span <= 0) return null;
    return Math.pow(v / v0, YEAR / span) - 1;
  }

  /**
   * The largest fall from a running peak of the input (0.2 for 20%) over the period bars ending at
   * index.
   */
  static Double maxDrawdown(DataSeries s, int index, int period, Object input)
  {
    if (index - period < 0) return null;
    double peak = 0, dd = 0;
    for(int i = index - period; i <= index; i++)
    {
      Double v = s.getDouble(i, input);
      if (v == null) return null;
      peak = Math.max(peak, v);
      if (peak > 0) dd = Math.max(dd, (peak - v) / peak);
    }
    return dd;
  }
}
