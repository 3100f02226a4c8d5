package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Chande's CMO with a weighted average: the Chande Momentum Oscillator and a weighted moving average of it. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CMO_WMA",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CMO_WMA",
    label="LBL_CMO_WMA",
    desc="DESC_CMO_WMA",
    studyOverlay=true)
public class CmoWma extends StudyBase
{
  enum Values { CMO, MA }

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
    Double ma = ma(series, Enums.MAMethod.WMA, index, integer("period2"), Values.CMO);
    if (ma == null) return;
    series.setDouble(index, Values.MA, ma);
    series.setComplete(index);
  }
}
