/*
 * Plots the Chande Momentum Oscillator of the input together with a moving average of it as a
 * filter line, with guides at 50, 0 and -50. The public constructor fixes the averaging method to
 * SMA, while the package constructor lets subclasses such as CmoWma pick another. calculate stores
 * the CMO first, then averages the stored CMO values over the second period.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Chande's CMO filtered: the Chande Momentum Oscillator and, as its filter line, a simple average of it. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CMO_FILT",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CMO_FILT",
    label="LBL_CMO_FILT",
    desc="DESC_CMO_FILT",
    studyOverlay=true)
public class CmoFilt extends StudyBase
{
  enum Values { CMO, MA }

  /** How the CMO is averaged. */
  private final Enums.MAMethod method;

  public CmoFilt() { this(Enums.MAMethod.SMA); }

  CmoFilt(Enums.MAMethod method) { this.method = method; }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    integer("period2", "MA_PERIOD", 9);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.CMO, "LBL_CMO");
    line(Values.MA, "MA");
    guides(50, 0, -50);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double cmo = cmo(series, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (cmo == null) return;
    series.setDouble(index, Values.CMO, cmo);
    // The average reads CMO back from the series, so CMO must be stored first; when ma is null the
    // bar keeps its CMO but is not marked complete.
    Double ma = ma(series, method, index, integer("period2"), Values.CMO);
    if (ma == null) return;
    series.setDouble(index, Values.MA, ma);
    series.setComplete(index);
  }
}
